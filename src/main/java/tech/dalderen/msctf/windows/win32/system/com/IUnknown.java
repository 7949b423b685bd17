/*
 * Bridges the three-slot COM base interface between Java and native code in both directions. wrap
 * turns a native object pointer into a Java IUnknown: each call reads a function pointer from the
 * object's vtable and invokes it through a shared downcall handle, passing the object itself as
 * the first argument. create goes the other way, building upcall stubs, a three-entry vtable and
 * an object cell that forward native calls to a Java implementation. Slot order 0, 1, 2 for
 * QueryInterface, AddRef and Release is shared by the downcall indices, the upcall handle and
 * descriptor arrays, and the layout constants.
 */
package tech.dalderen.msctf.windows.win32.system.com;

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

public interface IUnknown {

    int QueryInterface(MemorySegment riid, MemorySegment ppvObject);

    int AddRef();

    int Release();

    static IUnknown wrap(MemorySegment comObject) {
        // Only the first 8 bytes, the vtable pointer, are made readable; the layout path in
        // $DOWNCALL dereferences from there, so a zero-length pointer from native code can be
        // passed in directly.
        return new $DOWNCALL(comObject.reinterpret(8L));
    }

    /**
     * The stubs, the vtable and the object cell are all allocated in arena, so native code must
     * not use the returned pointer after the arena closes. The result is the address native
     * callers treat as the object, and its first word points at the vtable.
     */
    public static MemorySegment create(IUnknown obj, Arena arena) {
        var unwrapper = new $UPCALL(obj);
        MemorySegment vtable = arena.allocate(ValueLayout.ADDRESS, 3);
        Linker linker = Linker.nativeLinker();
        for (int i = 0; i < 3; i++) {
            MemorySegment s = linker.upcallStub(
                    $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                    $UPCALL_IMPL.DESCRIPTORS[i], arena
            );
            // Slot i sits at byte 8*i, so Release's stub lands at offset 16, matching the index
            // $DOWNCALL reads.
            vtable.set(ValueLayout.ADDRESS, 8 * i, s);
        }
        MemorySegment objSegment = arena.allocate(ValueLayout.ADDRESS);
        objSegment.set(ValueLayout.ADDRESS, 0, vtable);
        return objSegment;
    }


    /**
     * Describes the object as a single pointer to three addresses; the target layout is what lets
     * the var handle dereference into the vtable.
     */
    final static StructLayout IUnknown$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(3, ValueLayout.ADDRESS))
                    .withName("vtable")
    );

    final static AddressLayout IUnknown$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(IUnknown$COM_OBJECT_LAYOUT);
    final static AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    /**
     * Pointer to a 16-byte, 4-aligned block, used for the interface ID argument; in an upcall the
     * Java side receives a 16-byte segment.
     */
    final static AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4)
    );

    static AddressLayout addressLayout() {
        return IUnknown$ADDRESS_LAYOUT;
    }

    static class $IID$IUnknown {
        private static final Arena ARENA = Arena.ofAuto();

        private static MemorySegment createGuid(long v1, long v2) {
            final var segment = ARENA.allocate(16, 8);
            segment.set(ValueLayout.JAVA_LONG, 0, v1);
            segment.set(ValueLayout.JAVA_LONG, 8, v2);
            return segment;
        }

        // {00000000-0000-0000-C000-000000000046} stored as two little-endian longs
        private final static MemorySegment IID$SEG = createGuid(0x0000000000000000L, 0x46000000000000C0L);
    }

    /**
     * The GUID is built once, when the holder class initializes on the first call; the static
     * reference keeps its auto-arena memory alive.
     */
    static MemorySegment iid() {
        return $IID$IUnknown.IID$SEG;
    }

    static class $DOWNCALL implements IUnknown {
        private static final VarHandle VTABLE_FUNC_VARHANDLE = IUnknown$COM_OBJECT_LAYOUT.varHandle(
                MemoryLayout.PathElement.groupElement("vtable"),
                MemoryLayout.PathElement.dereferenceElement(),
                MemoryLayout.PathElement.sequenceElement());

        /**
         * The 0L is the base offset that layout var handles require, and index picks the slot:
         * index 2 reads the pointer 16 bytes past the vtable start.
         */
        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            return (MemorySegment) VTABLE_FUNC_VARHANDLE
                    .get(comObject, 0L, index);
        }

        protected final MemorySegment comObject;

        protected $DOWNCALL(MemorySegment comObject) {
            this.comObject = comObject;
        }

        public int QueryInterface(MemorySegment riid, MemorySegment ppvObject) {
            try {
                // invokeExact needs the exact (MemorySegment x4)int shape, hence the int cast. The
                // function pointer comes first because the handle was created without a fixed
                // address. Any throwable is rethrown as RuntimeException.
                return (int) VFUNC0$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 0L), comObject, riid, ppvObject);
            } catch (Throwable ex$) {
                throw new RuntimeException(ex$);
            }
        }

        public int AddRef() {
            try {
                return (int) VFUNC1$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 1L), comObject);
            } catch (Throwable ex$) {
                throw new RuntimeException(ex$);
            }
        }

        public int Release() {
            try {
                return (int) VFUNC2$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 2L), comObject);
            } catch (Throwable ex$) {
                throw new RuntimeException(ex$);
            }
        }
    }

    /**
     * Each holder class creates its downcall handle lazily, on first use of that method.
     */
    static class VFUNC0$IMPL {
        private final static FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                IUnknown$ADDRESS_LAYOUT,
                ADDRESS$STRUCT_16_4,
                ADDRESS$ADDRESS);

        private final static MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    static class VFUNC1$IMPL {
        private final static FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                IUnknown$ADDRESS_LAYOUT);

        private final static MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    static class VFUNC2$IMPL {
        private final static FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                IUnknown$ADDRESS_LAYOUT);

        private final static MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Ignores the native this pointer and forwards to the captured Java object, so one stub set
     * serves one Java instance.
     */
    static class $UPCALL {
        private final IUnknown javaObject;

        private $UPCALL(IUnknown javaObject) {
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
    }

    static class $UPCALL_IMPL {
        /**
         * Must stay declared before HANDLES, because createHandles reads DESCRIPTORS during static
         * initialization and would see null if the order were swapped.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();

        private static FunctionDescriptor[] createDescriptors() {
            FunctionDescriptor[] h = new FunctionDescriptor[3];
            // The this argument is a plain address, so the Java side gets a zero-length segment,
            // which $UPCALL ignores.
            h[0] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ADDRESS$STRUCT_16_4,
                    ADDRESS$ADDRESS);
            h[1] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS);
            h[2] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS);
            return h;
        }

        private static final MethodHandle[] HANDLES = createHandles();

        private static MethodHandle[] createHandles() {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle[] h = new MethodHandle[3];
                // findVirtual adds the $UPCALL receiver as a leading parameter, and create removes
                // it again with bindTo.
                h[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                h[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                h[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                return h;
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
