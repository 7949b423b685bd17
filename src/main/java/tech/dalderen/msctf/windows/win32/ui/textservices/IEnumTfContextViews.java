/*
 * Binds a COM enumerator interface to Java in both directions. wrap turns a native object pointer
 * into a $DOWNCALL whose four methods read function addresses from vtable slots 3 to 6 and call
 * them through the VFUNC holder handles. create goes the other way: it builds a seven-slot vtable
 * of upcall stubs bound to a $UPCALL adapter, which drops the native this pointer and forwards to
 * the Java implementation. Slots 0 to 2 carry the inherited IUnknown methods, so the order of the
 * descriptor and handle arrays must match the vtable order.
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemoryLayout.PathElement;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import tech.dalderen.msctf.windows.win32.system.com.IUnknown;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

public interface IEnumTfContextViews extends IUnknown {
    int Clone(MemorySegment ppEnum);
    int Next(int ulCount, MemorySegment rgViews, MemorySegment pcFetched);
    int Reset();
    int Skip(int ulCount);

    /**
     * A native object is a single pointer to a table of seven function addresses: three inherited
     * from IUnknown and four declared here.
     */
    StructLayout IEnumTfContextViews$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ADDRESS)).withName("vtable")
    );
    AddressLayout IEnumTfContextViews$ADDRESS_LAYOUT  = ADDRESS.withTargetLayout(IEnumTfContextViews$COM_OBJECT_LAYOUT);
    AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);
    /**
     * A target of Long.MAX_VALUE bytes gives the dereferenced segment no practical bound, so reads
     * through it are not size-checked.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, JAVA_BYTE));
    /**
     * A 16-byte block aligned to 4, used for the interface id argument of QueryInterface.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));
    static AddressLayout addressLayout(){ return IEnumTfContextViews$ADDRESS_LAYOUT; }

    /**
     * As a nested holder, this class is initialized only on the first call to iid(), so the GUID
     * is allocated only then.
     */
    class $IID$IEnumTfContextViews {
        private static final Arena ARENA = Arena.ofAuto();

        private static MemorySegment createGuid(long first, long second) {
            MemorySegment seg = ARENA.allocate(16, 8L);
            seg.set(JAVA_LONG, 0L, first);
            seg.set(JAVA_LONG, Long.BYTES, second);
            return seg;
        }

        private static final MemorySegment IID$SEG = createGuid(4963476107803293917L, 8654886101701889979L);
    }

    static MemorySegment iid(){ return $IID$IEnumTfContextViews.IID$SEG; }

    static IEnumTfContextViews wrap(MemorySegment comObject) {
        // Segments built from native addresses may carry zero length, so resizing to 8 bytes, one
        // vtable pointer, lets the layout-based read at offset 0 pass its bounds check.
        return new $DOWNCALL(comObject.reinterpret(8L));
    }

    /**
     * The vtable, the stubs and the object pointer are all allocated in the given arena, so the
     * returned object works only while that arena is open. AddRef and Release are forwarded to the
     * Java object and never close the arena.
     */
    static MemorySegment create(IEnumTfContextViews obj, Arena arena) {
        final $UPCALL unwrapper = new $UPCALL(obj);
        final MemorySegment vtable = arena.allocate(ADDRESS, 7);
        final Linker linker = Linker.nativeLinker();
        for (int i = 0; i < $UPCALL_IMPL.HANDLES.length; i++) {
            // Slot i sits at byte offset i * 8, which assumes 8-byte pointers, and HANDLES[i] must
            // be the method native callers expect in slot i.
            vtable.set(ADDRESS, i * 8,
                    linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                            $UPCALL_IMPL.DESCRIPTORS[i],
                            arena));
        }
        MemorySegment objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0L, vtable);
        return objSegment;
    }

    class $DOWNCALL extends IUnknown.$DOWNCALL implements IEnumTfContextViews {
        /**
         * Takes the object segment, a base offset and a slot index. It reads the vtable pointer
         * and then the address held in the chosen slot.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = IEnumTfContextViews$COM_OBJECT_LAYOUT.varHandle(
                PathElement.groupElement("vtable"),
                PathElement.dereferenceElement(),
                PathElement.sequenceElement()
        );

        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // For example, index 4 reads the address stored 32 bytes past the start of the vtable.
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }

        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public int Clone(MemorySegment ppEnum) {
            try {
                // invokeExact needs the cast to int and argument types that exactly match DESC, or
                // it throws. The function address comes first, followed by comObject as the native
                // this pointer.
                return  (int) VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 3),
                        comObject,
                        ppEnum);
            } catch (Throwable ex) {
                // Any failure, including WrongMethodTypeException, is rethrown unchecked, so
                // callers never see a checked exception.
                throw new RuntimeException(ex);
            }
        }
        @Override
        public int Next(int ulCount, MemorySegment rgViews, MemorySegment pcFetched) {
            try {
                // rgViews and pcFetched are passed through untouched, so the caller must allocate
                // them.
                return  (int) VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 4),
                        comObject,
                        ulCount,
                        rgViews,
                        pcFetched);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        @Override
        public int Reset() {
            try {
                return  (int) VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 5),
                        comObject);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        @Override
        public int Skip(int ulCount) {
            try {
                return  (int) VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 6),
                        comObject,
                        ulCount);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Each method takes the native this pointer first so that its Java signature matches the
     * upcall descriptor. The pointer is ignored, and the call goes to the single wrapped Java
     * object.
     */
    class $UPCALL {
        private final IEnumTfContextViews javaObject;

        private $UPCALL(IEnumTfContextViews javaObject) {
            this.javaObject = javaObject;
        }

        int QueryInterface(MemorySegment thisObject, MemorySegment riid, MemorySegment ppvObject) {
            return javaObject.QueryInterface(riid, ppvObject);
        }

        int AddRef(MemorySegment thisObject) { return this.javaObject.AddRef(); }

        int Release(MemorySegment thisObject) { return this.javaObject.Release(); }

        int Clone(MemorySegment thisObject, MemorySegment ppEnum) {
            return javaObject.Clone(ppEnum);
        }
        int Next(MemorySegment thisObject, int ulCount, MemorySegment rgViews, MemorySegment pcFetched) {
            return javaObject.Next(ulCount, rgViews, pcFetched);
        }
        int Reset(MemorySegment thisObject) {
            return javaObject.Reset();
        }
        int Skip(MemorySegment thisObject, int ulCount) {
            return javaObject.Skip(ulCount);
        }
    }

    class $UPCALL_IMPL {
        /**
         * Static fields initialize in textual order, and createHandles reads DESCRIPTORS, so this
         * line must stay above HANDLES.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
        private static final MethodHandle[] HANDLES = createHandles();

        private static FunctionDescriptor[] createDescriptors()  {
            final FunctionDescriptor[] descriptors = new FunctionDescriptor[7];
            int i = 0;
            descriptors[i++] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[i++] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[i++] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[i++] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
            // Mirrors VFUNC4's layouts, so the argument types are the same in both directions.
            descriptors[i++] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE);
            descriptors[i++] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[i++] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT);
            return descriptors;
        }

        private static MethodHandle[] createHandles() {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final MethodHandle[] handles = new MethodHandle[7];
                int i = 0;

                // toMethodType maps address layouts to MemorySegment and JAVA_INT to int.
                // findVirtual adds the $UPCALL receiver, which create later fills in with bindTo.
                handles[i++] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[i++] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[i++] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[i++] = lookup.findVirtual($UPCALL.class, "Clone", DESCRIPTORS[3].toMethodType());
                handles[i++] = lookup.findVirtual($UPCALL.class, "Next", DESCRIPTORS[4].toMethodType());
                handles[i++] = lookup.findVirtual($UPCALL.class, "Reset", DESCRIPTORS[5].toMethodType());
                handles[i++] = lookup.findVirtual($UPCALL.class, "Skip", DESCRIPTORS[6].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                // A missing or mismatched adapter method therefore fails class initialization, and
                // with it the first call to create.
                throw new RuntimeException(e);
            }
        }
    }

    class VFUNC3$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                IEnumTfContextViews$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS);
        /**
         * A downcall handle built without a fixed address takes the target function address as an
         * extra leading argument, which is why each method passes vtableFunc first. Each holder
         * class creates its handle only on first use.
         */
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                IEnumTfContextViews$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$ADDRESS,
                ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC5$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                IEnumTfContextViews$ADDRESS_LAYOUT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC6$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                IEnumTfContextViews$ADDRESS_LAYOUT,
                JAVA_INT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
}
