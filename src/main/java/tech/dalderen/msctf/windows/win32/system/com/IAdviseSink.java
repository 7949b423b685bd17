/*
 * Binds a native COM interface with an eight-slot vtable, so Java can call such an object and
 * native code can call a Java implementation. wrap turns a raw object pointer into a $DOWNCALL
 * proxy; each proxy method reads a function pointer from vtable slots 3 to 7 and calls it through
 * the downcall handle in the matching VFUNC class. create works the other way round: it binds each
 * $UPCALL_IMPL handle to a $UPCALL adapter, turns each into an upcall stub and fills a new vtable
 * with them. Slots 0 to 2 hold QueryInterface, AddRef and Release, so the slot order in
 * DESCRIPTORS, HANDLES and the VFUNC indices must match the native vtable order.
 */
package tech.dalderen.msctf.windows.win32.system.com;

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

import static java.lang.foreign.ValueLayout.*;

public interface IAdviseSink extends IUnknown  {
    void OnDataChange(MemorySegment pFormatetc, MemorySegment pStgmed);
    void OnViewChange(int dwAspect, int lindex);
    void OnRename(MemorySegment pmk);
    void OnSave();
    void OnClose();

    /**
     * reinterpret(8) gives the segment exactly one pointer's worth of bytes, enough to read the
     * vtable pointer at offset 0, which is all the proxy dereferences.
     */
    static IAdviseSink wrap(MemorySegment comObject) {
        return new $DOWNCALL(comObject.reinterpret(8));
    }
    static AddressLayout addressLayout() {
        return IAdviseSink$ADDRESS_LAYOUT;
    }
    static MemorySegment iid() {
        return $IID$IAdviseSink.IID$SEG;
    }
    /**
     * The vtable, the stubs and the object pointer are all allocated in the caller's arena, so the
     * returned pointer can only be used by native code while that arena is alive.
     */
    static MemorySegment create(IAdviseSink obj, Arena arena) {
        var unwrapper = new $UPCALL(obj);
        // Eight pointer-sized slots at offsets i * 8, which assumes 8-byte addresses.
        MemorySegment vtable = arena.allocate(ADDRESS, 8);
        Linker linker = Linker.nativeLinker();
        for (int i = 0; i < 8; ++i) {
            // bindTo fills in the $UPCALL receiver, so the remaining handle type lines up with the
            // descriptor, whose first parameter is the native this pointer.
            vtable.set(ADDRESS, i * 8, linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena));
        }
        // The returned COM object is a single pointer whose first word points to the vtable,
        // matching IAdviseSink$COM_OBJECT_LAYOUT.
        MemorySegment objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0, vtable);
        return objSegment;
    }

    /**
     * Describes the object as a pointer to an array of eight addresses, so the VarHandle below can
     * dereference straight into the vtable.
     */
    StructLayout IAdviseSink$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(8,
            ADDRESS
        )).withName("vtable")
    );
    AddressLayout IAdviseSink$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(IAdviseSink$COM_OBJECT_LAYOUT);

    /**
     * These target layouts give pointer parameters only a size and alignment: 16 bytes aligned to
     * 4 for the QueryInterface riid, 32 and 24 bytes aligned to 8 for the OnDataChange arguments,
     * with no field structure.
     */
    AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);
    AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));
    AddressLayout ADDRESS$STRUCT_24_8 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(24, JAVA_BYTE).withByteAlignment(8));
    AddressLayout ADDRESS$STRUCT_32_8 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(32, JAVA_BYTE).withByteAlignment(8));

    class $IID$IAdviseSink {
        private static final Arena ARENA = Arena.ofAuto();

        /**
         * The two longs are stored in native byte order, so the constants below are laid out for
         * that order; the automatic arena keeps the segment alive while the static field refers to
         * it.
         */
        private static MemorySegment createGuid(long l0, long l1) {
            var seg = ARENA.allocate(16, 8);
            seg.set(JAVA_LONG, 0, l0);
            seg.set(JAVA_LONG, 8, l1);
            return seg;
        }

        // 0000010F-0000-0000-C000-000000000046
        private static final MemorySegment IID$SEG = createGuid(0x10F, 0x46000000000000C0L);
    }

    class $DOWNCALL extends IUnknown.$DOWNCALL implements IAdviseSink {
            /**
             * Coordinates are (object segment, base offset, slot index): read the vtable pointer,
             * dereference it, then pick an element of the eight-address sequence.
             */
            private static final VarHandle VTABLE_FUNC_VARHANDLE = IAdviseSink$COM_OBJECT_LAYOUT.varHandle(
                    MemoryLayout.PathElement.groupElement("vtable"),
                    MemoryLayout.PathElement.dereferenceElement(),
                    MemoryLayout.PathElement.sequenceElement()
            );
            private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
                // 0L is the base offset into comObject; for example, index 3 reads the pointer
                // stored at byte 24 of the vtable.
                return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
            }

        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        public void OnDataChange(MemorySegment pFormatetc, MemorySegment pStgmed) {
            try {
                // invokeExact needs the static argument and return types to match the handle
                // exactly, which is why every argument is passed as MemorySegment or int and
                // nothing is returned; any Throwable, Errors included, is rethrown as an unchecked
                // RuntimeException.
                VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 3), comObject, pFormatetc, pStgmed);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        public void OnViewChange(int dwAspect, int lindex) {
            try {
                VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 4), comObject, dwAspect, lindex);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        public void OnRename(MemorySegment pmk) {
            try {
                VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 5), comObject, pmk);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        public void OnSave() {
            try {
                VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 6), comObject);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        public void OnClose() {
            try {
                VFUNC7$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 7), comObject);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Each VFUNC holder class is initialised only when its HANDLE is first used; the first native
     * parameter is the object pointer itself.
     */
    class VFUNC3$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            IAdviseSink$ADDRESS_LAYOUT, ADDRESS$STRUCT_32_8, ADDRESS$STRUCT_24_8
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            IAdviseSink$ADDRESS_LAYOUT, JAVA_INT, JAVA_INT
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC5$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            IAdviseSink$ADDRESS_LAYOUT, ADDRESS$ADDRESS
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC6$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            IAdviseSink$ADDRESS_LAYOUT
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC7$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            IAdviseSink$ADDRESS_LAYOUT
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Native callers pass their this pointer first; each adapter method ignores it and forwards
     * the rest to javaObject.
     */
    class $UPCALL {
        private final IAdviseSink javaObject;

            private $UPCALL(IAdviseSink javaObject) {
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

            void OnDataChange(MemorySegment thisObject, MemorySegment pFormatetc, MemorySegment pStgmed) {
            javaObject.OnDataChange(pFormatetc, pStgmed);
        }

            void OnViewChange(MemorySegment thisObject, int dwAspect, int lindex) {
            javaObject.OnViewChange(dwAspect, lindex);
        }

            void OnRename(MemorySegment thisObject, MemorySegment pmk) {
            javaObject.OnRename(pmk);
        }

            void OnSave(MemorySegment thisObject) {
            javaObject.OnSave();
        }

            void OnClose(MemorySegment thisObject) {
            javaObject.OnClose();
        }
    }

    class $UPCALL_IMPL {
        /**
         * DESCRIPTORS is declared first because createHandles reads it, and static fields are
         * initialised in the order they appear in the text.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
        private static final MethodHandle[] HANDLES = createHandles();

        private static FunctionDescriptor[] createDescriptors() {
            FunctionDescriptor[] descriptors = new FunctionDescriptor[8];
            // The upcall descriptors type this as a plain ADDRESS, while the downcall ones use the
            // object layout.
            descriptors[0] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[1] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[2] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[3] = FunctionDescriptor.ofVoid(ADDRESS, ADDRESS$STRUCT_32_8, ADDRESS$STRUCT_24_8);
            descriptors[4] = FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT, JAVA_INT);
            descriptors[5] = FunctionDescriptor.ofVoid(ADDRESS, ADDRESS$ADDRESS);
            descriptors[6] = FunctionDescriptor.ofVoid(ADDRESS);
            descriptors[7] = FunctionDescriptor.ofVoid(ADDRESS);
            return descriptors;
        }

        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                MethodHandle[] handles = new MethodHandle[8];
                // toMethodType maps ADDRESS to MemorySegment and JAVA_INT to int, so each $UPCALL
                // method signature must match its descriptor after dropping the receiver, or the
                // lookup fails.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "OnDataChange", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual($UPCALL.class, "OnViewChange", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual($UPCALL.class, "OnRename", DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual($UPCALL.class, "OnSave", DESCRIPTORS[6].toMethodType());
                handles[7] = lookup.findVirtual($UPCALL.class, "OnClose", DESCRIPTORS[7].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
