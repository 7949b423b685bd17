/*
 * Gives Java a two-way binding to a seven-entry COM vtable through the foreign function API. On
 * the calling side, wrap produces a $DOWNCALL that looks up entries 3 to 6 in the native object's
 * vtable and invokes them with downcall handles built once per method. On the implementing side,
 * create wraps a Java object in a $UPCALL, makes an upcall stub per slot from $UPCALL_IMPL's
 * paired descriptor and handle arrays, and returns a pointer-sized object whose only field is the
 * new vtable. Both directions rely on the same fixed slot numbering, with IUnknown's three methods
 * first and then Clone, Next, Reset and Skip. Status codes are passed back as raw ints.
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

import static java.lang.foreign.MemoryLayout.PathElement.*;
import static java.lang.foreign.ValueLayout.*;

public interface IEnumTfProperties extends IUnknown {
    int Clone(
        MemorySegment ppEnum
    );
    
    /**
     * Both pointers travel unchanged between Java and vtable slot 4; nothing here checks ulCount
     * against the buffers.
     */
    int Next(
        int ulCount,
        MemorySegment ppProp,
        MemorySegment pcFetched
    );
    
    int Reset();
    
    int Skip(
        int ulCount
    );
    
    /**
     * The 8-byte reinterpret makes the vtable pointer at offset 0 readable; a native address taken
     * as is usually has length zero, and reading from it would throw.
     */
    static IEnumTfProperties wrap(MemorySegment comObject) {
        return new $DOWNCALL(comObject.reinterpret(8L));
    }
    
    static AddressLayout addressLayout() {
        return IEnumTfProperties$ADDRESS_LAYOUT;
    }
    
    static MemorySegment iid() {
        return $IID$IEnumTfProperties.IID$SEG;
    }
    
    /**
     * Everything allocated here belongs to arena, so once the arena closes, the upcall stubs are
     * freed and the returned pointer must no longer reach native code.
     */
    static MemorySegment create(IEnumTfProperties obj, Arena arena) {
        var unwrapper = new $UPCALL(obj);
        // Seven address-sized slots, the same count as the vtable sequence in
        // IEnumTfProperties$COM_OBJECT_LAYOUT.
        var vtable = arena.allocate(ADDRESS, 7);
        var linker = Linker.nativeLinker();
        for (var i = 0; i < 7; ++i) {
            // Slot i sits at byte 8 * i on a 64-bit layout, so Skip at index 6 is at byte 48.
            // Binding the $UPCALL first removes the receiver parameter, so the handle matches its
            // descriptor.
            vtable.set(ADDRESS, 8 * i, linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena));
        }
        // Native callers receive this one-pointer segment as the interface pointer; its first word
        // is the vtable address.
        var objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0, vtable);
        return objSegment;
    }
    

    /**
     * The automatic arena is held by a static field, so the 16-byte IID segment is never reclaimed
     * while the class is loaded.
     */
    static class $IID$IEnumTfProperties {
        private static final Arena ARENA = Arena.ofAuto();
    
        private static MemorySegment createGuid(long v1, long v2) {
            var seg = ARENA.allocate(16, 8);
            // Both halves are stored with JAVA_LONG in native byte order, at offsets 0 and 8.
            seg.set(JAVA_LONG, 0, v1);
            seg.set(JAVA_LONG, 8, v2);
            return seg;
        }
    
        private static final MemorySegment IID$SEG = createGuid(1284278686024502448L, -5361210613638838865L);
    }
    
    static class $DOWNCALL extends IUnknown.$DOWNCALL implements IEnumTfProperties {
        /**
         * Navigates vtable, then the pointed-to seven-address sequence, then an open index; the
         * resulting handle takes a segment, a base offset and the slot index.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = IEnumTfProperties$COM_OBJECT_LAYOUT.varHandle(groupElement("vtable"), dereferenceElement(), sequenceElement());
        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // The dereferenced segment is 56 bytes long, so indices 0 to 6 are in range and
            // anything larger throws. Index 5 reads bytes 40 to 47.
            return (MemorySegment)VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }
    
        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }
        
        @Override
        public int Clone(
            MemorySegment ppEnum
        ) {
            try {
                // The (int) cast gives invokeExact the exact (MemorySegment, MemorySegment,
                // MemorySegment)int shape it demands; without it the call throws
                // WrongMethodTypeException.
                return (int)VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 3), this.comObject, ppEnum);
            } catch(Throwable ex) {
                // Wraps every Throwable, including checked ones from invokeExact, in a
                // RuntimeException. A failure code from native code still comes back as a normal
                // int.
                throw new RuntimeException(ex);
            }
        }
        
        @Override
        public int Next(
            int ulCount,
            MemorySegment ppProp,
            MemorySegment pcFetched
        ) {
            try {
                // The this pointer and ulCount precede the two out pointers, mirroring the order
                // of the descriptor in VFUNC4$IMPL.
                return (int)VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 4), this.comObject, ulCount, ppProp, pcFetched);
            } catch(Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        
        @Override
        public int Reset(
            
        ) {
            try {
                return (int)VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 5), this.comObject);
            } catch(Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        
        @Override
        public int Skip(
            int ulCount
        ) {
            try {
                return (int)VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 6), this.comObject, ulCount);
            } catch(Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }
    
    static class VFUNC3$IMPL {
        /**
         * Lazy holder: the downcall handle is linked the first time Clone runs, not when the
         * interface loads.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IEnumTfProperties$ADDRESS_LAYOUT, ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    static class VFUNC4$IMPL {
        /**
         * The fourth argument uses the unbounded byte layout, while ppProp is typed as
         * pointer-to-pointer.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IEnumTfProperties$ADDRESS_LAYOUT, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    static class VFUNC5$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IEnumTfProperties$ADDRESS_LAYOUT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    static class VFUNC6$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IEnumTfProperties$ADDRESS_LAYOUT, JAVA_INT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    /**
     * Forwards each native call to javaObject. The leading thisObject is ignored because the
     * binding in create already fixes the target.
     */
    static class $UPCALL {
        private $UPCALL(IEnumTfProperties javaObject) {
            this.javaObject = javaObject;
        }
        private final IEnumTfProperties javaObject;
    
        /**
         * An exception that leaves any of these methods inside an upcall ends the JVM under the
         * Linker contract, so failures belong in the returned int.
         */
        int QueryInterface(
            MemorySegment thisObject,
            MemorySegment riid,
            MemorySegment ppvObject
        ) {
            return javaObject.QueryInterface(riid, ppvObject);
        }
        
        int AddRef(
            MemorySegment thisObject
        ) {
            return javaObject.AddRef();
        }
        
        int Release(
            MemorySegment thisObject
        ) {
            return javaObject.Release();
        }
        
        int Clone(
            MemorySegment thisObject,
            MemorySegment ppEnum
        ) {
            return javaObject.Clone(ppEnum);
        }
    
        int Next(
            MemorySegment thisObject,
            int ulCount,
            MemorySegment ppProp,
            MemorySegment pcFetched
        ) {
            return javaObject.Next(ulCount, ppProp, pcFetched);
        }
    
        int Reset(
            MemorySegment thisObject
        ) {
            return javaObject.Reset();
        }
    
        int Skip(
            MemorySegment thisObject,
            int ulCount
        ) {
            return javaObject.Skip(ulCount);
        }
    
    }
    
    /**
     * DESCRIPTORS[i] and HANDLES[i] together describe vtable slot i and are consumed as pairs by
     * create.
     */
    static class $UPCALL_IMPL {
        private static FunctionDescriptor[] createDescriptors() {
            var descriptors = new FunctionDescriptor[7];
            descriptors[0] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[1] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[2] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[3] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
            // In an upcall, ppProp is handed over as an 8-byte segment and pcFetched as a
            // Long.MAX_VALUE-byte segment, so writes through the latter are never bounds-limited.
            descriptors[4] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE);
            descriptors[5] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[6] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT);
            return descriptors;
        }
    
        /**
         * HANDLES depends on this array, and the textual order of the static initializers
         * guarantees it is filled first.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
    
        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var handles = new MethodHandle[7];
                // Each descriptor converts to an int-returning type over MemorySegment and int
                // parameters, and findVirtual adds $UPCALL as the receiver. A mismatch with the
                // method signatures fails here.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "Clone", DESCRIPTORS[3].toMethodType());
handles[4] = lookup.findVirtual($UPCALL.class, "Next", DESCRIPTORS[4].toMethodType());
handles[5] = lookup.findVirtual($UPCALL.class, "Reset", DESCRIPTORS[5].toMethodType());
handles[6] = lookup.findVirtual($UPCALL.class, "Skip", DESCRIPTORS[6].toMethodType());
                return handles;
            } catch(ReflectiveOperationException e) {
                // Raised during static initialization, this surfaces as
                // ExceptionInInitializerError on the first create call.
                throw new RuntimeException(e);
            }
        }
    
        private static final MethodHandle[] HANDLES = createHandles();
    }
    
    /**
     * Implicitly public static final. A single vtable pointer whose target layout, seven
     * addresses, is what gives vtableFunc its 56-byte bound.
     */
    StructLayout IEnumTfProperties$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ADDRESS)).withName("vtable")
    );
    
    AddressLayout IEnumTfProperties$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(IEnumTfProperties$COM_OBJECT_LAYOUT);

    AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);
    /**
     * An effectively unbounded target, so segments read through this layout accept any offset.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, JAVA_BYTE));
    /**
     * A 16-byte target aligned to 4, matching a GUID, used for the riid argument of
     * QueryInterface.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));
}
