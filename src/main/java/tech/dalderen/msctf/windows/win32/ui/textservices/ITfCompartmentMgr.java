/*
 * Bridges the COM interface ITfCompartmentMgr between Java and native code. wrap yields a
 * $DOWNCALL whose GetCompartment, ClearCompartment and EnumCompartments fetch function pointers
 * from vtable slots 3, 4 and 5 of the native object and invoke them through downcall handles.
 * create builds the reverse path: a six-slot native vtable of upcall stubs, each bound to a
 * $UPCALL wrapper that forwards to a Java implementation, with slots 0 to 2 for QueryInterface,
 * AddRef and Release. The slot indices, descriptors and layouts declared here must agree across
 * both directions.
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

import static java.lang.foreign.MemoryLayout.PathElement.dereferenceElement;
import static java.lang.foreign.MemoryLayout.PathElement.groupElement;
import static java.lang.foreign.MemoryLayout.PathElement.sequenceElement;
import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

public interface ITfCompartmentMgr extends IUnknown {
    
    int GetCompartment(MemorySegment rguid, MemorySegment ppcomp);
    
    int ClearCompartment(int tid, MemorySegment rguid);
    
    int EnumCompartments(MemorySegment ppEnum);
    
    static ITfCompartmentMgr wrap(MemorySegment comObject) {
        // Sizing the segment to 8 bytes lets the vtable varhandle read the pointer at offset 0.
        // This assumes an 8-byte address, and the object pointer must stay valid for as long as
        // the wrapper is used.
        return new $DOWNCALL(comObject.reinterpret(8L));
    }
    
    static AddressLayout addressLayout() {
        return ITfCompartmentMgr$ADDRESS_LAYOUT;
    }
    
    static MemorySegment iid() {
        return $IID$ITfCompartmentMgr.IID$SEG;
    }
    
    static MemorySegment create(ITfCompartmentMgr obj, Arena arena) {
        final var unwrapper = new $UPCALL(obj);
        // Six slots in native method order: 0 QueryInterface, 1 AddRef, 2 Release, 3
        // GetCompartment, 4 ClearCompartment, 5 EnumCompartments.
        final var vtable = arena.allocate(ADDRESS, 6);
        final var linker = Linker.nativeLinker();
        for (int i = 0; i < 6; i++) {
            // Binding the shared unwrapper makes every stub forward to the same Java object. Slot
            // i is written at byte 8 * i, so EnumCompartments at slot 5 sits at byte 40. The stubs
            // are released when the arena closes.
            vtable.set(ADDRESS, 8 * i, linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena));
        }
        
        // A one-pointer object whose first word is the vtable address. Native code treats this
        // address as the interface pointer.
        final var objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0L, vtable);
        return objSegment;
    }
    
    /// IID for type {@code ITfCompartmentMgr}.
    class $IID$ITfCompartmentMgr {
        /**
         * The automatic arena frees the GUID only once IID$SEG is unreachable, which does not
         * happen while the class is loaded.
         */
        private static final Arena ARENA = Arena.ofAuto();
        
        private static MemorySegment createGuid(long v1, long v2) {
            // Two longs fill the 16 bytes in native byte order: the first at offset 0, the second
            // at offset 8.
            final var seg = ARENA.allocate(16L, 8L);
            seg.set(JAVA_LONG, 0L, v1);
            seg.set(JAVA_LONG, 8L, v2);
            return seg;
        }
        
        private static final MemorySegment IID$SEG = createGuid(4867010955723102124L, 8956454592411291010L);
    }
    
    /// COM object layout for interface {@code ITfCompartmentMgr}.
    StructLayout ITfCompartmentMgr$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            // Pointer to vtable
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(6, ADDRESS)).withName("vtable")
    );
    /// ADDRESS layout targeting COM object layout for interface {@code ITfCompartmentMgr}.
    AddressLayout ITfCompartmentMgr$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(ITfCompartmentMgr$COM_OBJECT_LAYOUT);
    /**
     * Pointer to a pointer, used for out-parameters such as ppcomp and ppEnum. An upcall receives
     * it sized to one address, so the callee can store a pointer through it.
     */
    AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);
    /**
     * Pointer to 16 bytes aligned to 4, used for the rguid and riid arguments.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));
    
    /// Implementation of interface method {@code GetCompartment} in {@code ITfCompartmentMgr}.
    class VFUNC3$IMPL {
        /**
         * The handle's parameters are the function address, then this, rguid and ppcomp, in that
         * order.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITfCompartmentMgr$ADDRESS_LAYOUT,
                ADDRESS$STRUCT_16_4,
                ADDRESS$ADDRESS
        );
        
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    /// Implementation of interface method {@code ClearCompartment} in {@code ITfCompartmentMgr}.
    class VFUNC4$IMPL {
        /**
         * The int tid comes before rguid here, so callers and upcalls must keep that order.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITfCompartmentMgr$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$STRUCT_16_4
        );
        
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    /// Implementation of interface method {@code EnumCompartments} in {@code ITfCompartmentMgr}.
    class VFUNC5$IMPL {
        /**
         * A two-argument method whose ppEnum receives an output pointer.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITfCompartmentMgr$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS
        );
        
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    /// Unwrap to COM object of interface {@code ITfCompartmentMgr}.
    class $UPCALL {
        private final ITfCompartmentMgr javaObject;
        
        private $UPCALL(ITfCompartmentMgr javaObject) {this.javaObject = javaObject;}
        
        /**
         * The native this pointer is dropped, since the bound $UPCALL already identifies the Java
         * object.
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
        
        int GetCompartment(MemorySegment thisObject, MemorySegment rguid, MemorySegment ppcomp) {
            return javaObject.GetCompartment(rguid, ppcomp);
        }
        
        int ClearCompartment(MemorySegment thisObject, int tid, MemorySegment rguid) {
            return javaObject.ClearCompartment(tid, rguid);
        }
        
        int EnumCompartments(MemorySegment thisObject, MemorySegment ppEnum) {
            return javaObject.EnumCompartments(ppEnum);
        }
    }
    
    /// Information for upcall methods of interface {@code ITfCompartmentMgr}.
    class $UPCALL_IMPL {
        /**
         * Field order matters: createHandles indexes DESCRIPTORS, so DESCRIPTORS must be
         * initialized before HANDLES.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
        private static final MethodHandle[] HANDLES = createHandles();
        
        private static FunctionDescriptor[] createDescriptors() {
            final FunctionDescriptor[] descriptors = new FunctionDescriptor[6];
            descriptors[0] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[1] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[2] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            // Entries 3 to 5 mirror the VFUNC3 to VFUNC5 downcall descriptors, except that this is
            // a plain ADDRESS here. An upcall only passes it through and never reads the object
            // layout.
            descriptors[3] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[4] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$STRUCT_16_4);
            descriptors[5] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
            return descriptors;
        }
        
        private static MethodHandle[] createHandles() {
            try {
                final var lookup = MethodHandles.lookup();
                final MethodHandle[] handles = new MethodHandle[6];
                // Each lookup turns the descriptor into a method type, with ADDRESS mapped to
                // MemorySegment and JAVA_INT to int. That type must match a $UPCALL method after
                // its receiver. A missing or misnamed method turns into a RuntimeException during
                // static initialization.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "GetCompartment", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual($UPCALL.class, "ClearCompartment", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual($UPCALL.class, "EnumCompartments", DESCRIPTORS[5].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /// Downcall invoker for interface {@code ITfCompartmentMgr}.
    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfCompartmentMgr {
        
        /**
         * Reads vtable entries by index. The dereference step uses the six-address target layout,
         * so only indices 0 to 5 are in bounds.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE =
                ITfCompartmentMgr$COM_OBJECT_LAYOUT.varHandle(groupElement("vtable"), dereferenceElement(), sequenceElement());
        
        /// Get the segment for the pointer of the vtable function.
        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // The 0L is the base offset of the object inside comObject; the index selects the
            // vtable slot.
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }
        
        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }
        
        @Override
        public int GetCompartment(MemorySegment rguid, MemorySegment ppcomp) {
            try {
                // Slot 3 is fetched on every call rather than cached, so the call always uses the
                // object's current vtable.
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(
                        /* function */ vtableFunc(comObject, 3),
                        /* thisObject */ comObject,
                        /* rguid */ rguid,
                        /* ppcomp */ ppcomp
                );
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
        
        @Override
        public int ClearCompartment(int tid, MemorySegment rguid) {
            try {
                // The argument order tid then rguid matches VFUNC4$IMPL.DESC exactly; invokeExact
                // rejects any other order or type.
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(
                        /* function */ vtableFunc(comObject, 4),
                        /* thisObject */ comObject,
                        /* tid */ tid,
                        /* rguid */ rguid
                );
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
        
        @Override
        public int EnumCompartments(MemorySegment ppEnum) {
            try {
                // The status int from the native call is returned as is. Failures inside the
                // invocation surface as RuntimeException wrapping the original Throwable.
                return (int) VFUNC5$IMPL.HANDLE.invokeExact(
                        /* function */ vtableFunc(comObject, 5),
                        /* thisObject */ comObject,
                        /* ppEnum */ ppEnum
                );
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
    }
    
}
