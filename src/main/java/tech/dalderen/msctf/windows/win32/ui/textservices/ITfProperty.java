/*
 * Java binding for a COM interface whose vtable has 11 slots: seven inherited from
 * ITfReadOnlyProperty (QueryInterface, AddRef, Release, GetType, EnumRanges, GetValue, GetContext)
 * and four added here (slots 7 to 10). wrap() turns a native object pointer into a $DOWNCALL,
 * which reads each function pointer from the object's vtable and calls it through a downcall
 * handle. create() goes the other way: it builds a native object whose vtable slots are upcall
 * stubs bound to a $UPCALL, which forwards each call to a Java implementation. The upcall
 * descriptor and handle arrays must stay index-aligned with the vtable slot order.
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;

public interface ITfProperty extends ITfReadOnlyProperty {
    // \vtable [07]
    int FindRange(int ec, MemorySegment pRange, MemorySegment ppRange, int aPos);

    // \vtable [08]
    int SetValueStore(int ec, MemorySegment pRange, MemorySegment pPropStore);

    // \vtable [09]
    int SetValue(int ec, MemorySegment pRange, MemorySegment pvarValue);

    // \vtable [10]
    int Clear(int ec, MemorySegment pRange);

    static ITfProperty wrap(MemorySegment comObject) {
        // Resizing to 8 bytes covers only the vtable pointer at offset 0, which is all $DOWNCALL
        // reads; this assumes 64-bit pointers.
        return new $DOWNCALL(comObject.reinterpret(8));
    }

    static AddressLayout addressLayout() {
        return ITfProperty$ADDRESS_LAYOUT;
    }

    static MemorySegment iid() {
        return $IID$ITfProperty.IID$SEG;
    }

    /**
     * The returned object, its vtable and every stub live exactly as long as the arena. AddRef and
     * Release are forwarded to the Java object and do not affect that lifetime, so native code
     * must stop calling before the arena closes.
     */
    static MemorySegment create(ITfProperty obj, Arena arena) {
        var unwrapper = new ITfProperty.$UPCALL(obj);

        var vtable = arena.allocate(ADDRESS, 11);
        var linker = Linker.nativeLinker();
        for (int i = 0; i < 11; i++) {
            var stub = linker.upcallStub(
                    $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                    $UPCALL_IMPL.DESCRIPTORS[i],
                    arena
            );
            // Slot i sits at byte offset 8 * i, which assumes 8-byte pointers; for example, the
            // SetValue stub in slot 9 is stored at byte 72.
            vtable.set(ADDRESS, 8 * i, stub);
        }

        // The native object is a single pointer to the vtable, matching
        // ITfProperty$COM_OBJECT_LAYOUT; it has no instance data, which is why upcalls ignore
        // their thisObject argument.
        var objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0, vtable);
        return objSegment;
    }

    class $IID$ITfProperty {
        private static final Arena ARENA = Arena.ofAuto();

        /**
         * The 16 bytes are written as two 8-byte halves, at offsets 0 and 8, in native byte order.
         * The auto arena keeps the segment alive as long as IID$SEG refers to it.
         */
        private static MemorySegment createGuid(long v1, long v2) {
            MemorySegment seg = ARENA.allocate(16, 8);
            seg.set(ValueLayout.JAVA_LONG, 0, v1);
            seg.set(ValueLayout.JAVA_LONG, 8, v2);
            return seg;
        }

        private static final MemorySegment IID$SEG = createGuid(1284252958250538592L, -5361210613638871361L);
    }

    /**
     * Models the object as a pointer to an array of 11 function pointers, so VTABLE_FUNC_VARHANDLE
     * can dereference it and index it by slot.
     */
    StructLayout ITfProperty$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(11, ADDRESS)).withName("vtable")
    );

    AddressLayout ITfProperty$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(ITfProperty$COM_OBJECT_LAYOUT);

    AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);

    /**
     * A pointer to a 16-byte, 4-aligned block, used for the riid and pguid arguments. In upcalls,
     * the target layout gives the incoming segment that size, so the Java code can access it.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4)
    );

    /**
     * A pointer to a 24-byte, 8-aligned block, used for the pvarValue arguments of GetValue and
     * SetValue.
     */
    AddressLayout ADDRESS$STRUCT_24_8 = ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(24, JAVA_BYTE).withByteAlignment(8)
    );

    // region VFUNCs
    class VFUNC7$IMPL {
        /**
         * The int return is the call's result code; the leading address is the this pointer,
         * followed by the method's own arguments in order.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITfProperty$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$ADDRESS,
                ADDRESS$ADDRESS,
                JAVA_INT
        );

        /**
         * No target address is bound here, so the handle takes the function pointer as an extra
         * first MemorySegment argument; each call supplies it from the vtable.
         */
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC8$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITfProperty$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$ADDRESS,
                ADDRESS$ADDRESS
        );

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC9$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITfProperty$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$ADDRESS,
                ADDRESS$STRUCT_24_8
        );

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC10$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITfProperty$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$ADDRESS
        );

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    // endregion

    class $DOWNCALL extends ITfReadOnlyProperty.$DOWNCALL implements ITfProperty {
        /**
         * The coordinates are (object segment, base offset, slot index). The path follows the
         * vtable pointer and then selects one element of the 11-entry sequence.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfProperty$COM_OBJECT_LAYOUT.varHandle(
                MemoryLayout.PathElement.groupElement("vtable"),
                MemoryLayout.PathElement.dereferenceElement(),
                MemoryLayout.PathElement.sequenceElement()
        );


        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // Base offset 0L is passed because the object itself starts the layout; an index
            // outside 0 to 10 fails the sequence bounds check.
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }


        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        // \vtable [07]
        @Override
        public int FindRange(int ec, MemorySegment pRange, MemorySegment ppRange, int aPos) {
            try {
                // invokeExact requires the static types to match the handle exactly. Without the
                // (int) cast on the result, the call
                // throws WrongMethodTypeException.
                return (int) VFUNC7$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 7),
                        comObject,
                        ec,
                        pRange,
                        ppRange,
                        aPos
                );
            } catch (Throwable e) {
                // Failing result codes from native code come back as ordinary ints; only Java-side
                // failures, such as a type mismatch or a bad segment, reach this wrapper.
                throw new RuntimeException(e);
            }
        }

        // \vtable [08]
        @Override
        public int SetValueStore(int ec, MemorySegment pRange, MemorySegment pPropStore) {
            try {
                return (int) VFUNC8$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 8),
                        comObject,
                        ec,
                        pRange,
                        pPropStore
                );
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        // \vtable [09]
        @Override
        public int SetValue(int ec, MemorySegment pRange, MemorySegment pvarValue) {
            try {
                return (int) VFUNC9$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 9),
                        comObject,
                        ec,
                        pRange,
                        pvarValue
                );
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        // \vtable [10]
        @Override
        public int Clear(int ec, MemorySegment pRange) {
            try {
                return (int) VFUNC10$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 10),
                        comObject,
                        ec,
                        pRange
                );
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
    }


    class $UPCALL_IMPL {
        /**
         * Upcall descriptors take a plain ADDRESS for the this pointer, not
         * ITfProperty$ADDRESS_LAYOUT, to match the MemorySegment thisObject parameter of the
         * $UPCALL methods.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();

        private static FunctionDescriptor[] createDescriptors() {
            var descriptors = new FunctionDescriptor[11];

            descriptors[0] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[1] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[2] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[3] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4);
            descriptors[4] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
            descriptors[5] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$STRUCT_24_8);
            descriptors[6] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);

            descriptors[7] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$ADDRESS, JAVA_INT);
            descriptors[8] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
            descriptors[9] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$STRUCT_24_8);
            descriptors[10] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS);

            return descriptors;
        }

        /**
         * This field must stay below DESCRIPTORS, because static fields initialize in textual
         * order and createHandles reads DESCRIPTORS.
         */
        private static final MethodHandle[] HANDLES = createHandles();

        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var handles = new MethodHandle[11];

                // findVirtual produces a handle whose first parameter is the $UPCALL receiver;
                // create() removes it with bindTo, leaving exactly the descriptor's signature. A
                // name or parameter type that does not match a $UPCALL method fails the class
                // initialization.
                handles[0] = lookup.findVirtual(ITfProperty.$UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual(ITfProperty.$UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual(ITfProperty.$UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual(ITfProperty.$UPCALL.class, "GetType", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual(ITfProperty.$UPCALL.class, "EnumRanges", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual(ITfProperty.$UPCALL.class, "GetValue", DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual(ITfProperty.$UPCALL.class, "GetContext", DESCRIPTORS[6].toMethodType());
                handles[7] = lookup.findVirtual(ITfProperty.$UPCALL.class, "FindRange", DESCRIPTORS[7].toMethodType());
                handles[8] = lookup.findVirtual(ITfProperty.$UPCALL.class, "SetValueStore", DESCRIPTORS[8].toMethodType());
                handles[9] = lookup.findVirtual(ITfProperty.$UPCALL.class, "SetValue", DESCRIPTORS[9].toMethodType());
                handles[10] = lookup.findVirtual(ITfProperty.$UPCALL.class, "Clear", DESCRIPTORS[10].toMethodType());

                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Adapts the native calling shape, which has a leading this pointer, to the Java interface by
     * dropping that pointer and delegating to one fixed implementation.
     */
    class $UPCALL {
        private final ITfProperty javaObject;

        /**
         * A private constructor means instances come only from create(), which binds each instance
         * to one vtable's stubs.
         */
        private $UPCALL(ITfProperty javaObject) {
            this.javaObject = javaObject;
        }

        /**
         * The this pointer can be ignored because every stub set is bound to one $UPCALL, so the
         * target is already known.
         */
        int QueryInterface(MemorySegment thisObject, MemorySegment riid, MemorySegment ppvObject) {
            return javaObject.QueryInterface(riid, ppvObject);
        }

        int AddRef(MemorySegment thisObject) {
            return javaObject.AddRef();
        }

        int Release(MemorySegment thisObject) {
            // The count returned by Release is passed straight back to native code; nothing here
            // frees the arena or the stubs when it reaches zero.
            return javaObject.Release();
        }

        int GetType(MemorySegment thisObject, MemorySegment pguid) {
            return javaObject.GetType(pguid);
        }

        int EnumRanges(MemorySegment thisObject, int ec, MemorySegment ppEnum, MemorySegment pTargetRange) {
            return javaObject.EnumRanges(ec, ppEnum, pTargetRange);
        }

        int GetValue(MemorySegment thisObject, int ec, MemorySegment pRange, MemorySegment pvarValue) {
            return javaObject.GetValue(ec, pRange, pvarValue);
        }

        int GetContext(MemorySegment thisObject, MemorySegment ppContext) {
            return javaObject.GetContext(ppContext);
        }

        /**
         * aPos arrives as a raw int and is forwarded unchanged, as are ec and the range pointers.
         */
        int FindRange(MemorySegment thisObject, int ec, MemorySegment pRange, MemorySegment ppRange, int aPos) {
            return javaObject.FindRange(ec, pRange, ppRange, aPos);
        }

        int SetValueStore(MemorySegment thisObject, int ec, MemorySegment pRange, MemorySegment pPropStore) {
            return javaObject.SetValueStore(ec, pRange, pPropStore);
        }

        /**
         * pvarValue arrives as a segment sized by ADDRESS$STRUCT_24_8, so the implementation can
         * read the whole 24-byte block.
         */
        int SetValue(MemorySegment thisObject, int ec, MemorySegment pRange, MemorySegment pvarValue) {
            return javaObject.SetValue(ec, pRange, pvarValue);
        }

        int Clear(MemorySegment thisObject, int ec, MemorySegment pRange) {
            // Clear is the last slot, 10; adding a method means extending the vtable, both arrays
            // and the loop count of 11 together.
            return javaObject.Clear(ec, pRange);
        }
    }
}
