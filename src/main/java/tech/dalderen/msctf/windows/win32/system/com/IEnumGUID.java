/*
 * Connects a native GUID-enumerating interface with Java using the foreign function API. wrap
 * builds a $DOWNCALL proxy that finds each method's function pointer in the object's vtable and
 * calls it with the object as its first argument. create builds a native-callable object whose
 * seven vtable slots are upcall stubs. Those stubs route through a $UPCALL adapter to a Java
 * implementation. The slot numbers tie together the vtable, DESCRIPTORS, HANDLES and the VFUNC
 * holders, so their orders must agree.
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

public interface IEnumGUID extends IUnknown {
    int Next(int celt, MemorySegment rgelt, MemorySegment pceltFetched);
    int Skip(int celt);
    int Reset();
    int Clone(MemorySegment ppenum);

    
    /**
     * The segment is resized to 8 bytes so vtableFunc can read the vtable pointer from it. No
     * AddRef happens here, so the proxy relies on the caller keeping the native object alive.
     */
    static IEnumGUID wrap(MemorySegment comObject) {
        // a COM object is a single pointer to its vtable
        return new IEnumGUID.$DOWNCALL(comObject.reinterpret(8));
    }
    
    static AddressLayout addressLayout() {
        return IEnumGUID$ADDRESS_LAYOUT;
    }
    
    static MemorySegment iid() {
        return $IID$IEnumGUID.IID$SEG;
    }
    
    /**
     * The vtable, its stubs and the object word are all allocated in the caller's arena, and
     * closing that arena invalidates the returned pointer. All seven stubs share one $UPCALL bound
     * to obj.
     */
    static MemorySegment create(IEnumGUID obj, Arena arena) {
        IEnumGUID.$UPCALL unwrapper = new IEnumGUID.$UPCALL(obj);

        // There are seven entries: three for the base QueryInterface, AddRef and Release, then
        // Next, Skip, Reset and Clone. Their positions match DESCRIPTORS and HANDLES.
        MemorySegment vtable = arena.allocate(ValueLayout.ADDRESS, 7);

        Linker linker = Linker.nativeLinker();
        for (int i = 0; i < 7; i++) {
            // Each entry is 8 bytes wide, so i = 3 writes at byte 24, the stub that ends in Next.
            vtable.set(ValueLayout.ADDRESS, 8 * i, linker.upcallStub(
                $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena
            ));
        }
        // The object is a single word pointing at the vtable; its address is what native callers
        // receive.
        MemorySegment objSegment = arena.allocate(ValueLayout.ADDRESS);
        objSegment.set(ValueLayout.ADDRESS, 0, vtable);
        return objSegment;
    }
    
    
    /**
     * Seven vtable pointers behind one object pointer; this fixes the valid slot range that
     * vtableFunc can use.
     */
    StructLayout IEnumGUID$COM_OBJECT_LAYOUT = 
        MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ValueLayout.ADDRESS)).withName("vtable")
        );
    
    /**
     * Typed address used for the this parameter of every downcall, and handed out by
     * addressLayout.
     */
    AddressLayout IEnumGUID$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(IEnumGUID.IEnumGUID$COM_OBJECT_LAYOUT);
    
    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    
    /**
     * Unbounded byte target, so upcall code gets a pointer it can access at any offset without
     * resizing.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    
    /**
     * A 16-byte, 4-aligned block. It serves both riid in QueryInterface and rgelt in Next, where
     * it covers only one GUID; filling celt = 4 entries needs rgelt reinterpreted to 64 bytes.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
    
    /**
     * Holds the interface identifier in an automatic arena kept alive by a static field.
     */
    class $IID$IEnumGUID {
        private static final Arena ARENA = Arena.ofAuto();
        
        /**
         * Stores the two halves at offsets 0 and 8 in native byte order, producing a 16-byte block
         * aligned to 8.
         */
        private static MemorySegment createGuid(long first, long second) {
            MemorySegment seg = ARENA.allocate(16, 8);
            seg.set(ValueLayout.JAVA_LONG, 0, first);
            seg.set(ValueLayout.JAVA_LONG, 8, second);
            return seg;
        }
        
        /**
         * Every call to iid returns this one shared segment.
         */
        private static final MemorySegment IID$SEG = createGuid(188416, 5044031582654955712L);
    }
    
    class $DOWNCALL extends IUnknown.$DOWNCALL implements IEnumGUID {
        /**
         * Takes the object segment, a base offset of 0 and a slot index. It follows the vtable
         * pointer and returns the entry at that index.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = IEnumGUID$COM_OBJECT_LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("vtable"),
                        MemoryLayout.PathElement.dereferenceElement(), MemoryLayout.PathElement.sequenceElement());
        
		/**
		 * Needs at least 8 readable bytes at comObject, which wrap guarantees; indexes beyond 6
		 * are rejected by the sequence bounds.
		 */
		private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
			return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0, index);
		}
        
        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }
        
        @Override
        public int Next(int celt, MemorySegment rgelt, MemorySegment pceltFetched) {
            try {
                // Slot 3. The (int) cast gives invokeExact its exact expected signature; any Throwable
                // from the call is rethrown wrapped in a RuntimeException.
                return (int) IEnumGUID.VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 3), comObject, celt, rgelt, pceltFetched);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        
        @Override
        public int Skip(int celt) {
            try {
                // Slot 4, called with the object and the skip count.
                return (int) IEnumGUID.VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 4), comObject, celt);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        
        @Override
        public int Clone(MemorySegment ppenum) {
            try {
                // Slot 6. The native side writes the cloned enumerator's pointer into ppenum.
                return (int) IEnumGUID.VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 6), comObject, ppenum);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        
        @Override
        public int Reset() {
            try {
                // Slot 5, although Reset is listed after Clone in this class; only the index
                // decides which native function runs.
                return (int) IEnumGUID.VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 5), comObject);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        
    }
    
    /**
     * Lazily initialised holder. The downcall handle is built without an address, so each call
     * supplies the function pointer as its first argument.
     */
    class VFUNC3$IMPL {
    	private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumGUID.IEnumGUID$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ADDRESS$STRUCT_16_4, ADDRESS$UNKNOWN_SIZE);
        
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    class VFUNC4$IMPL {
    	private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumGUID.IEnumGUID$ADDRESS_LAYOUT, ValueLayout.JAVA_INT);
        
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    class VFUNC5$IMPL {
    	private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumGUID.IEnumGUID$ADDRESS_LAYOUT);
        
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    class VFUNC6$IMPL {
    	private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumGUID.IEnumGUID$ADDRESS_LAYOUT, ADDRESS$ADDRESS);
        
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    
    /**
     * Adapts native calls to the Java object. The leading thisObject argument is discarded, so the
     * Java implementation never sees which native pointer was used.
     */
    class $UPCALL {
        private final IEnumGUID javaObject;
        
        private $UPCALL(IEnumGUID javaObject) {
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
        
        int Next(MemorySegment thisObject, int celt, MemorySegment rgelt, MemorySegment pceltFetched) {
            return javaObject.Next(celt, rgelt, pceltFetched);
        }
        
        int Skip(MemorySegment thisObject, int celt) {
            return javaObject.Skip(celt);
        }
        
        int Reset(MemorySegment thisObject) {
            return javaObject.Reset();
        }
        
        int Clone(MemorySegment thisObject, MemorySegment ppenum) {
            return javaObject.Clone(ppenum);
        }
    }
    class $UPCALL_IMPL {
        private static final FunctionDescriptor[] DESCRIPTORS;
        private static final MethodHandle[] HANDLES;
        static {
            DESCRIPTORS = createDescriptors();
            HANDLES = createHandles();
        }
        private static FunctionDescriptor[] createDescriptors() {
            FunctionDescriptor[] descriptors = new FunctionDescriptor[7];
            descriptors[0] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[1] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            descriptors[2] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            // Matches VFUNC3's parameter shapes, except that the this pointer is a plain address.
            descriptors[3] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$STRUCT_16_4, ADDRESS$UNKNOWN_SIZE);
            descriptors[4] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT);
            descriptors[5] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            descriptors[6] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$ADDRESS);
            return descriptors;
        }

        /**
         * Each lookup's method type comes from the matching descriptor, so a name or parameter
         * mismatch throws here. The RuntimeException then aborts initialisation of this class.
         */
        private static MethodHandle[] createHandles() {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle[] handles = new MethodHandle[7];
                handles[0] = lookup.findVirtual(IEnumGUID.$UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual(IEnumGUID.$UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual(IEnumGUID.$UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual(IEnumGUID.$UPCALL.class, "Next", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual(IEnumGUID.$UPCALL.class, "Skip", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual(IEnumGUID.$UPCALL.class, "Reset", DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual(IEnumGUID.$UPCALL.class, "Clone", DESCRIPTORS[6].toMethodType());
                return handles;
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException(ex);
            }
        }

        
    }
}
