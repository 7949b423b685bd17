/*
 * Applies the same two-way bridge to an edit-session callback interface that adds a single method,
 * DoEditSession, after the three IUnknown slots, giving four-entry vtables. create wraps a Java
 * implementation in a native object whose slot-3 stub reaches $UPCALL.DoEditSession and then the
 * Java method. wrap does the reverse for a native pointer, calling slot 3 through $DOWNCALL. The
 * object layout, descriptor array and handle array are all sized for those four slots and must
 * stay in agreement.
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

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

public interface ITfEditSession extends IUnknown {

    int DoEditSession(int ec);

    static ITfEditSession wrap(MemorySegment comObject) {
        // The 8-byte resize covers only the leading vtable pointer, which is all the slot lookup
        // reads.
        return new $DOWNCALL(comObject.reinterpret(8L));
    }

    static AddressLayout addressLayout() {
        return ITfEditSession$ADDRESS_LAYOUT;
    }

    static MemorySegment iid() {
        return $IID$ITfEditSession.IID$SEG;
    }

    /**
     * The stubs, the vtable and the object cell share arena's lifetime, so native code must stop
     * using the returned pointer once that arena closes.
     */
    static MemorySegment create(ITfEditSession obj, Arena arena) {
        var unwrapper = new $UPCALL(obj);
        var vtable = arena.allocate(ADDRESS, 4);
        var linker = Linker.nativeLinker();
        // Four slots at 8-byte strides; the count must equal the length of both arrays in
        // $UPCALL_IMPL, or the loop indexes past them.
        for (int i = 0; i < 4; i++) {
            vtable.set(ADDRESS, 8 * i, linker.upcallStub(
                $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                $UPCALL_IMPL.DESCRIPTORS[i],
                arena
            ));
        }
        var objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0, vtable);
        return objSegment;
    }

    /**
     * One vtable pointer to four addresses; the sequence length fixes which slots the varhandle
     * can address.
     */
    StructLayout ITfEditSession$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(4, ADDRESS)).withName("vtable")
    );

    AddressLayout ITfEditSession$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(ITfEditSession$COM_OBJECT_LAYOUT);

    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);

    /**
     * GUID-sized 16-byte target, used only by the QueryInterface upcall descriptor.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));

    class $IID$ITfEditSession {

        private static final Arena ARENA = Arena.ofAuto();

        private static MemorySegment createGuid(long v1, long v2) {
            // 16 bytes aligned to 8 so both long writes are aligned; each long is stored in native
            // byte order.
            final var seg = ARENA.allocate(16, 8);
            seg.set(JAVA_LONG, 0, v1);
            seg.set(JAVA_LONG, 8, v2);
            return seg;
        }

        private static final MemorySegment IID$SEG = createGuid(
            1284124172720596995L,
            7978240747109408915L
        );

    }

    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfEditSession {

        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfEditSession$COM_OBJECT_LAYOUT.varHandle(
            MemoryLayout.PathElement.groupElement("vtable"),
            MemoryLayout.PathElement.dereferenceElement(),
            MemoryLayout.PathElement.sequenceElement()
        );

        /**
         * Reads a slot's function pointer by dereferencing the vtable; its only caller passes slot
         * 3.
         */
        private static MemorySegment vtableFunc(MemorySegment comObject, long idx) {
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, idx);
        }

        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        /**
         * Passes the function pointer, this segment and ec to the cached handle, with a cast that
         * keeps invokeExact's types exact. Any Throwable, including a type mismatch, comes back as
         * a RuntimeException, and the int status is returned unchanged.
         */
        @Override
        public int DoEditSession(int ec) {
            try {
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(
                    vtableFunc(comObject, 3),
                    comObject, ec
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Native signature for slot 3: an int result, the typed this pointer and one 32-bit int.
     */
    class VFUNC3$IMPL {

        private static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                JAVA_INT,
                ITfEditSession$ADDRESS_LAYOUT,
                JAVA_INT);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Drops the native this pointer and forwards each call to the wrapped Java object. An
     * exception thrown by that object escapes the upcall stub and ends the JVM.
     */
    class $UPCALL {

        private final ITfEditSession javaObject;

        private $UPCALL(ITfEditSession javaObject) {
            this.javaObject = javaObject;
        }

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

        int DoEditSession(
            MemorySegment thisObject,
            int ec
        ) {
            return javaObject.DoEditSession(ec);
        }
    }

    class $UPCALL_IMPL {

        /**
         * Must stay above HANDLES, because static fields initialize in textual order and
         * createHandles reads this array.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();

        private static FunctionDescriptor[] createDescriptors() {
            var descriptors = new FunctionDescriptor[4];
            descriptors[0] = FunctionDescriptor.of(
                JAVA_INT,
                ADDRESS,
                ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS
            );
            descriptors[1] = FunctionDescriptor.of(
                JAVA_INT,
                ADDRESS
            );
            descriptors[2] = FunctionDescriptor.of(
                JAVA_INT,
                ADDRESS
            );
            // Mirrors VFUNC3$IMPL, except that this is a plain ADDRESS because the adapter never
            // reads through it.
            descriptors[3] = FunctionDescriptor.of(
                JAVA_INT,
                ADDRESS, JAVA_INT
            );
            return descriptors;
        }

        private static final MethodHandle[] HANDLES = createHandles();

        /**
         * Each lookup matches a $UPCALL method by name and by the method type derived from its
         * descriptor. A mismatch throws during class initialization, wrapped in a
         * RuntimeException.
         */
        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var handles = new MethodHandle[4];
                handles[0] = lookup.findVirtual(
                    $UPCALL.class,
                    "QueryInterface",
                    DESCRIPTORS[0].toMethodType()
                );
                handles[1] = lookup.findVirtual(
                    $UPCALL.class,
                    "AddRef",
                    DESCRIPTORS[1].toMethodType()
                );
                handles[2] = lookup.findVirtual(
                    $UPCALL.class,
                    "Release",
                    DESCRIPTORS[2].toMethodType()
                );
                handles[3] = lookup.findVirtual(
                    $UPCALL.class,
                    "DoEditSession",
                    DESCRIPTORS[3].toMethodType()
                );
                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
