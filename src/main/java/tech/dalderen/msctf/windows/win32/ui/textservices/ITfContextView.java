/*
 * Lets Java call a native COM object's four view methods through its vtable, and lets a Java
 * implementation be handed to native code as a COM object. wrap builds a $DOWNCALL that reads
 * function pointers from slots 3 to 6 of the object's table and invokes them with cached downcall
 * handles. create goes the other way: it fills a 7-slot table with upcall stubs that route through
 * $UPCALL to the Java object. Both directions share the layouts below, so slot order and argument
 * layouts must stay in step between the VFUNC classes and $UPCALL_IMPL.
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
 * Binding for the <strong>ITfContextView</strong> COM interface.
 */
public interface ITfContextView extends IUnknown {
    
    /**
     * Each method returns the native int status unchanged, and nothing here checks it. Pointer
     * arguments pass through as given, so the caller allocates the input blocks and the out slots.
     */
    int GetRangeFromPoint(
        int ec,
        MemorySegment ppt,
        int dwFlags,
        MemorySegment ppRange);
    
    int GetTextExt(
        int ec,
        MemorySegment pRange,
        MemorySegment prc,
        MemorySegment pfClipped);
    
    int GetScreenExt(MemorySegment prc);
    
    int GetWnd(MemorySegment phwnd);
    
    static ITfContextView wrap(MemorySegment comObject) {
        // The incoming pointer may carry zero size. Reinterpreting it to 8 bytes lets the var
        // handle read the table pointer at offset 0 without a bounds failure. wrap itself calls no
        // AddRef.
        return new $DOWNCALL(comObject.reinterpret(8L));
    }
    
    static AddressLayout addressLayout() {
        return ITfContextView$ADDRESS_LAYOUT;
    }
    
    /**
     * Models the object as one pointer to a 7-entry pointer table: 3 inherited slots plus the 4
     * methods here. The sequence length also bounds the index the var handle accepts.
     */
    StructLayout ITfContextView$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
        ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ValueLayout.ADDRESS)).withName("vtable")
    );
    
    AddressLayout ITfContextView$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(ITfContextView$COM_OBJECT_LAYOUT);
    
    
    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    /**
     * A target size of Long.MAX_VALUE leaves the pointed-to buffer unbounded, so code receiving it
     * can write through it without reinterpreting first.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    /**
     * Describes a pointer to an 8-byte block aligned to 4; the next layout does the same for 16
     * bytes.
     */
    AddressLayout ADDRESS$STRUCT_8_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(8, ValueLayout.JAVA_BYTE).withByteAlignment(4));
    AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
    
    class VFUNC3$IMPL {
        /**
         * The descriptor order is return value, then the this pointer, then the arguments in
         * declared order. The handle has no bound address, so each call supplies the function
         * address as its first argument.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ITfContextView.ITfContextView$ADDRESS_LAYOUT,
            ValueLayout.JAVA_INT,
            ITfContextView.ADDRESS$STRUCT_8_4,
            ValueLayout.JAVA_INT,
            ITfContextView.ADDRESS$ADDRESS
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(VFUNC3$IMPL.DESC);
    }
    
    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ITfContextView.ITfContextView$ADDRESS_LAYOUT,
            ValueLayout.JAVA_INT,
            ITfContextView.ADDRESS$ADDRESS,
            ITfContextView.ADDRESS$STRUCT_16_4,
            ITfContextView.ADDRESS$UNKNOWN_SIZE
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(VFUNC4$IMPL.DESC);
    }
    
    class VFUNC5$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ITfContextView.ITfContextView$ADDRESS_LAYOUT,
            ITfContextView.ADDRESS$STRUCT_16_4
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(VFUNC5$IMPL.DESC);
    }
    
    class VFUNC6$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ITfContextView.ITfContextView$ADDRESS_LAYOUT,
            ITfContextView.ADDRESS$ADDRESS
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(VFUNC6$IMPL.DESC);
    }
    
    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfContextView {
        /**
         * The coordinates are the object segment, a base offset and the slot index. The path
         * follows the table pointer and then picks one entry, so a single handle serves every
         * slot.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfContextView$COM_OBJECT_LAYOUT.varHandle(
            MemoryLayout.PathElement.groupElement("vtable"),
            MemoryLayout.PathElement.dereferenceElement(),
            MemoryLayout.PathElement.sequenceElement()
        );
        
        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // Example: index 4 reads the pointer at byte 32 of the table that the object points
            // to.
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }
        
        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }
        
        @Override
        public int GetRangeFromPoint(
            int ec,
            MemorySegment ppt,
            int dwFlags,
            MemorySegment ppRange
        ) {
            try {
                // invokeExact needs the call site to match the handle exactly: target address,
                // this pointer, int, MemorySegment, int, MemorySegment, and the (int) cast on the
                // result. Changing any of these types makes the call throw at run time.
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 3), this.comObject, ec, ppt, dwFlags, ppRange);
            } catch (Throwable t) {
                // invokeExact declares Throwable, so any failure, including a type mismatch, is
                // rethrown unchecked.
                throw new RuntimeException(t);
            }
        }
        
        @Override
        public int GetTextExt(
            int ec, 
            MemorySegment pRange,
            MemorySegment prc, 
            MemorySegment pfClipped
        ) {
            try {
                // Slot 4. The argument order pRange, prc, pfClipped must match the layouts
                // VFUNC4$IMPL declares, since invokeExact checks only types, not meaning.
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 4), this.comObject, ec, pRange, prc, pfClipped);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        
        @Override
        public int GetScreenExt(
            MemorySegment prc
        ) {
            try {
                return (int) VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 5), this.comObject, prc);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        
        @Override
        public int GetWnd(
            MemorySegment phwnd
        ) {
            try {
                return (int) VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 6), this.comObject, phwnd);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        
    }
    
    /**
     * Adapts native calls to the Java object. Each method takes the native this pointer first,
     * ignores it and forwards the rest, so the single Java object answers for the pointer built by
     * create.
     */
    class $UPCALL {
        private final ITfContextView javaObject;
        
        private $UPCALL(ITfContextView javaObject) {
            this.javaObject = javaObject;
        }
        
        int QueryInterface(
            MemorySegment comObject,
            MemorySegment riid,
            MemorySegment ppvObject
        ) {
            return javaObject.QueryInterface(riid, ppvObject);
        }
        int AddRef(MemorySegment comObject) {
            return javaObject.AddRef();
        }
        int Release(MemorySegment comObject) {
            return javaObject.Release();
        }
        int GetRangeFromPoint(
            MemorySegment comObject,
            int ec,
            MemorySegment ppt,
            int dwFlags,
            MemorySegment ppRange
        ) {
            return javaObject.GetRangeFromPoint(ec, ppt, dwFlags, ppRange);
        }
        int GetTextExt(
            MemorySegment comObject,
            int ec, 
            MemorySegment pRange,
            MemorySegment prc, 
            MemorySegment pfClipped
        ) {
            return javaObject.GetTextExt(ec, pRange, prc, pfClipped);
        }
        int GetScreenExt(
            MemorySegment comObject,
            MemorySegment prc
        ) {
            return javaObject.GetScreenExt(prc);
        }
        int GetWnd(
            MemorySegment comObject,
            MemorySegment phwnd
        ) {
            return javaObject.GetWnd(phwnd);
        }
    }
    
    class $UPCALL_IMPL {
        /**
         * DESCRIPTORS must be initialized before HANDLES, because createHandles reads it; swapping
         * these two fields would make that read see null.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
        private static final MethodHandle[] HANDLES = createHandles();
        
        private static FunctionDescriptor[] createDescriptors() {
            // Index i is vtable slot i. Entries 0-2 follow the QueryInterface, AddRef, Release
            // order, and entries 3-6 mirror the downcall descriptors with a plain address in place
            // of the typed this pointer.
            FunctionDescriptor[] descriptors = new FunctionDescriptor[7];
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
                ValueLayout.JAVA_INT,
                ADDRESS$STRUCT_8_4,
                ValueLayout.JAVA_INT,
                ADDRESS$ADDRESS
            );
            descriptors[4] = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT,
                ADDRESS$ADDRESS,
                ADDRESS$STRUCT_16_4,
                ADDRESS$UNKNOWN_SIZE
            );
            descriptors[5] = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ADDRESS$STRUCT_16_4
            );
            descriptors[6] = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ADDRESS$ADDRESS
            );
            return descriptors;
        }
        
        private static MethodHandle[] createHandles() {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle[] handles = new MethodHandle[7];
                // toMethodType turns each descriptor into the matching Java signature, for example
                // (MemorySegment, MemorySegment, MemorySegment)int for QueryInterface, which
                // findVirtual resolves against $UPCALL. If a signature drifts from its method, the
                // lookup throws, and the failure is wrapped below.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "GetRangeFromPoint", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual($UPCALL.class, "GetTextExt", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual($UPCALL.class, "GetScreenExt", DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual($UPCALL.class, "GetWnd", DESCRIPTORS[6].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    class $IID$ITfContextView {
        /**
         * An automatic arena frees memory only once it is unreachable; holding the segment in a
         * static field keeps it alive as long as the class.
         */
        private static final Arena ARENA = Arena.ofAuto();
        private static MemorySegment createGuid(long v1, long v2) {
            // 16 bytes aligned to 8, filled as two longs in native byte order at offsets 0 and 8.
            MemorySegment segment = ARENA.allocate(16, 8);
            segment.set(ValueLayout.JAVA_LONG, 0, v1);
            segment.set(ValueLayout.JAVA_LONG, 8, v2);
            return segment;
        }
        private static final MemorySegment IID$SEG = createGuid(4853771657400270734L, 3498337109932518586L);
    }
    
    static MemorySegment iid() {
        return $IID$ITfContextView.IID$SEG;
    }
    
    /**
     * The upcall stubs, the table and the object are all allocated in arena, so the returned
     * pointer is valid only while that arena is alive. Closing the arena leaves any native holder
     * with dangling pointers.
     */
    static MemorySegment create(ITfContextView javaObject, Arena arena) {
        $UPCALL unwrapper = new $UPCALL(javaObject);
        MemorySegment vtable = arena.allocate(ValueLayout.ADDRESS, 7);
        Linker linker = Linker.nativeLinker();
        // Each handle is bound to this call's unwrapper, so the stubs reach only this javaObject.
        // Slot i is stored at byte 8*i; for example, GetWnd in slot 6 sits at byte 48 of the
        // 56-byte table.
        for (int i = 0; i < 7; i++) {
            vtable.set(ValueLayout.ADDRESS, 8 * i, linker.upcallStub(
                $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                $UPCALL_IMPL.DESCRIPTORS[i],
                arena
            ));
        }
        // The object is a single pointer to the table, the same shape wrap reads, so the returned
        // segment can also be passed to wrap.
        MemorySegment objSegment = arena.allocate(ValueLayout.ADDRESS);
        objSegment.set(ValueLayout.ADDRESS, 0, vtable);
        return objSegment;
    }
    
    
}
