/*
 * Bridges a COM enumerator of 80-byte storage entries and Java in both directions through the
 * foreign function API. wrap turns a native object pointer into a $DOWNCALL, which reads the
 * object's vtable and calls slots 3 to 6 through fixed downcall handles, returning each native int
 * status unchanged. create builds the reverse: an arena-owned one-word object whose seven-slot
 * vtable holds upcall stubs bound to a $UPCALL that forwards every slot to a Java implementation.
 * Slot order 0 to 6 (QueryInterface, AddRef, Release, Next, Skip, Reset, Clone) must match across
 * the layout, both descriptor sets and the handle arrays.
 */
package tech.dalderen.msctf.windows.win32.system.com.structuredstorage;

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

public interface IEnumSTATSTG extends IUnknown {

    /**
     * Returns the native int status as is; in an upcall, rgelt arrives sized to one 80-byte entry,
     * so writing more entries needs a reinterpret.
     */
    int Next(int celt,
             MemorySegment rgelt, // STATSTG*
             MemorySegment pceltFetched); // unsigned int *

    int Skip(int celt);

    int Reset();

    int Clone(MemorySegment ppenum); // IEnumSTATSTG**

    static IEnumSTATSTG wrap(MemorySegment comObject) {
        // Only the first 8 bytes, the vtable pointer, are made readable; the vtable itself is
        // reached through the dereference in VTABLE_FUNC_VARHANDLE.
        return new $DOWNCALL(comObject.reinterpret(8L));
    }

    // Layouts
    StructLayout IEnumSTATSTG$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ValueLayout.ADDRESS)).withName("vtable")
    );
    AddressLayout IEnumSTATSTG$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(IEnumSTATSTG$COM_OBJECT_LAYOUT);
    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    /**
     * Gives an upcall's pointer argument an unbounded size, so the receiving Java code can write
     * through it without reinterpreting.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
    AddressLayout ADDRESS$STRUCT_80_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(80, ValueLayout.JAVA_BYTE).withByteAlignment(8));


    /**
     * Nested holder, so the segment is only built when iid() is first called; the automatic arena
     * keeps it alive while it is reachable.
     */
    class $IID$IEnumSTATSTG {
        private static final Arena ARENA = Arena.ofAuto();

        private static MemorySegment createGuid(long l0, long l1) {
            // 16 bytes aligned to 8 lets the two longs be written at offsets 0 and 8 in native
            // byte order.
            var seg = ARENA.allocate(16, 8);
            seg.set(ValueLayout.JAVA_LONG, 0, l0);
            seg.set(ValueLayout.JAVA_LONG, 8, l1);
            return seg;
        }

        private static final MemorySegment IID_SEGMENT = createGuid(13, 5044031582654955712L);
    }

    static AddressLayout addressLayout() {
        return IEnumSTATSTG$ADDRESS_LAYOUT;
    }

    static MemorySegment iid() {
        return $IID$IEnumSTATSTG.IID_SEGMENT;
    }

    class $DOWNCALL extends IUnknown.$DOWNCALL implements IEnumSTATSTG {

        /**
         * Coordinates are (object segment, base offset, slot index): read the vtable pointer at
         * offset 0, then the pointer in the indexed slot.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = IEnumSTATSTG$COM_OBJECT_LAYOUT.varHandle(
                MemoryLayout.PathElement.groupElement("vtable"),
                MemoryLayout.PathElement.dereferenceElement(),
                MemoryLayout.PathElement.sequenceElement());

        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // Base offset 0L because the object segment starts at the vtable pointer.
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }

        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public int Next(int celt, MemorySegment rgelt, MemorySegment pceltFetched) {
            try {
                // invokeExact needs the exact types, hence the int cast and the function pointer
                // passed first, ahead of the object as the native this argument.
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 3), comObject, celt, rgelt, pceltFetched);
            } catch (Throwable e) {
                // Only linkage or invocation failures land here; native failure codes come back as
                // the returned int.
                throw new RuntimeException(e);
            }
        }

        @Override
        public int Skip(int celt) {
            try {
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 4), comObject, celt);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int Reset() {
            try {
                return (int) VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 5), comObject);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int Clone(MemorySegment ppenum) {
            try {
                return (int) VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 6), comObject, ppenum);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Holder classes delay linking each handle until the matching method is first called.
     */
    class VFUNC3$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                IEnumSTATSTG$ADDRESS_LAYOUT,
                ValueLayout.JAVA_INT,
                ADDRESS$STRUCT_80_8,
                ADDRESS$UNKNOWN_SIZE
        );
        /**
         * No address is bound, so each call supplies the function pointer read from the vtable.
         */
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                IEnumSTATSTG$ADDRESS_LAYOUT,
                ValueLayout.JAVA_INT
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC5$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                IEnumSTATSTG$ADDRESS_LAYOUT
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC6$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                IEnumSTATSTG$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Matches the native slot signatures, which carry the object pointer first; that pointer is
     * ignored and the call goes to the wrapped Java object.
     */
    class $UPCALL {
        private final IEnumSTATSTG javaObject;

        private $UPCALL(IEnumSTATSTG javaObject) {
            this.javaObject = javaObject;
        }

        int QueryInterface(MemorySegment thisObject, MemorySegment riid,
                           MemorySegment ppvObject) {
            return javaObject.QueryInterface(riid, ppvObject);
        }

        int AddRef(MemorySegment thisObject) {
            return javaObject.AddRef();
        }

        int Release(MemorySegment thisObject) {
            return javaObject.Release();
        }

        int Next(
                MemorySegment thisObject,
                int celt,
                MemorySegment rgelt, // STATSTG*
                MemorySegment pceltFetched // unsigned int *
        ) {
            return javaObject.Next(celt, rgelt, pceltFetched);
        }

        int Skip(MemorySegment thisObject,
                 int celt) {
            return javaObject.Skip(celt);
        }

        int Reset(MemorySegment thisObject) {
            return javaObject.Reset();
        }

        int Clone(MemorySegment thisObject,
                  MemorySegment ppenum) { // IEnumSTATSTG**
            return javaObject.Clone(ppenum);
        }
    }

    class $UPCALL_IMPL {

        /**
         * Must stay above HANDLES, because createHandles reads DESCRIPTORS during static
         * initialisation in textual order.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
        private static final MethodHandle[] HANDLES = createHandles();

        private static FunctionDescriptor[] createDescriptors() {
            var descs = new FunctionDescriptor[7];

            // riid is seen as 16 bytes aligned to 4; ppvObject as a pointer to one pointer.
            descs[0] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS, // this
                    ADDRESS$STRUCT_16_4, // riid
                    ADDRESS$ADDRESS // void **ppvObject
            );

            descs[1] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS
            );

            descs[2] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS
            );

            // Must match VFUNC3$IMPL apart from the this parameter, which is left unsized here
            // because it is never read.
            descs[3] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,       // this
                    ValueLayout.JAVA_INT,      // 参数1: celt
                    ADDRESS$STRUCT_80_8,      // 参数2: STATSTG*
                    ADDRESS$UNKNOWN_SIZE  // 参数3: unsigned int *
            );

            descs[4] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ValueLayout.JAVA_INT
            );

            descs[5] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS
            );

            descs[6] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ADDRESS$ADDRESS
            );

            return descs;
        }

        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var handles = new MethodHandle[7];

                // toMethodType maps ADDRESS to MemorySegment and JAVA_INT to int; findVirtual adds
                // the $UPCALL receiver, which create later supplies with bindTo.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "Next", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual($UPCALL.class, "Skip", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual($UPCALL.class, "Reset", DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual($UPCALL.class, "Clone", DESCRIPTORS[6].toMethodType());

                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Stubs and memory live as long as arena, so the returned pointer must not be used after it
     * closes; AddRef and Release only forward to obj and free nothing.
     */
    static MemorySegment create(IEnumSTATSTG obj, Arena arena) {
        var up = new $UPCALL(obj);
        var vtable = arena.allocate(ValueLayout.ADDRESS, 7L);

        var linker = Linker.nativeLinker();
        for (int i = 0; i < 7; i++) {
            var funPtr = linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(up), $UPCALL_IMPL.DESCRIPTORS[i], arena);
            // Slot i sits at byte 8 * i, which assumes 8-byte pointers; slot 3 is therefore at
            // offset 24.
            vtable.set(ValueLayout.ADDRESS, 8L * i, funPtr);
        }

        // The object is one pointer-sized word holding the vtable address, the shape wrap and
        // VTABLE_FUNC_VARHANDLE read.
        var objSegment = arena.allocate(ValueLayout.ADDRESS);
        objSegment.set(ValueLayout.ADDRESS, 0, vtable);
        return objSegment;
    }
}
