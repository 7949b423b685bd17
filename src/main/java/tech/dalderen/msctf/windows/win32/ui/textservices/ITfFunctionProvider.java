/*
 * Lets Java both call and implement a native COM interface that adds three methods after the
 * IUnknown trio. To call one, wrap returns a $DOWNCALL, which reads function pointers from slots 3
 * to 5 of the object's vtable and invokes them through the VFUNC*$IMPL handles. To implement one,
 * create binds each $UPCALL method to a Java object and turns it into a native stub using the
 * $UPCALL_IMPL descriptors. It then lays the stubs out as a vtable behind a one-pointer object.
 * Both directions share the layouts declared at interface level, and iid supplies the 16-byte
 * interface identifier.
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

import tech.dalderen.msctf.windows.win32.system.com.IUnknown;

/**
 * Each method returns the native int status code unchanged; pointer arguments pass straight
 * through, so callers allocate and read out-parameters themselves.
 */
public interface ITfFunctionProvider extends IUnknown {
    /**
     * pguid points at a 16-byte, 4-aligned buffer that the callee fills.
     */
    int GetType(MemorySegment pguid);

    /**
     * pbstrDesc points at one address-sized slot that the callee writes.
     */
    int GetDescription(MemorySegment pbstrDesc);

    /**
     * rguid and riid each point to a 16-byte identifier, and ppunk to an address slot that
     * receives the returned interface pointer.
     */
    int GetFunction(MemorySegment rguid, MemorySegment riid, MemorySegment ppunk);

    static ITfFunctionProvider wrap(MemorySegment comObject) {
        // Resizes the segment to one pointer, exactly the vtable-pointer field at offset 0, so the
        // var handle can read through it; the native object is not copied.
        return new $DOWNCALL(comObject.reinterpret(ITfFunctionProvider$ADDRESS_LAYOUT.byteSize()));
    }

    static AddressLayout addressLayout() { return ITfFunctionProvider$ADDRESS_LAYOUT; }

    static MemorySegment iid() {
        // The same 16 bytes, held alive by a static automatic arena, are returned on every call,
        // so writing to them would change the identifier for every caller.
        return $IID$ITfFunctionProvider.IID_SEG;
    }

    // Builds a COM object whose vtable forwards every call to the given Java implementation.
    static MemorySegment create(ITfFunctionProvider obj, Arena arena) {
        // The result stays valid only while arena is open, since the vtable, the upcall stubs and
        // the object cell are all allocated in it.
        var unwrapper = new $UPCALL(obj);

        // Slots 0 to 2 hold QueryInterface, AddRef and Release, and slots 3 to 5 hold GetType,
        // GetDescription and GetFunction, the same indices the downcall side reads.
        var vtable = arena.allocate(ValueLayout.ADDRESS, $UPCALL.VTABLE_FUNCS);
        var linker = Linker.nativeLinker();
        for (int i = 0; i < $UPCALL.VTABLE_FUNCS; i++) {
            // Offset 8L * i assumes 8-byte pointers, so with i = 5 the stub lands at byte 40.
            // bindTo fixes the $UPCALL receiver, so the stub's arguments fill the remaining
            // parameters, the first being the native this pointer.
            vtable.set(
                ValueLayout.ADDRESS,
                8L * i,
                linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena)
            );
        }
        // A COM object is a pointer to its vtable, so one address cell holding the vtable start is
        // enough; native callers receive this cell's address.
        var objSegment = arena.allocate(ValueLayout.ADDRESS);
        objSegment.set(ValueLayout.ADDRESS, 0, vtable);
        return objSegment;
    }

    /**
     * Models the object as one pointer to a six-entry address array named "vtable", which lets a
     * single var-handle path go from object to function pointer.
     */
    StructLayout ITfFunctionProvider$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
        ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout($UPCALL.VTABLE_FUNCS, ValueLayout.ADDRESS))
            .withName($DOWNCALL.VTABLE_GROUP)
    );
    AddressLayout ITfFunctionProvider$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(ITfFunctionProvider$COM_OBJECT_LAYOUT);

    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);

    /**
     * Address of a 16-byte block aligned to 4, the size of a GUID, used for every identifier
     * argument.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));

    class $IID$ITfFunctionProvider {
        private static final Arena ARENA = Arena.ofAuto();

        /**
         * Both longs are written in native byte order, with v1 filling bytes 0 to 7 and v2 bytes 8
         * to 15.
         */
        private static MemorySegment createGuid(long v1, long v2) {
            var seg = ARENA.allocate(16, 8);
            seg.set(ValueLayout.JAVA_LONG, 0, v1);
            seg.set(ValueLayout.JAVA_LONG, 8, v2);
            return seg;
        }

        private static final MemorySegment IID_SEG = createGuid(1284380833081026064L, -5361210613638827891L);
    }

    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfFunctionProvider {
        private static final String VTABLE_GROUP = "vtable";

        /**
         * The path reads the vtable pointer, dereferences it and selects one entry; the two free
         * coordinates are the base offset and the sequence index.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfFunctionProvider$COM_OBJECT_LAYOUT.varHandle(
            MemoryLayout.PathElement.groupElement(VTABLE_GROUP),
            MemoryLayout.PathElement.dereferenceElement(),
            MemoryLayout.PathElement.sequenceElement()
        );

        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // 0L is the base offset; for index 4 the entry is read 32 bytes into the vtable.
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }

        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public int GetType(MemorySegment pguid) {
            try {
                // invokeExact needs the int cast and arguments of exactly these static types, or
                // it throws WrongMethodTypeException, which would be wrapped below.
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(
                    vtableFunc(comObject, 3),
                    comObject,
                    pguid
                );
            } catch (Throwable ex) {
                // Wraps the checked Throwable so the interface methods need no throws clause; a
                // failure status from native code is still just returned.
                throw new RuntimeException(ex);
            }
        }
        @Override
        public int GetDescription(MemorySegment pbstrDesc) {
            try {
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(
                    vtableFunc(comObject, 4),
                    comObject,
                    pbstrDesc
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        @Override
        public int GetFunction(MemorySegment rguid, MemorySegment riid, MemorySegment ppunk) {
            try {
                return (int) VFUNC5$IMPL.HANDLE.invokeExact(
                    vtableFunc(comObject, 5),
                    comObject,
                    rguid,
                    riid,
                    ppunk
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Downcall handles built without an address take the target function as an extra first
     * argument, supplied per call from the vtable, so one static handle serves every object.
     */
    class VFUNC3$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ITfFunctionProvider$ADDRESS_LAYOUT,
            ADDRESS$STRUCT_16_4
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ITfFunctionProvider$ADDRESS_LAYOUT,
            ADDRESS$ADDRESS
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC5$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ITfFunctionProvider$ADDRESS_LAYOUT,
            ADDRESS$STRUCT_16_4,
            ADDRESS$STRUCT_16_4,
            ADDRESS$ADDRESS
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }


    class $UPCALL {
        private final ITfFunctionProvider javaObject;
        /**
         * Must equal the lengths of DESCRIPTORS and HANDLES and the vtable sequence in the object
         * layout.
         */
        private static final int VTABLE_FUNCS = 6;

        private $UPCALL(ITfFunctionProvider javaObject) {
            this.javaObject = javaObject;
        }

        /**
         * thisObject is ignored in every method, because each stub is already bound to one $UPCALL
         * and its Java object.
         */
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
         * An exception from the Java implementation escaping an upcall stub makes the FFM linker
         * end the JVM, so implementations report failure through the returned code.
         */
        int GetType(MemorySegment thisObject, MemorySegment pguid) {
            return javaObject.GetType(pguid);
        }
        int GetDescription(MemorySegment thisObject, MemorySegment pbstrDesc) {
            return javaObject.GetDescription(pbstrDesc);
        }
        int GetFunction(MemorySegment thisObject, MemorySegment rguid, MemorySegment riid, MemorySegment ppunk) {
            return javaObject.GetFunction(rguid, riid, ppunk);
        }
    }

    class $UPCALL_IMPL {
        private static FunctionDescriptor[] createDescriptors() {
            var descriptors = new FunctionDescriptor[6];
            descriptors[0] = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ADDRESS$STRUCT_16_4,
                ADDRESS$ADDRESS
            );
            descriptors[1] = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS
            );
            descriptors[2] = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS
            );
            descriptors[3] = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ADDRESS$STRUCT_16_4
            );
            descriptors[4] = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ADDRESS$ADDRESS
            );
            descriptors[5] = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ADDRESS$STRUCT_16_4,
                ADDRESS$STRUCT_16_4,
                ADDRESS$ADDRESS
            );
            return descriptors;
        }

        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var handles = new MethodHandle[6];
                // toMethodType yields (MemorySegment, ...)int, which matches each $UPCALL method's
                // parameters after its receiver, so findVirtual resolves them by name and type.
                handles[0] = lookup.findVirtual(
                    $UPCALL.class,
                    "QueryInterface",
                    DESCRIPTORS[0].toMethodType()
                );
                handles[1] = lookup.findVirtual(
                    $UPCALL.class,
                    "AddRef",
                    DESCRIPTORS[1].toMethodType()
                );
                handles[2] = lookup.findVirtual(
                    $UPCALL.class,
                    "Release",
                    DESCRIPTORS[2].toMethodType()
                );
                handles[3] = lookup.findVirtual(
                    $UPCALL.class,
                    "GetType",
                    DESCRIPTORS[3].toMethodType()
                );
                handles[4] = lookup.findVirtual(
                    $UPCALL.class,
                    "GetDescription",
                    DESCRIPTORS[4].toMethodType()
                );
                handles[5] = lookup.findVirtual(
                    $UPCALL.class,
                    "GetFunction",
                    DESCRIPTORS[5].toMethodType()
                );
                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * DESCRIPTORS must come first because createHandles reads it; static fields initialize in
         * textual order, so swapping these lines would leave it null and fail class
         * initialization.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
        private static final MethodHandle[] HANDLES = createHandles();
    }
}
