/*
 * Bridges a seven-slot COM vtable and Java in both directions using the foreign function API. wrap
 * turns a native interface pointer into a $DOWNCALL, whose methods read function pointers 3 to 6
 * from the object's vtable and call them through cached downcall handles, passing the object
 * itself as the first argument. create goes the other way: it binds each $UPCALL_IMPL handle to a
 * $UPCALL that forwards to a Java implementation, turns each one into an upcall stub, and lays the
 * stubs out as a vtable behind a one-pointer object. Slot order 0 to 6 (QueryInterface, AddRef,
 * Release, Clone, Next, Reset, Skip) is shared by the vtable reads, the VFUNC holders and both
 * arrays in $UPCALL_IMPL, so all of them must change together. Every method returns the native int
 * status unchanged.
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

public interface IEnumTfFunctionProviders extends IUnknown {
    int Clone(
        MemorySegment ppEnum
    );
    
    /**
     * Arguments pass straight to vtable slot 4, or arrive from it in an upcall; no counts or
     * buffer sizes are checked on the Java side.
     */
    int Next(
        int ulCount,
        MemorySegment ppCmdobj,
        MemorySegment pcFetch
    );
    
    int Reset();
    
    int Skip(
        int ulCount
    );
    
    /**
     * Reinterprets the pointer to 8 bytes, which is enough to read the vtable pointer at offset 0.
     * A raw native address usually arrives as a zero-length segment, and any read from it would
     * fail the bounds check.
     */
    static IEnumTfFunctionProviders wrap(MemorySegment comObject) {
        return new $DOWNCALL(comObject.reinterpret(8L));
    }
    
    static AddressLayout addressLayout() {
        return IEnumTfFunctionProviders$ADDRESS_LAYOUT;
    }
    
    static MemorySegment iid() {
        return $IID$IEnumTfFunctionProviders.IID$SEG;
    }
    
    /**
     * The stubs, the vtable and the object all belong to arena, so the returned pointer stays
     * usable only while that arena is open. Native code that calls through it after the arena
     * closes would jump into freed stubs.
     */
    static MemorySegment create(IEnumTfFunctionProviders obj, Arena arena) {
        var unwrapper = new $UPCALL(obj);
        // One slot per method; 7 matches the sequence length in
        // IEnumTfFunctionProviders$COM_OBJECT_LAYOUT.
        var vtable = arena.allocate(ADDRESS, 7);
        var linker = Linker.nativeLinker();
        for (var i = 0; i < 7; ++i) {
            // Offset 8 * i assumes 8-byte pointers; slot 4, for example, lands at byte 32. bindTo
            // fixes the $UPCALL receiver, so each handle's remaining type matches DESCRIPTORS[i],
            // as upcallStub requires.
            vtable.set(ADDRESS, 8 * i, linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena));
        }
        // The object is a single pointer to the vtable, laid out like COM_OBJECT_LAYOUT; native
        // callers see this segment as the interface pointer.
        var objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0, vtable);
        return objSegment;
    }
    

    /**
     * The automatic arena stays reachable through the static field, so the IID segment lives as
     * long as the class does.
     */
    static class $IID$IEnumTfFunctionProviders {
        private static final Arena ARENA = Arena.ofAuto();
    
        private static MemorySegment createGuid(long v1, long v2) {
            var seg = ARENA.allocate(16, 8);
            // JAVA_LONG writes in native byte order: the first constant fills bytes 0 to 7 and the
            // second fills bytes 8 to 15.
            seg.set(JAVA_LONG, 0, v1);
            seg.set(JAVA_LONG, 8, v2);
            return seg;
        }
    
        private static final MemorySegment IID$SEG = createGuid(1284380836647554480L, -5361210613638827891L);
    }
    
    static class $DOWNCALL extends IUnknown.$DOWNCALL implements IEnumTfFunctionProviders {
        /**
         * The path selects the vtable field, follows it to the 56-byte array it points to, and
         * leaves one sequence index free, so get takes (segment, base offset, index).
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = IEnumTfFunctionProviders$COM_OBJECT_LAYOUT.varHandle(groupElement("vtable"), dereferenceElement(), sequenceElement());
        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // Base offset 0L is the start of the object. Index 4 reads the pointer at vtable byte
            // 32, and an index above 6 fails the bounds check on the dereferenced 7-slot segment.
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
                // invokeExact needs exact static types, so the int result cast
                // cannot be dropped. The function pointer comes first, followed by
                // the object as the implicit this argument.
                return (int)VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 3), this.comObject, ppEnum);
            } catch(Throwable ex) {
                // Any Throwable from the call is rethrown unchecked. A failing status code is not
                // an exception; it is returned as an int.
                throw new RuntimeException(ex);
            }
        }
        
        @Override
        public int Next(
            int ulCount,
            MemorySegment ppCmdobj,
            MemorySegment pcFetch
        ) {
            try {
                // ulCount crosses as a 32-bit JAVA_INT; ppCmdobj and pcFetch go to native code as
                // bare addresses.
                return (int)VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 4), this.comObject, ulCount, ppCmdobj, pcFetch);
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
         * Each holder class builds its handle once, during class initialization on first use. The
         * signature is an int return, the object pointer, then a pointer-to-pointer out parameter.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IEnumTfFunctionProviders$ADDRESS_LAYOUT, ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    static class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IEnumTfFunctionProviders$ADDRESS_LAYOUT, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    static class VFUNC5$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IEnumTfFunctionProviders$ADDRESS_LAYOUT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    static class VFUNC6$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IEnumTfFunctionProviders$ADDRESS_LAYOUT, JAVA_INT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    /**
     * Adapts the native call shape to the Java object. Each method takes the object pointer first
     * and ignores it, because the bound javaObject already identifies the target.
     */
    static class $UPCALL {
        private $UPCALL(IEnumTfFunctionProviders javaObject) {
            this.javaObject = javaObject;
        }
        private final IEnumTfFunctionProviders javaObject;
    
        /**
         * Under the Linker upcall contract, an exception escaping any of these methods during an
         * upcall terminates the JVM, so implementations must report failure through the returned
         * int.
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
            MemorySegment ppCmdobj,
            MemorySegment pcFetch
        ) {
            return javaObject.Next(ulCount, ppCmdobj, pcFetch);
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
     * Index i in DESCRIPTORS and HANDLES is vtable slot i; create walks both arrays in step.
     */
    static class $UPCALL_IMPL {
        private static FunctionDescriptor[] createDescriptors() {
            var descriptors = new FunctionDescriptor[7];
            // riid is read as 16 bytes aligned to 4, the size of a GUID. The this argument is a
            // plain ADDRESS because it is never read through.
            descriptors[0] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[1] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[2] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[3] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
            // In an upcall, target layouts size the received segments: ppCmdobj arrives as 8
            // bytes, room for one pointer, and pcFetch as Long.MAX_VALUE bytes.
            descriptors[4] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE);
            descriptors[5] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[6] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT);
            return descriptors;
        }
    
        /**
         * Must be initialized before HANDLES, which reads it; static fields initialize in textual
         * order.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
    
        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var handles = new MethodHandle[7];
                // toMethodType turns each descriptor into (MemorySegment, ...)int, and findVirtual
                // prepends the $UPCALL receiver that create later binds. A name or signature
                // mismatch throws here.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "Clone", DESCRIPTORS[3].toMethodType());
handles[4] = lookup.findVirtual($UPCALL.class, "Next", DESCRIPTORS[4].toMethodType());
handles[5] = lookup.findVirtual($UPCALL.class, "Reset", DESCRIPTORS[5].toMethodType());
handles[6] = lookup.findVirtual($UPCALL.class, "Skip", DESCRIPTORS[6].toMethodType());
                return handles;
            } catch(ReflectiveOperationException e) {
                // Thrown while the class initializes, so the first create call fails with
                // ExceptionInInitializerError.
                throw new RuntimeException(e);
            }
        }
    
        private static final MethodHandle[] HANDLES = createHandles();
    }
    
    /**
     * Interface fields are implicitly public static final. The object holds one pointer whose
     * target is seven function pointers, and that target is what bounds the vtable dereference to
     * 56 bytes.
     */
    StructLayout IEnumTfFunctionProviders$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ADDRESS)).withName("vtable")
    );
    
    AddressLayout IEnumTfFunctionProviders$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(IEnumTfFunctionProviders$COM_OBJECT_LAYOUT);

    /**
     * Points at one pointer-sized value, which is the shape of an out parameter the callee fills.
     */
    AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);
    /**
     * A length of Long.MAX_VALUE leaves segments seen through this layout effectively unbounded.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, JAVA_BYTE));
    AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));
}
