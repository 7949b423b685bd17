/*
 * Lets Java call, and implement, a native COM sink with a six-slot vtable whose three methods
 * report the start, update and end of a composition. wrap gives a $DOWNCALL that looks up slot 3,
 * 4 or 5 in the object's vtable and invokes it with the object as the this pointer. create builds
 * a vtable of upcall stubs in the given arena, each bound to one $UPCALL that forwards to the
 * supplied Java implementation. The layouts, descriptor arrays, handle arrays and VFUNC classes
 * must agree on this slot order, with slots 0 to 2 taken by the IUnknown methods.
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

public interface ITfContextOwnerCompositionSink extends IUnknown {
    /**
     * Slot 3. pComposition is passed as an address to one pointer, and pfOk as an address with no
     * size bound, so neither argument is read or written on the Java side before the call.
     */
    int OnStartComposition(
            MemorySegment // _In_ ITfCompositionView
                    pComposition,
            MemorySegment // BOOL*
                    pfOk
    );

    /**
     * Slot 4. Both arguments are optional, so a NULL segment is passed through as it stands.
     */
    int OnUpdateComposition(
            MemorySegment // _In_opt_ ITfCompositionView
                    pComposition,
            MemorySegment // _In_opt_ ITfRange
                    pRangeNew
    );

    /**
     * Slot 5 takes only the composition view pointer besides the this pointer.
     */
    int OnEndComposition(
            MemorySegment // _In_ ITfCompositionView
                    pComposition
    );

    static ITfContextOwnerCompositionSink wrap(MemorySegment comObject) {
        // Only the first address of the object is needed, because the vtable pointer sits at
        // offset 0. Nothing here checks that the pointer is live or non-NULL.
        return new $DOWNCALL(comObject.reinterpret(ValueLayout.ADDRESS.byteSize()));
    }

    static AddressLayout addressLayout() {
        return ITfContextOwnerCompositionSink$ADDRESS_LAYOUT;
    }

    static MemorySegment iid() {
        return ITfContextOwnerCompositionSink.$IID$ITfContextOwnerCompositionSink.IID$SEG;
    }

    @SuppressWarnings("preview")
    static MemorySegment create(ITfContextOwnerCompositionSink obj, Arena arena) {
        var unwrapper = new $UPCALL(obj);
        // Six entries, matching the six-address sequence in COM_OBJECT_LAYOUT, so slot 5 is the
        // last valid index.
        var vtable = arena.allocate(ValueLayout.ADDRESS, $UPCALL_IMPL.DESCRIPTORS.length);
        var linker = Linker.nativeLinker();
        for (int i = 0; i < $UPCALL_IMPL.DESCRIPTORS.length; i++) {
            // With 8-byte addresses, OnEndComposition's stub lands at 5 × 8 = 40 bytes into the
            // vtable. Each stub shares the arena's lifetime and stops working once the arena is
            // closed.
            vtable.set(ValueLayout.ADDRESS, ValueLayout.ADDRESS.byteSize() * i, linker.upcallStub(
                    $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                    $UPCALL_IMPL.DESCRIPTORS[i],
                    arena));
        }
        // The object handed to native code is a single pointer to the vtable. Both it and the
        // vtable live only as long as arena.
        var objSegment = arena.allocate(ValueLayout.ADDRESS);
        objSegment.set(ValueLayout.ADDRESS, 0, vtable);
        return objSegment;
    }

    StructLayout ITfContextOwnerCompositionSink$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(
                    6L,
                    ValueLayout.ADDRESS)).withName("vtable")
    );

    AddressLayout ITfContextOwnerCompositionSink$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(ITfContextOwnerCompositionSink.ITfContextOwnerCompositionSink$COM_OBJECT_LAYOUT);

    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(
            ValueLayout.ADDRESS
    );

    /**
     * Declaring Long.MAX_VALUE bytes leaves the target size unbounded, so in an upcall the pfOk
     * segment arrives with no size limit and Java code can write through it without reinterpreting
     * it.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE)
    );

    AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4)
    );

    class $IID$ITfContextOwnerCompositionSink {
        private static final Arena ARENA = Arena.ofAuto();

        private static MemorySegment createIID(long part1, long part2) {
            // The two longs go in native byte order at offsets 0 and 8. Arena.ofAuto frees the
            // block only after IID$SEG, and so the class, can no longer reach it.
            var guid = ARENA.allocate(16, 8);
            guid.set(ValueLayout.JAVA_LONG, 0, (part1));
            guid.set(ValueLayout.JAVA_LONG, 8, (part2));
            return guid;
        }

        private static final MemorySegment IID$SEG = createIID(5707386164971874880L, 8776521661382241174L);
    }

    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfContextOwnerCompositionSink {
        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfContextOwnerCompositionSink$COM_OBJECT_LAYOUT.varHandle(
                MemoryLayout.PathElement.groupElement("vtable"),
                MemoryLayout.PathElement.dereferenceElement(),
                MemoryLayout.PathElement.sequenceElement());

        private static MemorySegment vtableFunc(MemorySegment comObject, long i) {
            // Reads the vtable pointer at offset 0 of the object and follows it to element i. With
            // 8-byte addresses, i = 3 reads 24 bytes in. An index above 5 fails the sequence
            // bounds check.
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, i);
        }

        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public int OnStartComposition(
                MemorySegment // _In_ ITfCompositionView
                        pComposition,
                MemorySegment // BOOL*
                        pfOk
        ) {
            try {
                // The downcall handle takes the function address first, then the object, then the
                // two arguments. invokeExact will not accept a call unless the int cast and these
                // four MemorySegment arguments match its type exactly.
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(
                        vtableFunc(this.comObject, 3),
                        this.comObject,
                        pComposition,
                        pfOk);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int OnUpdateComposition(
                MemorySegment // _In_opt_ ITfCompositionView
                        pComposition,
                MemorySegment // _In_opt_ ITfRange
                        pRangeNew
        ) {
            try {
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(
                        vtableFunc(this.comObject, 4),
                        this.comObject,
                        pComposition,
                        pRangeNew);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int OnEndComposition(
                MemorySegment // _In_ ITfCompositionView
                        pComposition
        ) {
            try {
                // Only three arguments here, so the call type is (MemorySegment, MemorySegment,
                // MemorySegment)int and differs from slots 3 and 4.
                return (int) VFUNC5$IMPL.HANDLE.invokeExact(
                        vtableFunc(this.comObject, 5),
                        this.comObject,
                        pComposition);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

    }

    class VFUNC3$IMPL {
        /**
         * Slot 3's native shape is the this pointer, a pointer-to-pointer and an unbounded
         * pointer, with a 32-bit result.
         */
        private static final FunctionDescriptor DESC =
                FunctionDescriptor.of(ValueLayout.JAVA_INT,
                        ITfContextOwnerCompositionSink$ADDRESS_LAYOUT,
                        ADDRESS$ADDRESS,
                        ADDRESS$UNKNOWN_SIZE);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC =
                FunctionDescriptor.of(ValueLayout.JAVA_INT,
                        ITfContextOwnerCompositionSink$ADDRESS_LAYOUT,
                        ADDRESS$ADDRESS,
                        ADDRESS$ADDRESS);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC5$IMPL {
        private static final FunctionDescriptor DESC =
                FunctionDescriptor.of(ValueLayout.JAVA_INT,
                        ITfContextOwnerCompositionSink$ADDRESS_LAYOUT,
                        ADDRESS$ADDRESS);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * The native this pointer is accepted only to match the descriptors and is never used. Each
     * stub of one created object therefore reaches the same javaObject, whatever pointer native
     * code passes.
     */
    class $UPCALL {
        private final ITfContextOwnerCompositionSink javaObject;

        private $UPCALL(ITfContextOwnerCompositionSink javaObject) {
            this.javaObject = javaObject;
        }

        int QueryInterface(MemorySegment thisObject, MemorySegment riid, MemorySegment ppvObject) {
            return this.javaObject.QueryInterface(riid, ppvObject);
        }

        int AddRef(MemorySegment thisObject) {
            return this.javaObject.AddRef();
        }

        int Release(MemorySegment thisObject) {
            return this.javaObject.Release();
        }

        int OnStartComposition(MemorySegment thisObject, MemorySegment pComposition, MemorySegment pfOk) {
            return this.javaObject.OnStartComposition(pComposition, pfOk);
        }

        int OnUpdateComposition(MemorySegment thisObject, MemorySegment pComposition, MemorySegment pRangeNew) {
            return this.javaObject.OnUpdateComposition(pComposition, pRangeNew);
        }

        int OnEndComposition(MemorySegment thisObject, MemorySegment pComposition) {
            return this.javaObject.OnEndComposition(pComposition);
        }

    }

    class $UPCALL_IMPL {
        /**
         * HANDLES is declared second because createHandles reads DESCRIPTORS, and static
         * initializers run in the order they appear.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
        private static final MethodHandle[] HANDLES = createHandles();

        private static FunctionDescriptor[] createDescriptors() {
            var result = new FunctionDescriptor[6];
            result[0] = /* QueryInterface */FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            result[1] = /* AddRef */FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            result[2] = /* Release */FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            // Uses the same layouts as VFUNC3$IMPL except for the first argument, which is a plain
            // address here, so the incoming this pointer is a zero-length segment.
            result[3] = /* OnStartComposition */FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE);
            result[4] = /* OnUpdateComposition */FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
            result[5] = /* OnEndComposition */FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$ADDRESS);
            return result;
        }

        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var result = new MethodHandle[6];
                result[0] = /* QueryInterface */lookup.findVirtual($UPCALL.class,
                        "QueryInterface", DESCRIPTORS[0].toMethodType());
                result[1] = /* AddRef */lookup.findVirtual($UPCALL.class,
                        "AddRef", DESCRIPTORS[1].toMethodType());
                result[2] = /* Release */lookup.findVirtual($UPCALL.class,
                        "Release", DESCRIPTORS[2].toMethodType());
                // The method type from the descriptor, (MemorySegment, MemorySegment,
                // MemorySegment)int, must equal the signature of $UPCALL.OnStartComposition.
                // Otherwise findVirtual throws, and the RuntimeException below fails class
                // initialization.
                result[3] = /* OnStartComposition */lookup.findVirtual($UPCALL.class,
                        "OnStartComposition", DESCRIPTORS[3].toMethodType());
                result[4] = /* OnUpdateComposition */lookup.findVirtual($UPCALL.class,
                        "OnUpdateComposition", DESCRIPTORS[4].toMethodType());
                result[5] = /* OnEndComposition */lookup.findVirtual($UPCALL.class,
                        "OnEndComposition", DESCRIPTORS[5].toMethodType());
                return result;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

    }
}
