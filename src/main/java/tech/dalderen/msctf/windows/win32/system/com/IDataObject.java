/*
 * Binds a native COM data-object interface to Java, in both directions, through the Foreign
 * Function and Memory API. For outgoing calls, wrap returns a $DOWNCALL. Each of its methods reads
 * a function pointer from the object's vtable (slots 3 to 11, after IUnknown's three) and invokes
 * it through the downcall handle held in that slot's VFUNCn$IMPL class. For incoming calls, create
 * builds a 12-slot vtable of upcall stubs that $UPCALL_IMPL binds to a $UPCALL adapter, which
 * forwards each call to a Java implementation. The address layouts at the end are shared by both
 * directions and fix how large each pointer argument appears.
 */
package tech.dalderen.msctf.windows.win32.system.com;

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

public interface IDataObject extends IUnknown {
    
int GetData(MemorySegment pformatetcIn,MemorySegment pmedium);

int GetDataHere(MemorySegment pformatetc,MemorySegment pmedium);

int QueryGetData(MemorySegment pformatetc);

int GetCanonicalFormatEtc(MemorySegment pformatectIn,MemorySegment pformatetcOut);

int SetData(MemorySegment pformatetc,MemorySegment pmedium,int fRelease);

int EnumFormatEtc(int dwDirection,MemorySegment ppenumFormatEtc);

int DAdvise(MemorySegment pformatetc,int advf,MemorySegment pAdvSink,MemorySegment pdwConnection);

int DUnadvise(int dwConnection);

int EnumDAdvise(MemorySegment ppenumAdvise);

    /**
     * Holds the interface identifier in a 16-byte segment that is built once, when iid() first
     * touches this class.
     */
    class $IID$IDataObject {
        /**
         * An automatic arena frees memory only once no segment from it is reachable. IID$SEG lives
         * in a static field, so the identifier stays allocated as long as the class is loaded.
         */
        private static final Arena ARENA = Arena.ofAuto();

        /**
         * Writes the two longs in native byte order at offsets 0 and 8. The bytes in memory
         * therefore follow the platform's byte order, not the digit order in the source. The
         * 8-byte alignment keeps both stores aligned.
         */
        private static MemorySegment createGuid(long v1, long v2) {
            MemorySegment seg = ARENA.allocate(16, 8);
            seg.set(ValueLayout.JAVA_LONG, 0, v1);
            seg.set(ValueLayout.JAVA_LONG, 8, v2);
            return seg;
        }

        private static final MemorySegment IID$SEG = createGuid(270L, 5044031582654955712L);
    }

    /**
     * Calls a native object through its vtable. comObject, inherited from IUnknown.$DOWNCALL, is
     * passed as the first argument of every call, because the native method takes its this pointer
     * first.
     */
    class $DOWNCALL extends IUnknown.$DOWNCALL implements IDataObject {
        /**Vtable function accessor*/
        private static final VarHandle VTABLE_FUNC_VARHANDLE = IDataObject$COM_OBJECT_LAYOUT.varHandle(
                MemoryLayout.PathElement.groupElement("vtable"),
                MemoryLayout.PathElement.dereferenceElement(),
                MemoryLayout.PathElement.sequenceElement());

        /**
         * The handle's coordinates are the object segment, a base offset of 0 and the slot index.
         * It loads the vtable pointer at offset 0 and follows it into a 12-address sequence sized
         * by the layout's target, then returns the zero-length address in that slot. An index
         * outside 0 to 11 fails the bounds check instead of reading past the table.
         */
        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }

        /**
         * Uses the segment as given; wrap first resizes it to 8 bytes so the vtable pointer at
         * offset 0 is within bounds.
         */
        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

    /**
     * invokeExact needs the call site's static types to match the handle exactly, which the (int)
     * cast and the MemorySegment arguments provide. The function pointer comes first because the
     * handle was linked without a fixed address. Any Throwable, including
     * WrongMethodTypeException, is rethrown wrapped in a RuntimeException, and the native int is
     * returned unchanged.
     */
    @Override
public int GetData(MemorySegment pformatetcIn,MemorySegment pmedium){
    try {
                return (int)VFUNC3$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 3), comObject,pformatetcIn,pmedium
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
}

    /**
     * Same pattern as GetData, through slot 4, with the same 32-byte and 24-byte pointer layouts.
     */
    @Override
public int GetDataHere(MemorySegment pformatetc,MemorySegment pmedium){
    try {
                return (int)VFUNC4$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 4), comObject,pformatetc,pmedium
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
}

    /**
     * Slot 5 passes a single 32-byte block after the this pointer.
     */
    @Override
public int QueryGetData(MemorySegment pformatetc){
    try {
                return (int)VFUNC5$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 5), comObject,pformatetc
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
}

    /**
     * Slot 6 passes two 32-byte blocks, both supplied by the caller.
     */
    @Override
public int GetCanonicalFormatEtc(MemorySegment pformatectIn,MemorySegment pformatetcOut){
    try {
                return (int)VFUNC6$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 6), comObject,pformatectIn,pformatetcOut
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
}

    /**
     * fRelease is passed to slot 7 as a plain int with no interpretation on the Java side.
     */
    @Override
public int SetData(MemorySegment pformatetc,MemorySegment pmedium,int fRelease){
    try {
                return (int)VFUNC7$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 7), comObject,pformatetc,pmedium,fRelease
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
}

    /**
     * dwDirection precedes the pointer-to-pointer argument, matching the parameter order in
     * VFUNC8$IMPL's descriptor.
     */
    @Override
public int EnumFormatEtc(int dwDirection,MemorySegment ppenumFormatEtc){
    try {
                return (int)VFUNC8$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 8), comObject,dwDirection,ppenumFormatEtc
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
}

    /**
     * Slot 9 mixes a 32-byte block, an int, a pointer to a pointer and an unbounded pointer. The
     * argument order must match VFUNC9$IMPL's descriptor exactly, or invokeExact throws.
     */
    @Override
public int DAdvise(MemorySegment pformatetc,int advf,MemorySegment pAdvSink,MemorySegment pdwConnection){
    try {
                return (int)VFUNC9$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 9), comObject,pformatetc,advf,pAdvSink,pdwConnection
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
}

    /**
     * Slot 10 passes only an int after the this pointer.
     */
    @Override
public int DUnadvise(int dwConnection){
    try {
                return (int)VFUNC10$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 10), comObject,dwConnection
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
}

    /**
     * Slot 11 is the last of the twelve slots the vtable layout allows.
     */
    @Override
public int EnumDAdvise(MemorySegment ppenumAdvise){
    try {
                return (int)VFUNC11$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 11), comObject,ppenumAdvise
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
}

    }

 /**
  * A holder class: its descriptor is built and its handle linked only when the first GetData call
  * initializes it. Each VFUNCn$IMPL does the same for its own slot. The first parameter is always
  * the object pointer.
  */
 class VFUNC3$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    IDataObject.IDataObject$ADDRESS_LAYOUT,IDataObject.ADDRESS$STRUCT_32_8,IDataObject.ADDRESS$STRUCT_24_8
            );

            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
 class VFUNC4$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    IDataObject.IDataObject$ADDRESS_LAYOUT,IDataObject.ADDRESS$STRUCT_32_8,IDataObject.ADDRESS$STRUCT_24_8
            );

            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
 class VFUNC5$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    IDataObject.IDataObject$ADDRESS_LAYOUT,IDataObject.ADDRESS$STRUCT_32_8
            );

            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
 /**
  * Both pointer parameters use the 32-byte layout, unlike GetData's second pointer, which uses the
  * 24-byte one.
  */
 class VFUNC6$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    IDataObject.IDataObject$ADDRESS_LAYOUT,IDataObject.ADDRESS$STRUCT_32_8,IDataObject.ADDRESS$STRUCT_32_8
            );

            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
 class VFUNC7$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    IDataObject.IDataObject$ADDRESS_LAYOUT,IDataObject.ADDRESS$STRUCT_32_8,IDataObject.ADDRESS$STRUCT_24_8,ValueLayout.JAVA_INT
            );

            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
 class VFUNC8$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    IDataObject.IDataObject$ADDRESS_LAYOUT,ValueLayout.JAVA_INT,IDataObject.ADDRESS$ADDRESS
            );

            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
 /**
  * The parameter list must stay in the same order as descriptors[9] in $UPCALL_IMPL, apart from
  * the first layout.
  */
 class VFUNC9$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    IDataObject.IDataObject$ADDRESS_LAYOUT,IDataObject.ADDRESS$STRUCT_32_8,ValueLayout.JAVA_INT,IDataObject.ADDRESS$ADDRESS,IDataObject.ADDRESS$UNKNOWN_SIZE
            );

            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
 class VFUNC10$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    IDataObject.IDataObject$ADDRESS_LAYOUT,ValueLayout.JAVA_INT
            );

            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
 class VFUNC11$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    IDataObject.IDataObject$ADDRESS_LAYOUT,IDataObject.ADDRESS$ADDRESS
            );

            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
 /**
  * These methods must have exactly the Java types that DESCRIPTORS[i].toMethodType() produces,
  * since findVirtual looks them up by that type. A changed type makes $UPCALL_IMPL's
  * initialization fail. Each method ignores thisObject, because the bound javaObject already
  * identifies the target.
  */
 class $UPCALL {
            private final IDataObject javaObject;

            private $UPCALL(IDataObject javaObject) {
                this.javaObject = javaObject;
            }
            /**
             * riid arrives as a 16-byte segment through ADDRESS$STRUCT_16_4 and is passed on
             * unchanged.
             */
            int QueryInterface(MemorySegment thisObject,MemorySegment riid,MemorySegment ppvObject) {
                return javaObject.QueryInterface(riid,ppvObject);
            }
            int AddRef(MemorySegment thisObject) {
                return javaObject.AddRef();
            }
            int Release(MemorySegment thisObject) {
                return javaObject.Release();
            }
            /**
             * pformatetcIn and pmedium arrive as 32-byte and 24-byte segments, so Java code can
             * access them only within those bounds.
             */
            int GetData(MemorySegment thisObject,MemorySegment pformatetcIn,MemorySegment pmedium) {
                return javaObject.GetData(pformatetcIn,pmedium);
            }
            int GetDataHere(MemorySegment thisObject,MemorySegment pformatetc,MemorySegment pmedium) {
                return javaObject.GetDataHere(pformatetc,pmedium);
            }
            int QueryGetData(MemorySegment thisObject,MemorySegment pformatetc) {
                return javaObject.QueryGetData(pformatetc);
            }
            int GetCanonicalFormatEtc(MemorySegment thisObject,MemorySegment pformatectIn,MemorySegment pformatetcOut) {
                return javaObject.GetCanonicalFormatEtc(pformatectIn,pformatetcOut);
            }
            int SetData(MemorySegment thisObject,MemorySegment pformatetc,MemorySegment pmedium,int fRelease) {
                return javaObject.SetData(pformatetc,pmedium,fRelease);
            }
            int EnumFormatEtc(MemorySegment thisObject,int dwDirection,MemorySegment ppenumFormatEtc) {
                return javaObject.EnumFormatEtc(dwDirection,ppenumFormatEtc);
            }
            /**
             * pAdvSink arrives sized as one address, and pdwConnection through
             * ADDRESS$UNKNOWN_SIZE, so its segment has no practical bound.
             */
            int DAdvise(MemorySegment thisObject,MemorySegment pformatetc,int advf,MemorySegment pAdvSink,MemorySegment pdwConnection) {
                return javaObject.DAdvise(pformatetc,advf,pAdvSink,pdwConnection);
            }
            int DUnadvise(MemorySegment thisObject,int dwConnection) {
                return javaObject.DUnadvise(dwConnection);
            }
            int EnumDAdvise(MemorySegment thisObject,MemorySegment ppenumAdvise) {
                return javaObject.EnumDAdvise(ppenumAdvise);
            }
        }

 /**
  * Holds two parallel arrays indexed by vtable slot: 0 to 2 for the IUnknown methods and 3 to 11
  * for this interface. create puts entry i into slot i, so the order here must be the native
  * method order.
  */
 class $UPCALL_IMPL {
        /**
         * Declared before HANDLES because static initializers run in textual order and
         * createHandles reads DESCRIPTORS.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();

        private static FunctionDescriptor[] createDescriptors() {
            FunctionDescriptor[] descriptors = new FunctionDescriptor[12];

            // The this parameter is a plain ADDRESS, so it arrives as a zero-length segment; only
            // the other pointers get sized targets.
            descriptors[0] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,IDataObject.ADDRESS$STRUCT_16_4,IDataObject.ADDRESS$ADDRESS
            );
            descriptors[1] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS
            );
            descriptors[2] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS
            );
            descriptors[3] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,IDataObject.ADDRESS$STRUCT_32_8,IDataObject.ADDRESS$STRUCT_24_8
            );
            descriptors[4] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,IDataObject.ADDRESS$STRUCT_32_8,IDataObject.ADDRESS$STRUCT_24_8
            );
            descriptors[5] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,IDataObject.ADDRESS$STRUCT_32_8
            );
            descriptors[6] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,IDataObject.ADDRESS$STRUCT_32_8,IDataObject.ADDRESS$STRUCT_32_8
            );
            descriptors[7] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,IDataObject.ADDRESS$STRUCT_32_8,IDataObject.ADDRESS$STRUCT_24_8,ValueLayout.JAVA_INT
            );
            descriptors[8] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,ValueLayout.JAVA_INT,IDataObject.ADDRESS$ADDRESS
            );
            descriptors[9] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,IDataObject.ADDRESS$STRUCT_32_8,ValueLayout.JAVA_INT,IDataObject.ADDRESS$ADDRESS,IDataObject.ADDRESS$UNKNOWN_SIZE
            );
            descriptors[10] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,ValueLayout.JAVA_INT
            );
            descriptors[11] = FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,IDataObject.ADDRESS$ADDRESS
            );

            return descriptors;
        }

        private static final MethodHandle[] HANDLES = createHandles();

        /**
         * findVirtual returns handles whose first parameter is the $UPCALL receiver, which create
         * binds per object. A missing or mistyped method makes class initialization fail, and
         * later uses of the class then throw NoClassDefFoundError.
         */
        private static MethodHandle[] createHandles() {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle[] handles = new MethodHandle[12];
                // Each name is paired with the descriptor at the same index. AddRef and Release
                // share a type, so swapping them would still link but route each call to the other
                // method.
                handles[0] = lookup.findVirtual(
                        IDataObject.$UPCALL.class,
                        "QueryInterface",
                        DESCRIPTORS[0].toMethodType()
                );handles[1] = lookup.findVirtual(
                        IDataObject.$UPCALL.class,
                        "AddRef",
                        DESCRIPTORS[1].toMethodType()
                );handles[2] = lookup.findVirtual(
                        IDataObject.$UPCALL.class,
                        "Release",
                        DESCRIPTORS[2].toMethodType()
                );handles[3] = lookup.findVirtual(
                        IDataObject.$UPCALL.class,
                        "GetData",
                        DESCRIPTORS[3].toMethodType()
                );handles[4] = lookup.findVirtual(
                        IDataObject.$UPCALL.class,
                        "GetDataHere",
                        DESCRIPTORS[4].toMethodType()
                );handles[5] = lookup.findVirtual(
                        IDataObject.$UPCALL.class,
                        "QueryGetData",
                        DESCRIPTORS[5].toMethodType()
                );handles[6] = lookup.findVirtual(
                        IDataObject.$UPCALL.class,
                        "GetCanonicalFormatEtc",
                        DESCRIPTORS[6].toMethodType()
                );handles[7] = lookup.findVirtual(
                        IDataObject.$UPCALL.class,
                        "SetData",
                        DESCRIPTORS[7].toMethodType()
                );handles[8] = lookup.findVirtual(
                        IDataObject.$UPCALL.class,
                        "EnumFormatEtc",
                        DESCRIPTORS[8].toMethodType()
                );handles[9] = lookup.findVirtual(
                        IDataObject.$UPCALL.class,
                        "DAdvise",
                        DESCRIPTORS[9].toMethodType()
                );handles[10] = lookup.findVirtual(
                        IDataObject.$UPCALL.class,
                        "DUnadvise",
                        DESCRIPTORS[10].toMethodType()
                );handles[11] = lookup.findVirtual(
                        IDataObject.$UPCALL.class,
                        "EnumDAdvise",
                        DESCRIPTORS[11].toMethodType()
                );

                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /*** Wraps a native COM object pointer* */
    static IDataObject wrap(MemorySegment comObject) {
        // reinterpret(8) gives the incoming pointer, which is zero-length when read from native
        // memory, room for the single vtable pointer that the VarHandle reads. reinterpret is a
        // restricted method, so native access must be enabled for the calling module.
        return new $DOWNCALL(comObject.reinterpret(8));
    }

    /**
     * Returns the address layout whose target is the one-pointer object layout, for parameters or
     * fields that point at this interface.
     */
    static AddressLayout addressLayout() {
        return IDataObject$ADDRESS_LAYOUT;
    }

    /*** Creates a native vtable* */
    static MemorySegment create(IDataObject obj, Arena arena) {
        // One adapter is shared by all twelve stubs, so every native call reaches the same Java
        // object.
        var unwrapper = new $UPCALL(obj);
        // Allocates twelve address-sized slots. The 8 * i offsets below assume 8-byte pointers, as
        // ValueLayout.ADDRESS has on 64-bit platforms.
        MemorySegment vtable = arena.allocate(ValueLayout.ADDRESS, 12);

        Linker linker = Linker.nativeLinker();
        // Each stub is allocated in the arena, so closing the arena frees the stubs and the vtable
        // together. Native code must not call through the returned pointer after that. For
        // example, slot 3 gets a stub that reaches obj.GetData.
        for (int i = 0; i < 12; ++i) {
            vtable.set(
                    ValueLayout.ADDRESS, 8 * i,
                    linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena)
            );
        }

        // The object is one pointer to the vtable, matching IDataObject$COM_OBJECT_LAYOUT. Native
        // code uses its address as the interface pointer, and wrap applied to it would call back
        // into obj through the stubs.
        MemorySegment objSegment = arena.allocate(ValueLayout.ADDRESS);
        objSegment.set(ValueLayout.ADDRESS, 0, vtable);
        return objSegment;
    }

    /**
     * Interface fields are implicitly public static final. The object is one pointer whose target
     * is a 12-address sequence, and that sequence bounds vtableFunc's index.
     */
    StructLayout IDataObject$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(12, ValueLayout.ADDRESS)).withName("vtable")
    );

     AddressLayout IDataObject$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(IDataObject$COM_OBJECT_LAYOUT);

    /*** Address layout of a pointer to a pointer* */
     AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);

    /*** Address layout for raw pointer* */
     AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
     /**
      * Each name gives the target's byte size and alignment: 16 with 4-byte alignment here, and 24
      * and 32 with 8-byte alignment below. The sizes only matter where the linker creates
      * segments, as for upcall arguments.
      */
     AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
     AddressLayout ADDRESS$STRUCT_24_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(24, ValueLayout.JAVA_BYTE).withByteAlignment(8));
     AddressLayout ADDRESS$STRUCT_32_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(32, ValueLayout.JAVA_BYTE).withByteAlignment(8));

    /*** @return The raw address of the {@code IID_IDataObject} instance.* */
    static MemorySegment iid() {
        // Returns the same segment on every call, so a write through it changes the identifier
        // that every later caller sees.
        return $IID$IDataObject.IID$SEG;
    }
}
