/*
 * Bridges a COM object with an eight-slot vtable and Java through the foreign function API, in
 * both directions. wrap turns a native object pointer into a Java instance whose own methods read
 * function pointers from vtable slots 4 to 7 and call them through per-slot downcall handles,
 * while the earlier slots come from the inherited IPersist downcall class. create goes the other
 * way: it builds a vtable of upcall stubs that forward native calls through $UPCALL to a Java
 * implementation. The layouts declared below are shared by both paths, and the IID segment lives
 * in a static automatic arena.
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
 * {@snippet lang = "c++":
 * struct IPersistStream extends IPersist {
 *     virtual HRESULT IsDirty();
 *     virtual HRESULT Load(
 *                             IStream *pStm
 *     );
 *     virtual HRESULT Save(
 *                             IStream *pStm,
 *             BOOL            fClearDirty
 *     );
 *     virtual HRESULT GetSizeMax(
 *                             ULARGE_INTEGER *pcbSize
 *     );
 * };
 *}
 */
public interface IPersistStream extends IPersist {

    int IsDirty();

    int Load(MemorySegment pStm);

    int Save(MemorySegment pStm, int fClearDirty/*BOOL*/);

    int GetSizeMax(MemorySegment pcbSize);

    /**
     * Narrows the pointer to 8 bytes, enough to read the vtable pointer at offset 0; the vtable
     * itself is reached through the layout's target, not through this size.
     */
    static IPersistStream wrap(MemorySegment comObject){
        return new $DOWNCALL(comObject.reinterpret(8L));
    }

    public static AddressLayout addressLayout(){
        return IPersistStream$ADDRESS_LAYOUT;
    }

    public static MemorySegment iid(){
        return $IID$IPersistStream.IID$SEG;
    }

    /**
     * The returned segment is what native code treats as the object pointer, and its first word
     * points to a vtable of eight upcall stubs. The vtable, the stubs and the object cell are all
     * allocated in arena, so the object can only be called until that arena is closed.
     */
    public static  MemorySegment create(IPersistStream obj, Arena arena){
        $UPCALL unwrapper = new $UPCALL(obj);
        MemorySegment vtable = arena.allocate(ValueLayout.ADDRESS, 8L);
        Linker linker = Linker.nativeLinker();
        // Slot i sits at byte offset 8*i, so IsDirty is at 32. HANDLES and DESCRIPTORS use the
        // same index order as the vtable, and reordering either array would route native calls to
        // the wrong method. bindTo fixes the receiver, so each stub takes only the native
        // arguments.
        for(int i = 0;i<8;i++){
            vtable.set(ValueLayout.ADDRESS, 8*i, linker.upcallStub(
                    $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),$UPCALL_IMPL.DESCRIPTORS[i],
                    arena));
        }
        // A single pointer-sized cell holding the vtable address, matching the one-field struct
        // layout below.
        MemorySegment objSegment = arena.allocate(ValueLayout.ADDRESS);
        objSegment.set(ValueLayout.ADDRESS, 0, vtable);
        return objSegment;
    }
    /**
     * One pointer field whose target is a sequence of eight pointers, so dereferencing it gives a
     * 64-byte view of the whole vtable.
     */
    StructLayout IPersistStream$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(// struct IPersistStream_LPVTBL {
            ValueLayout.ADDRESS.withTargetLayout(
               MemoryLayout.sequenceLayout(8, ValueLayout.ADDRESS)).withName("vtable")/*  void** vtable;*/
    );
    AddressLayout IPersistStream$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(IPersistStream$COM_OBJECT_LAYOUT);
    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    /**
     * A target size of Long.MAX_VALUE lets the callee write through the pointer with no size limit
     * on the Java side; it is used for the ULARGE_INTEGER out-parameter of GetSizeMax.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    /**
     * 16 bytes with 4-byte alignment; used for the GUID-shaped arguments of QueryInterface and
     * GetClassID in the upcall descriptors.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));


    /**
     * Each VFUNC class holds the descriptor and downcall handle for one vtable slot. The handle
     * has no fixed target, so the function pointer read from the vtable is passed as its first
     * argument at call time.
     */
    class VFUNC4$IMPL{
        /**
         * {@snippet lang = "c++":
         *                HRESULT IsDirty();}
         */
        private static final FunctionDescriptor DESC =
                FunctionDescriptor.of(ValueLayout.JAVA_INT,
                        /*this$THIS*/IPersistStream$ADDRESS_LAYOUT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    };
    class VFUNC5$IMPL{
        /**
         * {@snippet lang = "c++":
         *                HRESULT Load(
         *                    IStream *pStm
         *                    );}
         */
        private static final FunctionDescriptor DESC =
                FunctionDescriptor.of(ValueLayout.JAVA_INT,
                        /*this$THIS*/IPersistStream$ADDRESS_LAYOUT,
                        ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    };
    class VFUNC6$IMPL{
        /**
         * {@snippet lang = "c++":
         *                HRESULT Save(
         *                    IStream *pStm,
         *                    BOOL            fClearDirty
         *                    );}
         */
        private static final FunctionDescriptor DESC =
                FunctionDescriptor.of(ValueLayout.JAVA_INT,
                        /*this$THIS*/IPersistStream$ADDRESS_LAYOUT,
                        ADDRESS$ADDRESS,
                        /*fClearDirty BOOL*/ValueLayout.JAVA_INT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    };
    class VFUNC7$IMPL{
        /**
         * {@snippet lang = "c++":
         *                HRESULT GetSizeMax(
         *                    ULARGE_INTEGER *pcbSize
         *                    );}
         */
        private static final FunctionDescriptor DESC =
                FunctionDescriptor.of(ValueLayout.JAVA_INT,
                        /*this$THIS*/IPersistStream$ADDRESS_LAYOUT,
                        ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    };

    class $DOWNCALL extends IPersist.$DOWNCALL implements IPersistStream {
        /**
         * The path is the vtable field, then the pointer it holds, then one element of the
         * eight-pointer sequence. The handle therefore takes the object segment, a base offset and
         * the slot index.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = IPersistStream$COM_OBJECT_LAYOUT.varHandle(
                MemoryLayout.PathElement.groupElement("vtable")
                , MemoryLayout.PathElement.dereferenceElement()
                , MemoryLayout.PathElement.sequenceElement());
        /**
         * Always uses base offset 0. The handle rejects any index outside 0 to 7 because the
         * sequence has eight elements.
         */
        private static MemorySegment vtableFunc(MemorySegment comObject, long index){
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }

        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public int IsDirty() {
            try{
                // invokeExact requires the exact static types, hence the int cast and the
                // MemorySegment arguments. The HRESULT is returned unchecked, and any Throwable
                // from the call is wrapped in a RuntimeException.
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject,4L),comObject);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int Load(MemorySegment pStm) {
            try{
                return (int) VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(comObject,5L),comObject,pStm);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int Save(MemorySegment pStm, int fClearDirty) {
            try{
                // fClearDirty is passed through unchanged as a 32-bit BOOL.
                return (int) VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(comObject,6L),comObject,pStm,fClearDirty);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetSizeMax(MemorySegment pcbSize) {
            try{
                // pcbSize must point to writable memory, because the callee stores its
                // ULARGE_INTEGER result there.
                return (int) VFUNC7$IMPL.HANDLE.invokeExact(vtableFunc(comObject,7L),comObject,pcbSize);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Adapts native calls to the Java object. Every method takes the native this pointer first to
     * match the upcall descriptors, but ignores it because each stub is already bound to one
     * $UPCALL instance.
     */
    class $UPCALL {
        private final IPersistStream javaObject;

        private $UPCALL(IPersistStream javaObject) {
            this.javaObject = javaObject;
        }
        /**
         * Interface lookup and reference counting are left entirely to the Java implementation.
         */
        int QueryInterface(MemorySegment thisObject,MemorySegment riid,MemorySegment ppvObject){
            return javaObject.QueryInterface(riid, ppvObject);
        }
        int AddRef(MemorySegment thisObject){
            return javaObject.AddRef();
        }
        int Release(MemorySegment thisObject){
            return javaObject.Release();
        }
        int GetClassID(MemorySegment thisObject,MemorySegment pClassID){
            return javaObject.GetClassID(pClassID);
        }
        int IsDirty(MemorySegment thisObject){
            return javaObject.IsDirty();
        }
        int Load(MemorySegment thisObject,MemorySegment pStm){
            return javaObject.Load(pStm);
        }
        int Save(MemorySegment thisObject,MemorySegment pStm,int fClearDirty){
            return javaObject.Save(pStm, fClearDirty);
        }
        int GetSizeMax(MemorySegment thisObject,MemorySegment pcbSize){
            return javaObject.GetSizeMax(pcbSize);
        }
    }

    class $UPCALL_IMPL{
        private static final FunctionDescriptor[] DESCRIPTORS;
        private static final MethodHandle[] HANDLES;
        static {
            DESCRIPTORS = createDescriptors();
            HANDLES = createHandles();
        }
        /**
         * Slots 0 to 2 follow IUnknown, slot 3 is GetClassID, and slots 4 to 7 match this
         * interface's own methods. Every descriptor returns a 32-bit HRESULT and takes the object
         * pointer first.
         */
        private static FunctionDescriptor[] createDescriptors() {
            var descriptors = new FunctionDescriptor[8];
            descriptors[0] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS,
                    ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[1] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            descriptors[2] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            descriptors[3] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4);
            descriptors[4] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            descriptors[5] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$ADDRESS);
            descriptors[6] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$ADDRESS, ValueLayout.JAVA_INT);
            descriptors[7] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$UNKNOWN_SIZE);
            return descriptors;
        }
        /**
         * toMethodType maps each address layout to MemorySegment and JAVA_INT to int. Save, for
         * example, gets (MemorySegment, MemorySegment, int)int. The matching $UPCALL method must
         * have exactly that signature, or the lookup fails and the failure is rethrown as a
         * RuntimeException.
         */
        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var handles = new MethodHandle[8];
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "GetClassID", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual($UPCALL.class, "IsDirty", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual($UPCALL.class, "Load", DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual($UPCALL.class, "Save", DESCRIPTORS[6].toMethodType());
                handles[7] = lookup.findVirtual($UPCALL.class, "GetSizeMax", DESCRIPTORS[7].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    class $IID$IPersistStream{
        private static final Arena ARENA = Arena.ofAuto();
        /**
         * Writes two longs at offsets 0 and 8, in native byte order, into a 16-byte segment
         * aligned to 8. The automatic arena frees memory only once it is unreachable, and the
         * static field keeps this segment reachable.
         */
        private static MemorySegment createGuid(long i1, long i2){
            var seg = ARENA.allocate(16, 8);
            seg.set(ValueLayout.JAVA_LONG,  0,  i1);
            seg.set(ValueLayout.JAVA_LONG,  8,  i2);
            return seg;
        }
        // {00000109-0000-0000-C000-000000000046} as two little-endian longs
        private static final MemorySegment IID$SEG = createGuid(265L, 5044031582654955712L);
    }
}
