/*
 * Bridges a COM interface with thirteen vtable slots to Java in both directions through the
 * foreign function API. For calls into native code, wrap turns a native object pointer into a
 * $DOWNCALL. Each $DOWNCALL method reads a function pointer from the object's vtable and invokes
 * it through a downcall handle held in that slot's VFUNCn$IMPL class. For calls out of native
 * code, create builds a native object around a Java implementation: each vtable slot becomes an
 * upcall stub whose handle, taken from $UPCALL_IMPL, is bound to a $UPCALL adapter that drops the
 * native this pointer and forwards to the Java object. Both directions share the address layouts
 * declared on the interface, and the slot order 0 to 12 must agree across the vtable, DESCRIPTORS
 * and HANDLES.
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

public interface IBindCtx extends IUnknown {
    int RegisterObjectBound(MemorySegment punk);

    int RevokeObjectBound(MemorySegment punk);

    int ReleaseBoundObjects();

    int SetBindOptions(MemorySegment pbindopts);

    int GetBindOptions(MemorySegment pbindopts);

    int GetRunningObjectTable(MemorySegment pprot);

    int RegisterObjectParam(MemorySegment pszKey, MemorySegment punk);

    int GetObjectParam(MemorySegment pszKey, MemorySegment ppunk);

    int EnumObjectParam(MemorySegment ppenum);

    int RevokeObjectParam(MemorySegment pszKey);

    /**
     * A pointer that comes from native code usually has zero length, so it is resized to the
     * layout's size of one address before the vtable pointer at offset 0 can be read. reinterpret
     * does not check that this memory exists, so the caller must pass a real object pointer.
     */
    static IBindCtx wrap(MemorySegment comObject) {
        return new $DOWNCALL(comObject.reinterpret(IBindCtx$COM_OBJECT_LAYOUT.byteSize()));
    }

    static AddressLayout addressLayout() {
        return IBindCtx$ADDRESS_LAYOUT;
    }

    static MemorySegment iid() {
        return $IID$IBindCtx.IID;
    }

    /**
     * Builds a native object backed by obj: a block of 13 function pointers, plus a one-address
     * object whose first word points at that block, so native code sees the vtable-first shape.
     * Every stub and both blocks belong to arena, so the returned pointer is usable only until
     * arena is closed.
     */
    static MemorySegment create(IBindCtx obj, Arena arena) {
        var unwrapper = new $UPCALL(obj);
        // Slot i sits at byte offset ADDRESS.byteSize() * i. With 8-byte addresses, slot 12 starts
        // at offset 96 and the block is 104 bytes.
        MemorySegment vtable = arena.allocate(ADDRESS, 13);
        Linker linker = Linker.nativeLinker();
        for (int i = 0; i < 13; i++) {
            // Binding the $UPCALL instance as receiver leaves a handle whose type matches
            // DESCRIPTORS[i], which upcallStub requires.
            vtable.set(ADDRESS, ADDRESS.byteSize() * i,
                    linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena));
        }
        MemorySegment objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0, vtable);
        return objSegment;
    }

    /**
     * A single address field whose target is a sequence of 13 addresses lets one VarHandle follow
     * the object pointer into the vtable and index a slot. Its byte size is what wrap resizes
     * incoming pointers to.
     */
    StructLayout IBindCtx$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(13, ADDRESS)).withName("vtable"));

    /**
     * Serves as the this-parameter layout in every downcall descriptor.
     */
    AddressLayout IBindCtx$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(IBindCtx$COM_OBJECT_LAYOUT);

    /**
     * Pointer to a single pointer-sized cell, used for the punk, pprot, ppunk and ppenum
     * parameters. When passed to an upcall, the segment received is sized to one address.
     */
    AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);

    /**
     * Pointer to memory of unknown length, used for the pszKey parameters. An upcall receiving it
     * gets a segment readable without reinterpret, so the callee must find where the data ends on
     * its own.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, JAVA_BYTE));

    /**
     * Pointer to a 16-byte, 4-aligned block, used for the riid of QueryInterface and for the
     * pbindopts parameters.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));

    class $IID$IBindCtx {
        /**
         * Writes the two longs into one 16-byte, 8-aligned segment at offsets 0 and 8 in native
         * byte order, so the resulting bytes depend on the platform's byte order.
         */
        private static MemorySegment createGuid(long first, long second) {
            var segment = ARENA.allocate(16, 8);
            segment.set(JAVA_LONG, 0, first);
            segment.set(JAVA_LONG, 8, second);
            return segment;
        }

        /**
         * Must stay declared before IID: static fields initialize in text order, and createGuid
         * would otherwise read a null ARENA. The automatic arena frees memory only once it is
         * unreachable, and IID is held by a static final field.
         */
        private static final Arena ARENA = Arena.ofAuto();
        private static final MemorySegment IID = createGuid(14L, 5044031582654955712L);
    }

    class $DOWNCALL extends IUnknown.$DOWNCALL implements IBindCtx {
        // begin vtable access -----
        private static final VarHandle VTABLE_FUNC_VARHANDLE = IBindCtx$COM_OBJECT_LAYOUT.varHandle(
                groupElement("vtable"), dereferenceElement(), sequenceElement());

        /**
         * The handle's coordinates are the segment, a base offset and the slot index. With a base
         * offset of 0L, it dereferences the vtable pointer and reads the function pointer at that
         * index. An index outside 0 to 12 falls outside the 13-address target and throws. Slots 0
         * to 2 are QueryInterface, AddRef and Release, so this class reads only slots 3 to 12.
         */
        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }
        // end vtable access -----

        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public int RegisterObjectBound(MemorySegment punk) {
            try {
                // The slot's function pointer goes first because the downcall handle was made
                // without a fixed target address; comObject follows as the explicit this argument.
                // invokeExact needs the static types (MemorySegment, MemorySegment,
                // MemorySegment)int to match exactly, which is why the result is cast to int.
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 3), comObject ,punk);
            } catch (Throwable e) {
                // Any Throwable, including the checked ones invokeExact declares, is wrapped
                // unchecked so the interface methods need no throws clause. The native int result
                // is returned unexamined.
                throw new RuntimeException(e);
            }
        }

        @Override
        public int RevokeObjectBound(MemorySegment punk) {
            try {
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 4), comObject ,punk);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int ReleaseBoundObjects() {
            try {
                // Passes only the this argument, matching VFUNC5's one-parameter descriptor.
                return (int) VFUNC5$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 5), comObject);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int SetBindOptions(MemorySegment pbindopts) {
            try {
                return (int) VFUNC6$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 6), comObject ,pbindopts);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int GetBindOptions(MemorySegment pbindopts) {
            try {
                return (int) VFUNC7$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 7), comObject ,pbindopts);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int GetRunningObjectTable(MemorySegment pprot) {
            try {
                return (int) VFUNC8$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 8), comObject ,pprot);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int RegisterObjectParam(MemorySegment pszKey, MemorySegment punk) {
            try {
                // Argument order must follow VFUNC9's descriptor: this, then pszKey, then punk.
                return (int) VFUNC9$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 9), comObject ,pszKey, punk);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int GetObjectParam(MemorySegment pszKey, MemorySegment ppunk) {
            try {
                return (int) VFUNC10$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 10), comObject ,pszKey, ppunk);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int EnumObjectParam(MemorySegment ppenum) {
            try {
                return (int) VFUNC11$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 11), comObject ,ppenum);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int RevokeObjectParam(MemorySegment pszKey) {
            try {
                return (int) VFUNC12$IMPL.HANDLE.invokeExact(
                        vtableFunc(comObject, 12), comObject ,pszKey);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Each holder class creates its handle when the class is first initialized, at the first call
     * through that slot, so slots never called build no handle. Every descriptor lists the this
     * pointer first, then the method's arguments, and returns a 32-bit int.
     */
    class VFUNC3$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IBindCtx$ADDRESS_LAYOUT, ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IBindCtx$ADDRESS_LAYOUT, ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * The descriptor takes no argument beyond this.
     */
    class VFUNC5$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IBindCtx$ADDRESS_LAYOUT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slots 6 and 7 share one shape: this plus a pointer to a 16-byte block.
     */
    class VFUNC6$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IBindCtx$ADDRESS_LAYOUT, ADDRESS$STRUCT_16_4);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC7$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IBindCtx$ADDRESS_LAYOUT, ADDRESS$STRUCT_16_4);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC8$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IBindCtx$ADDRESS_LAYOUT, ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC9$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IBindCtx$ADDRESS_LAYOUT, ADDRESS$UNKNOWN_SIZE, ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC10$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IBindCtx$ADDRESS_LAYOUT, ADDRESS$UNKNOWN_SIZE, ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC11$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IBindCtx$ADDRESS_LAYOUT, ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * The descriptor takes this and only pszKey.
     */
    class VFUNC12$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, IBindCtx$ADDRESS_LAYOUT, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * DESCRIPTORS must stay declared before HANDLES because createHandles reads it while static
     * fields initialize in text order.
     */
    class $UPCALL_IMPL {
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();

        private static FunctionDescriptor[] createDescriptors() {
            // Entry i describes vtable slot i. The this pointer uses plain ADDRESS because $UPCALL
            // ignores it.
            FunctionDescriptor[] descriptors = new FunctionDescriptor[13];
            descriptors[0] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[1] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[2] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[3] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
            descriptors[4] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
            descriptors[5] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[6] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4);
            descriptors[7] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4);
            descriptors[8] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
            descriptors[9] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$UNKNOWN_SIZE, ADDRESS$ADDRESS);
            descriptors[10] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$UNKNOWN_SIZE, ADDRESS$ADDRESS);
            descriptors[11] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
            descriptors[12] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$UNKNOWN_SIZE);
            return descriptors;
        }

        private static final MethodHandle[] HANDLES = createHandles();

        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                MethodHandle[] handles = new MethodHandle[13];
                // toMethodType maps each address layout to MemorySegment and JAVA_INT to int, so
                // every lookup finds an int method with one MemorySegment per native parameter.
                // findVirtual adds the $UPCALL receiver, which create fills with bindTo.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "RegisterObjectBound", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual($UPCALL.class, "RevokeObjectBound", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual($UPCALL.class, "ReleaseBoundObjects", DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual($UPCALL.class, "SetBindOptions", DESCRIPTORS[6].toMethodType());
                handles[7] = lookup.findVirtual($UPCALL.class, "GetBindOptions", DESCRIPTORS[7].toMethodType());
                handles[8] = lookup.findVirtual($UPCALL.class, "GetRunningObjectTable", DESCRIPTORS[8].toMethodType());
                handles[9] = lookup.findVirtual($UPCALL.class, "RegisterObjectParam", DESCRIPTORS[9].toMethodType());
                handles[10] = lookup.findVirtual($UPCALL.class, "GetObjectParam", DESCRIPTORS[10].toMethodType());
                handles[11] = lookup.findVirtual($UPCALL.class, "EnumObjectParam", DESCRIPTORS[11].toMethodType());
                handles[12] = lookup.findVirtual($UPCALL.class, "RevokeObjectParam", DESCRIPTORS[12].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                // This runs inside a static initializer, so the error reaches the first user as
                // ExceptionInInitializerError, and any later use of the class gets
                // NoClassDefFoundError.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * One adapter is made per create call. Its methods are the targets of HANDLES, so names and
     * parameter lists must match DESCRIPTORS exactly.
     */
    class $UPCALL {
        private final IBindCtx javaObject;

        private $UPCALL(IBindCtx javaObject) {
            this.javaObject = javaObject;
        }

        /**
         * The Java target is fixed by this instance, so thisObject is not needed. An exception
         * escaping any method here is not turned into a status code; the native linker ends the
         * JVM in that case, so failures have to come back as the returned int.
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
        int RegisterObjectBound(MemorySegment thisObject, MemorySegment punk) {
            return javaObject.RegisterObjectBound(punk);
        }
        int RevokeObjectBound(MemorySegment thisObject, MemorySegment punk) {
            return javaObject.RevokeObjectBound(punk);
        }
        int ReleaseBoundObjects(MemorySegment thisObject) {
            return javaObject.ReleaseBoundObjects();
        }
        int SetBindOptions(MemorySegment thisObject, MemorySegment pbindopts) {
            return javaObject.SetBindOptions(pbindopts);
        }
        int GetBindOptions(MemorySegment thisObject, MemorySegment pbindopts) {
            return javaObject.GetBindOptions(pbindopts);
        }
        int GetRunningObjectTable(MemorySegment thisObject, MemorySegment pprot) {
            return javaObject.GetRunningObjectTable(pprot);
        }
        int RegisterObjectParam(MemorySegment thisObject, MemorySegment pszKey, MemorySegment punk) {
            return javaObject.RegisterObjectParam(pszKey, punk);
        }
        int GetObjectParam(MemorySegment thisObject, MemorySegment pszKey, MemorySegment ppunk) {
            return javaObject.GetObjectParam(pszKey, ppunk);
        }
        int EnumObjectParam(MemorySegment thisObject, MemorySegment ppenum) {
            return javaObject.EnumObjectParam(ppenum);
        }
        int RevokeObjectParam(MemorySegment thisObject, MemorySegment pszKey) {
            return javaObject.RevokeObjectParam(pszKey);
        }
    }

}
