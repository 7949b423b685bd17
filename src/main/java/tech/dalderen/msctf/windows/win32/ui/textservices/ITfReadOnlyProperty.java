/*
 * Bridges a COM interface with four methods beyond the three inherited slots to Java through the
 * foreign function API, in both directions. wrap gives a $DOWNCALL whose GetType, EnumRanges,
 * GetValue and GetContext read vtable slots 3 to 6 and call them through per-slot downcall
 * handles. create builds a seven-slot vtable of upcall stubs bound to a $UPCALL, which drops the
 * native this pointer and forwards each call to the given Java object. The slot index has to match
 * in four places: the object layout count, the VFUNCn$IMPL classes, DESCRIPTORS and HANDLES.
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import tech.dalderen.msctf.windows.win32.system.com.IUnknown;

import static java.lang.foreign.MemoryLayout.PathElement.dereferenceElement;
import static java.lang.foreign.MemoryLayout.PathElement.groupElement;
import static java.lang.foreign.MemoryLayout.PathElement.sequenceElement;
import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

public interface ITfReadOnlyProperty extends IUnknown {
    int GetType(MemorySegment pguid);

    int EnumRanges(int ec, MemorySegment ppEnum, MemorySegment pTargetRange);

    int GetValue(int ec, MemorySegment pRange, MemorySegment pvarValue);

    int GetContext(MemorySegment ppContext);

    static ITfReadOnlyProperty wrap(MemorySegment comObject) {
        // Resizing to 8 bytes exposes only the vtable pointer at offset 0, which is enough for
        // vtableFunc to follow it into the seven-entry table.
        return new $DOWNCALL(comObject.reinterpret(8));
    }

    static AddressLayout addressLayout() {
        return ITfReadOnlyProperty$ADDRESS_LAYOUT;
    }

    static MemorySegment iid() {
        return $IID$ITfReadOnlyProperty.IID$SEG;
    }

    /**
     * Everything allocated here, including the upcall stubs, is owned by the arena, so native
     * callers must be finished with the returned pointer before that arena closes.
     */
    static MemorySegment create(ITfReadOnlyProperty obj, Arena arena) {
        var unwrapper = new $UPCALL(obj);
        var vtable = arena.allocate(ADDRESS, 7);
        var linker = Linker.nativeLinker();
        for (int i = 0; i < 7; i++) {
            // Slot i is written at byte offset i << 3; for example, GetContext in slot 6 lands at
            // offset 48.
            vtable.set(ADDRESS, (i << 3),
                    linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena));
        }
        // The object is a single pointer to the vtable, matching the layout at offset 0.
        var objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0, vtable);
        return objSegment;
    }

    /**
     * The sequence length of 7 bounds the slot index that vtableFunc can read, and it must equal
     * the number of stubs that create writes.
     */
    StructLayout ITfReadOnlyProperty$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ADDRESS)).withName("vtable")
    );
    AddressLayout ITfReadOnlyProperty$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(ITfReadOnlyProperty$COM_OBJECT_LAYOUT);
    /**
     * A pointer-to-pointer target; in upcalls, such an argument arrives as an 8-byte segment, so
     * an implementation can store one address through it as an out-parameter.
     */
    AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);
    /**
     * This 16-byte, 4-aligned target is shared by QueryInterface's riid and GetType's pguid, so
     * upcall implementations receive a 16-byte segment for either one.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));
    /**
     * This 24-byte, 8-aligned target is used only for GetValue's last argument, which upcall
     * implementations receive as a 24-byte segment.
     */
    AddressLayout ADDRESS$STRUCT_24_8 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(24, JAVA_BYTE).withByteAlignment(8));

    /// UUID {17d49a3d-f8b8-4b2f-b254-52319dd64c53} of COM interface: ITfReadOnlyProperty
    class $IID$ITfReadOnlyProperty {
        private static final Arena ARENA = Arena.ofAuto();

        private static MemorySegment createGuid(long v1, long v2) {
            // Allocating with 8-byte alignment keeps the two long stores aligned; they cover
            // offsets 0 and 8 of the 16 bytes in native byte order.
            var seg = ARENA.allocate(16L, 8L);
            seg.set(JAVA_LONG, 0, v1);
            seg.set(JAVA_LONG, 8, v2);
            return seg;
        }

        /**
         * Held in a static field so the auto arena keeps it alive for the life of the class.
         */
        private static final MemorySegment IID$SEG = createGuid(0x4b2ff8b817d49a3dL, 0x534cd69d315254b2L);
    }

    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfReadOnlyProperty {
        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfReadOnlyProperty$COM_OBJECT_LAYOUT.varHandle(
                groupElement("vtable"), dereferenceElement(), sequenceElement()
        );

        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // The coordinates are the object, a base offset of 0 and the slot index; the handle
            // dereferences the vtable pointer and returns the entry at index * 8.
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0, index);
        }

        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public int GetType(MemorySegment pguid) {
            try {
                // The arguments are the slot 3 address, the this pointer and pguid, in the exact
                // order and types VFUNC3$IMPL declares, because invokeExact does no conversion.
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(
                        vtableFunc(this.comObject, 3),
                        this.comObject, pguid);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int EnumRanges(int ec, MemorySegment ppEnum, MemorySegment pTargetRange) {
            try {
                // ec is passed as a plain int, and both pointers go through unchanged, so any
                // output lands where the caller's ppEnum points.
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(
                        vtableFunc(this.comObject, 4),
                        this.comObject, ec, ppEnum, pTargetRange);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetValue(int ec, MemorySegment pRange, MemorySegment pvarValue) {
            try {
                // The result is the native int status returned unchanged; only a Throwable from
                // the call itself becomes a RuntimeException.
                return (int) VFUNC5$IMPL.HANDLE.invokeExact(
                        vtableFunc(this.comObject, 5),
                        this.comObject, ec, pRange, pvarValue);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetContext(MemorySegment ppContext) {
            try {
                return (int) VFUNC6$IMPL.HANDLE.invokeExact(
                        vtableFunc(this.comObject, 6),
                        this.comObject, ppContext);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    class VFUNC3$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT, ITfReadOnlyProperty$ADDRESS_LAYOUT, ADDRESS$STRUCT_16_4
        );
        /**
         * No function address is bound, so the address read from the vtable is passed as the first
         * argument on every call.
         */
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT, ITfReadOnlyProperty$ADDRESS_LAYOUT, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$ADDRESS
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC5$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT, ITfReadOnlyProperty$ADDRESS_LAYOUT, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$STRUCT_24_8
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC6$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT, ITfReadOnlyProperty$ADDRESS_LAYOUT, ADDRESS$ADDRESS
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class $UPCALL {
        private final ITfReadOnlyProperty javaObject;

        private $UPCALL(ITfReadOnlyProperty javaObject) {
            this.javaObject = javaObject;
        }

        int QueryInterface(MemorySegment thisObject, MemorySegment riid, MemorySegment ppvObject) {
            return javaObject.QueryInterface(riid, ppvObject);
        }

        int AddRef(MemorySegment thisObject) {
            return javaObject.AddRef();
        }

        int Release(MemorySegment thisObject) {
            return javaObject.Release();
        }

        /**
         * thisObject is ignored, since the stub calling this method is bound to one $UPCALL and so
         * to one Java object.
         */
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
    }

    class $UPCALL_IMPL {
        /**
         * DESCRIPTORS must come before HANDLES, because static fields initialize in order and
         * createHandles reads DESCRIPTORS.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
        private static final MethodHandle[] HANDLES = createHandles();

        private static FunctionDescriptor[] createDescriptors() {
            var descriptors = new FunctionDescriptor[7];
            // Each array index is the vtable slot that create fills with the matching stub, so
            // reordering these entries changes which Java method native code reaches.
            descriptors[0] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[1] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[2] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[3] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4);
            descriptors[4] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
            descriptors[5] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$STRUCT_24_8);
            descriptors[6] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
            return descriptors;
        }

        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var handles = new MethodHandle[7];
                // The method type comes from the descriptor (int for JAVA_INT, MemorySegment for
                // addresses), with the $UPCALL receiver added first. If any method is missing or
                // mismatched, class initialization fails with the wrapped exception.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "GetType", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual($UPCALL.class, "EnumRanges", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual($UPCALL.class, "GetValue", DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual($UPCALL.class, "GetContext", DESCRIPTORS[6].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
