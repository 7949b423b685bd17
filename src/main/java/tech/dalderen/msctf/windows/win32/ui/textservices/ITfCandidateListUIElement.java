/*
 * Exposes a COM candidate-list UI element interface to Java through the Foreign Function and
 * Memory API, in both directions. For calls into native code, wrap sizes a raw object pointer, and
 * each $DOWNCALL method reads a function pointer from vtable slots 7 to 14 and invokes it with the
 * object as the first argument. For calls from native code, create builds a 15-slot vtable of
 * upcall stubs bound to a $UPCALL adapter, which drops the native this pointer and forwards to a
 * Java implementation. Slots 0 to 6 carry the inherited members, so HANDLES, DESCRIPTORS and the
 * vtable must all keep the same order.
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

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;

/**
 * Every method returns the native int status unchanged, and results come back through the
 * caller-supplied pointer arguments.
 */
public interface ITfCandidateListUIElement extends ITfUIElement {

    /// get flags that indicate what has changed in the candidate list.
    int GetUpdatedFlags(MemorySegment pdwFlags);

    /// get document manager of the current context.
    int GetDocumentMgr(MemorySegment ppdim);

    /// get number of candidate strings in the current list.
    int GetCount(MemorySegment puCount);

    /// get the index of the currently selected candidate string.
    int GetSelection(MemorySegment puIndex);

    /// get the candidate string under a given index in the current list.
    int GetString(int uIndex, MemorySegment pstr);

    /// get the page index array of the candidate list.
    int GetPageIndex(MemorySegment pIndex, int uSize, MemorySegment puPageCnt);

    /// set the page index array of the candidate list.
    int SetPageIndex(MemorySegment pIndex, int uPageCnt);

    /// get an index to the current page.
    int GetCurrentPage(MemorySegment puPage);

    /**
     * A pointer that arrives from native code has size zero, so it is reinterpreted to the
     * one-address object layout, 8 bytes with 64-bit pointers; without that, the vtable read in
     * vtableFunc would fail its bounds check. No reference is added, so the caller still owns the
     * object's lifetime.
     */
    static ITfCandidateListUIElement wrap(MemorySegment comObjectSeg) {
        return new $DOWNCALL(comObjectSeg.reinterpret(ITfCandidateListUIElement$COM_OBJECT_LAYOUT.byteSize()));
    }

    /**
     * This is the layout that types the this parameter in every VFUNCn$IMPL descriptor, so a
     * dereference reaches the vtable field.
     */
    static AddressLayout addressLayout() {
        return ITfCandidateListUIElement$ADDRESS_LAYOUT;
    }

    /**
     * The returned segment is held by a static field, so its automatic arena keeps the memory
     * alive for as long as the class is loaded.
     */
    static MemorySegment iid() {
        return $IID$ITfCandidateListUIElement.IID$SEG;
    }

    /**
     * The vtable, all 15 stubs and the returned object all come from arena, so the pointer stays
     * valid only until that arena closes, and native callers must not use it after that. Reference
     * counting is not done here; AddRef and Release go straight to obj.
     */
    static MemorySegment create(ITfCandidateListUIElement obj, Arena arena) {
        $UPCALL unwrapper = new $UPCALL(obj);
        // There are 15 address slots, 0 to 6 for inherited members and 7 to 14 for this interface,
        // so the buffer is 120 bytes with 8-byte pointers.
        var vtable = arena.allocate(ValueLayout.ADDRESS, 15);
        var linker = Linker.nativeLinker();
        for (int i = 0; i < 15; i++) {
            // Slot i gets HANDLES[i] bound to the adapter, so its type matches DESCRIPTORS[i] with
            // no receiver. The 8 * i offset assumes 8-byte pointers; for example, GetCurrentPage
            // in slot 14 lands at byte 112.
            vtable.set(ValueLayout.ADDRESS, 8 * i,
                    linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena));
        }
        // The object is a single pointer whose value is the vtable address, which matches
        // COM_OBJECT_LAYOUT, so wrap can read the result back.
        var objSegment = arena.allocate(ValueLayout.ADDRESS);
        objSegment.set(ValueLayout.ADDRESS, 0, vtable);
        return objSegment;
    }

    @SuppressWarnings("unused")
    class $IID$ITfCandidateListUIElement {
        /**
         * The automatic arena frees the identifier only once it becomes unreachable, and the
         * static IID$SEG field prevents that.
         */
        private static final Arena ARENA = Arena.ofAuto();

        /**
         * The two longs are written in native byte order into a 16-byte block aligned to 8, so the
         * bytes come out exactly as the constants' memory image.
         */
        private static MemorySegment createGuid(long first, long second) {
            var seg = ARENA.allocate(16, 8);
            seg.set(ValueLayout.JAVA_LONG, 0, first);
            seg.set(ValueLayout.JAVA_LONG, 8, second);
            return seg;
        }

        private static final MemorySegment IID$SEG = createGuid(1285524668133843256L, 6648303001406591654L);
    }

    /**
     * The vtable field's target layout is the 15-address sequence, which lets one VarHandle
     * dereference the object and index the table in a single access.
     */
    StructLayout ITfCandidateListUIElement$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ValueLayout.ADDRESS
                    .withTargetLayout(MemoryLayout.sequenceLayout(15, ValueLayout.ADDRESS))
                    .withName("vtable")
    );

    AddressLayout ITfCandidateListUIElement$ADDRESS_LAYOUT =
            ValueLayout.ADDRESS.withTargetLayout(ITfCandidateListUIElement$COM_OBJECT_LAYOUT);

    /**
     * This is used for pointer-to-pointer parameters, such as the document manager and string
     * outputs, where the callee stores an address.
     */
    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    /**
     * The target size of Long.MAX_VALUE bytes makes pointers that arrive in upcalls unbounded, so
     * Java implementations can write through them without calling reinterpret first.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE =
            ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    /**
     * This 16-byte block, aligned to 4, types the identifier arguments of the inherited
     * QueryInterface and GetGUID upcalls.
     */
    AddressLayout ADDRESS$STRUCT_16_4 =
            ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));

    @SuppressWarnings("unused")
    class $DOWNCALL extends ITfUIElement.$DOWNCALL implements ITfCandidateListUIElement {
        /**
         * The coordinates are (segment, base offset, index): the handle reads the vtable pointer
         * at offset 0, follows it, and loads the address at index * 8. For example, GetCount's
         * index 9 reads byte 72 of the table.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfCandidateListUIElement$COM_OBJECT_LAYOUT.varHandle(
                MemoryLayout.PathElement.groupElement("vtable"), MemoryLayout.PathElement.dereferenceElement(), MemoryLayout.PathElement.sequenceElement()
        );

        /**
         * Looking up the slot on every call, instead of caching it, follows the object's current
         * vtable pointer.
         */
        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }

        /**
         * The native object pointer is handed to the superclass, which stores the comObject field
         * that every method here passes as this.
         */
        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        /**
         * invokeExact requires the exact static type (MemorySegment, MemorySegment,
         * MemorySegment)int, so the cast and argument types must stay as written. Failures in the
         * call machinery are wrapped in RuntimeException, while native status codes are returned,
         * not thrown.
         */
        @Override
        public int GetUpdatedFlags(MemorySegment pdwFlags) {
            try {
                return (int) VFUNC7$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 7), /* this= */ comObject, /* pdwFlags= */ pdwFlags);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        @Override
        public int GetDocumentMgr(MemorySegment ppdim) {
            try {
                return (int) VFUNC8$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 8), /* this= */ comObject, /* ppdim= */ ppdim);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        @Override
        public int GetCount(MemorySegment puCount) {
            try {
                return (int) VFUNC9$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 9), /* this= */ comObject, /* puCount= */ puCount);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        @Override
        public int GetSelection(MemorySegment puIndex) {
            try {
                return (int) VFUNC10$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 10), /* this= */ comObject, /* puIndex= */ puIndex);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        /**
         * uIndex goes by value as a 32-bit int, and pstr is typed as a pointer-to-pointer by
         * VFUNC11's descriptor.
         */
        @Override
        public int GetString(int uIndex, MemorySegment pstr) {
            try {
                return (int) VFUNC11$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 11), /* this= */ comObject, /* uIndex= */ uIndex, /* pstr= */ pstr);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        /**
         * The arguments must follow VFUNC12's descriptor order: pointer, int, pointer.
         */
        @Override
        public int GetPageIndex(MemorySegment pIndex, int uSize, MemorySegment puPageCnt) {
            try {
                return (int) VFUNC12$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 12), /* this= */ comObject, /* pIndex= */ pIndex, /* uSize= */ uSize, /* puPageCnt= */ puPageCnt);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        @Override
        public int SetPageIndex(MemorySegment pIndex, int uPageCnt) {
            try {
                return (int) VFUNC13$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 13), /* this= */ comObject, /* pIndex= */ pIndex, /* uPageCnt= */ uPageCnt);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        @Override
        public int GetCurrentPage(MemorySegment puPage) {
            try {
                return (int) VFUNC14$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 14), /* this= */ comObject, /* puPage= */ puPage);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Each VFUNCn$IMPL holds a descriptor and a downcall handle created without a target address,
     * so the handle's first parameter is the function pointer read from vtable slot n. The handle
     * is built once, when the holder class is first initialized.
     */
    class VFUNC7$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITfCandidateListUIElement$ADDRESS_LAYOUT,
                ADDRESS$UNKNOWN_SIZE
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC8$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITfCandidateListUIElement$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC9$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITfCandidateListUIElement$ADDRESS_LAYOUT,
                ADDRESS$UNKNOWN_SIZE
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC10$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITfCandidateListUIElement$ADDRESS_LAYOUT,
                ADDRESS$UNKNOWN_SIZE
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * This is the only getter here that takes an input value: a JAVA_INT index between the object
     * and the output pointer.
     */
    class VFUNC11$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITfCandidateListUIElement$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$ADDRESS
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * GetPageIndex passes two unbounded pointers around a by-value int, while SetPageIndex below
     * drops the trailing pointer.
     */
    class VFUNC12$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITfCandidateListUIElement$ADDRESS_LAYOUT,
                ADDRESS$UNKNOWN_SIZE,
                JAVA_INT,
                ADDRESS$UNKNOWN_SIZE
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC13$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITfCandidateListUIElement$ADDRESS_LAYOUT,
                ADDRESS$UNKNOWN_SIZE,
                JAVA_INT
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC14$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT,
                ITfCandidateListUIElement$ADDRESS_LAYOUT,
                ADDRESS$UNKNOWN_SIZE
        );
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Native stubs call these methods with the raw this pointer first, which is ignored because
     * the Java target is already bound. Each signature must equal DESCRIPTORS[i].toMethodType(),
     * or findVirtual fails when $UPCALL_IMPL is initialized. An exception escaping javaObject is
     * not caught here, and the native linker ends the JVM when an upcall throws.
     */
    @SuppressWarnings("unused")
    class $UPCALL {
        private final ITfCandidateListUIElement javaObject;

        private $UPCALL(ITfCandidateListUIElement javaObject) {
            this.javaObject = javaObject;
        }

        /**
         * riid arrives as a 16-byte segment, and ppvObject is a pointer-to-pointer where the Java
         * implementation writes its result.
         */
        int QueryInterface(MemorySegment thisObject, MemorySegment riid, MemorySegment ppvObject) {
            return javaObject.QueryInterface(riid, ppvObject);
        }

        /**
         * The adapter keeps no reference count of its own, so the returned value is whatever the
         * Java object reports.
         */
        int AddRef(MemorySegment thisObject) {
            return javaObject.AddRef();
        }

        int Release(MemorySegment thisObject) {
            return javaObject.Release();
        }

        int GetDescription(MemorySegment thisObject, MemorySegment pbstrDescription) {
            return javaObject.GetDescription(pbstrDescription);
        }

        int GetGUID(MemorySegment thisObject, MemorySegment pguid) {
            return javaObject.GetGUID(pguid);
        }

        /**
         * bShow is an int passed by value, matching descriptor 5.
         */
        int Show(MemorySegment thisObject, int bShow) {
            return javaObject.Show(bShow);
        }

        int IsShown(MemorySegment thisObject, MemorySegment pbShow) {
            return javaObject.IsShown(pbShow);
        }

        int GetUpdatedFlags(MemorySegment thisObject, MemorySegment pdwFlags) {
            return javaObject.GetUpdatedFlags(pdwFlags);
        }

        int GetDocumentMgr(MemorySegment thisObject, MemorySegment ppdim) {
            return javaObject.GetDocumentMgr(ppdim);
        }

        int GetCount(MemorySegment thisObject, MemorySegment puCount) {
            return javaObject.GetCount(puCount);
        }

        int GetSelection(MemorySegment thisObject, MemorySegment puIndex) {
            return javaObject.GetSelection(puIndex);
        }

        int GetString(MemorySegment thisObject, int uIndex, MemorySegment pstr) {
            return javaObject.GetString(uIndex, pstr);
        }

        int GetPageIndex(MemorySegment thisObject, MemorySegment pIndex, int uSize, MemorySegment puPageCnt) {
            return javaObject.GetPageIndex(pIndex, uSize, puPageCnt);
        }

        int SetPageIndex(MemorySegment thisObject, MemorySegment pIndex, int uPageCnt) {
            return javaObject.SetPageIndex(pIndex, uPageCnt);
        }

        int GetCurrentPage(MemorySegment thisObject, MemorySegment puPage) {
            return javaObject.GetCurrentPage(puPage);
        }

    }

    @SuppressWarnings("unused")
    class $UPCALL_IMPL {
        /**
         * HANDLES is declared after this field because createHandles reads DESCRIPTORS, and static
         * fields are initialized in textual order.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();

        private static FunctionDescriptor[] createDescriptors() {
            var descriptors = new FunctionDescriptor[15];
            // Slot 0 takes the object, the 16-byte identifier and a pointer-to-pointer output. Its
            // this parameter is a plain ADDRESS, because the adapter ignores it.
            descriptors[0] = FunctionDescriptor.of(JAVA_INT,
                    ADDRESS,
                    ADDRESS$STRUCT_16_4,
                    ADDRESS$ADDRESS
            );
            descriptors[1] = FunctionDescriptor.of(JAVA_INT,
                    ADDRESS
            );
            descriptors[2] = FunctionDescriptor.of(JAVA_INT,
                    ADDRESS
            );
            descriptors[3] = FunctionDescriptor.of(JAVA_INT,
                    ADDRESS,
                    ADDRESS$ADDRESS
            );
            descriptors[4] = FunctionDescriptor.of(JAVA_INT,
                    ADDRESS,
                    ADDRESS$STRUCT_16_4
            );
            descriptors[5] = FunctionDescriptor.of(JAVA_INT,
                    ADDRESS,
                    JAVA_INT
            );
            descriptors[6] = FunctionDescriptor.of(JAVA_INT,
                    ADDRESS,
                    ADDRESS$UNKNOWN_SIZE
            );
            // Descriptors 7 to 14 mirror the VFUNCn$IMPL parameter lists, except that this is a
            // plain ADDRESS instead of the object layout.
            descriptors[7] = FunctionDescriptor.of(JAVA_INT,
                    ADDRESS,
                    ADDRESS$UNKNOWN_SIZE
            );
            descriptors[8] = FunctionDescriptor.of(JAVA_INT,
                    ADDRESS,
                    ADDRESS$ADDRESS
            );
            descriptors[9] = FunctionDescriptor.of(JAVA_INT,
                    ADDRESS,
                    ADDRESS$UNKNOWN_SIZE
            );
            descriptors[10] = FunctionDescriptor.of(JAVA_INT,
                    ADDRESS,
                    ADDRESS$UNKNOWN_SIZE
            );
            descriptors[11] = FunctionDescriptor.of(JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    ADDRESS$ADDRESS
            );
            descriptors[12] = FunctionDescriptor.of(JAVA_INT,
                    ADDRESS,
                    ADDRESS$UNKNOWN_SIZE,
                    JAVA_INT,
                    ADDRESS$UNKNOWN_SIZE
            );
            descriptors[13] = FunctionDescriptor.of(JAVA_INT,
                    ADDRESS,
                    ADDRESS$UNKNOWN_SIZE,
                    JAVA_INT
            );
            descriptors[14] = FunctionDescriptor.of(JAVA_INT,
                    ADDRESS,
                    ADDRESS$UNKNOWN_SIZE
            );
            return descriptors;
        }

        private static final MethodHandle[] HANDLES = createHandles();

        /**
         * findVirtual yields handles whose leading parameter is the $UPCALL receiver, which create
         * removes with bindTo. A name or type mismatch throws here and fails initialization of
         * this class.
         */
        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var handles = new MethodHandle[15];
                // The lookup can reach the package-private adapter methods because it runs inside
                // the same interface nest.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "GetDescription", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual($UPCALL.class, "GetGUID", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual($UPCALL.class, "Show", DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual($UPCALL.class, "IsShown", DESCRIPTORS[6].toMethodType());
                handles[7] = lookup.findVirtual($UPCALL.class, "GetUpdatedFlags", DESCRIPTORS[7].toMethodType());
                handles[8] = lookup.findVirtual($UPCALL.class, "GetDocumentMgr", DESCRIPTORS[8].toMethodType());
                handles[9] = lookup.findVirtual($UPCALL.class, "GetCount", DESCRIPTORS[9].toMethodType());
                handles[10] = lookup.findVirtual($UPCALL.class, "GetSelection", DESCRIPTORS[10].toMethodType());
                handles[11] = lookup.findVirtual($UPCALL.class, "GetString", DESCRIPTORS[11].toMethodType());
                handles[12] = lookup.findVirtual($UPCALL.class, "GetPageIndex", DESCRIPTORS[12].toMethodType());
                handles[13] = lookup.findVirtual($UPCALL.class, "SetPageIndex", DESCRIPTORS[13].toMethodType());
                handles[14] = lookup.findVirtual($UPCALL.class, "GetCurrentPage", DESCRIPTORS[14].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
