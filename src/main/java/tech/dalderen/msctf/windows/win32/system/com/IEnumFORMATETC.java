/*
 * Bridges a native enumerator interface and Java through the foreign function API, in both
 * directions. wrap turns a native object pointer into a $DOWNCALL proxy. Each proxy method reads a
 * function pointer from the object's vtable slot and calls it through a cached downcall handle,
 * passing the object itself as the first argument. create does the reverse: it builds a seven-slot
 * vtable of upcall stubs that enter a $UPCALL adapter, which forwards each call to a Java
 * implementation. Both directions share the slot numbers, descriptors and handles, so all of them
 * must stay in the same order.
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

public interface IEnumFORMATETC extends IUnknown {
    int Next(int celt, MemorySegment rgelt, MemorySegment pceltFetched);
    int Skip(int celt);
    int Reset();
    int Clone(MemorySegment ppenum);

    
    /**
     * The 8-byte resized segment is what vtableFunc later reads. No reference count is taken here,
     * so the native object must outlive the proxy.
     */
    static IEnumFORMATETC wrap(MemorySegment comObject) {
        // a COM object is a single pointer to its vtable
        return new IEnumFORMATETC.$DOWNCALL(comObject.reinterpret(8));
    }
    
    static AddressLayout addressLayout() {
        return IEnumFORMATETC$ADDRESS_LAYOUT;
    }
    
    static MemorySegment iid() {
        return $IID$IEnumFORMATETC.IID$SEG;
    }
    
    /**
     * Everything built here, including the stubs, belongs to the given arena, so native code must
     * stop calling the returned object before that arena closes. Every handle is bound to one
     * shared $UPCALL, so all slots reach the same Java object.
     */
    static MemorySegment create(IEnumFORMATETC obj, Arena arena) {
        IEnumFORMATETC.$UPCALL unwrapper = new IEnumFORMATETC.$UPCALL(obj);

        // Slots 0 to 2 hold QueryInterface, AddRef and Release, and slots 3 to 6 hold Next, Skip,
        // Reset and Clone, matching the indexes of DESCRIPTORS and HANDLES.
        MemorySegment vtable = arena.allocate(ValueLayout.ADDRESS, 7);

        Linker linker = Linker.nativeLinker();
        for (int i = 0; i < 7; i++) {
            // The offsets assume 8-byte pointers: for i = 4 the stub lands at byte 32, and it
            // calls Skip.
            vtable.set(ValueLayout.ADDRESS, 8 * i, linker.upcallStub(
                $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena
            ));
        }
        // The returned segment is the object itself: one word holding the vtable address, which is
        // the shape wrap and vtableFunc expect.
        MemorySegment objSegment = arena.allocate(ValueLayout.ADDRESS);
        objSegment.set(ValueLayout.ADDRESS, 0, vtable);
        return objSegment;
    }
    
    
    /**
     * Describes the object as one pointer to seven pointers; the sequence length bounds the index
     * vtableFunc may pass.
     */
    StructLayout IEnumFORMATETC$COM_OBJECT_LAYOUT = 
        MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ValueLayout.ADDRESS)).withName("vtable")
        );
    
    /**
     * Used as the first parameter type of every downcall, and returned by addressLayout for
     * reading pointers to this interface out of memory.
     */
    AddressLayout IEnumFORMATETC$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(IEnumFORMATETC.IEnumFORMATETC$COM_OBJECT_LAYOUT);
    
    /**
     * Pointer-to-pointer layout, used for the out arguments of Clone and QueryInterface.
     */
    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    
    /**
     * The unbounded target lets the upcall side read or write through this pointer without
     * reinterpreting it first.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    
    AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
    
    /**
     * Describes only one 32-byte, 8-aligned element. An upcall implementation of Next that fills
     * several elements must reinterpret rgelt first, for example to 3 * 32 = 96 bytes when celt is
     * 3.
     */
    AddressLayout ADDRESS$STRUCT_32_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(32, ValueLayout.JAVA_BYTE).withByteAlignment(8));
    
    /**
     * The identifier lives in an automatic arena held by a static field, so the segment stays
     * valid while this class is reachable.
     */
    class $IID$IEnumFORMATETC {
        private static final Arena ARENA = Arena.ofAuto();
        
        /**
         * Writes two longs at offsets 0 and 8 in native byte order, filling a 16-byte block with
         * 8-byte alignment.
         */
        private static MemorySegment createGuid(long first, long second) {
            MemorySegment seg = ARENA.allocate(16, 8);
            seg.set(ValueLayout.JAVA_LONG, 0, first);
            seg.set(ValueLayout.JAVA_LONG, 8, second);
            return seg;
        }
        
        /**
         * iid returns this same segment every time, so writing through it would change the
         * identifier for every caller.
         */
        private static final MemorySegment IID$SEG = createGuid(259, 5044031582654955712L);
    }
    
    class $DOWNCALL extends IUnknown.$DOWNCALL implements IEnumFORMATETC {
        /**
         * The coordinates are the object segment, a base offset and a slot index. The path reads
         * the vtable pointer, follows it and selects the indexed entry.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = IEnumFORMATETC$COM_OBJECT_LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("vtable"),
                        MemoryLayout.PathElement.dereferenceElement(), MemoryLayout.PathElement.sequenceElement());
        
		/**
		 * Reads word 0 of comObject, which is why wrap sizes the segment to 8 bytes. An index
		 * outside 0 to 6 fails the layout's bounds check.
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
                // invokeExact needs exact static types, hence the (int) cast. The native status code is
                // returned unchanged; only Java-side failures become a RuntimeException.
                return (int) IEnumFORMATETC.VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 3), comObject, celt, rgelt, pceltFetched);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        
        @Override
        public int Skip(int celt) {
            try {
                return (int) IEnumFORMATETC.VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 4), comObject, celt);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        
        @Override
        public int Clone(MemorySegment ppenum) {
            try {
                // Slot 6: ppenum receives the new enumerator's pointer, which the caller can then
                // pass to wrap.
                return (int) IEnumFORMATETC.VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 6), comObject, ppenum);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        
        @Override
        public int Reset() {
            try {
                // Reset is slot 5 and Clone is slot 6, even though the source lists them in the
                // other order; the slot number, not the source order, picks the function.
                return (int) IEnumFORMATETC.VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 5), comObject);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        
    }
    
    /**
     * Each holder class builds its handle on first use. Because downcallHandle gets no address,
     * the function pointer becomes the handle's leading argument.
     */
    class VFUNC3$IMPL {
    	private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumFORMATETC.IEnumFORMATETC$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ADDRESS$STRUCT_32_8, ADDRESS$UNKNOWN_SIZE);
        
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    class VFUNC4$IMPL {
    	private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumFORMATETC.IEnumFORMATETC$ADDRESS_LAYOUT, ValueLayout.JAVA_INT);
        
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    class VFUNC5$IMPL {
    	private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumFORMATETC.IEnumFORMATETC$ADDRESS_LAYOUT);
        
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    class VFUNC6$IMPL {
    	private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumFORMATETC.IEnumFORMATETC$ADDRESS_LAYOUT, ADDRESS$ADDRESS);
        
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    
    /**
     * The native this pointer each method receives is ignored, so every call reaches the one
     * wrapped Java object, whichever pointer the caller used.
     */
    class $UPCALL {
        private final IEnumFORMATETC javaObject;
        
        private $UPCALL(IEnumFORMATETC javaObject) {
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
            // QueryInterface receives riid as a 16-byte, 4-aligned block and ppvObject as a
            // pointer-to-pointer.
            descriptors[0] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[1] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            descriptors[2] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            descriptors[3] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$STRUCT_32_8, ADDRESS$UNKNOWN_SIZE);
            descriptors[4] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT);
            descriptors[5] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            descriptors[6] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$ADDRESS);
            return descriptors;
        }

        /**
         * toMethodType maps address layouts to MemorySegment and JAVA_INT to int. findVirtual adds
         * the $UPCALL receiver, which create fills in through bindTo. A failed lookup here makes
         * class initialisation fail.
         */
        private static MethodHandle[] createHandles() {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle[] handles = new MethodHandle[7];
                handles[0] = lookup.findVirtual(IEnumFORMATETC.$UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual(IEnumFORMATETC.$UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual(IEnumFORMATETC.$UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual(IEnumFORMATETC.$UPCALL.class, "Next", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual(IEnumFORMATETC.$UPCALL.class, "Skip", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual(IEnumFORMATETC.$UPCALL.class, "Reset", DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual(IEnumFORMATETC.$UPCALL.class, "Clone", DESCRIPTORS[6].toMethodType());
                return handles;
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException(ex);
            }
        }

        
    }
}
