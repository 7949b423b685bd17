/*
 * Bridges the COM interface ITfCompartment between Java and native code in both directions. wrap
 * turns a native object pointer into a $DOWNCALL, whose SetValue and GetValue read function
 * pointers from vtable slots 3 and 4 and call them through linker downcall handles. create goes
 * the other way: it builds a five-slot native vtable of upcall stubs bound to a $UPCALL wrapper,
 * so native callers reach a Java implementation. Slots 0 to 2 carry the inherited QueryInterface,
 * AddRef and Release, and both directions share the layouts declared in this interface.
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

public interface ITfCompartment extends IUnknown {
    
    int SetValue(int tid, MemorySegment pvarValue);
    
    int GetValue(MemorySegment pvarValue);
    
    static ITfCompartment wrap(MemorySegment comObject) {
        // The incoming pointer may have zero length, so it is reinterpreted to 8 bytes. That gives
        // room for the single vtable pointer that the layout reads at offset 0, on a target with
        // 8-byte addresses.
        return new $DOWNCALL(comObject.reinterpret(8L));
    }
    
    static AddressLayout addressLayout() {
        return ITfCompartment$ADDRESS_LAYOUT;
    }
    
    static MemorySegment iid() {
        return $IID$ITfCompartment.IID$SEG;
    }
    
    static MemorySegment create(ITfCompartment obj, Arena arena) {
        final var unwrapper = new $UPCALL(obj);
        // Slot order must match the native method order: 0 QueryInterface, 1 AddRef, 2 Release, 3
        // SetValue, 4 GetValue. $UPCALL_IMPL and the downcall side use the same indices.
        final var vtable = arena.allocate(ADDRESS, 5);
        final var linker = Linker.nativeLinker();
        for (int i = 0; i < 5; i++) {
            // Each handle takes a $UPCALL receiver as its first parameter, and bindTo fills it so
            // the remaining types match the descriptor. Offsets are 8 * i, so slot 3 lands at byte
            // 24. The stubs live only as long as the arena, so native callers must stop using the
            // object before the arena closes.
            vtable.set(ADDRESS, 8 * i, linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena));
        }
        
        // The result is one pointer wide and points at the vtable, matching
        // ITfCompartment$COM_OBJECT_LAYOUT. Its address is what native code holds as the interface
        // pointer and passes back as thisObject.
        final var objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0L, vtable);
        return objSegment;
    }
    
    /// IID for type {@code ITfCompartment}.
    class $IID$ITfCompartment {
        /**
         * An automatic arena keeps the IID memory alive while it is reachable, and the static
         * IID$SEG field keeps it reachable.
         */
        private static final Arena ARENA = Arena.ofAuto();
        
        private static MemorySegment createGuid(long v1, long v2) {
            // 16 bytes aligned to 8, filled with two longs in native byte order at offsets 0 and
            // 8.
            final var seg = ARENA.allocate(16L, 8L);
            seg.set(JAVA_LONG, 0L, v1);
            seg.set(JAVA_LONG, 8L, v2);
            return seg;
        }
        
        private static final MemorySegment IID$SEG = createGuid(4865119577707181993L, 8161567689652118406L);
    }
    
    /// COM object layout for interface {@code ITfCompartment}.
    StructLayout ITfCompartment$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            // Pointer to vtable
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(5, ADDRESS)).withName("vtable")
    );
    /// ADDRESS layout targeting COM object layout for interface {@code ITfCompartment}.
    AddressLayout ITfCompartment$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(ITfCompartment$COM_OBJECT_LAYOUT);
    AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);
    /**
     * Pointer to a 16-byte block aligned to 4. When this is an upcall parameter, the incoming
     * pointer is sized to these 16 bytes, so Java code can read them without reinterpreting.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));
    /**
     * Pointer to a 24-byte block aligned to 8, used for pvarValue in both directions. Upcall
     * receivers get a segment of exactly 24 bytes.
     */
    AddressLayout ADDRESS$STRUCT_24_8 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(24, JAVA_BYTE).withByteAlignment(8));
    
    /// Implementation of interface method {@code SetValue} in {@code ITfCompartment}.
    class VFUNC3$IMPL {
        /**
         * The first parameter is the object's this pointer. The function address is not part of
         * the descriptor, so the handle takes it as an extra leading argument.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITfCompartment$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$STRUCT_24_8
        );
        
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    /// Implementation of interface method {@code GetValue} in {@code ITfCompartment}.
    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITfCompartment$ADDRESS_LAYOUT,
                ADDRESS$STRUCT_24_8
        );
        
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    /// Unwrap to COM object of interface {@code ITfCompartment}.
    class $UPCALL {
        private final ITfCompartment javaObject;
        
        private $UPCALL(ITfCompartment javaObject) {this.javaObject = javaObject;}
        
        /**
         * thisObject is ignored: each $UPCALL is bound to one Java object, so the native this
         * pointer is not needed to find the target.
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
        
        int SetValue(MemorySegment thisObject, int tid, MemorySegment pvarValue) {
            return javaObject.SetValue(tid, pvarValue);
        }
        
        int GetValue(MemorySegment thisObject, MemorySegment pvarValue) {
            return javaObject.GetValue(pvarValue);
        }
    }
    
    /// Information for upcall methods of interface {@code ITfCompartment}.
    class $UPCALL_IMPL {
        /**
         * DESCRIPTORS must be assigned first, because createHandles reads it during the same
         * static initialization.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
        private static final MethodHandle[] HANDLES = createHandles();
        
        private static FunctionDescriptor[] createDescriptors() {
            final FunctionDescriptor[] descriptors = new FunctionDescriptor[5];
            descriptors[0] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[1] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[2] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[3] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$STRUCT_24_8);
            descriptors[4] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_24_8);
            return descriptors;
        }
        
        private static MethodHandle[] createHandles() {
            try {
                final var lookup = MethodHandles.lookup();
                final MethodHandle[] handles = new MethodHandle[5];
                // findVirtual adds $UPCALL as a leading receiver type, which create later binds. A
                // name or signature mismatch throws here and fails class initialization.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "SetValue", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual($UPCALL.class, "GetValue", DESCRIPTORS[4].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /// Downcall invoker for interface {@code ITfCompartment}.
    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfCompartment {
        
        /**
         * The coordinates are the object segment, a base offset and a slot index. The path reads
         * the vtable pointer at offset 0, follows it into a five-address sequence and reads the
         * element at that index.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE =
                ITfCompartment$COM_OBJECT_LAYOUT.varHandle(groupElement("vtable"), dereferenceElement(), sequenceElement());
        
        /// Get the segment for the pointer of the vtable function.
        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // Index 3 reads the address at byte 24 of the vtable. An index outside 0 to 4 fails
            // the sequence bounds check.
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }
        
        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }
        
        @Override
        public int SetValue(int tid, MemorySegment pvarValue) {
            try {
                // invokeExact needs the argument and return types to match the handle exactly,
                // hence the (int) cast. The native int status is returned unchanged, and any
                // Throwable from the call is rethrown unchecked.
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(
                        /* function */ vtableFunc(comObject, 3),
                        /* thisObject */ comObject,
                        /* tid */ tid,
                        /* pvarValue */ pvarValue
                );
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
        
        @Override
        public int GetValue(MemorySegment pvarValue) {
            try {
                // Same pattern as SetValue, using slot 4 and no tid argument.
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(
                        /* function */ vtableFunc(comObject, 4),
                        /* thisObject */ comObject,
                        /* pvarValue */ pvarValue
                );
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
    }
    
}
