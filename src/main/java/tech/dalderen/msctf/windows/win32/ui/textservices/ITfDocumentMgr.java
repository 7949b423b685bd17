/*
 * Bridges a COM document-manager interface between Java and native code in both directions, using
 * the foreign function API. wrap turns a native interface pointer into a $DOWNCALL whose methods
 * read a function pointer from the object's vtable and invoke it through a cached downcall handle.
 * create goes the other way: it builds a native object whose nine-slot vtable holds upcall stubs
 * that enter $UPCALL and forward to a Java implementation. Slots 0-2 are the inherited IUnknown
 * methods and 3-8 belong to this interface. That order must agree across the vtable layout, the
 * downcall indices and the two upcall arrays.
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

public interface ITfDocumentMgr extends IUnknown {

    int CreateContext(int tidOwner, int dwFlags, MemorySegment punk, MemorySegment ppic, MemorySegment pecTextStore);

    int Push(MemorySegment pic);

    int Pop(int dwFlags);

    int GetTop(MemorySegment ppic);

    int GetBase(MemorySegment ppic);

    int EnumContexts(MemorySegment ppEnum);

    static ITfDocumentMgr wrap(MemorySegment comObject) {
        // The incoming pointer is resized to 8 bytes, which is the size of the single vtable
        // pointer that COM_OBJECT_LAYOUT describes and all that the slot lookup reads from the
        // object.
        return new $DOWNCALL(comObject.reinterpret(8L));
    }

    /**
     * Typed address layout for pointers to this interface, so dereferencing such a pointer yields
     * a segment laid out as COM_OBJECT_LAYOUT.
     */
    static AddressLayout addressLayout() {
        return ITfDocumentMgr$ADDRESS_LAYOUT;
    }

    /**
     * Every call returns the same static segment, so callers must treat it as read-only.
     */
    static MemorySegment iid() {
        return $IID$ITfDocumentMgr.IID$SEG;
    }

    /**
     * The vtable, every stub and the object cell are all allocated in arena, so the returned
     * pointer is valid only until that arena closes. Slot i gets a stub for HANDLES[i], with the
     * $UPCALL receiver already bound, and uses DESCRIPTORS[i] as its native signature.
     */
    static MemorySegment create(ITfDocumentMgr obj, Arena arena) {
        var unwrapper = new $UPCALL(obj);
        var vtable = arena.allocate(ADDRESS, 9);
        var linker = Linker.nativeLinker();
        // The stride of 8 bytes per slot equals the ADDRESS size only on a 64-bit runtime, and the
        // count of 9 must equal the lengths of both arrays in $UPCALL_IMPL.
        for (int i = 0; i < 9; i++) {
            vtable.set(ADDRESS, 8 * i, linker.upcallStub(
                $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                $UPCALL_IMPL.DESCRIPTORS[i],
                arena
            ));
        }
        // The result is one pointer-sized cell holding the vtable address, which is the shape
        // native callers dereference to reach slot n at vtable + 8 * n.
        var objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0, vtable);
        return objSegment;
    }

    /**
     * The vtable pointer carries a target layout of 9 addresses, which lets VTABLE_FUNC_VARHANDLE
     * dereference it and index into the array.
     */
    StructLayout ITfDocumentMgr$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(9, ADDRESS)).withName("vtable")
    );

    AddressLayout ITfDocumentMgr$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(ITfDocumentMgr$COM_OBJECT_LAYOUT);

    /**
     * Pointer to exactly one address; used for pointer-to-pointer and interface-pointer
     * parameters.
     */
    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);

    /**
     * A target size of Long.MAX_VALUE makes a dereferenced segment effectively unbounded, for a
     * pointee whose size is not fixed.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, JAVA_BYTE));

    /**
     * 16-byte target aligned to 4, used only for the riid parameter of the QueryInterface upcall.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));

    class $IID$ITfDocumentMgr {

        /**
         * Automatic arena: the memory is released only once unreachable, and since IID$SEG is a
         * static field it lasts as long as the class.
         */
        private static final Arena ARENA = Arena.ofAuto();

        /**
         * Writes the two longs in native byte order at offsets 0 and 8 of a 16-byte, 8-aligned
         * segment, so the resulting bytes depend on the platform's byte order.
         */
        private static MemorySegment createGuid(long v1, long v2) {
            final var seg = ARENA.allocate(16, 8);
            seg.set(JAVA_LONG, 0, v1);
            seg.set(JAVA_LONG, 8, v2);
            return seg;
        }

        private static final MemorySegment IID$SEG = createGuid(
            1284124172720596980L,
            7978240747109408915L
        );

    }

    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfDocumentMgr {

        /**
         * The coordinates are (object segment, base offset, slot index). The path reads the vtable
         * pointer, follows it, then selects one element of the 9-address sequence.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfDocumentMgr$COM_OBJECT_LAYOUT.varHandle(
            MemoryLayout.PathElement.groupElement("vtable"),
            MemoryLayout.PathElement.dereferenceElement(),
            MemoryLayout.PathElement.sequenceElement()
        );

        /**
         * The base offset is always 0 because the vtable pointer is the object's first and only
         * field.
         */
        private static MemorySegment vtableFunc(MemorySegment comObject, long idx) {
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, idx);
        }

        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        /**
         * Slot 3 is the first slot after IUnknown's 0-2. invokeExact requires exact static types,
         * hence the int cast on the result. A mismatch
         * throws WrongMethodTypeException, which, like any failure of the native call, is rethrown
         * as a RuntimeException. The int status is returned without checking.
         */
        @Override
        public int CreateContext(int tidOwner, int dwFlags, MemorySegment punk, MemorySegment ppic, MemorySegment pecTextStore) {
            try {
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(
                    vtableFunc(comObject, 3),
                    comObject, tidOwner, dwFlags, punk, ppic, pecTextStore
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Same calling pattern with slot 4 and one pointer argument.
         */
        @Override
        public int Push(MemorySegment pic) {
            try {
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(
                    vtableFunc(comObject, 4),
                    comObject, pic
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 5; dwFlags crosses as a 32-bit int with no validation.
         */
        @Override
        public int Pop(int dwFlags) {
            try {
                return (int) VFUNC5$IMPL.HANDLE.invokeExact(
                    vtableFunc(comObject, 5),
                    comObject, dwFlags
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 6; ppic is declared as a pointer to one address.
         */
        @Override
        public int GetTop(MemorySegment ppic) {
            try {
                return (int) VFUNC6$IMPL.HANDLE.invokeExact(
                    vtableFunc(comObject, 6),
                    comObject, ppic
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 7, with the same argument shape as GetTop.
         */
        @Override
        public int GetBase(MemorySegment ppic) {
            try {
                return (int) VFUNC7$IMPL.HANDLE.invokeExact(
                    vtableFunc(comObject, 7),
                    comObject, ppic
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 8, the last slot in the 9-entry vtable.
         */
        @Override
        public int EnumContexts(MemorySegment ppEnum) {
            try {
                return (int) VFUNC8$IMPL.HANDLE.invokeExact(
                    vtableFunc(comObject, 8),
                    comObject, ppEnum
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Signature for slot 3: an int result, then the typed this pointer, two ints, two
     * pointer-to-pointer arguments and one unbounded pointer. The handle has no bound target, so
     * the function pointer is passed as its first argument on each call.
     */
    class VFUNC3$IMPL {

        private static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                JAVA_INT,
                ITfDocumentMgr$ADDRESS_LAYOUT,
                JAVA_INT, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC4$IMPL {

        private static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                JAVA_INT,
                ITfDocumentMgr$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC5$IMPL {

        /**
         * JAVA_INT here matches the int dwFlags in Pop, keeping invokeExact's types exact.
         */
        private static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                JAVA_INT,
                ITfDocumentMgr$ADDRESS_LAYOUT,
                JAVA_INT);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC6$IMPL {

        private static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                JAVA_INT,
                ITfDocumentMgr$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC7$IMPL {

        private static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                JAVA_INT,
                ITfDocumentMgr$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC8$IMPL {

        private static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                JAVA_INT,
                ITfDocumentMgr$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Receives native calls on objects built by create. Every method takes the native this pointer
     * first to match its descriptor, then ignores it and forwards the remaining arguments to the
     * one wrapped Java object. Exceptions from that object are not caught here, and an exception
     * escaping an upcall stub terminates the JVM.
     */
    class $UPCALL {

        private final ITfDocumentMgr javaObject;

        private $UPCALL(ITfDocumentMgr javaObject) {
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

        int CreateContext(
            MemorySegment thisObject,
            int tidOwner,
            int dwFlags,
            MemorySegment punk,
            MemorySegment ppic,
            MemorySegment pecTextStore
        ) {
            return javaObject.CreateContext(tidOwner, dwFlags, punk, ppic, pecTextStore);
        }

        int Push(
            MemorySegment thisObject,
            MemorySegment pic
        ) {
            return javaObject.Push(pic);
        }

        int Pop(
            MemorySegment thisObject,
            int dwFlags
        ) {
            return javaObject.Pop(dwFlags);
        }

        int GetTop(
            MemorySegment thisObject,
            MemorySegment ppic
        ) {
            return javaObject.GetTop(ppic);
        }

        int GetBase(
            MemorySegment thisObject,
            MemorySegment ppic
        ) {
            return javaObject.GetBase(ppic);
        }

        int EnumContexts(
            MemorySegment thisObject,
            MemorySegment ppEnum
        ) {
            return javaObject.EnumContexts(ppEnum);
        }
    }

    class $UPCALL_IMPL {

        /**
         * Must stay above HANDLES: static fields initialize in textual order, and createHandles
         * reads this array.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();

        private static FunctionDescriptor[] createDescriptors() {
            var descriptors = new FunctionDescriptor[9];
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
            // Uses a plain ADDRESS for this rather than the typed layout, because the adapter
            // never reads through it. The remaining layouts repeat those of VFUNC3$IMPL.
            descriptors[3] = FunctionDescriptor.of(
                JAVA_INT,
                ADDRESS, JAVA_INT, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE
            );
            descriptors[4] = FunctionDescriptor.of(
                JAVA_INT,
                ADDRESS, ADDRESS$ADDRESS
            );
            descriptors[5] = FunctionDescriptor.of(
                JAVA_INT,
                ADDRESS, JAVA_INT
            );
            descriptors[6] = FunctionDescriptor.of(
                JAVA_INT,
                ADDRESS, ADDRESS$ADDRESS
            );
            descriptors[7] = FunctionDescriptor.of(
                JAVA_INT,
                ADDRESS, ADDRESS$ADDRESS
            );
            descriptors[8] = FunctionDescriptor.of(
                JAVA_INT,
                ADDRESS, ADDRESS$ADDRESS
            );
            return descriptors;
        }

        private static final MethodHandle[] HANDLES = createHandles();

        /**
         * findVirtual requires each $UPCALL method to match DESCRIPTORS[i].toMethodType() exactly,
         * with MemorySegment for each address and int for each JAVA_INT. The receiver parameter it
         * adds is later filled by bindTo in create. A missing or mismatched method makes this
         * static initializer fail, leaving $UPCALL_IMPL unusable.
         */
        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var handles = new MethodHandle[9];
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
                    "CreateContext",
                    DESCRIPTORS[3].toMethodType()
                );
                handles[4] = lookup.findVirtual(
                    $UPCALL.class,
                    "Push",
                    DESCRIPTORS[4].toMethodType()
                );
                handles[5] = lookup.findVirtual(
                    $UPCALL.class,
                    "Pop",
                    DESCRIPTORS[5].toMethodType()
                );
                handles[6] = lookup.findVirtual(
                    $UPCALL.class,
                    "GetTop",
                    DESCRIPTORS[6].toMethodType()
                );
                handles[7] = lookup.findVirtual(
                    $UPCALL.class,
                    "GetBase",
                    DESCRIPTORS[7].toMethodType()
                );
                handles[8] = lookup.findVirtual(
                    $UPCALL.class,
                    "EnumContexts",
                    DESCRIPTORS[8].toMethodType()
                );
                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
