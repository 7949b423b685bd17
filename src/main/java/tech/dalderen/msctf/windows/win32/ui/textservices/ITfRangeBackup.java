/*
 * Bridges a COM interface with one method beyond the three inherited slots to Java through the
 * foreign function API, in both directions. wrap turns a native object pointer into a $DOWNCALL,
 * whose Restore reads slot 3 of the object's vtable and calls it through one shared downcall
 * handle. create goes the other way: it builds a four-slot vtable of upcall stubs that land on a
 * $UPCALL, which drops the native this pointer and forwards to the given Java object. Slot order 0
 * to 3 (QueryInterface, AddRef, Release, Restore) must agree across the object layout, DESCRIPTORS
 * and HANDLES.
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

public interface ITfRangeBackup extends IUnknown {
    int Restore(int ec, MemorySegment pRange);

    static ITfRangeBackup wrap(MemorySegment comObject) {
        // The incoming pointer may be zero-length, and resizing it to 8 bytes covers the single
        // vtable pointer at offset 0, which is all the object layout describes and all vtableFunc
        // reads.
        return new $DOWNCALL(comObject.reinterpret(8));
    }

    static AddressLayout addressLayout() {
        return ITfRangeBackup$ADDRESS_LAYOUT;
    }

    static MemorySegment iid() {
        return $IID$ITfRangeBackup.IID$SEG;
    }

    /**
     * The stubs, the vtable and the returned object all live in the given arena, so native code
     * must stop calling through the returned pointer before that arena is closed.
     */
    static MemorySegment create(ITfRangeBackup obj, Arena arena) {
        var unwrapper = new $UPCALL(obj);
        var vtable = arena.allocate(ADDRESS, 4);
        var linker = Linker.nativeLinker();
        for (int i = 0; i < 4; i++) {
            // Each slot is 8 bytes, so slot i sits at byte offset i << 3; for example, Restore in
            // slot 3 is at offset 24.
            vtable.set(ADDRESS, (i << 3),
                    linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena));
        }
        // The returned object is one pointer to the vtable, the shape the object layout expects at
        // offset 0.
        var objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0, vtable);
        return objSegment;
    }

    /**
     * Describes a COM object as one pointer to an array of four function pointers, and the count
     * must match the vtable that create fills.
     */
    StructLayout ITfRangeBackup$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(4, ADDRESS)).withName("vtable")
    );
    AddressLayout ITfRangeBackup$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(ITfRangeBackup$COM_OBJECT_LAYOUT);
    AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);
    /**
     * In upcalls, a pointer argument with this 16-byte, 4-aligned target arrives as a 16-byte
     * segment rather than a zero-length one, so an implementation can read the interface id.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));

    /// UUID {463a506d-6992-49d2-9b88-93d55e70bb16} of COM interface: ITfRangeBackup
    class $IID$ITfRangeBackup {
        private static final Arena ARENA = Arena.ofAuto();

        private static MemorySegment createGuid(long v1, long v2) {
            // Aligning to 8 lets both long stores below be aligned; they fill the 16 bytes in
            // native byte order at offsets 0 and 8.
            var seg = ARENA.allocate(16L, 8L);
            seg.set(JAVA_LONG, 0, v1);
            seg.set(JAVA_LONG, 8, v2);
            return seg;
        }

        /**
         * The static field keeps the segment reachable, so the auto arena never frees it.
         */
        private static final MemorySegment IID$SEG = createGuid(0x49d26992463a506dL, 0x16bb705ed593889bL);
    }

    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfRangeBackup {
        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfRangeBackup$COM_OBJECT_LAYOUT.varHandle(
                groupElement("vtable"), dereferenceElement(), sequenceElement()
        );

        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // The coordinates are the object segment, a base offset of 0 and the slot index; the
            // handle follows the vtable pointer and reads the entry at index * 8.
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0, index);
        }

        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public int Restore(int ec, MemorySegment pRange) {
            try {
                // invokeExact needs these exact static types: function address, this pointer, int
                // and pointer, returning int. The native int is returned unchanged, and any
                // Throwable is rethrown unchecked.
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(
                        vtableFunc(this.comObject, 3),
                        this.comObject, ec, pRange);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    class VFUNC3$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT, ITfRangeBackup$ADDRESS_LAYOUT, JAVA_INT, ADDRESS$ADDRESS
        );
        /**
         * No address is bound, so the handle takes the target function as its first argument and
         * one handle serves slot 3 of every object.
         */
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class $UPCALL {
        private final ITfRangeBackup javaObject;

        private $UPCALL(ITfRangeBackup javaObject) {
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

        /**
         * thisObject is not used because the stub that calls this method is already bound to this
         * instance.
         */
        int Restore(MemorySegment thisObject, int ec, MemorySegment pRange) {
            return javaObject.Restore(ec, pRange);
        }
    }

    class $UPCALL_IMPL {
        /**
         * DESCRIPTORS must be initialized before HANDLES, because createHandles reads it to derive
         * each method type.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
        private static final MethodHandle[] HANDLES = createHandles();

        private static FunctionDescriptor[] createDescriptors() {
            var descriptors = new FunctionDescriptor[4];
            descriptors[0] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[1] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[2] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[3] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS);
            return descriptors;
        }

        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var handles = new MethodHandle[4];
                // toMethodType maps JAVA_INT to int and address layouts to MemorySegment.
                // findVirtual adds the $UPCALL receiver as the first parameter, which create binds
                // away. A name or signature mismatch fails here during class initialization.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "Restore", DESCRIPTORS[3].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
