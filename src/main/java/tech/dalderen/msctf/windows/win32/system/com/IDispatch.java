/*
 * Bridges the COM dispatch interface between Java and native code with the Foreign Function and
 * Memory API, in both directions. For calls out, wrap turns a native object pointer into a
 * $DOWNCALL, whose methods read function pointers from vtable slots 3 to 6 and call them through
 * the VFUNCn$IMPL downcall handles, passing the object itself first. For calls in, create builds a
 * seven-slot vtable of upcall stubs bound to a $UPCALL adapter, which drops the native this
 * pointer and forwards to the Java implementation. The layout constants at the end serve both
 * directions and must agree slot for slot with every descriptor.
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

import static java.lang.foreign.MemoryLayout.PathElement.dereferenceElement;
import static java.lang.foreign.MemoryLayout.PathElement.groupElement;
import static java.lang.foreign.MemoryLayout.PathElement.sequenceElement;
import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;
import static java.lang.foreign.ValueLayout.JAVA_SHORT;

/**
 * Extending IUnknown puts QueryInterface, AddRef and Release in slots 0 to 2, ahead of the four
 * dispatch methods, in both the native vtable and the upcall tables; each method returns the
 * native int status unchanged.
 */
public interface IDispatch extends IUnknown {

    //region Methods Definition
    /**
     * This method retrieves the number of type information interfaces that an object provides
     * (either 0 or 1). If an object provides type information, this number is 1; otherwise the number is 0.
     *
     * @param pctinfo Pointer to a location to receive the number of type information interfaces provided by the object.
     */
    int GetTypeInfoCount(MemorySegment pctinfo);


    /**
     * This method retrieves the type information for an object, which can then be used to get the type information for an interface.
     *
     * @param iTInfo Type information to return.
     * @param lcid   Locale identifier for the type information. An object might be able to return different type information for different languages.
     * @param ppTInfo Pointer to the requested type information object.
     */
    int GetTypeInfo(int iTInfo, int lcid, MemorySegment ppTInfo);


    /**
     * This method maps a single member and an optional set of argument names to a corresponding set of integer DISPIDs, which can be used on subsequent calls to Invoke.
     *
     * @param riid Reserved for future use. Must be IID_NULL.
     * @param rgszNames Passed-in array of names to be mapped.
     * @param cNames Count of the names to be mapped.
     * @param lcid The locale context in which to interpret the names.
     * @param rgDispId Caller-allocated array, each element of which contains an identifier (ID)
     *                 corresponding to one of the names passed in the rgszNames array. The first element represents the member name. The subsequent elements represent each of the member's parameters.
     */
    int GetIDsOfNames(MemorySegment riid, MemorySegment rgszNames, int cNames, int lcid, MemorySegment rgDispId);


    /**
     * Provides access to properties and methods exposed by an object.
     *
     * @param dispIdMember Identifies the member.
     * @param riid        Reserved for future use. Must be IID_NULL.
     * @param lcid        The locale context in which to interpret arguments.
     * @param wFlags      Flags describing the context of the Invoke call.

     * @param pDispParams Pointer to a structure containing an array of arguments, an array of argument DISPIDs for named arguments, and counts for the number of elements in the arrays.

     * @param pVarResult  Pointer to the location where the result is to be stored.
     * @param pExcepInfo  Pointer to a structure that contains exception information.
     * @param puArgErr    The index within rgvarg of the first parameter with an error.
     */
    int Invoke(int dispIdMember, MemorySegment riid, int lcid, short wFlags, MemorySegment pDispParams, MemorySegment pVarResult, MemorySegment pExcepInfo, MemorySegment puArgErr);
    //endregion Methods Definition

    //region VTable and COM Object Layout
    class VFUNC3$IMPL {
        /**
         * The handle is built without a fixed target, so its first parameter is the function
         * address read from the vtable, followed by the object pointer and then the method's own
         * arguments.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IDispatch$ADDRESS_LAYOUT, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC4$IMPL {
        /**
         * Slot 4 takes two ints by value; ADDRESS$ADDRESS marks the last pointer as pointing to a
         * single address that the callee fills in.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IDispatch$ADDRESS_LAYOUT, JAVA_INT, JAVA_INT, ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC5$IMPL {
        /**
         * The 16-byte, 4-aligned target describes what riid points to, and ADDRESS$ADDRESS
         * describes the names array.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IDispatch$ADDRESS_LAYOUT, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS, JAVA_INT, JAVA_INT, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC6$IMPL {
        /**
         * The layouts must follow Invoke's parameter order exactly, with wFlags as a 16-bit
         * JAVA_SHORT, because invokeExact rejects any type mismatch.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IDispatch$ADDRESS_LAYOUT, JAVA_INT, ADDRESS$STRUCT_16_4, JAVA_INT, JAVA_SHORT, ADDRESS$STRUCT_24_8, ADDRESS$STRUCT_24_8, ADDRESS$STRUCT_64_8, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    //endregion VTable and COM Object Layout

    //region Factory and Wrapping
    static IDispatch wrap(MemorySegment comObject) {
        // Only the first 8 bytes, the vtable pointer, are ever read through the wrapped segment,
        // so the incoming pointer is resized to that; the same address is then passed as this on
        // every call.
        return new $DOWNCALL(comObject.reinterpret(8L));
    }

    static AddressLayout addressLayout() {
        return IDispatch$ADDRESS_LAYOUT;
    }

    /**
     * Returns the shared static segment itself, so every caller sees the same 16 bytes.
     */
    static MemorySegment iid() {
        return $IID$IDispatch.IID_SEG;
    }


    /**
     * The returned segment is the native object pointer, 8 bytes holding the vtable address. The
     * vtable, the stubs and the object are all allocated in arena, so their lifetime ends with
     * arena's.
     */
    static MemorySegment create(IDispatch obj, Arena arena) {
        // One adapter is shared by all seven stubs, so every slot forwards to the same Java
        // object.
        var unwrapper = new $UPCALL(obj);
        // Seven entries: three IUnknown slots, then four dispatch slots, in the same order as the
        // $UPCALL_IMPL arrays.
        var vtable = arena.allocate(ADDRESS, 7);
        var linker = Linker.nativeLinker();
        for (int i = 0; i < 7; i++) {
            // Slot i is written at byte offset 8*i, which matches ADDRESS on 8-byte pointers;
            // bindTo fixes the receiver so each stub's Java type equals its descriptor's.
            vtable.set(
                    ADDRESS, 8 * i,
                    linker.upcallStub(
                            $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                            $UPCALL_IMPL.DESCRIPTORS[i], arena
                    )
            );
        }
        // This one-address block is the COM object, whose only field is the vtable pointer, the
        // shape IDispatch$COM_OBJECT_LAYOUT describes.
        var objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0, vtable);
        return objSegment;
    }

    //endregion Factory and Wrapping

    //region Downcall Implementation
    class $DOWNCALL extends IUnknown.$DOWNCALL implements IDispatch {

        /**
         * The coordinates are the object segment, a base offset and a slot index. The path reads
         * the vtable pointer, follows it into the seven-entry sequence and picks one element.
         */
        private static final VarHandle VTABLE_FUNC_VAR_HANDLE = IDispatch$COM_OBJECT_LAYOUT
                .varHandle(groupElement("vtable"), dereferenceElement(), sequenceElement());

        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // The base offset is 0 because the vtable pointer is the object's first field; an
            // index outside 0 to 6 fails the layout's bounds check.
            return (MemorySegment) VTABLE_FUNC_VAR_HANDLE.get(comObject, 0L, index);
        }

        protected $DOWNCALL(MemorySegment comObject) {
            // The superclass keeps the segment as comObject, which every method below both indexes
            // and passes as this.
            super(comObject);
        }

        @Override
        public int GetTypeInfoCount(MemorySegment pctinfo) {
            try {
                // The cast is required: invokeExact demands that the call site's static types,
                // including the int result, equal the handle's type exactly.
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 3), // Get Vtable Method
                        comObject,
                        pctinfo
                );
            } catch (Throwable ex) {
                // invokeExact declares Throwable, so any linkage or type failure surfaces
                // unchecked; a failing status code is not an exception and is simply returned.
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetTypeInfo(int iTInfo, int lcid, MemorySegment ppTInfo) {
            try {
                // iTInfo and lcid go by value; ppTInfo is where the callee writes an interface
                // pointer.
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 4), // Get Vtable Method
                        comObject,
                        iTInfo, lcid,
                        ppTInfo
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetIDsOfNames(MemorySegment riid, MemorySegment rgszNames, int cNames, int lcid, MemorySegment rgDispId) {
            try {
                // The caller must size rgszNames and rgDispId for cNames entries, since the callee
                // reads and writes that many.
                return (int) VFUNC5$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 5), // Get Vtable Method
                        comObject,
                        riid,
                        rgszNames,
                        cNames,
                        lcid, rgDispId
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int Invoke(int dispIdMember, MemorySegment riid, int lcid, short wFlags, MemorySegment pDispParams, MemorySegment pVarResult, MemorySegment pExcepInfo, MemorySegment puArgErr) {
            try {
                // Arguments follow the descriptor order; wFlags must stay a short here, because
                // widening it to int would break invokeExact.
                return (int) VFUNC6$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 6), // Get Vtable Method
                        comObject,
                        dispIdMember,
                        riid,
                        lcid,
                        wFlags,
                        pDispParams,
                        pVarResult,
                        pExcepInfo,
                        puArgErr
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    //endregion Downcall Implementation

    //region Upcall Implementation
    class $UPCALL {
        /**
         * This is the Java implementation that every stub bound to this adapter forwards to.
         */
        private final IDispatch javaObject;

        private $UPCALL(IDispatch javaObject) {
            this.javaObject = javaObject;
        }

        /**
         * Each method's parameters mirror its descriptor, native this pointer first, so
         * findVirtual can locate it by type; thisObject is ignored because the adapter already
         * holds its target.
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

        int GetTypeInfoCount(MemorySegment thisObject, MemorySegment pctinfo) {
            return javaObject.GetTypeInfoCount(pctinfo);
        }

        int GetTypeInfo(MemorySegment thisObject, int iTInfo, int lcid, MemorySegment ppTInfo) {
            return javaObject.GetTypeInfo(iTInfo, lcid, ppTInfo);
        }

        int GetIDsOfNames(MemorySegment thisObject, MemorySegment riid, MemorySegment rgszNames, int cNames, int lcid, MemorySegment rgDispId) {
            return javaObject.GetIDsOfNames(riid, rgszNames, cNames, lcid, rgDispId);
        }

        /**
         * wFlags arrives as a short, matching the JAVA_SHORT in descriptor 6.
         */
        int Invoke(MemorySegment thisObject, int dispIdMember, MemorySegment riid, int lcid, short wFlags, MemorySegment pDispParams, MemorySegment pVarResult, MemorySegment pExcepInfo, MemorySegment puArgErr) {
            return javaObject.Invoke(dispIdMember, riid, lcid, wFlags, pDispParams, pVarResult, pExcepInfo, puArgErr);
        }

    }

    //endregion Upcall Implementation

    //region Upcall Layouts
    class $UPCALL_IMPL {

        /**
         * Index i here must equal vtable slot i. The first parameter is plain ADDRESS, so the this
         * segment arrives with zero length in upcalls.
         */
        private static FunctionDescriptor[] createDescriptors() {
            var descriptors = new FunctionDescriptor[7];
            // Because of its target layout, riid arrives as a 16-byte segment that the Java side
            // can read directly.
            descriptors[0] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS); // QueryInterface
            descriptors[1] = FunctionDescriptor.of(JAVA_INT, ADDRESS); // AddRef
            descriptors[2] = FunctionDescriptor.of(JAVA_INT, ADDRESS); // Release
            // The unknown-size target gives an unbounded segment, so the implementation can write
            // through pctinfo without resizing it.
            descriptors[3] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$UNKNOWN_SIZE); // GetTypeInfoCount
            descriptors[4] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, ADDRESS$ADDRESS); // GetTypeInfo
            descriptors[5] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS, JAVA_INT, JAVA_INT, ADDRESS$UNKNOWN_SIZE); // GetIDsOfNames
            descriptors[6] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$STRUCT_16_4, JAVA_INT, JAVA_SHORT, ADDRESS$STRUCT_24_8, ADDRESS$STRUCT_24_8, ADDRESS$STRUCT_64_8, ADDRESS$UNKNOWN_SIZE); // Invoke
            return descriptors;
        }

        /**
         * This must be initialized before HANDLES, because createHandles reads it and static
         * initializers run in textual order.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();

        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var handles = new MethodHandle[7];
                // toMethodType maps JAVA_INT to int, JAVA_SHORT to short and addresses to
                // MemorySegment; findVirtual adds the $UPCALL receiver in front, which create
                // later binds away.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "GetTypeInfoCount", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual($UPCALL.class, "GetTypeInfo", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual($UPCALL.class, "GetIDsOfNames", DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual($UPCALL.class, "Invoke", DESCRIPTORS[6].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                // A missing or mismatched method fails here, during class initialization, so the
                // error appears on the first create call rather than in a native call.
                throw new RuntimeException(e);
            }
        }

        private static final MethodHandle[] HANDLES = createHandles();

    }

    //endregion Upcall Layouts

    //region COM Constants

    StructLayout IDispatch$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ADDRESS))
                    .withName("vtable")
    );
    /**
     * This is a pointer to an object whose single field points to seven addresses; it is used as
     * the this type in downcalls.
     */
    AddressLayout IDispatch$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(IDispatch$COM_OBJECT_LAYOUT);
    AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);
    /**
     * Long.MAX_VALUE bytes is the largest size a layout can have, so segments read through this
     * layout carry no practical bound.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, JAVA_BYTE));
    /**
     * These are named by size and alignment: 16 bytes at 4, 24 at 8 and 64 at 8; pointers received
     * through them are sized to match.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(16, JAVA_BYTE)
                    .withByteAlignment(4));
    AddressLayout ADDRESS$STRUCT_24_8 = ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(24, JAVA_BYTE)
                    .withByteAlignment(8));
    AddressLayout ADDRESS$STRUCT_64_8 = ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(64, JAVA_BYTE)
                    .withByteAlignment(8));

    class $IID$IDispatch {
        /**
         * An automatic arena frees memory once it is unreachable; the static field keeps the id
         * alive as long as the class.
         */
        private static final Arena ARENA = Arena.ofAuto();

        private static MemorySegment createGuid(long firstHalf, long secondHalf) {
            // 16 bytes aligned to 8, so both halves are aligned long stores.
            var seg = ARENA.allocate(16, 8);
            // Both halves are stored in native byte order, so the resulting byte sequence depends
            // on the platform's endianness.
            seg.set(JAVA_LONG, 0, firstHalf);
            seg.set(JAVA_LONG, 8, secondHalf);
            return seg;
        }

        /**
         * Built once during class initialization and shared by every iid() call.
         */
        private static final MemorySegment IID_SEG = createGuid(0x0002_0400L, 0x4600_0000_0000_00C0L);
    }

    //endregion COM Constants
}
