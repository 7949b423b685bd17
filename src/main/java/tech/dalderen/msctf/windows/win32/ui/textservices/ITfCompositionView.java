/*
 * Bridges a native COM object that has a five-slot vtable and Java, in both directions, through
 * the foreign function API. wrap turns a native pointer into a $DOWNCALL. Its methods read a
 * function address from the object's vtable and call that function through a fixed downcall
 * handle, passing the object itself as the first argument. create goes the other way: it fills a
 * new vtable with upcall stubs that route through $UPCALL to a Java implementation. The layouts,
 * the VFUNC classes and the $UPCALL_IMPL tables all share one slot order: 0 to 2 are
 * QueryInterface, AddRef and Release, 3 is GetOwnerClsid and 4 is GetRange.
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

public interface ITfCompositionView extends IUnknown {
    int GetOwnerClsid(MemorySegment pclsid);

    int GetRange(MemorySegment ppRange);

    static ITfCompositionView wrap(MemorySegment comObject) {
        // Reinterpreting to one address width lets the vtable VarHandle read the vtable pointer at
        // offset 0. The object's real size and lifetime are not checked, so comObject must stay
        // valid for as long as the wrapper is used.
        return new $DOWNCALL(comObject.reinterpret(ValueLayout.ADDRESS.byteSize()));
    }

    static AddressLayout addressLayout() {
        return ITfCompositionView$ADDRESS_LAYOUT;
    }

    static MemorySegment iid() {
        return $IID$ITfCompositionView.IID$SEG;
    }

    @SuppressWarnings("preview")
    static MemorySegment create(ITfCompositionView obj, Arena arena) {
        var unwrapper = new $UPCALL(obj);
        // There is one address per descriptor, so the vtable has five entries, in the same order
        // as the sequence in COM_OBJECT_LAYOUT that downcalls index.
        var vtable = arena.allocate(ValueLayout.ADDRESS, $UPCALL_IMPL.DESCRIPTORS.length);
        var linker = Linker.nativeLinker();
        for (int i = 0; i < $UPCALL_IMPL.DESCRIPTORS.length; i++) {
            // Entry i goes at i × ADDRESS.byteSize(), for example 24 bytes for GetOwnerClsid with
            // 8-byte addresses. Every stub is bound to the same $UPCALL and is freed when arena
            // closes, so native code must stop using the object before then.
            vtable.set(ValueLayout.ADDRESS, ValueLayout.ADDRESS.byteSize() * i, linker.upcallStub(
                    $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                    $UPCALL_IMPL.DESCRIPTORS[i],
                    arena));
        }
        var objSegment = arena.allocate(ValueLayout.ADDRESS);
        objSegment.set(ValueLayout.ADDRESS, 0, vtable);
        return objSegment;
    }

    /**
     * Declaring the vtable target as five addresses lets the VarHandle dereference the vtable
     * pointer, and it also bounds the index that vtableFunc accepts.
     */
    StructLayout ITfCompositionView$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(
                    5L,
                    ValueLayout.ADDRESS)).withName("vtable")
    );

    AddressLayout ITfCompositionView$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(ITfCompositionView.ITfCompositionView$COM_OBJECT_LAYOUT);

    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(
            ValueLayout.ADDRESS
    );

    /**
     * Points to a 16-byte, 4-aligned block and is used for the CLSID and interface-id arguments.
     * In an upcall the target layout sizes the incoming segment, so Java code can access all 16
     * bytes.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4)
    );

    class $IID$ITfCompositionView {
        private static final Arena ARENA = Arena.ofAuto();

        /**
         * Writes the two longs in native byte order at offsets 0 and 8 of an 8-aligned 16-byte
         * block. The auto arena keeps the block alive as long as IID$SEG references it.
         */
        private static MemorySegment createIID(long part1, long part2) {
            var guid = ARENA.allocate(16, 8);
            guid.set(ValueLayout.JAVA_LONG, 0, (part1));
            guid.set(ValueLayout.JAVA_LONG, 8, (part2));
            return guid;
        }

        private static final MemorySegment IID$SEG = createIID(4856280771709895233L, -5218190733527483202L);
    }

    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfCompositionView {
        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfCompositionView$COM_OBJECT_LAYOUT.varHandle(
                MemoryLayout.PathElement.groupElement("vtable"),
                MemoryLayout.PathElement.dereferenceElement(),
                MemoryLayout.PathElement.sequenceElement());

        private static MemorySegment vtableFunc(MemorySegment comObject, long i) {
            // For i = 4 this reads the vtable pointer at offset 0 of the object, then the address
            // 32 bytes into the vtable with 8-byte addresses. An index outside 0 to 4 fails the
            // layout's bounds check.
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, i);
        }

        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public int GetOwnerClsid(MemorySegment pclsid) {
            try {
                // invokeExact needs the exact (MemorySegment, MemorySegment, MemorySegment)int
                // type, hence the int cast. The first argument is the function to call and the
                // second is the object, passed as the native this pointer.
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(
                        vtableFunc(this.comObject, 3),
                        this.comObject,
                        pclsid);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetRange(MemorySegment ppRange) {
            try {
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(
                        vtableFunc(this.comObject, 4),
                        this.comObject,
                        ppRange);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    class VFUNC3$IMPL {
        private static final FunctionDescriptor DESC =
                FunctionDescriptor.of(ValueLayout.JAVA_INT,
                        ITfCompositionView$ADDRESS_LAYOUT,
                        ADDRESS$STRUCT_16_4);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC =
                FunctionDescriptor.of(ValueLayout.JAVA_INT,
                        ITfCompositionView$ADDRESS_LAYOUT,
                        ADDRESS$ADDRESS);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Each method takes the native this pointer first so that it matches the upcall descriptors,
     * but it ignores that pointer. As a result, every stub built from one $UPCALL reaches the same
     * javaObject.
     */
    class $UPCALL {
        private final ITfCompositionView javaObject;

        private $UPCALL(ITfCompositionView javaObject) {
            this.javaObject = javaObject;
        }

        int QueryInterface(MemorySegment thisObject, MemorySegment riid, MemorySegment ppvObject) {
            return this.javaObject.QueryInterface(riid, ppvObject);
        }

        int AddRef(MemorySegment thisObject) {
            return this.javaObject.AddRef();
        }

        int Release(MemorySegment thisObject) {
            return this.javaObject.Release();
        }

        int GetOwnerClsid(MemorySegment thisObject, MemorySegment pclsid) {
            return this.javaObject.GetOwnerClsid(pclsid);
        }

        int GetRange(MemorySegment thisObject, MemorySegment ppRange) {
            return this.javaObject.GetRange(ppRange);
        }

    }

    class $UPCALL_IMPL {
        /**
         * DESCRIPTORS must be initialized before HANDLES, because createHandles derives each
         * method type from it and static fields initialize in textual order.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
        private static final MethodHandle[] HANDLES = createHandles();

        private static FunctionDescriptor[] createDescriptors() {
            var result = new FunctionDescriptor[5];
            result[0] = /* QueryInterface */FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            result[1] = /* AddRef */FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            result[2] = /* Release */FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            result[3] = /* GetOwnerClsid */FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4);
            result[4] = /* GetRange */FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$ADDRESS);
            return result;
        }

        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var result = new MethodHandle[5];
                // findVirtual needs $UPCALL to declare a method with this name and with the
                // descriptor's type, all MemorySegment parameters and an int return. A mismatch
                // throws here and fails class initialization.
                result[0] = /* QueryInterface */lookup.findVirtual($UPCALL.class,
                        "QueryInterface", DESCRIPTORS[0].toMethodType());
                result[1] = /* AddRef */lookup.findVirtual($UPCALL.class,
                        "AddRef", DESCRIPTORS[1].toMethodType());
                result[2] = /* Release */lookup.findVirtual($UPCALL.class,
                        "Release", DESCRIPTORS[2].toMethodType());
                result[3] = /* GetOwnerClsid */lookup.findVirtual($UPCALL.class,
                        "GetOwnerClsid", DESCRIPTORS[3].toMethodType());
                result[4] = /* GetRange */lookup.findVirtual($UPCALL.class,
                        "GetRange", DESCRIPTORS[4].toMethodType());
                return result;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

    }
}
