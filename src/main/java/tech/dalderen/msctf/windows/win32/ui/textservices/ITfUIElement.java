/*
 * Bridges a seven-slot COM interface between Java and native code in both directions through the
 * foreign function API. wrap turns a native object pointer into a $DOWNCALL, whose methods read
 * the function pointer from the object's vtable at slots 3 to 6 and call it through the matching
 * VFUNCn$IMPL handle, passing the object itself as the first argument. create goes the other way:
 * it fills a fresh vtable with upcall stubs that route native calls through $UPCALL into a Java
 * implementation. Slots 0 to 2 are the IUnknown methods, and the slot order in $UPCALL_IMPL must
 * match the indices the downcalls use.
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

public interface ITfUIElement extends IUnknown {

    int GetDescription(MemorySegment pbstrDescription);

    int GetGUID(MemorySegment pguid);

    int Show(int bShow);

    int IsShown(MemorySegment pbShow);

    class VFUNC3$IMPL {
        /**
         * The handle has no fixed target, so each call supplies the function address as an extra
         * leading argument; the signature is an int status, the object pointer, and the address of
         * a pointer-sized out slot.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfUIElement$ADDRESS_LAYOUT, ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC4$IMPL {
        /**
         * Slot 4 receives a pointer to a 16-byte, 4-aligned buffer.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfUIElement$ADDRESS_LAYOUT, ADDRESS$STRUCT_16_4);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC5$IMPL {
        /**
         * Slot 5 takes its int argument by value rather than through a pointer.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfUIElement$ADDRESS_LAYOUT, ValueLayout.JAVA_INT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC6$IMPL {
        /**
         * A target of Long.MAX_VALUE bytes means a segment received through this layout in an
         * upcall is sized to that target instead of zero length, so the Java side can write
         * through it.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfUIElement$ADDRESS_LAYOUT, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    static AddressLayout addressLayout() {
        return ITfUIElement$ADDRESS_LAYOUT;
    }

    static MemorySegment iid() {
        return $IID$ITfUIElement.IID$SEG;
    }

    static ITfUIElement wrap(MemorySegment comObject) {
        // The first 8 bytes of a COM object hold its vtable pointer; resizing to 8 lets the vtable
        // VarHandle read that pointer without failing the bounds check on a zero-length native
        // segment.
        return new $DOWNCALL(comObject.reinterpret(8L));
    }

    // Builds a COM object whose vtable consists of upcall stubs into the given Java object
    static MemorySegment create(ITfUIElement obj, Arena arena) {
        final var unwrapper = new $UPCALL(obj);
        // The vtable and every stub share the arena's lifetime, so native callers must stop using
        // the returned object once the arena is closed.
        final var vtable = arena.allocate(ValueLayout.ADDRESS, $UPCALL_IMPL.VTABLE_SIZE);
        final var linker = Linker.nativeLinker();
        for (var i = 0; i < $UPCALL_IMPL.VTABLE_SIZE; i++) {
            // Slot i sits at byte offset 8 * i; binding the handle to unwrapper fixes the Java
            // receiver, leaving the stub to take exactly the native arguments, object pointer
            // first.
            vtable.set(ValueLayout.ADDRESS, 8 * i, linker.upcallStub(
                    $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                    $UPCALL_IMPL.DESCRIPTORS[i],
                    arena));
        }
        // The object holds only the vtable pointer and no reference count; AddRef and Release go
        // straight to obj.
        var objSegment = arena.allocate(ValueLayout.ADDRESS);
        objSegment.set(ValueLayout.ADDRESS, 0L, vtable);
        return objSegment;
    }

    /**
     * One field pointing to an array of 7 function pointers, matching VTABLE_SIZE.
     */
    StructLayout ITfUIElement$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7L, ValueLayout.ADDRESS))
                    .withName("vtable")
    );

    AddressLayout ITfUIElement$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(ITfUIElement$COM_OBJECT_LAYOUT);

    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);

    AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));

    AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16L, ValueLayout.JAVA_BYTE).withByteAlignment(4L));

    /**
     * Each method takes the native object pointer as thisObject and ignores it, forwarding to
     * javaObject. Parameter types must match the descriptors in $UPCALL_IMPL exactly, or
     * findVirtual fails when that class initializes.
     */
    class $UPCALL {
        private final ITfUIElement javaObject;

        private $UPCALL(ITfUIElement javaObject) {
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

        int GetDescription(MemorySegment thisObject, MemorySegment pbstrDescription) {
            return javaObject.GetDescription(pbstrDescription);
        }

        int GetGUID(MemorySegment thisObject, MemorySegment pguid) {
            return javaObject.GetGUID(pguid);
        }

        int Show(MemorySegment thisObject, int bShow) {
            return javaObject.Show(bShow);
        }

        int IsShown(MemorySegment thisObject, MemorySegment pbShow) {
            return javaObject.IsShown(pbShow);
        }
    }

    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfUIElement {

        // Reads the function pointer at a given vtable slot of a COM object
        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfUIElement$COM_OBJECT_LAYOUT.varHandle(
                MemoryLayout.PathElement.groupElement("vtable"),
                MemoryLayout.PathElement.dereferenceElement(),
                MemoryLayout.PathElement.sequenceElement()
        );

        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // The 0L is the base offset and index picks the slot; index 5, for example, reads the
            // address 40 bytes into the vtable.
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }

        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public int GetDescription(MemorySegment pbstrDescription) {
            try {
                // invokeExact needs the exact static types, hence the cast on the
                // result; the native status code is returned unchanged, and any Throwable from the
                // call is rethrown as a RuntimeException.
                return (int) ITfUIElement.VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 3L), comObject, pbstrDescription);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }

        @Override
        public int GetGUID(MemorySegment pguid) {
            try {
                return (int) ITfUIElement.VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 4L), comObject, pguid);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }

        @Override
        public int Show(int bShow) {
            try {
                return (int) ITfUIElement.VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 5L), comObject, bShow);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }

        @Override
        public int IsShown(MemorySegment pbShow) {
            try {
                return (int) ITfUIElement.VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 6L), comObject, pbShow);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
    }

    class $UPCALL_IMPL {
        private static final int VTABLE_SIZE = 7;

        /**
         * DESCRIPTORS must be initialized before HANDLES, because createHandles reads it; static
         * fields initialize in textual order.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();

        private static final MethodHandle[] HANDLES = createHandles();

        private static FunctionDescriptor[] createDescriptors() {
            final var descriptors = new FunctionDescriptor[VTABLE_SIZE];
            // Slot 0 receives a pointer to a 16-byte identifier and an out slot for the resulting
            // pointer.
            descriptors[0] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[1] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            descriptors[2] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            descriptors[3] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$ADDRESS);
            descriptors[4] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4);
            descriptors[5] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT);
            descriptors[6] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$UNKNOWN_SIZE);
            return descriptors;
        }

        private static MethodHandle[] createHandles() {
            try {
                final var lookup = MethodHandles.lookup();
                final var handles = new MethodHandle[VTABLE_SIZE];
                // toMethodType maps ADDRESS to MemorySegment and JAVA_INT to int; the found handle
                // takes the $UPCALL receiver as an extra first parameter, which bindTo in create
                // fills in.
                handles[0] = lookup.findVirtual(ITfUIElement.$UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual(ITfUIElement.$UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual(ITfUIElement.$UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual(ITfUIElement.$UPCALL.class, "GetDescription", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual(ITfUIElement.$UPCALL.class, "GetGUID", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual(ITfUIElement.$UPCALL.class, "Show", DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual(ITfUIElement.$UPCALL.class, "IsShown", DESCRIPTORS[6].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    class $IID$ITfUIElement {
        /**
         * An automatic arena frees memory once it is unreachable; the static field keeps the
         * identifier alive while this class is loaded.
         */
        private static final Arena ARENA = Arena.ofAuto();

        private static final MemorySegment IID$SEG;

        static {
            IID$SEG = createGuid(1285524668133843255L, 6648303001406591654L);
        }

        private static MemorySegment createGuid(long l0, long l1) {
            // 16 bytes with 8-byte alignment so both halves can be written as aligned longs.
            MemorySegment seg = ARENA.allocate(16L, 8L);
            // JAVA_LONG uses the platform's native byte order, so the byte layout of the
            // identifier depends on that order.
            seg.set(ValueLayout.JAVA_LONG, 0L, l0);
            seg.set(ValueLayout.JAVA_LONG, 8L, l1);
            return seg;
        }
    }
}
