/*
 * Lets Java call a native COM enumerator of document managers and lets native code call a Java
 * one, with both directions sharing one seven-slot vtable order. Outbound, wrap yields a $DOWNCALL
 * that fetches the function pointer for slots 3 to 6 through a layout VarHandle and calls it
 * through a shared VFUNCn$IMPL handle, with the object as the first argument. Inbound, create
 * fills a vtable with upcall stubs whose handles come from $UPCALL_IMPL and are bound to a
 * $UPCALL. That $UPCALL drops the native this pointer and delegates to the Java object. The
 * interface id lives in a segment held for the life of the class.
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

/**
 * 
 * <p>Get IID by {@link #iid()}</p>
 */
public interface IEnumTfDocumentMgrs extends IUnknown {
    int Clone(MemorySegment ppEnum);

    int Next(int ulCount, MemorySegment rgDocumentMgr, MemorySegment pcFetched);

    int Reset();

    int Skip(int ulCount);


    static IEnumTfDocumentMgrs wrap(MemorySegment comObject) {
        // Reinterpreting to one address gives the wrapper exactly the bytes of the vtable pointer.
        // That is all vtableFunc needs to read from the object itself.
        return new $DOWNCALL(comObject.reinterpret(ADDRESS.byteSize()));
    }
    static AddressLayout addressLayout() {
        return IEnumTfDocumentMgrs$ADDRESS_LAYOUT;
    }
    static MemorySegment iid() {
        return $IID$IEnumTfDocumentMgrs.IID$SEG;
    }
/**
 * Returns a segment that native code can use as an interface pointer. Its first word points at the
 * seven stubs, and everything is allocated in arena, so closing the arena invalidates stubs and
 * object together. Each call builds new stubs, even for the same obj.
 */
static MemorySegment create(IEnumTfDocumentMgrs obj, Arena arena) {
    $UPCALL unwrapper = new $UPCALL(obj);
    MemorySegment vtable = arena.allocate(ADDRESS, IEnumTfDocumentMgrs.$UPCALL_IMPL.HANDLES.length);
    Linker linker = Linker.nativeLinker();
    for (int i = 0; i < IEnumTfDocumentMgrs.$UPCALL_IMPL.HANDLES.length; i++) {
        // Each handle is bound to the same unwrapper, so every slot reaches one Java object. The
        // offset is the slot index times 8; for example, Skip in slot 6 is written at byte 48.
        vtable.set(ADDRESS, i * 8, linker.upcallStub(
                $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                IEnumTfDocumentMgrs.$UPCALL_IMPL.DESCRIPTORS[i],
                arena
        ));
    }

    MemorySegment objSegment = arena.allocate(ADDRESS);
    objSegment.set(ADDRESS, 0, vtable);
    return objSegment;
};



/**
 * Describes the object as a single pointer to an array of seven addresses. This lets a VarHandle
 * walk from the object to any vtable entry.
 */
public static final StructLayout IEnumTfDocumentMgrs$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
    ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ADDRESS)).withName("vtable")
);

/**
 * Reading a pointer with this layout yields a segment sized to the object layout, so the result
 * can be handed to wrap or dereferenced directly.
 */
public static final AddressLayout IEnumTfDocumentMgrs$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(
    IEnumTfDocumentMgrs.IEnumTfDocumentMgrs$COM_OBJECT_LAYOUT
);



/**
 * Target of one address: a segment received through this layout is pointer-sized, which fits the
 * ppEnum out parameter.
 */
public static final AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);
/**
 * The Long.MAX_VALUE-byte target lifts all bounds, so pcFetched can be read or written without
 * resizing.
 */
public static final AddressLayout ADDRESS$UNKNOWN_SIZE = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, JAVA_BYTE));
/**
 * Sixteen bytes aligned to 4, matching the interface id passed to QueryInterface.
 */
public static final AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));



public static class $IID$IEnumTfDocumentMgrs {
    private static final Arena ARENA = Arena.ofAuto();

    /**
     * The id is written as two native-order longs, v1 at offset 0 and v2 at offset 8, in
     * an 8-aligned 16-byte block from the automatic arena.
     */
    private static MemorySegment createGuid(long v1, long v2) {
        MemorySegment seg = ARENA.allocate(16, 8);
        seg.set(ValueLayout.JAVA_LONG, 0, v1);
        seg.set(ValueLayout.JAVA_LONG, 8, v2);
        return seg;
    }
    
    private static final MemorySegment IID$SEG = createGuid(1284124172720597000L, 7978240747109408915L);
}


public static class $DOWNCALL extends IUnknown.$DOWNCALL implements IEnumTfDocumentMgrs {
    /**
     * The three path elements give the VarHandle the coordinates (segment, base offset, index). It
     * loads the vtable address, follows it and reads the entry at the index.
     */
    private static final VarHandle VTABLE_FUNC_VARHANDLE = IEnumTfDocumentMgrs$COM_OBJECT_LAYOUT.varHandle(
        MemoryLayout.PathElement.groupElement("vtable"),
        MemoryLayout.PathElement.dereferenceElement(),
        MemoryLayout.PathElement.sequenceElement()
    );
    private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
        // Offset 0 addresses the vtable field; indices past 6 fail the sequence bounds check.
        return  (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
    }

    
    protected $DOWNCALL (MemorySegment comObject) {
        super(comObject);
    }
    
    @Override
    public int Clone(MemorySegment ppEnum) {
        try {
            // Slot 3. invokeExact requires the exact static types, so the result must be cast to
            // int. Checked and unchecked failures alike come out as RuntimeException.
            return (int) IEnumTfDocumentMgrs.VFUNC3$IMPL.HANDLE.invokeExact(
                vtableFunc(comObject, 3L),
                comObject,
                ppEnum
            );
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
    @Override
    public int Next(int ulCount, MemorySegment rgDocumentMgr, MemorySegment pcFetched) {
        try {
            // Slot 4. The argument order matches the descriptor: function pointer, object, count,
            // array, fetched-count pointer.
            return (int) IEnumTfDocumentMgrs.VFUNC4$IMPL.HANDLE.invokeExact(
                vtableFunc(comObject, 4L),
                comObject,
                ulCount,
                rgDocumentMgr,
                pcFetched
            );
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
    @Override
    public int Reset() {
        try {
            // Slot 5 takes only the object itself.
            return (int) IEnumTfDocumentMgrs.VFUNC5$IMPL.HANDLE.invokeExact(
                vtableFunc(comObject, 5L),
                comObject
            );
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
    @Override
    public int Skip(int ulCount) {
        try {
            // Slot 6. ulCount is passed as a plain 32-bit int.
            return (int) IEnumTfDocumentMgrs.VFUNC6$IMPL.HANDLE.invokeExact(
                vtableFunc(comObject, 6L),
                comObject,
                ulCount
            );
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }



}

/**
 * Built once when the class is first used. The handle's first parameter is the function address,
 * read per call from the object's vtable.
 */
static class VFUNC3$IMPL {
    private static final FunctionDescriptor DESC = FunctionDescriptor.of(
        JAVA_INT,
        IEnumTfDocumentMgrs.IEnumTfDocumentMgrs$ADDRESS_LAYOUT, IEnumTfDocumentMgrs.ADDRESS$ADDRESS
    );
    private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
}
static class VFUNC4$IMPL {
    private static final FunctionDescriptor DESC = FunctionDescriptor.of(
        JAVA_INT,
        IEnumTfDocumentMgrs.IEnumTfDocumentMgrs$ADDRESS_LAYOUT, JAVA_INT, IEnumTfDocumentMgrs.ADDRESS$ADDRESS, IEnumTfDocumentMgrs.ADDRESS$UNKNOWN_SIZE
    );
    private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
}
static class VFUNC5$IMPL {
    private static final FunctionDescriptor DESC = FunctionDescriptor.of(
        JAVA_INT,
        IEnumTfDocumentMgrs.IEnumTfDocumentMgrs$ADDRESS_LAYOUT
    );
    private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
}
static class VFUNC6$IMPL {
    private static final FunctionDescriptor DESC = FunctionDescriptor.of(
        JAVA_INT,
        IEnumTfDocumentMgrs.IEnumTfDocumentMgrs$ADDRESS_LAYOUT, JAVA_INT
    );
    private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
}

/**
 * Target of the upcall stubs from create. It adds no behaviour beyond dropping the leading this
 * argument and calling the wrapped Java object.
 */
static class $UPCALL {
    private final IEnumTfDocumentMgrs javaObject;

    private $UPCALL(IEnumTfDocumentMgrs javaObject) {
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
    int Clone(MemorySegment thisObject, MemorySegment ppEnum) {
        return this.javaObject.Clone(ppEnum);
    }
    int Next(MemorySegment thisObject, int ulCount, MemorySegment rgDocumentMgr, MemorySegment pcFetched) {
        return this.javaObject.Next(ulCount, rgDocumentMgr, pcFetched);
    }
    int Reset(MemorySegment thisObject) {
        return this.javaObject.Reset();
    }
    int Skip(MemorySegment thisObject, int ulCount) {
        return this.javaObject.Skip(ulCount);
    }
};

static class $UPCALL_IMPL {
    private static final FunctionDescriptor[] DESCRIPTORS;
    private static final MethodHandle[] HANDLES;


    /**
     * Index i is the vtable slot. The first parameter of each descriptor is the native this
     * pointer, which $UPCALL accepts and ignores.
     */
    private static FunctionDescriptor[] createDescriptors() {
        FunctionDescriptor[] descriptors = new FunctionDescriptor[7];
        descriptors[0] = FunctionDescriptor.of(JAVA_INT, ADDRESS, IEnumTfDocumentMgrs.ADDRESS$STRUCT_16_4, IEnumTfDocumentMgrs.ADDRESS$ADDRESS);
        descriptors[1] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
        descriptors[2] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
        descriptors[3] = FunctionDescriptor.of(JAVA_INT, ADDRESS, IEnumTfDocumentMgrs.ADDRESS$ADDRESS);
        descriptors[4] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, IEnumTfDocumentMgrs.ADDRESS$ADDRESS, IEnumTfDocumentMgrs.ADDRESS$UNKNOWN_SIZE);
        descriptors[5] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
        descriptors[6] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT);
        return descriptors;
    }
    private static MethodHandle[] createHandles() {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle[] handles = new MethodHandle[7];
            // findVirtual returns a handle that takes the receiver first, which bindTo later
            // removes. The method type comes from the descriptor, so a $UPCALL signature change
            // without a descriptor change makes class initialisation fail with a RuntimeException.
            handles[0] = lookup.findVirtual(IEnumTfDocumentMgrs.$UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
            handles[1] = lookup.findVirtual(IEnumTfDocumentMgrs.$UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
            handles[2] = lookup.findVirtual(IEnumTfDocumentMgrs.$UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
            handles[3] = lookup.findVirtual(IEnumTfDocumentMgrs.$UPCALL.class, "Clone", DESCRIPTORS[3].toMethodType());
            handles[4] = lookup.findVirtual(IEnumTfDocumentMgrs.$UPCALL.class, "Next", DESCRIPTORS[4].toMethodType());
            handles[5] = lookup.findVirtual(IEnumTfDocumentMgrs.$UPCALL.class, "Reset", DESCRIPTORS[5].toMethodType());
            handles[6] = lookup.findVirtual(IEnumTfDocumentMgrs.$UPCALL.class, "Skip", DESCRIPTORS[6].toMethodType());
            return handles;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static {
        // The order matters: createHandles reads DESCRIPTORS, which would still be null if the two
        // assignments were swapped.
        DESCRIPTORS = createDescriptors();
        HANDLES = createHandles();
    }
}
}
