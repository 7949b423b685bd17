/*
 * Connects the COM IMoniker interface to Java through the foreign function API, in both
 * directions. wrap turns a native interface pointer into a $DOWNCALL object. Each of its methods
 * reads the target function from the object's vtable at slots 8 to 22, calls it through a per-slot
 * downcall handle and returns the raw int status. create goes the other way: it builds a 23-entry
 * vtable of upcall stubs in an arena, each bound to a $UPCALL that forwards to a Java IMoniker,
 * and returns a pointer to a one-field object holding that vtable. Slot numbers, descriptor
 * arrays, handle arrays and VFUNC classes must stay matched index by index.
 */
package tech.dalderen.msctf.windows.win32.system.com;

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

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

/**
 * Extends IPersistStream, so the 8 slots before these methods come from that interface and the
 * ones it inherits, and a Java implementation passed to create must supply all 23 methods.
 */
public interface IMoniker extends IPersistStream {
    /**
     * The 15 abstract methods below map to vtable slots 8 to 22 in declaration order, and each
     * returns the native int status unchanged; no wrapper here turns a failure code into an
     * exception.
     */
    int BindToObject(MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment riidResult, MemorySegment ppvResult);

    int BindToStorage(MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment riid, MemorySegment ppvObj);

    int Reduce(MemorySegment pbc, int dwReduceHowFar, MemorySegment ppmkToLeft, MemorySegment ppmkReduced);

    int ComposeWith(MemorySegment pmkRight, int fOnlyIfNotGeneric, MemorySegment ppmkComposite);

    int Enum(int fForward, MemorySegment ppenumMoniker);

    int IsEqual(MemorySegment pmkOtherMoniker);

    int Hash(MemorySegment pdwHash);

    int IsRunning(MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment pmkNewlyRunning);

    int GetTimeOfLastChange(MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment pFileTime);

    int Inverse(MemorySegment ppmk);

    int CommonPrefixWith(MemorySegment pmkOther, MemorySegment ppmkPrefix);

    int RelativePathTo(MemorySegment pmkOther, MemorySegment ppmkRelPath);

    int GetDisplayName(MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment ppszDisplayName);

    int ParseDisplayName(MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment pszDisplayName, MemorySegment pchEaten, MemorySegment ppmkOut);

    int IsSystemMoniker(MemorySegment pdwMksys);

    static IMoniker wrap(MemorySegment comObject) {
        // The incoming pointer usually has zero length. It is resized to 8 bytes, the size of
        // IMoniker$COM_OBJECT_LAYOUT, so the vtable pointer at offset 0 can be read. The caller
        // must pass the address of a live COM object, because nothing here can check that.
        return new $DOWNCALL(comObject.reinterpret(8));
    }

    /**
     * Lets other descriptors declare an argument as a pointer to an IMoniker object. An upcall
     * receiving such an argument then gets an 8-byte segment that wrap or the vtable handle can
     * read directly.
     */
    static AddressLayout addressLayout() {
        return IMoniker$ADDRESS_LAYOUT;
    }

    static MemorySegment iid() {
        // Returns the same shared 16-byte segment on every call, so a caller that writes into it
        // changes the identifier seen by every later user.
        return $IID$IMoniker.IID$SEG;
    }

    /**
     * The returned pointer, the vtable and every stub belong to the arena. Once the arena is
     * closed, native code still holding the pointer calls into freed stubs, so the arena must
     * outlive every native reference. The caller must also choose an arena whose lifetime covers
     * all later native calls.
     */
    static MemorySegment create(IMoniker obj, Arena arena) {
        var unwrapper = new $UPCALL(obj);
            // 8 inherited IUnknown/IPersistStream slots followed by 15 IMoniker slots
            var vtable = arena.allocate(ADDRESS, 8 + 15);
            // Entry i is stored at byte offset i * 8, which assumes 8-byte pointers. For example i
            // = 8 lands at offset 64, the BindToObject slot that $DOWNCALL reads with index 8.
            var linker = Linker.nativeLinker();

            for (int i = 0; i < 8 + 15; i++) {
                // bindTo fixes the receiver of the virtual handle to unwrapper. The stub's native
                // signature then starts with the COM this pointer, which each $UPCALL method
                // accepts and ignores. Every call reaches the one Java object captured here.
                vtable.set(ADDRESS, i * 8L, linker.upcallStub(
                        $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                        $UPCALL_IMPL.DESCRIPTORS[i], arena));
            }

            // The object is a single pointer-sized cell whose first word is the vtable address,
            // the shape COM callers expect when they dereference the interface pointer.
            var objSegment = arena.allocate(ADDRESS);
            objSegment.set(ADDRESS, 0, vtable);
            return objSegment;
    }

    /**
     * Describes the native object as one pointer named vtable. Its target is an array of 23
     * pointers, so dereferencing it through this layout yields a 184-byte segment, and any slot
     * index past 22 fails a bounds check.
     */
    StructLayout IMoniker$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(8 + 15, ADDRESS)).withName("vtable")
    );

    AddressLayout IMoniker$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(IMoniker$COM_OBJECT_LAYOUT);
    /**
     * Pointer to a pointer. In upcalls this gives the Java side an 8-byte segment, enough to read
     * or write one address such as an out-parameter.
     */
    AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);
    /**
     * A target of Long.MAX_VALUE bytes lets an upcall read any offset of the pointed-to memory
     * without reinterpret. Nothing limits how far it reads, so callers must stay within what the
     * native side actually provided.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, JAVA_BYTE));
    /**
     * An 8-byte block with 4-byte alignment, used only for the pFileTime argument of slot 16.
     */
    AddressLayout ADDRESS$STRUCT_8_4 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(8, JAVA_BYTE).withByteAlignment(4));
    /**
     * A 16-byte block with 4-byte alignment, used for the riid arguments of slots 0, 8 and 9 and
     * the pClassID of slot 3.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));

    /**
     * Holds the interface identifier in its own class, so the memory is allocated the first time
     * iid() is called rather than when IMoniker is loaded.
     */
    class $IID$IMoniker {
        /**
         * An automatic arena frees its memory only once the segment is unreachable; the static
         * IID$SEG field keeps it reachable for the life of the class.
         */
        private static final Arena ARENA = Arena.ofAuto();

        private static MemorySegment createGuid(long v1, long v2) {
            // 16 bytes aligned to 8, so both long stores below are aligned. The two values are
            // written in the platform's native byte order at offsets 0 and 8.
            var seg = ARENA.allocate(16, 8);
            seg.set(JAVA_LONG, 0, v1);
            seg.set(JAVA_LONG, 8, v2);
            return seg;
        }

        private static final MemorySegment IID$SEG =
                createGuid(0x000000000000000FL,  0x46000000000000C0L);
    }



    /**
     * The comObject field used by every method here is inherited from IPersistStream.$DOWNCALL.
     * The constructor is protected, so instances come from wrap or from subclasses.
     */
    class $DOWNCALL extends IPersistStream.$DOWNCALL implements IMoniker {
        /**
         * Its coordinates are the object segment, a base offset and the slot index. It reads the
         * vtable pointer at offset 0, follows it into a 23-pointer array and returns that array
         * element.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE =
                IMoniker$COM_OBJECT_LAYOUT.varHandle(PathElement.groupElement("vtable"), PathElement.dereferenceElement(), PathElement.sequenceElement());
        
        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // The base offset is always 0 because the vtable pointer is the object's first field.
            // For index 14 the function pointer is read 112 bytes into the vtable.
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }

        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        /**
         * Each method below follows the same pattern. It looks up the function pointer for its
         * fixed slot, then calls it with comObject prepended as the COM this argument, followed by
         * its own arguments in order.
         */
        @Override
        public int BindToObject(MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment riidResult, MemorySegment ppvResult) {
            try {
                // invokeExact needs the static argument types and the (int) cast to match the
                // handle's method type exactly. Changing a parameter to another Java type, or
                // dropping the cast, makes the call throw at run time instead of compiling into a
                // conversion.
                return (int) VFUNC8$IMPL.HANDLE.invokeExact( vtableFunc(comObject, 8), comObject, pbc, pmkToLeft, riidResult, ppvResult);
            } catch (Throwable ex) {
                // Every Throwable, including errors raised by the handle itself, is wrapped
                // unchecked, so callers see a RuntimeException whose cause is the real failure.
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int BindToStorage(MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment riid, MemorySegment ppvObj) {
            try {
                return (int) VFUNC9$IMPL.HANDLE.invokeExact( vtableFunc(comObject, 9), comObject, pbc, pmkToLeft, riid, ppvObj);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int Reduce(MemorySegment pbc, int dwReduceHowFar, MemorySegment ppmkToLeft, MemorySegment ppmkReduced) {
            try {
                // dwReduceHowFar is passed as a plain 32-bit int, matching the JAVA_INT in
                // VFUNC10's descriptor, between two pointer arguments.
                return (int) VFUNC10$IMPL.HANDLE.invokeExact( vtableFunc(comObject, 10), comObject, pbc, dwReduceHowFar, ppmkToLeft, ppmkReduced);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int ComposeWith(MemorySegment pmkRight, int fOnlyIfNotGeneric, MemorySegment ppmkComposite) {
            try {
                // fOnlyIfNotGeneric travels as a 32-bit int in the second argument position, as
                // VFUNC11's descriptor declares.
                return (int) VFUNC11$IMPL.HANDLE.invokeExact( vtableFunc(comObject, 11), comObject, pmkRight, fOnlyIfNotGeneric, ppmkComposite);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int Enum(int fForward, MemorySegment ppenumMoniker) {
            try {
                return (int) VFUNC12$IMPL.HANDLE.invokeExact( vtableFunc(comObject, 12), comObject, fForward, ppenumMoniker);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int IsEqual(MemorySegment pmkOtherMoniker) {
            try {
                return (int) VFUNC13$IMPL.HANDLE.invokeExact( vtableFunc(comObject, 13), comObject, pmkOtherMoniker);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int Hash(MemorySegment pdwHash) {
            try {
                // pdwHash must point to memory the callee can write into; this wrapper neither
                // allocates it nor reads the value back.
                return (int) VFUNC14$IMPL.HANDLE.invokeExact( vtableFunc(comObject, 14), comObject, pdwHash);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int IsRunning(MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment pmkNewlyRunning) {
            try {
                return (int) VFUNC15$IMPL.HANDLE.invokeExact( vtableFunc(comObject, 15), comObject, pbc, pmkToLeft, pmkNewlyRunning);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetTimeOfLastChange(MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment pFileTime) {
            try {
                // pFileTime is declared as an 8-byte, 4-aligned block, so the caller supplies at
                // least 8 writable bytes.
                return (int) VFUNC16$IMPL.HANDLE.invokeExact( vtableFunc(comObject, 16), comObject, pbc, pmkToLeft, pFileTime);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int Inverse(MemorySegment ppmk) {
            try {
                return (int) VFUNC17$IMPL.HANDLE.invokeExact( vtableFunc(comObject, 17), comObject, ppmk);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int CommonPrefixWith(MemorySegment pmkOther, MemorySegment ppmkPrefix) {
            try {
                return (int) VFUNC18$IMPL.HANDLE.invokeExact( vtableFunc(comObject, 18), comObject, pmkOther, ppmkPrefix);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int RelativePathTo(MemorySegment pmkOther, MemorySegment ppmkRelPath) {
            try {
                return (int) VFUNC19$IMPL.HANDLE.invokeExact( vtableFunc(comObject, 19), comObject, pmkOther, ppmkRelPath);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetDisplayName(MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment ppszDisplayName) {
            try {
                return (int) VFUNC20$IMPL.HANDLE.invokeExact( vtableFunc(comObject, 20), comObject, pbc, pmkToLeft, ppszDisplayName);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int ParseDisplayName(MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment pszDisplayName, MemorySegment pchEaten, MemorySegment ppmkOut) {
            try {
                // The handle for slot 21 takes five arguments after this, two of them unbounded
                // pointers. The caller owns all the buffers passed here.
                return (int) VFUNC21$IMPL.HANDLE.invokeExact( vtableFunc(comObject, 21), comObject, pbc, pmkToLeft, pszDisplayName, pchEaten, ppmkOut);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int IsSystemMoniker(MemorySegment pdwMksys) {
            try {
                // Slot 22 is the last one. Its index 22 is the highest the vtable handle accepts,
                // because the layout declares exactly 23 entries.
                return (int) VFUNC22$IMPL.HANDLE.invokeExact( vtableFunc(comObject, 22), comObject, pdwMksys);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Adapter whose methods take the extra leading this pointer that native callers pass, drop it
     * and forward to the Java implementation. Method names and parameter lists must match the
     * descriptors in $UPCALL_IMPL exactly, or the handle lookup fails.
     */
    class $UPCALL {
        private final IMoniker javaObject;

        /**
         * Private, so only create in this interface constructs it, always with the implementation
         * that its stubs will serve.
         */
        private $UPCALL(IMoniker javaObject) {
            this.javaObject = javaObject;
        }

        /**
         * Reference counting and interface lookup are handled entirely by the Java object;
         * whatever it returns goes back to the native caller as-is.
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

        int GetClassID(MemorySegment thisObject, MemorySegment pClassID) {
            return javaObject.GetClassID(pClassID);
        }

        int IsDirty(MemorySegment thisObject) {
            return javaObject.IsDirty();
        }

        int Load(MemorySegment thisObject, MemorySegment pStm) {
            return javaObject.Load(pStm);
        }

        int Save(MemorySegment thisObject, MemorySegment pStm, int fClearDirty) {
            return javaObject.Save(pStm, fClearDirty);
        }

        int GetSizeMax(MemorySegment thisObject, MemorySegment pcbSize) {
            return javaObject.GetSizeMax(pcbSize);
        }

        /**
         * None of these methods catch exceptions. The native linker ends the JVM if an upcall
         * throws, so implementations must report failure through the returned status instead.
         */
        int BindToObject(MemorySegment thisObject, MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment riidResult, MemorySegment ppvResult) {
            return javaObject.BindToObject(pbc, pmkToLeft, riidResult, ppvResult);
        }

        int BindToStorage(MemorySegment thisObject, MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment riid, MemorySegment ppvObj) {
            return javaObject.BindToStorage(pbc, pmkToLeft, riid, ppvObj);
        }

        int Reduce(MemorySegment thisObject, MemorySegment pbc, int dwReduceHowFar, MemorySegment ppmkToLeft, MemorySegment ppmkReduced) {
            return javaObject.Reduce(pbc, dwReduceHowFar, ppmkToLeft, ppmkReduced);
        }

        int ComposeWith(MemorySegment thisObject, MemorySegment pmkRight, int fOnlyIfNotGeneric, MemorySegment ppmkComposite) {
            return javaObject.ComposeWith(pmkRight, fOnlyIfNotGeneric, ppmkComposite);
        }

        int Enum(MemorySegment thisObject, int fForward, MemorySegment ppenumMoniker) {
            return javaObject.Enum(fForward, ppenumMoniker);
        }

        int IsEqual(MemorySegment thisObject, MemorySegment pmkOtherMoniker) {
            return javaObject.IsEqual(pmkOtherMoniker);
        }

        int Hash(MemorySegment thisObject, MemorySegment pdwHash) {
            return javaObject.Hash(pdwHash);
        }

        int IsRunning(MemorySegment thisObject, MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment pmkNewlyRunning) {
            return javaObject.IsRunning(pbc, pmkToLeft, pmkNewlyRunning);
        }

        int GetTimeOfLastChange(MemorySegment thisObject, MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment pFileTime) {
            return javaObject.GetTimeOfLastChange(pbc, pmkToLeft, pFileTime);
        }

        int Inverse(MemorySegment thisObject, MemorySegment ppmk) {
            return javaObject.Inverse(ppmk);
        }

        int CommonPrefixWith(MemorySegment thisObject, MemorySegment pmkOther, MemorySegment ppmkPrefix) {
            return javaObject.CommonPrefixWith(pmkOther, ppmkPrefix);
        }

        int RelativePathTo(MemorySegment thisObject, MemorySegment pmkOther, MemorySegment ppmkRelPath) {
            return javaObject.RelativePathTo(pmkOther, ppmkRelPath);
        }

        int GetDisplayName(MemorySegment thisObject, MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment ppszDisplayName) {
            return javaObject.GetDisplayName(pbc, pmkToLeft, ppszDisplayName);
        }

        int ParseDisplayName(MemorySegment thisObject, MemorySegment pbc, MemorySegment pmkToLeft, MemorySegment pszDisplayName, MemorySegment pchEaten, MemorySegment ppmkOut) {
            return javaObject.ParseDisplayName(pbc, pmkToLeft, pszDisplayName, pchEaten, ppmkOut);
        }

        int IsSystemMoniker(MemorySegment thisObject, MemorySegment pdwMksys) {
            return javaObject.IsSystemMoniker(pdwMksys);
        }
        
    }

    /**
     * Each VFUNC class holds the downcall handle for the slot in its name. The JVM initializes a
     * nested class only on first use, so a handle is linked the first time its method is called.
     */
    class VFUNC8$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IMoniker$ADDRESS_LAYOUT, ADDRESS$ADDRESS, ADDRESS$ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            /**
             * Built without a target address, the handle takes the function pointer as an extra
             * first argument; this is why each $DOWNCALL method passes vtableFunc(...) before
             * comObject.
             */
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
    /**
     * Its descriptor is identical to VFUNC8's; only the slot read from the vtable differs.
     */
    class VFUNC9$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IMoniker$ADDRESS_LAYOUT, ADDRESS$ADDRESS, ADDRESS$ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
    class VFUNC10$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IMoniker$ADDRESS_LAYOUT, ADDRESS$ADDRESS, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
    class VFUNC11$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IMoniker$ADDRESS_LAYOUT, ADDRESS$ADDRESS, JAVA_INT, ADDRESS$ADDRESS);
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
    class VFUNC12$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IMoniker$ADDRESS_LAYOUT, JAVA_INT, ADDRESS$ADDRESS);
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
    /**
     * The same single pointer-to-pointer signature as slot 17.
     */
    class VFUNC13$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IMoniker$ADDRESS_LAYOUT, ADDRESS$ADDRESS);
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
    /**
     * The hash out-parameter is declared with the unbounded layout rather than a sized one, which
     * matters only on the upcall side.
     */
    class VFUNC14$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IMoniker$ADDRESS_LAYOUT, ADDRESS$UNKNOWN_SIZE);
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
    class VFUNC15$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IMoniker$ADDRESS_LAYOUT, ADDRESS$ADDRESS, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
    /**
     * The trailing argument uses the 8-byte, 4-aligned target layout, matching the pFileTime
     * parameter.
     */
    class VFUNC16$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IMoniker$ADDRESS_LAYOUT, ADDRESS$ADDRESS, ADDRESS$ADDRESS, ADDRESS$STRUCT_8_4);
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
    class VFUNC17$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IMoniker$ADDRESS_LAYOUT, ADDRESS$ADDRESS);
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
    class VFUNC18$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IMoniker$ADDRESS_LAYOUT, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
    class VFUNC19$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IMoniker$ADDRESS_LAYOUT, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
    class VFUNC20$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IMoniker$ADDRESS_LAYOUT, ADDRESS$ADDRESS, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
    /**
     * The display-name string and the pchEaten pointer both use the unbounded target layout, so an
     * upcall can read the string to any length.
     */
    class VFUNC21$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IMoniker$ADDRESS_LAYOUT, ADDRESS$ADDRESS, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE, ADDRESS$UNKNOWN_SIZE, ADDRESS$ADDRESS);
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }
    class VFUNC22$IMPL {
            private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IMoniker$ADDRESS_LAYOUT, ADDRESS$UNKNOWN_SIZE);
            private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
        }


    /**
     * Shared by every create call. The tables are built once, and each stub binds a handle from
     * here to a fresh $UPCALL.
     */
    class $UPCALL_IMPL {
        /**
         * Must stay before HANDLES. Static fields are initialized in textual order, and
         * createHandles reads DESCRIPTORS, which would still be null if the order were swapped.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
            private static final MethodHandle[] HANDLES = createHandles();

            /**
             * Unlike the downcall descriptors, every entry starts with a plain ADDRESS for this.
             * The stub therefore hands the Java side a zero-length segment, which $UPCALL ignores
             * anyway.
             */
            private static FunctionDescriptor[] createDescriptors() {
                var descriptors = new FunctionDescriptor[8 + 15];
                // Slots 0 to 7 repeat the inherited signatures, so a native caller can use this
                // object wherever those base interfaces are expected.
                descriptors[0] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
                descriptors[1] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
                descriptors[2] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
                descriptors[3] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4);
                descriptors[4] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
                descriptors[5] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
                descriptors[6] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS, JAVA_INT);
                // Slot 7 declares its out-parameter with the unbounded target layout instead of an
                // 8-byte one.
                descriptors[7] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$UNKNOWN_SIZE);
                descriptors[8] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS, ADDRESS$ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
                descriptors[9] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS, ADDRESS$ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
                descriptors[10] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
                descriptors[11] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS, JAVA_INT, ADDRESS$ADDRESS);
                descriptors[12] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS);
                descriptors[13] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
                // Same shape as descriptors[22]: this plus one unbounded pointer for the output
                // value.
                descriptors[14] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$UNKNOWN_SIZE);
                descriptors[15] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
                descriptors[16] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS, ADDRESS$ADDRESS, ADDRESS$STRUCT_8_4);
                descriptors[17] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
                descriptors[18] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
                descriptors[19] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
                descriptors[20] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
                descriptors[21] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE, ADDRESS$UNKNOWN_SIZE, ADDRESS$ADDRESS);
                descriptors[22] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$UNKNOWN_SIZE);
                return descriptors;
            }

            /**
             * Each handle is looked up by name with a method type derived from the matching
             * descriptor, where ADDRESS becomes MemorySegment and JAVA_INT becomes int. Entry i
             * therefore always pairs with DESCRIPTORS[i].
             */
            private static MethodHandle[] createHandles() {
                try {
                    // The lookup is created inside the nesting interface, which gives it access to
                    // $UPCALL's package-private methods.
                    var lookup = MethodHandles.lookup();
                    var handles = new MethodHandle[8 + 15];
                    // findVirtual yields a handle whose first parameter is the $UPCALL receiver,
                    // the parameter that bindTo in create later fills.
                    handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                    handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                    handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                    handles[3] = lookup.findVirtual($UPCALL.class, "GetClassID", DESCRIPTORS[3].toMethodType());
                    handles[4] = lookup.findVirtual($UPCALL.class, "IsDirty", DESCRIPTORS[4].toMethodType());
                    handles[5] = lookup.findVirtual($UPCALL.class, "Load", DESCRIPTORS[5].toMethodType());
                    handles[6] = lookup.findVirtual($UPCALL.class, "Save", DESCRIPTORS[6].toMethodType());
                    handles[7] = lookup.findVirtual($UPCALL.class, "GetSizeMax", DESCRIPTORS[7].toMethodType());
                    handles[8] = lookup.findVirtual($UPCALL.class, "BindToObject", DESCRIPTORS[8].toMethodType());
                    handles[9] = lookup.findVirtual($UPCALL.class, "BindToStorage", DESCRIPTORS[9].toMethodType());
                    handles[10] = lookup.findVirtual($UPCALL.class, "Reduce", DESCRIPTORS[10].toMethodType());
                    handles[11] = lookup.findVirtual($UPCALL.class, "ComposeWith", DESCRIPTORS[11].toMethodType());
                    handles[12] = lookup.findVirtual($UPCALL.class, "Enum", DESCRIPTORS[12].toMethodType());
                    handles[13] = lookup.findVirtual($UPCALL.class, "IsEqual", DESCRIPTORS[13].toMethodType());
                    handles[14] = lookup.findVirtual($UPCALL.class, "Hash", DESCRIPTORS[14].toMethodType());
                    handles[15] = lookup.findVirtual($UPCALL.class, "IsRunning", DESCRIPTORS[15].toMethodType());
                    handles[16] = lookup.findVirtual($UPCALL.class, "GetTimeOfLastChange", DESCRIPTORS[16].toMethodType());
                    handles[17] = lookup.findVirtual($UPCALL.class, "Inverse", DESCRIPTORS[17].toMethodType());
                    handles[18] = lookup.findVirtual($UPCALL.class, "CommonPrefixWith", DESCRIPTORS[18].toMethodType());
                    handles[19] = lookup.findVirtual($UPCALL.class, "RelativePathTo", DESCRIPTORS[19].toMethodType());
                    handles[20] = lookup.findVirtual($UPCALL.class, "GetDisplayName", DESCRIPTORS[20].toMethodType());
                    handles[21] = lookup.findVirtual($UPCALL.class, "ParseDisplayName", DESCRIPTORS[21].toMethodType());
                    handles[22] = lookup.findVirtual($UPCALL.class, "IsSystemMoniker", DESCRIPTORS[22].toMethodType());
                    return handles;
                } catch (ReflectiveOperationException e) {
                    // A failed lookup is thrown here during static initialization. The first
                    // create call then fails with an initialization error, and the class stays
                    // unusable afterwards.
                    throw new RuntimeException(e);
                }
            }

        
    }
}
