/*
 * Bridges a COM enumerator with four methods beyond IUnknown (Clone, Next, Reset, Skip) to Java in
 * both directions through the foreign function API. wrap turns a native interface pointer into a
 * $DOWNCALL. Each of its methods reads a function pointer from vtable slots 3 to 6 and invokes it
 * through the matching VFUNCn$IMPL downcall handle, passing the object itself as the first
 * argument. create goes the other way: it builds a seven-slot vtable of upcall stubs bound to a
 * $UPCALL, which forwards each native call to a Java implementation. Both directions use the same
 * slot order: QueryInterface, AddRef, Release, Clone, Next, Reset, Skip.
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
public interface IEnumTfContexts extends IUnknown {
    int Clone(MemorySegment ppEnum);

    int Next(int ulCount, MemorySegment rgContext, MemorySegment pcFetched);

    int Reset();

    int Skip(int ulCount);


    static IEnumTfContexts wrap(MemorySegment comObject) {
        // The segment is resized to exactly one address, which covers the vtable pointer at offset
        // 0, the only field the downcall VarHandle reads from the object.
        return new $DOWNCALL(comObject.reinterpret(ADDRESS.byteSize()));
    }
    static AddressLayout addressLayout() {
        return IEnumTfContexts$ADDRESS_LAYOUT;
    }
    static MemorySegment iid() {
        return $IID$IEnumTfContexts.IID$SEG;
    }
/**
 * Builds a native COM object backed by obj. One upcall stub per slot is written into a freshly
 * allocated vtable, and the returned segment holds only the vtable pointer. Stubs, vtable and
 * object all live in arena, so the pointer given to native code is usable only until that arena
 * closes. No reference count is kept here; AddRef and Release go straight to obj.
 */
static MemorySegment create(IEnumTfContexts obj, Arena arena) {
    $UPCALL unwrapper = new $UPCALL(obj);
    MemorySegment vtable = arena.allocate(ADDRESS, IEnumTfContexts.$UPCALL_IMPL.HANDLES.length);
    Linker linker = Linker.nativeLinker();
    for (int i = 0; i < IEnumTfContexts.$UPCALL_IMPL.HANDLES.length; i++) {
        // bindTo fixes the $UPCALL receiver, leaving a handle whose type matches DESCRIPTORS[i].
        // Slot i is written at byte offset i * 8, so Next (slot 4) lands at offset 32.
        vtable.set(ADDRESS, i * 8, linker.upcallStub(
                $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                IEnumTfContexts.$UPCALL_IMPL.DESCRIPTORS[i],
                arena
        ));
    }

    MemorySegment objSegment = arena.allocate(ADDRESS);
    objSegment.set(ADDRESS, 0, vtable);
    return objSegment;
};



/**
 * Layout of the native object seen through a pointer: one address that points at seven function
 * pointers, three for IUnknown and four for this interface.
 */
public static final StructLayout IEnumTfContexts$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
    ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ADDRESS)).withName("vtable")
);

public static final AddressLayout IEnumTfContexts$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(
    IEnumTfContexts.IEnumTfContexts$COM_OBJECT_LAYOUT
);



/**
 * Pointer to a single pointer, used for out parameters such as ppEnum; segments seen through it
 * span one address.
 */
public static final AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);
/**
 * Pointer with an unbounded target, so segments passed through it can be accessed at any offset
 * without reinterpret.
 */
public static final AddressLayout ADDRESS$UNKNOWN_SIZE = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, JAVA_BYTE));
/**
 * Pointer to 16 bytes with 4-byte alignment, the shape of the interface id taken by
 * QueryInterface.
 */
public static final AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));



public static class $IID$IEnumTfContexts {
    private static final Arena ARENA = Arena.ofAuto();

    /**
     * Writes the 16-byte id as two longs in native byte order at offsets 0 and 8. The automatic
     * arena keeps the segment alive as long as the static field refers to it.
     */
    private static MemorySegment createGuid(long v1, long v2) {
        MemorySegment seg = ARENA.allocate(16, 8);
        seg.set(ValueLayout.JAVA_LONG, 0, v1);
        seg.set(ValueLayout.JAVA_LONG, 8, v2);
        return seg;
    }
    
    private static final MemorySegment IID$SEG = createGuid(4972561491004391078L, 564432247847022248L);
}


public static class $DOWNCALL extends IUnknown.$DOWNCALL implements IEnumTfContexts {
    /**
     * Coordinates are (object segment, base offset, slot index). The path reads the vtable address
     * from the object, dereferences it as the seven-entry array and selects one entry.
     */
    private static final VarHandle VTABLE_FUNC_VARHANDLE = IEnumTfContexts$COM_OBJECT_LAYOUT.varHandle(
        MemoryLayout.PathElement.groupElement("vtable"),
        MemoryLayout.PathElement.dereferenceElement(),
        MemoryLayout.PathElement.sequenceElement()
    );
    private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
        // Base offset is 0 because the vtable pointer is the object's first field. An index
        // outside 0 to 6 is rejected by the sequence bounds.
        return  (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
    }

    
    protected $DOWNCALL (MemorySegment comObject) {
        super(comObject);
    }
    
    @Override
    public int Clone(MemorySegment ppEnum) {
        try {
            // invokeExact needs the argument and return types to match the handle exactly, hence
            // the int cast. The function pointer comes first, then the object as the this
            // argument. Any Throwable from the call is rethrown wrapped in a RuntimeException.
            return (int) IEnumTfContexts.VFUNC3$IMPL.HANDLE.invokeExact(
                vtableFunc(comObject, 3L),
                comObject,
                ppEnum
            );
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
    @Override
    public int Next(int ulCount, MemorySegment rgContext, MemorySegment pcFetched) {
        try {
            // Slot 4; ulCount goes across as a 32-bit int and both segments go across as raw
            // addresses.
            return (int) IEnumTfContexts.VFUNC4$IMPL.HANDLE.invokeExact(
                vtableFunc(comObject, 4L),
                comObject,
                ulCount,
                rgContext,
                pcFetched
            );
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
    @Override
    public int Reset() {
        try {
            return (int) IEnumTfContexts.VFUNC5$IMPL.HANDLE.invokeExact(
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
            return (int) IEnumTfContexts.VFUNC6$IMPL.HANDLE.invokeExact(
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
 * A downcall handle built without a target takes the function pointer as an extra leading
 * argument, so this one handle serves every object reached through slot 3.
 */
static class VFUNC3$IMPL {
    private static final FunctionDescriptor DESC = FunctionDescriptor.of(
        JAVA_INT,
        IEnumTfContexts.IEnumTfContexts$ADDRESS_LAYOUT, IEnumTfContexts.ADDRESS$ADDRESS
    );
    private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
}
static class VFUNC4$IMPL {
    private static final FunctionDescriptor DESC = FunctionDescriptor.of(
        JAVA_INT,
        IEnumTfContexts.IEnumTfContexts$ADDRESS_LAYOUT, JAVA_INT, IEnumTfContexts.ADDRESS$ADDRESS, IEnumTfContexts.ADDRESS$UNKNOWN_SIZE
    );
    private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
}
static class VFUNC5$IMPL {
    private static final FunctionDescriptor DESC = FunctionDescriptor.of(
        JAVA_INT,
        IEnumTfContexts.IEnumTfContexts$ADDRESS_LAYOUT
    );
    private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
}
static class VFUNC6$IMPL {
    private static final FunctionDescriptor DESC = FunctionDescriptor.of(
        JAVA_INT,
        IEnumTfContexts.IEnumTfContexts$ADDRESS_LAYOUT, JAVA_INT
    );
    private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
}

/**
 * Receives native calls from the stubs built in create. The native this pointer is ignored because
 * the bound Java object already identifies the target.
 */
static class $UPCALL {
    private final IEnumTfContexts javaObject;

    private $UPCALL(IEnumTfContexts javaObject) {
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
    int Next(MemorySegment thisObject, int ulCount, MemorySegment rgContext, MemorySegment pcFetched) {
        return this.javaObject.Next(ulCount, rgContext, pcFetched);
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
     * Native signatures in vtable order. Here the this argument is a plain ADDRESS, whereas the
     * downcall descriptors type it with the object layout.
     */
    private static FunctionDescriptor[] createDescriptors() {
        FunctionDescriptor[] descriptors = new FunctionDescriptor[7];
        descriptors[0] = FunctionDescriptor.of(JAVA_INT, ADDRESS, IEnumTfContexts.ADDRESS$STRUCT_16_4, IEnumTfContexts.ADDRESS$ADDRESS);
        descriptors[1] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
        descriptors[2] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
        descriptors[3] = FunctionDescriptor.of(JAVA_INT, ADDRESS, IEnumTfContexts.ADDRESS$ADDRESS);
        descriptors[4] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, IEnumTfContexts.ADDRESS$ADDRESS, IEnumTfContexts.ADDRESS$UNKNOWN_SIZE);
        descriptors[5] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
        descriptors[6] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT);
        return descriptors;
    }
    private static MethodHandle[] createHandles() {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle[] handles = new MethodHandle[7];
            // toMethodType maps each address to MemorySegment and JAVA_INT to int. The lookup
            // therefore needs a $UPCALL method with exactly that parameter list; for example, slot
            // 4 needs Next(MemorySegment, int, MemorySegment, MemorySegment) returning int. A
            // mismatch ends in a ReflectiveOperationException.
            handles[0] = lookup.findVirtual(IEnumTfContexts.$UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
            handles[1] = lookup.findVirtual(IEnumTfContexts.$UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
            handles[2] = lookup.findVirtual(IEnumTfContexts.$UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
            handles[3] = lookup.findVirtual(IEnumTfContexts.$UPCALL.class, "Clone", DESCRIPTORS[3].toMethodType());
            handles[4] = lookup.findVirtual(IEnumTfContexts.$UPCALL.class, "Next", DESCRIPTORS[4].toMethodType());
            handles[5] = lookup.findVirtual(IEnumTfContexts.$UPCALL.class, "Reset", DESCRIPTORS[5].toMethodType());
            handles[6] = lookup.findVirtual(IEnumTfContexts.$UPCALL.class, "Skip", DESCRIPTORS[6].toMethodType());
            return handles;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static {
        // DESCRIPTORS has to be assigned first because createHandles reads it to derive every
        // method type.
        DESCRIPTORS = createDescriptors();
        HANDLES = createHandles();
    }
}
}
