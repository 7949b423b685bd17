/*
 * Binds a COM interface with seven methods beyond the three inherited ones to Java through the
 * foreign function API, in both directions. Calls from Java go through $DOWNCALL. It reads a
 * function pointer from the native object's vtable by slot index and invokes it with a downcall
 * handle whose descriptor comes from the matching VFUNCn$IMPL class. Calls from native code go the
 * other way: create builds a ten-entry vtable of upcall stubs, each bound to a $UPCALL that drops
 * the leading object pointer and forwards to a Java implementation. Both sides share one slot
 * order, 0 to 2 for QueryInterface, AddRef and Release and 3 to 9 for the methods declared here,
 * so the vtable index, the VFUNC number and the descriptor index must stay in step.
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

/**
 * Each method takes raw segments for pointer arguments and returns the native int result
 * unchanged; nothing here checks or converts that value.
 */
@SuppressWarnings("unused")
public interface IRunningObjectTable extends IUnknown {
    int Register(int grfFlags, MemorySegment punkObject, MemorySegment pmkObjectName, MemorySegment pdwRegister);

    int Revoke(int dwRegister);

    int IsRunning(MemorySegment pmkObjectName);

    int GetObject(MemorySegment pmkObjectName, MemorySegment ppunkObject);

    int NoteChangeTime(int dwRegister, MemorySegment pfiletime);

    int GetTimeOfLastChange(MemorySegment pmkObjectName, MemorySegment pfiletime);

    int EnumRunning(MemorySegment ppenumMoniker);

    // The pointer from native code is given a size of 8 bytes, one address, so the vtable pointer
    // at offset 0 can be read through the layout var handle; a zero-length segment would fail that
    // access's bounds check.
    static IRunningObjectTable wrap(MemorySegment comObject) {
        return new $DOWNCALL(comObject.reinterpret(8));
    }

    static AddressLayout addressLayout() {
        return IRunningObjectTable$ADDRESS_LAYOUT;
    }

    // Every call returns the same shared 16-byte segment, so callers must not write to it.
    static MemorySegment iid() {
        return $IID$IRunningObjectTable.IID_SEG;
    }

    // The returned segment is a one-address object whose first word points at the vtable, which is
    // the shape native callers read. Its lifetime, the vtable's and every stub's are all tied to
    // arena, so closing the arena invalidates all of them while native code may still hold the
    // pointer.
    static MemorySegment create(IRunningObjectTable obj, Arena arena) {
        var unwrapper = new $UPCALL(obj);

        // Ten address slots, one per descriptor; on a 64-bit platform that is 80 bytes.
        var vtable = arena.allocate(ValueLayout.ADDRESS, $UPCALL_IMPL.DESCRIPTORS.length);

        var linker = Linker.nativeLinker();

        for (int i = 0; i < $UPCALL_IMPL.DESCRIPTORS.length; i++) {
            // Slot i is written at i times the address size, so slot 3 (Register) sits at byte 24
            // on 64-bit. bindTo fixes the receiver so the stub's remaining signature matches
            // DESCRIPTORS[i] exactly.
            vtable.set(ValueLayout.ADDRESS, i * ValueLayout.ADDRESS.byteSize(), linker.upcallStub(
                    $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                    $UPCALL_IMPL.DESCRIPTORS[i],
                    arena
            ));
        }

        var objSegment = arena.allocate(ValueLayout.ADDRESS);
        objSegment.set(ValueLayout.ADDRESS, 0, vtable);
        return objSegment;
    }

    // The object is modeled as a single pointer to a sequence of ten addresses, so dereferencing
    // it yields an 80-byte view on 64-bit, which indexes 0 to 9 stay within.
    StructLayout IRunningObjectTable$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(10, ValueLayout.ADDRESS)).withName("vtable")
    );

    AddressLayout IRunningObjectTable$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(IRunningObjectTable$COM_OBJECT_LAYOUT);

    // The target layout of an address only sets the size of the segment an upcall receives for
    // that argument. ADDRESS$ADDRESS therefore arrives one address wide, and ADDRESS$UNKNOWN_SIZE
    // arrives effectively unbounded.
    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    // Eight bytes with 4-byte alignment, used for the pfiletime arguments; the 16-byte variant
    // below is used for the riid argument of QueryInterface.
    AddressLayout ADDRESS$STRUCT_8_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(8, ValueLayout.JAVA_BYTE).withByteAlignment(4));
    AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));

    // Holds the interface identifier in memory kept alive by a static reference, since an
    // automatic arena frees a segment only once it is unreachable.
    class $IID$IRunningObjectTable {
        private static final Arena ARENA = Arena.ofAuto();

        private static MemorySegment createGuid(long v1, long v2) {
            // 16 bytes aligned to 8, so both long writes are aligned.
            var seg = ARENA.allocate(16, 8);
            // Each long is stored in native byte order, so on a little-endian machine the byte
            // shifted by 0 lands at the lowest address of its half and the byte shifted by 56
            // lands at the highest.
            seg.set(ValueLayout.JAVA_LONG, 0, v1);
            seg.set(ValueLayout.JAVA_LONG, 8, v2);
            return seg;
        }

        /**
         * Each half packs eight byte values, each masked with 0xff, so the first term listed fills
         * bits 56 to 63 and the last fills bits 0 to 7.
         */
        private static final MemorySegment IID_SEG = createGuid(
                (((long) (0 & 0xff)) << 56) |
                        (((long) (0 & 0xff)) << 48) |
                        (((long) (0 & 0xff)) << 40) |
                        (((long) (0 & 0xff)) << 32) |
                        (((long) (0 & 0xff)) << 24) |
                        (((long) (0 & 0xff)) << 16) |
                        (((long) (0 & 0xff)) << 8) |
                        (((long) (16 & 0xff)) << 0)
                ,
                (((long) (70 & 0xff)) << 56) |
                        (((long) (0 & 0xff)) << 48) |
                        (((long) (0 & 0xff)) << 40) |
                        (((long) (0 & 0xff)) << 32) |
                        (((long) (0 & 0xff)) << 24) |
                        (((long) (0 & 0xff)) << 16) |
                        (((long) (0 & 0xff)) << 8) |
                        (((long) (192 & 0xff)) << 0)
        );
    }

    /**
     * Java call to C++
     */
    class $DOWNCALL extends IUnknown.$DOWNCALL implements IRunningObjectTable {
        /**
         * The handle's coordinates are the object segment, a base offset and a sequence index. The
         * dereference step reads the vtable pointer from the object and views it as ten addresses,
         * so the index selects one function pointer.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = IRunningObjectTable$COM_OBJECT_LAYOUT.varHandle(
                MemoryLayout.PathElement.groupElement("vtable"),
                MemoryLayout.PathElement.dereferenceElement(),
                MemoryLayout.PathElement.sequenceElement()
        );

        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // Index 3, for example, reads the fourth entry, at byte 24 of the vtable on 64-bit;
            // the 0L is the base offset into comObject.
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }

        /**
         * comObject is kept by the superclass; the methods below use it both to locate the
         * function and as the first native argument.
         */
        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public int Register(int grfFlags, MemorySegment punkObject, MemorySegment pmkObjectName, MemorySegment pdwRegister) {
            try {
                // invokeExact needs the static types to match the handle exactly: the function
                // address first, then the object, then the arguments, with the result cast to int.
                // Changing a parameter type here without changing VFUNC3$IMPL fails at run time
                // with a WrongMethodTypeException.
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 3), comObject, grfFlags, punkObject, pmkObjectName, pdwRegister);
            } catch (Throwable ex) {
                // Any Throwable, including a type mismatch from invokeExact, is rethrown unchecked
                // with the original as its cause.
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int Revoke(int dwRegister) {
            try {
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 4), comObject, dwRegister);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int IsRunning(MemorySegment pmkObjectName) {
            try {
                return (int) VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 5), comObject, pmkObjectName);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetObject(MemorySegment pmkObjectName, MemorySegment ppunkObject) {
            try {
                return (int) VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 6), comObject, pmkObjectName, ppunkObject);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int NoteChangeTime(int dwRegister, MemorySegment pfiletime) {
            try {
                // Slot 7 takes the 8-byte, 4-aligned structure pointer described by
                // ADDRESS$STRUCT_8_4.
                return (int) VFUNC7$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 7), comObject, dwRegister, pfiletime);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetTimeOfLastChange(MemorySegment pmkObjectName, MemorySegment pfiletime) {
            try {
                return (int) VFUNC8$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 8), comObject, pmkObjectName, pfiletime);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int EnumRunning(MemorySegment ppenumMoniker) {
            try {
                // Slot 9 is the last one the ten-entry layout allows; a higher index would fail
                // the bounds check of the dereferenced view.
                return (int) VFUNC9$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 9), comObject, ppenumMoniker);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    // These downcall handles are created without a fixed address, so each call supplies the
    // function pointer as a leading argument. Each handle is built once, when its holder class is
    // first initialized.
    class VFUNC3$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                IRunningObjectTable$ADDRESS_LAYOUT,
                ValueLayout.JAVA_INT,
                ADDRESS$ADDRESS,
                ADDRESS$ADDRESS,
                ADDRESS$UNKNOWN_SIZE
        );

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                IRunningObjectTable$ADDRESS_LAYOUT,
                ValueLayout.JAVA_INT
        );

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC5$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                IRunningObjectTable$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS
        );

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC6$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                IRunningObjectTable$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS,
                ADDRESS$ADDRESS
        );

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    // Same shape as entry 7 of the upcall table, except that the first parameter carries the
    // object's layout.
    class VFUNC7$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                IRunningObjectTable$ADDRESS_LAYOUT,
                ValueLayout.JAVA_INT,
                ADDRESS$STRUCT_8_4
        );

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC8$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                IRunningObjectTable$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS,
                ADDRESS$STRUCT_8_4
        );

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC9$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                IRunningObjectTable$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS
        );

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * C++ call to java.
     * Receives the native calls, which pass the COM this pointer first,
     * and forwards them to the wrapped {@link IRunningObjectTable}.
     */
    class $UPCALL {
        /**
         * Each wrapper serves one Java object, so the native this pointer is never needed to find
         * the target.
         */
        private final IRunningObjectTable javaObject;

        private $UPCALL(IRunningObjectTable javaObject) {
            this.javaObject = javaObject;
        }

        /**
         * thisObject is ignored in every method here; the result is whatever the Java object
         * returns.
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
         * Exceptions thrown by the Java implementation are not caught here and would leave the
         * upcall, which the native linker treats as fatal to the process.
         */
        int Register(MemorySegment thisObject, int grfFlags, MemorySegment punkObject, MemorySegment pmkObjectName, MemorySegment pdwRegister) {
            return javaObject.Register(grfFlags, punkObject, pmkObjectName, pdwRegister);
        }

        int Revoke(MemorySegment thisObject, int dwRegister) {
            return javaObject.Revoke(dwRegister);
        }

        int IsRunning(MemorySegment thisObject, MemorySegment pmkObjectName) {
            return javaObject.IsRunning(pmkObjectName);
        }

        int GetObject(MemorySegment thisObject, MemorySegment pmkObjectName, MemorySegment ppunkObject) {
            return javaObject.GetObject(pmkObjectName, ppunkObject);
        }

        int NoteChangeTime(MemorySegment thisObject, int dwRegister, MemorySegment pfiletime) {
            return javaObject.NoteChangeTime(dwRegister, pfiletime);
        }

        int GetTimeOfLastChange(MemorySegment thisObject, MemorySegment pmkObjectName, MemorySegment pfiletime) {
            return javaObject.GetTimeOfLastChange(pmkObjectName, pfiletime);
        }

        int EnumRunning(MemorySegment thisObject, MemorySegment ppenumMoniker) {
            return javaObject.EnumRunning(ppenumMoniker);
        }
    }

    // Builds the descriptor and handle tables in slot order; create reads both by the same index.
    class $UPCALL_IMPL {

        /**
         * DESCRIPTORS must be initialized before HANDLES because createHandles reads it; swapping
         * these two lines gives a NullPointerException during class initialization.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
        private static final MethodHandle[] HANDLES = createHandles();

        private static FunctionDescriptor[] createDescriptors() {
            var descriptors = new FunctionDescriptor[10];
            // Upcall descriptors use a plain ADDRESS for the object, since $UPCALL never reads it.
            descriptors[0] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ADDRESS$STRUCT_16_4,
                    ADDRESS$ADDRESS
            );

            // AddRef and Release share one shape: the object pointer in, an int out.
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
                    ValueLayout.JAVA_INT,
                    ADDRESS$ADDRESS,
                    ADDRESS$ADDRESS,
                    ADDRESS$UNKNOWN_SIZE
            );

            descriptors[4] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ValueLayout.JAVA_INT
            );

            descriptors[5] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ADDRESS$ADDRESS
            );

            descriptors[6] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ADDRESS$ADDRESS,
                    ADDRESS$ADDRESS
            );

            descriptors[7] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ValueLayout.JAVA_INT,
                    ADDRESS$STRUCT_8_4
            );

            descriptors[8] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ADDRESS$ADDRESS,
                    ADDRESS$STRUCT_8_4
            );

            descriptors[9] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ADDRESS$ADDRESS
            );

            return descriptors;
        }

        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var handles = new MethodHandle[10];

                // toMethodType maps ADDRESS to MemorySegment and JAVA_INT to int, so each $UPCALL
                // method must have exactly those parameter types. findVirtual adds the receiver as
                // a leading parameter, which create later binds.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "Register", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual($UPCALL.class, "Revoke", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual($UPCALL.class, "IsRunning", DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual($UPCALL.class, "GetObject", DESCRIPTORS[6].toMethodType());
                handles[7] = lookup.findVirtual($UPCALL.class, "NoteChangeTime", DESCRIPTORS[7].toMethodType());
                handles[8] = lookup.findVirtual($UPCALL.class, "GetTimeOfLastChange", DESCRIPTORS[8].toMethodType());
                handles[9] = lookup.findVirtual($UPCALL.class, "EnumRunning", DESCRIPTORS[9].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                // A missing or mismatched method surfaces as a RuntimeException during class
                // initialization, which makes the first create call fail.
                throw new RuntimeException(e);
            }
        }
    }
}
