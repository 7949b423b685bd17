/*
 * Bridges Java and a COM interface of eight notification callbacks in both directions, using the
 * Java foreign-function API. wrap turns a native object pointer into a $DOWNCALL proxy. Each proxy
 * method reads a function pointer from slots 3 to 10 of the object's vtable and calls it through a
 * cached handle held by a VFUNCn$IMPL class. create goes the other way: it builds a native object
 * whose 11 vtable slots are upcall stubs bound to a $UPCALL adapter, which drops the native this
 * pointer and forwards to a Java implementation. Both directions rely on one slot order: the three
 * IUnknown entries at 0 to 2, then the sink methods in declaration order.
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

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

/**
 * Binding for the COM interface ITextStoreACPSink.
 */
public interface ITextStoreACPSink extends IUnknown {
    /**
     * Declaration order fixes each method's vtable slot, from OnTextChange at 3 to
     * OnEndEditTransaction at 10; the downcall indices and the upcall tables both depend on it.
     */
    int OnTextChange(int dwFlags, MemorySegment pTextChange);
    int OnSelectionChange();
    int OnLayoutChange(int lcode, int tcView);
    int OnStatusChange(int dwFlags);
    int OnAttrsChange(int acpStart, int acpEnd, int cAttrs, MemorySegment paAttrs);
    int OnLockGranted(int dwLockFlags);
    int OnStartEditTransaction();
    int OnEndEditTransaction();

    /**
     * The segment is reinterpreted to 8 bytes, enough for the single vtable pointer the object
     * layout describes. The vtable is reached later by dereferencing that pointer, so its size
     * comes from the layout and not from this segment.
     */
    static ITextStoreACPSink wrap(MemorySegment segment) {
        return new $DOWNCALL(segment.reinterpret(8L));
    }

    /**
     * Reading a pointer through this layout yields a segment already sized to the one-pointer
     * object layout.
     */
    static AddressLayout addressLayout() {
        return ITextStoreACPSink$ADDRESS_LAYOUT;
    }

    /**
     * Every call returns the same static allocation.
     */
    static MemorySegment iid() {
        return $IID$ITextStoreACPSink.IID$SEG;
    }

    /**
     * Every stub and both tables live in arena, so the arena must stay open for as long as native
     * code may call the object; closing it frees them all at once.
     */
    static MemorySegment create(ITextStoreACPSink unwrapped, Arena arena) {
        $UPCALL unwrapper = new $UPCALL(unwrapped);
        // Eleven pointer-sized slots; with 8-byte pointers that is 88 bytes, filled below at
        // offsets 0, 8, and so on up to 80.
        MemorySegment vtable = arena.allocate(ADDRESS, 11);
        Linker linker = Linker.nativeLinker();
        for (int i = 0; i < 11; i++) {
            // bindTo fixes the $UPCALL receiver, which leaves a handle whose parameters match
            // DESCRIPTORS[i] exactly, as upcallStub requires.
            MethodHandle methodHandle = $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper);
            FunctionDescriptor descriptor = $UPCALL_IMPL.DESCRIPTORS[i];
            MemorySegment stub = linker.upcallStub(methodHandle, descriptor, arena);
            // The offset 8 * i assumes 8-byte addresses; for example, slot 7 (OnAttrsChange) lands
            // at byte 56.
            vtable.set(ADDRESS, 8 * i, stub);
        }
        // The object is a single pointer to the vtable, the same shape wrap expects, so the
        // returned segment can also be passed to wrap.
        MemorySegment objSeg = arena.allocate(ADDRESS);
        objSeg.set(ADDRESS, 0, vtable);
        return objSeg;
    }

    class $IID$ITextStoreACPSink {

        /**
         * An automatic arena keeps the GUID memory alive while this class holds the segment, with
         * no explicit close.
         */
        private final static Arena ARENA = Arena.ofAuto();

        /**
         * Writes v1 into bytes 0 to 7 and v2 into bytes 8 to 15 in native byte order, so the
         * two longs must already be arranged for the platform's GUID memory layout.
         */
        private static MemorySegment createGuid(long v1, long v2) {
            // The 8-byte alignment keeps both long stores aligned.
            MemorySegment seg = ARENA.allocate(16,8);
            seg.set(JAVA_LONG, 0, v1);
            seg.set(JAVA_LONG, 8, v2);
            return seg;
        }

        // The 16 bytes of the IID, stored as two longs
        private static final MemorySegment IID$SEG =
                createGuid(4990731764945407124L, -3472770053631479134L);
    }

    /**
     * COM object: a single pointer to a table of 11 function pointers.
     */
    StructLayout ITextStoreACPSink$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ADDRESS.withTargetLayout(
                    MemoryLayout.sequenceLayout(11, ADDRESS)
            ).withName("vtable")
    );

    /**
     * Pointer to a COM object of this interface.
     */
    AddressLayout ITextStoreACPSink$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(ITextStoreACPSink$COM_OBJECT_LAYOUT);

    /**
     * {@snippet :
     * VoidStar*
     * }
     */
    AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);

    /**
     * {@snippet :
     * struct TS_TEXTCHANGE {
     *     LONG acpStart;
     *     LONG acpOldEnd;
     *     LONG acpNewEnd;
     * };
     * }
     */
    AddressLayout ADDRESS$STRUCT_12_4 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(12, JAVA_BYTE).withByteAlignment(4));

    /**
     * Pointer to a 16-byte struct with 4-byte alignment, such as a GUID.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));

    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITextStoreACPSink {
        /**
         * The path goes from the object to its vtable field, follows that pointer into the
         * 11-entry target layout, then indexes one entry. The handle therefore takes the object
         * segment, a base offset and a slot index.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITextStoreACPSink$COM_OBJECT_LAYOUT.varHandle(
                MemoryLayout.PathElement.groupElement("vtable"),
                MemoryLayout.PathElement.dereferenceElement(),
                MemoryLayout.PathElement.sequenceElement()
        );

        /**
         * Reads one vtable entry; for example, index 5 yields the address at byte 40 of the
         * vtable, which is OnLayoutChange's function pointer.
         */
        private static MemorySegment vtableFunc(MemorySegment segment, long index) {
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(segment, 0L, index);
        }

        /**
         * comObject, used by every method below, is the segment handed to the superclass here.
         */
        protected $DOWNCALL(MemorySegment segment) {
            super(segment);
        }

        @Override
        public int OnTextChange(int dwFlags, MemorySegment pTextChange) {
            try {
                // The handle takes the target function address first, then the native arguments
                // starting with the object pointer itself as the COM this. invokeExact needs exact
                // static types, hence the int cast and the parameters passed unconverted.
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 3), comObject, dwFlags, pTextChange);
            } catch(Throwable ex) {
                // invokeExact declares Throwable, so any failure, errors included, reaches the
                // caller unchecked as a RuntimeException; each method below repeats this pattern.
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int OnSelectionChange() {
            try {
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 4), comObject);
            } catch(Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int OnLayoutChange(int lcode, int tcView) {
            try {
                return (int) VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 5), comObject, lcode, tcView);
            } catch(Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int OnStatusChange(int dwFlags) {
            try {
                return (int) VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 6), comObject, dwFlags);
            } catch(Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int OnAttrsChange(int acpStart, int acpEnd, int cAttrs, MemorySegment paAttrs) {
            try {
                // paAttrs travels as the last argument, matching the pointer layout in
                // VFUNC7$IMPL's descriptor.
                return (int) VFUNC7$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 7), comObject, acpStart, acpEnd, cAttrs, paAttrs);
            } catch(Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int OnLockGranted(int dwLockFlags) {
            try {
                return (int) VFUNC8$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 8), comObject, dwLockFlags);
            } catch(Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int OnStartEditTransaction() {
            try {
                return (int) VFUNC9$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 9), comObject);
            } catch(Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int OnEndEditTransaction() {
            try {
                // Slot 10 is the last of the 11 vtable entries.
                return (int) VFUNC10$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 10), comObject);
            } catch(Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Each VFUNCn$IMPL holds the descriptor and handle for vtable slot n. As a nested class it is
     * initialized only on first use, so each handle is built when its method is first called.
     */
    class VFUNC3$IMPL {
        /**
         * The third parameter points to a 12-byte struct: three 4-byte LONGs at offsets 0, 4 and
         * 8.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITextStoreACPSink$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$STRUCT_12_4);
        /**
         * Without a fixed address, the handle takes the function pointer as an extra leading
         * MemorySegment argument, so one handle serves slot 3 of any object.
         */
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITextStoreACPSink$ADDRESS_LAYOUT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC5$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITextStoreACPSink$ADDRESS_LAYOUT,
                JAVA_INT,
                JAVA_INT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC6$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITextStoreACPSink$ADDRESS_LAYOUT,
                JAVA_INT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC7$IMPL {
        /**
         * The last parameter points at a 16-byte region with 4-byte alignment.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITextStoreACPSink$ADDRESS_LAYOUT,
                JAVA_INT,
                JAVA_INT,
                JAVA_INT,
                ADDRESS$STRUCT_16_4);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC8$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITextStoreACPSink$ADDRESS_LAYOUT,
                JAVA_INT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC9$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITextStoreACPSink$ADDRESS_LAYOUT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC10$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITextStoreACPSink$ADDRESS_LAYOUT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Upcall stubs call into this adapter. Each method takes the native this pointer as its first
     * argument to match the descriptors, ignores it, and forwards to javaObject, so one Java
     * implementation backs every stub of the object create built.
     */
    class $UPCALL {
        private final ITextStoreACPSink javaObject;

        private $UPCALL(ITextStoreACPSink unwrapper) {
            this.javaObject = unwrapper;
        }

        /**
         * Per DESCRIPTORS[0], riid arrives as a 16-byte segment and ppvObject as a
         * pointer-to-pointer; both are passed on unchanged.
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
         * The descriptor's address layout carries a 12-byte target size, so pTextChange arrives as
         * a 12-byte segment and its three ints can be read at offsets 0, 4 and 8.
         */
        int OnTextChange(MemorySegment thisObject, int dwFlags, MemorySegment pTextChange) {
            return javaObject.OnTextChange(dwFlags, pTextChange);
        }

        int OnSelectionChange(MemorySegment thisObject) {
            return javaObject.OnSelectionChange();
        }

        int OnLayoutChange(MemorySegment thisObject, int lcode, int tcView) {
            return javaObject.OnLayoutChange(lcode, tcView);
        }

        int OnStatusChange(MemorySegment thisObject, int dwFlags) {
            return javaObject.OnStatusChange(dwFlags);
        }

        /**
         * paAttrs arrives as a segment sized to 16 bytes by its layout, independent of cAttrs.
         */
        int OnAttrsChange(MemorySegment thisObject, int acpStart, int acpEnd, int cAttrs, MemorySegment paAttrs) {
            return javaObject.OnAttrsChange(acpStart, acpEnd, cAttrs, paAttrs);
        }

        int OnLockGranted(MemorySegment thisObject, int dwLockFlags) {
            return javaObject.OnLockGranted(dwLockFlags);
        }

        int OnStartEditTransaction(MemorySegment thisObject) {
            return javaObject.OnStartEditTransaction();
        }

        int OnEndEditTransaction(MemorySegment thisObject) {
            return javaObject.OnEndEditTransaction();
        }
    }

    /**
     * Parallel tables for create: DESCRIPTORS[i] is the native signature of vtable slot i, and
     * HANDLES[i] is the $UPCALL method with that signature.
     */
    class $UPCALL_IMPL {
        /**
         * Must stay declared above HANDLES: static fields initialize in textual order, and
         * createHandles reads DESCRIPTORS, which would otherwise still be null.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();

        private static FunctionDescriptor[] createDescriptors() {
            FunctionDescriptor[] res = new FunctionDescriptor[11];

            // QueryInterface
            res[0] = FunctionDescriptor.of(JAVA_INT, ADDRESS,
                    ADDRESS$STRUCT_16_4,
                    ADDRESS$ADDRESS);

            // AddRef
            res[1] = FunctionDescriptor.of(JAVA_INT, ADDRESS);

            // Release
            res[2] = FunctionDescriptor.of(JAVA_INT, ADDRESS);

            // OnTextChange
            res[3] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$STRUCT_12_4);

            // OnSelectionChange
            res[4] = FunctionDescriptor.of(JAVA_INT, ADDRESS);

            // OnLayoutChange
            res[5] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT);

            // OnStatusChange
            res[6] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT);

            // OnAttrsChange
            res[7] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS$STRUCT_16_4);

            // OnLockGranted
            res[8] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT);

            // OnStartEditTransaction
            res[9] = FunctionDescriptor.of(JAVA_INT, ADDRESS);

            // OnEndEditTransaction
            res[10] = FunctionDescriptor.of(JAVA_INT, ADDRESS);

            return res;
        }

        private static final MethodHandle[] HANDLES = createHandles();

        private static MethodHandle[] createHandles() {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle[] res = new MethodHandle[11];

                // toMethodType maps each layout to its carrier type; for example, DESCRIPTORS[3]
                // becomes (MemorySegment, int, MemorySegment)int. The matching $UPCALL method must
                // have exactly that parameter list, or the lookup fails.
                res[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());

                res[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());

                res[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());

                res[3] = lookup.findVirtual($UPCALL.class, "OnTextChange", DESCRIPTORS[3].toMethodType());

                res[4] = lookup.findVirtual($UPCALL.class, "OnSelectionChange", DESCRIPTORS[4].toMethodType());

                res[5] = lookup.findVirtual($UPCALL.class, "OnLayoutChange", DESCRIPTORS[5].toMethodType());

                res[6] = lookup.findVirtual($UPCALL.class, "OnStatusChange", DESCRIPTORS[6].toMethodType());

                res[7] = lookup.findVirtual($UPCALL.class, "OnAttrsChange", DESCRIPTORS[7].toMethodType());

                res[8] = lookup.findVirtual($UPCALL.class, "OnLockGranted", DESCRIPTORS[8].toMethodType());

                res[9] = lookup.findVirtual($UPCALL.class, "OnStartEditTransaction", DESCRIPTORS[9].toMethodType());

                res[10] = lookup.findVirtual($UPCALL.class, "OnEndEditTransaction", DESCRIPTORS[10].toMethodType());

                return res;
            } catch(ReflectiveOperationException ex) {
                // A missing or mismatched method surfaces during class initialization on the first
                // create call, wrapped by the JVM in an ExceptionInInitializerError.
                throw new RuntimeException(ex);
            }
        }
    }
}
