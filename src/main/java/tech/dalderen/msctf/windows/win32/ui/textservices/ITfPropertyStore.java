/*
 * Binds the Text Services Framework property store COM interface to Java through the foreign
 * function API, in both directions. wrap turns a native object pointer into a $DOWNCALL, whose
 * methods read a function pointer from vtable slots 3 to 11 and call it through a cached downcall
 * handle, passing the object itself as the first argument. create goes the other way: it builds a
 * 12-slot vtable of upcall stubs that forward through $UPCALL to a Java implementation, and
 * returns a one-pointer object that native code can call. Layouts, descriptors and the GUID are
 * shared static state, and the slot order 0 to 11 ties descriptors, handles and vtable entries
 * together.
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

import static java.lang.foreign.ValueLayout.*;

/**
 * The {@code ITfPropertyStore} COM interface, implemented by property store objects.
 */
public interface ITfPropertyStore extends IUnknown {

    /**
     * <p>
     * The {@code GetType} method is called to retrieve the GUID that identifies the property for a particular property
     * store.
     *
     * @param pguid
     *         [out] The GUID for the property that implements the {@code ITfPropertyStore} interface.
     *
     * @return <p>The method returns an HRESULT value that indicates the status of the method.
     */
    int GetType(MemorySegment pguid);

    /**
     * <p>
     * The {@code GetDataType} method is called to retrieve the data type of the property value of the property store.
     *
     * @param pdwReserved
     *         [out] Pointer to a {@code DWORD}.
     *
     * @return <p>The method returns an HRESULT value that indicates the status of the method.
     */
    int GetDataType(MemorySegment pdwReserved);

    /**
     * <p>
     * The {@code GetData} method is called to retrieve the property value of a property store.
     *
     * @param pvarValue
     *         [out] Pointer to a {@code VARIANT} variable that receives the property value.
     *
     * @return <p>The method returns an HRESULT value that indicates the status of the method.
     */
    int GetData(MemorySegment pvarValue);

    /**
     * <p>
     * The {@code OnTextUpdated} method is called when text changes, and a decision is made whether the property store
     * object should delete itself.
     *
     * @param dwFlags
     *         [in] Flags describing the text change.
     * @param pRangeNew
     *         [in] A pointer to a range object that represents the updated range.
     * @param pfAccept
     *         [out] Pointer to a {@code BOOL} that receives a Boolean value that indicates whether the update is
     *         accepted.
     *
     * @return <p>The method returns an HRESULT value that indicates the status of the method.
     */
    int OnTextUpdated(int dwFlags, MemorySegment pRangeNew, MemorySegment pfAccept);

    /**
     * <p>
     * The {@code Shrink} method is called when the range of the property is shrunk, and a decision is made whether the
     * property store object should delete itself.
     *
     * @param pRangeNew
     *         [in] A pointer to a range object that represents the new range.
     * @param pfFree
     *         [out] Pointer to a {@code BOOL} that receives a Boolean value that indicates whether the property store
     *         object should be freed.
     *
     * @return <p>The method returns an HRESULT value that indicates the status of the method.
     */
    int Shrink(MemorySegment pRangeNew, MemorySegment pfFree);

    /**
     * The {@code Divide} method is called when text is split and a decision is made whether the property store object
     * should split into two property store objects.
     *
     * @param pRangeThis
     *         [in] A pointer to a range object that represents the first divided text range.
     * @param pRangeNew
     *         [in] A pointer to a range object that represents the second divided text range.
     * @param ppPropStore
     *         [out] Pointer to an {@link ITfPropertyStore} variable that receives an interface pointer to either a
     *         new property store, if the text is to be split, or a {@code NULL} pointer if the current
     *         property store object is not split.
     *
     * @return <p>The method returns an HRESULT value that indicates the status of the method.
     */
    int Divide(MemorySegment pRangeThis, MemorySegment pRangeNew, MemorySegment ppPropStore);

    /**
     * The {@code Clone} method is called to create a clone of the property store object.
     *
     * @param pPropStore
     *         [out] A pointer to a variable that receives the cloned {@link ITfPropertyStore} interface pointer.
     *
     * @return <p>The method returns an HRESULT value that indicates the status of the method.
     */
    int Clone(MemorySegment pPropStore);

    /**
     * <p>
     * The {@code GetPropertyRangeCreator} method is called to obtain the CLSID of the object that can recreate this
     * property store.
     *
     * @param pclsid
     *         [out] A pointer to a {@code GUID} that receives the CLSID.
     *
     * @return <p>The method returns an HRESULT value that indicates the status of the method.
     */
    int GetPropertyRangeCreator(MemorySegment pclsid);

    /**
     * The {@code Serialize} method is called to write persistent information of the property store into a stream.
     *
     * @param pStream
     *         [in] A pointer to an {@code IStream} object that receives the persistent information.
     * @param pcb
     *         [out] A pointer to a {@code ULONG} that receives the number of bytes written.
     *
     * @return <p>The method returns an HRESULT value that indicates the status of the method.
     */
    int Serialize(MemorySegment pStream, MemorySegment pcb);

    /**
     * Wraps a native COM object pointer as an {@code ITfPropertyStore} interface.
     */
    static ITfPropertyStore wrap(MemorySegment comObject) {
        // The incoming pointer may be a zero-length segment, so it is resized to 8 bytes: enough
        // to read the single vtable address at offset 0, which is all that vtableFunc ever reads
        // from the object itself. No ownership or reference count changes here.
        return new $DOWNCALL(comObject.reinterpret(8L));
    }

    /**
     * Creates an upcall stub for passed Java object. The Java object needs to implement the
     * {@code ITfPropertyStore} interface.
     */
    static MemorySegment create(ITfPropertyStore obj, Arena arena) {
        // One adapter wraps obj for all twelve stubs, so every native call on the returned object
        // reaches the same Java instance.
        final $UPCALL unwrapper = new $UPCALL(obj);

        // Twelve pointer-sized slots: 0 to 2 for the IUnknown methods and 3 to 11 for this
        // interface. The count must match the DESCRIPTORS and HANDLES arrays indexed in the loop.
        final MemorySegment vtable = arena.allocate(ADDRESS, 12L);
        final Linker linker = Linker.nativeLinker();
        for (int i = 0; i < 12; i++) {
            // findVirtual produced handles whose first parameter is the $UPCALL receiver; bindTo
            // fixes it, leaving exactly the parameters that DESCRIPTORS[i] describes, as
            // upcallStub requires.
            final MethodHandle mhFunc = $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper);
            // Each stub is allocated in the caller's arena, so closing that arena invalidates
            // every stub and the vtable together. Native code must not call the object after that.
            final MemorySegment upcallStub = linker.upcallStub(mhFunc, $UPCALL_IMPL.DESCRIPTORS[i], arena);
            // Slot i lives at byte offset 8 * i; for example, i = 5 writes the GetData stub at
            // offset 40, which is where a downcall through vtableFunc(…, 5) would read it.
            vtable.set(ADDRESS, 8 * i, upcallStub);
        }

        // The returned object is one pointer whose value is the vtable address, the same shape
        // that ITfPropertyStore$COM_OBJECT_LAYOUT describes and that wrap expects. No instance
        // data follows it, because the upcalls ignore thisObject.
        final MemorySegment objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0, vtable);
        return objSegment;
    }

    /**
     * Returns the pointer layout whose target is the vtable-holding object, so native memory read
     * through it comes back already sized as a COM object of this interface.
     */
    static AddressLayout addressLayout() {
        return ITfPropertyStore$ADDRESS_LAYOUT;
    }

    /**
     * Returns the 16-byte interface identifier held in the lazily initialised holder class below.
     */
    static MemorySegment iid() {
        return $IID$ITfPropertyStore.IID$SEG;
    }


    // A COM object is a pointer to a vtable of 12 function pointers
    StructLayout ITfPropertyStore$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(12L, ADDRESS)).withName("vtable"));


    /**
     * This layout is also the first parameter of every downcall descriptor. Any MemorySegment
     * passed as the object is therefore checked against, and treated as, a pointer to this COM
     * object shape.
     */
    AddressLayout ITfPropertyStore$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(ITfPropertyStore$COM_OBJECT_LAYOUT);

    // Cached address layouts
    AddressLayout
            ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS),
            ADDRESS$UNKNOWN_SIZE = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, JAVA_BYTE)),
            ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4)),
            ADDRESS$STRUCT_24_8 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(24, JAVA_BYTE).withByteAlignment(8));


    /**
     * As a nested holder class it is initialised on first access to IID$SEG, so the GUID memory is
     * allocated only when iid() is first called.
     */
    class $IID$ITfPropertyStore {

        /**
         * An automatic arena frees its memory once unreachable. Because IID$SEG is held in a
         * static final field, the GUID stays valid for as long as the class is loaded.
         */
        private static final Arena ARENA = Arena.ofAuto();

        /**
         * Builds a 16-byte, 8-aligned segment from two 64-bit halves written in native byte order
         * at offsets 0 and 8. The result matches the 16-byte target of ADDRESS$STRUCT_16_4, whose
         * alignment of 4 the 8-aligned block also meets.
         */
        private static MemorySegment createGuid(long first, long second) {
            MemorySegment seg = ARENA.allocate(16, 8);
            seg.set(JAVA_LONG, 0, first);
            seg.set(JAVA_LONG, 8, second);
            return seg;
        }

        /**
         * The two longs are the raw halves of the identifier, copied byte for byte into the
         * segment by createGuid.
         */
        private static final MemorySegment IID$SEG = createGuid(
                1284239250962034976L,
                -5361210613638871617L);
    }

    /**
     * Calls into an existing native object. The comObject it passes as the first argument to every
     * call is the segment stored by the IUnknown.$DOWNCALL constructor.
     */
    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfPropertyStore {

        /**
         * The path reads the vtable pointer at the object's start, follows it into the 12-element
         * address sequence and selects one element. The resulting handle takes (segment, base
         * offset, index) coordinates.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfPropertyStore$COM_OBJECT_LAYOUT.varHandle(
                PathElement.groupElement("vtable"),
                PathElement.dereferenceElement(),
                PathElement.sequenceElement());

        /**
         * Worked example: with index 8, the handle reads the vtable address at offset 0 of
         * comObject, then the address at byte 8 * 8 = 64 inside the vtable, which is the Divide
         * entry. The index is checked against the sequence length of 12, so an index outside 0 to
         * 11 throws instead of reading past the vtable.
         */
        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }

        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public int GetType(MemorySegment pguid) {
            try {
                // invokeExact needs the argument and return types to match the handle exactly,
                // which is why the result is cast straight to int. The first argument is the
                // function address, as the handle was made without a target symbol.
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 3), comObject, pguid);
            } catch (Throwable ex) {
                // Any Throwable from the call is wrapped unchecked. A failing HRESULT is not an
                // exception here; it comes back as the int return value.
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetDataType(MemorySegment pdwReserved) {
            try {
                // Slot 4 takes an out pointer of unknown size, so no bounds are attached to what
                // the callee writes.
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 4), comObject, pdwReserved);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetData(MemorySegment pvarValue) {
            try {
                // Slot 5 hands over a pointer described as a 24-byte, 8-aligned block, the space
                // the callee fills with the property value.
                return (int) VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 5), comObject, pvarValue);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int OnTextUpdated(int dwFlags, MemorySegment pRangeNew, MemorySegment pfAccept) {
            try {
                // dwFlags is passed by value as a 32-bit int. The range pointer travels as an
                // address, and the BOOL result is written through pfAccept by the callee.
                return (int) VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 6), comObject, dwFlags, pRangeNew, pfAccept);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int Shrink(MemorySegment pRangeNew, MemorySegment pfFree) {
            try {
                // The callee writes its BOOL answer through pfFree, which must point to at least 4
                // writable bytes for the call to be meaningful.
                return (int) VFUNC7$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 7), comObject, pRangeNew, pfFree);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int Divide(MemorySegment pRangeThis, MemorySegment pRangeNew, MemorySegment ppPropStore) {
            try {
                // ppPropStore receives either a new interface pointer or a null pointer. The
                // caller reads it afterwards and can pass a non-null result to wrap.
                return (int) VFUNC8$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 8), comObject, pRangeThis, pRangeNew, ppPropStore);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int Clone(MemorySegment pPropStore) {
            try {
                // On success the cloned interface pointer is written through pPropStore, in the
                // same pointer-to-pointer form as in Divide.
                return (int) VFUNC9$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 9), comObject, pPropStore);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetPropertyRangeCreator(MemorySegment pclsid) {
            try {
                // pclsid points to 16 bytes that the callee fills, the same layout used for the
                // GUID out parameter of slot 3.
                return (int) VFUNC10$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 10), comObject, pclsid);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int Serialize(MemorySegment pStream, MemorySegment pcb) {
            try {
                // The stream goes in as an address, and the byte count comes back through pcb as
                // written by the callee.
                return (int) VFUNC11$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 11), comObject, pStream, pcb);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

    }

    /**
     * Each VFUNCn$IMPL holder is initialised on its first use, so a downcall handle is linked only
     * for the slots actually called. Its descriptor lists the object pointer first, then the
     * method's own parameters, returning the 32-bit HRESULT.
     */
    class VFUNC3$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITfPropertyStore$ADDRESS_LAYOUT,
                ADDRESS$STRUCT_16_4
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * The out parameter's target is Long.MAX_VALUE bytes, which leaves the pointed-to size
     * unbounded rather than fixed.
     */
    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITfPropertyStore$ADDRESS_LAYOUT,
                ADDRESS$UNKNOWN_SIZE
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC5$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITfPropertyStore$ADDRESS_LAYOUT,
                ADDRESS$STRUCT_24_8
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * The only slot with a by-value integer argument. Its JAVA_INT position must stay second to
     * line up with OnTextUpdated's dwFlags.
     */
    class VFUNC6$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITfPropertyStore$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$ADDRESS,
                ADDRESS$UNKNOWN_SIZE
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC7$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITfPropertyStore$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS,
                ADDRESS$UNKNOWN_SIZE
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * All three trailing arguments are plain pointers, each described with a pointer-sized target.
     */
    class VFUNC8$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITfPropertyStore$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS,
                ADDRESS$ADDRESS,
                ADDRESS$ADDRESS
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC9$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITfPropertyStore$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC10$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITfPropertyStore$ADDRESS_LAYOUT,
                ADDRESS$STRUCT_16_4
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC11$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITfPropertyStore$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS,
                ADDRESS$UNKNOWN_SIZE
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Adapts native calling shape to the Java interface. Every method takes the native thisObject
     * first and drops it, because the bound instance already identifies the target. Each signature
     * must match its descriptor's toMethodType exactly, or findVirtual fails when $UPCALL_IMPL is
     * initialised. The int a Java method returns goes back to native code unchanged as the
     * HRESULT. An exception escaping an upcall is not turned into an HRESULT, and the foreign
     * linker treats it as fatal to the process.
     */
    class $UPCALL {

        private final ITfPropertyStore javaObject;

        private $UPCALL(ITfPropertyStore javaObject) {
            this.javaObject = javaObject;
        }

        /**
         * riid arrives as a segment sized 16 bytes because of its STRUCT_16_4 target layout in
         * descriptors[0].
         */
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
         * pguid arrives as a 16-byte segment, so the implementation can write the GUID into it
         * directly.
         */
        int GetType(MemorySegment thisObject, MemorySegment pguid) {
            return javaObject.GetType(pguid);
        }

        int GetDataType(MemorySegment thisObject, MemorySegment pdwReserved) {
            return javaObject.GetDataType(pdwReserved);
        }

        /**
         * pvarValue arrives sized to 24 bytes by its descriptor, so writes beyond that throw in
         * Java instead of touching native memory.
         */
        int GetData(MemorySegment thisObject, MemorySegment pvarValue) {
            return javaObject.GetData(pvarValue);
        }

        /**
         * pfAccept arrives with an unbounded size, while pRangeNew is sized to one pointer.
         */
        int OnTextUpdated(MemorySegment thisObject, int dwFlags, MemorySegment pRangeNew, MemorySegment pfAccept) {
            return javaObject.OnTextUpdated(dwFlags, pRangeNew, pfAccept);
        }

        int Shrink(MemorySegment thisObject, MemorySegment pRangeNew, MemorySegment pfFree) {
            return javaObject.Shrink(pRangeNew, pfFree);
        }

        int Divide(MemorySegment thisObject, MemorySegment pRangeThis, MemorySegment pRangeNew, MemorySegment ppPropStore) {
            return javaObject.Divide(pRangeThis, pRangeNew, ppPropStore);
        }

        int Clone(MemorySegment thisObject, MemorySegment pPropStore) {
            return javaObject.Clone(pPropStore);
        }

        int GetPropertyRangeCreator(MemorySegment thisObject, MemorySegment pclsid) {
            return javaObject.GetPropertyRangeCreator(pclsid);
        }

        int Serialize(MemorySegment thisObject, MemorySegment pStream, MemorySegment pcb) {
            return javaObject.Serialize(pStream, pcb);
        }

    }

    /**
     * Holds the upcall side's per-slot descriptors and method handles, indexed in vtable order.
     */
    class $UPCALL_IMPL {

        /**
         * DESCRIPTORS must be initialised before HANDLES, since createHandles reads it. Static
         * fields initialise in textual order, so moving this below HANDLES would leave it null
         * during createHandles and fail class initialisation.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();

        private static FunctionDescriptor[] createDescriptors() {
            FunctionDescriptor[] descriptors = new FunctionDescriptor[12];
            // Unlike the downcall descriptors, the object argument is a plain ADDRESS, because the
            // stubs never dereference thisObject.
            descriptors[0] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$STRUCT_16_4,
                    ADDRESS$ADDRESS
            );
            descriptors[1] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS
            );
            descriptors[2] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS
            );
            descriptors[3] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$STRUCT_16_4
            );
            descriptors[4] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$UNKNOWN_SIZE
            );
            descriptors[5] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$STRUCT_24_8
            );
            descriptors[6] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    ADDRESS$ADDRESS,
                    ADDRESS$UNKNOWN_SIZE
            );
            descriptors[7] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$ADDRESS,
                    ADDRESS$UNKNOWN_SIZE
            );
            descriptors[8] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$ADDRESS,
                    ADDRESS$ADDRESS,
                    ADDRESS$ADDRESS
            );
            descriptors[9] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$ADDRESS
            );
            descriptors[10] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$STRUCT_16_4
            );
            descriptors[11] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$ADDRESS,
                    ADDRESS$UNKNOWN_SIZE
            );
            // The entries mirror the VFUNCn$IMPL descriptors for slots 3 to 11, apart from the
            // first parameter. A change to one side's layout has to be repeated on the other for
            // both directions to agree.
            return descriptors;
        }

        private static final MethodHandle[] HANDLES = createHandles();

        private static MethodHandle[] createHandles() {
            try {
                // The lookup belongs to this interface's nest, which lets it find the
                // package-private methods of $UPCALL.
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle[] handles = new MethodHandle[12];
                // toMethodType maps ADDRESS to MemorySegment and JAVA_INT to int. For example,
                // descriptors[0] yields (MemorySegment, MemorySegment, MemorySegment)int, matching
                // QueryInterface's three segment parameters. The found handle adds $UPCALL as a
                // leading receiver, which create later binds.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", $UPCALL_IMPL.DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", $UPCALL_IMPL.DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", $UPCALL_IMPL.DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "GetType", $UPCALL_IMPL.DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual($UPCALL.class, "GetDataType", $UPCALL_IMPL.DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual($UPCALL.class, "GetData", $UPCALL_IMPL.DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual($UPCALL.class, "OnTextUpdated", $UPCALL_IMPL.DESCRIPTORS[6].toMethodType());
                handles[7] = lookup.findVirtual($UPCALL.class, "Shrink", $UPCALL_IMPL.DESCRIPTORS[7].toMethodType());
                handles[8] = lookup.findVirtual($UPCALL.class, "Divide", $UPCALL_IMPL.DESCRIPTORS[8].toMethodType());
                handles[9] = lookup.findVirtual($UPCALL.class, "Clone", $UPCALL_IMPL.DESCRIPTORS[9].toMethodType());
                handles[10] = lookup.findVirtual($UPCALL.class, "GetPropertyRangeCreator", $UPCALL_IMPL.DESCRIPTORS[10].toMethodType());
                handles[11] = lookup.findVirtual($UPCALL.class, "Serialize", $UPCALL_IMPL.DESCRIPTORS[11].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                // This runs during class initialisation, so a missing or mismatched method
                // surfaces as an initialisation error on the first call to create, not as a later
                // call failure.
                throw new RuntimeException(e);
            }
        }

    }

}
