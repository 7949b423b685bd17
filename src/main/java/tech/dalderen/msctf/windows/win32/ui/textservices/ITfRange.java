/*
 * Binds a 25-slot COM interface to Java through the foreign function API, in both directions. To
 * call native code, wrap turns a raw interface pointer into a $DOWNCALL. Each of its methods reads
 * a function pointer from the object's vtable and invokes it through a per-slot downcall handle
 * held in a VFUNCn$IMPL class. To expose Java code, create builds a native object whose vtable
 * holds upcall stubs; each stub enters a $UPCALL, which drops the native this pointer and forwards
 * to the wrapped ITfRange. Slots 0 to 2 belong to IUnknown and slots 3 to 24 follow the order of
 * the methods declared here, so the slot indexes, descriptor arrays and declarations must stay
 * aligned.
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

/**
 * Every method returns the native int status code unchanged; a failure code is passed back, not
 * turned into an exception. MemorySegment arguments cross as raw addresses, so the caller
 * allocates them and keeps them alive for the whole call.
 */
public interface ITfRange extends IUnknown {
    int GetText(int ec, int dwFlags, MemorySegment pchText, int cchMax, MemorySegment pcch);

    int SetText(int ec, int dwFlags, MemorySegment pchText, int cch);

    int GetFormattedText(int ec, MemorySegment ppDataObject);

    int GetEmbedded(int ec, MemorySegment rguidService, MemorySegment riid, MemorySegment ppunk);

    int InsertEmbedded(int ec, int dwFlags, MemorySegment pDataObject);

    int ShiftStart(int ec, int cchReq, MemorySegment pcch, MemorySegment pHalt);

    int ShiftEnd(int ec, int cchReq, MemorySegment pcch, MemorySegment pHalt);

    int ShiftStartToRange(int ec, MemorySegment pRange, int aPos);

    int ShiftEndToRange(int ec, MemorySegment pRange, int aPos);

    int ShiftStartRegion(int ec, int dir, MemorySegment pfNoRegion);

    int ShiftEndRegion(int ec, int dir, MemorySegment pfNoRegion);

    int IsEmpty(int ec, MemorySegment pfEmpty);

    int Collapse(int ec, int aPos);

    int IsEqualStart(int ec, MemorySegment pWith, int aPos, MemorySegment pfEqual);

    int IsEqualEnd(int ec, MemorySegment pWith, int aPos, MemorySegment pfEqual);

    int CompareStart(int ec, MemorySegment pWith, int aPos, MemorySegment plResult);

    int CompareEnd(int ec, MemorySegment pWith, int aPos, MemorySegment plResult);

    int AdjustForInsert(int ec, int cchInsert, MemorySegment pfInsertOk);

    /**
     * GetGravity, Clone and GetContext take no ec argument, so their slot descriptors list their
     * parameters straight after the this pointer.
     */
    int GetGravity(MemorySegment pgStart, MemorySegment pgEnd);

    int SetGravity(int ec, int gStart, int gEnd);

    int Clone(MemorySegment ppClone);

    int GetContext(MemorySegment ppContext);

    /**
     * A pointer coming from native code usually has zero length, so it is resized to 8 bytes,
     * enough for vtableFunc to read the vtable pointer at offset 0. The new segment keeps the
     * original's scope, and nothing here adds or drops a reference on the native object.
     */
    static ITfRange wrap(MemorySegment comObject) {
        return new $DOWNCALL(comObject.reinterpret(8L));
    }

    /**
     * Pointer layout whose target is the one-field object struct; every downcall descriptor uses
     * it for the this argument.
     */
    static AddressLayout addressLayout() {
        return ITfRange$ADDRESS_LAYOUT;
    }

    /**
     * Returns the same static segment on every call, so writing into it changes the identifier
     * seen by every other user.
     */
    static MemorySegment iid() {
        return $IID$ITfRange.IID$SEG;
    }

    /**
     * The vtable, every stub and the object cell all live in arena, so the native object stays
     * callable only while arena is open. Closing it while native code still holds the pointer
     * leaves that code with stale function pointers. Reference-count calls reach obj through slots
     * 1 and 2 but never free this memory.
     */
    static MemorySegment create(ITfRange obj, Arena arena) {
        // One forwarding wrapper is shared by all 25 stubs; binding each handle to it fixes the
        // receiver, so the native this argument plays no part in choosing the Java object.
        $UPCALL unwrapper = new $UPCALL(obj);
        // Each vtable slot holds an upcall stub bound to the Java object
        MemorySegment vtable = arena.allocate(ValueLayout.ADDRESS, 25L);
        Linker linker = Linker.nativeLinker();
        // Slot i sits at byte offset 8 * i, which assumes 8-byte pointers; for example slot 5,
        // GetFormattedText, lands at offset 40, and the whole table is 25 * 8 = 200 bytes.
        for (int i = 0; i < 25; i++) {
            vtable.set(ValueLayout.ADDRESS, 8 * i,
                linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena));
        }
        // The object is a single pointer cell whose first word points at the vtable, the shape COM
        // callers dereference. The address of this cell is what native code receives.
        MemorySegment objSegment = arena.allocate(ValueLayout.ADDRESS);
        objSegment.set(ValueLayout.ADDRESS, 0L, vtable);
        return objSegment;
    }

    /**
     * Models a COM object as a struct whose only field points at 25 function pointers. The
     * sequence length bounds the index vtableFunc can read, so an index above 24 fails a bounds
     * check rather than reading past the table.
     */
    StructLayout ITfRange$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(25L, ValueLayout.ADDRESS)).withName("vtable"));
    AddressLayout ITfRange$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(ITfRange$COM_OBJECT_LAYOUT);
    /**
     * Pointer to a single pointer; as an upcall argument it arrives sized 8 bytes, enough to write
     * one interface pointer back.
     */
    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    /**
     * Pointer with an effectively unbounded target, so an address received in an upcall can be
     * read or written at any offset without reinterpreting it first. Staying within the real
     * buffer is up to the implementation.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    /**
     * Pointer to a 16-byte block aligned to 4, used for the identifier arguments of QueryInterface
     * and GetEmbedded.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16L, ValueLayout.JAVA_BYTE).withByteAlignment(4L));
    /**
     * The same 16-byte block aligned to 8, used for the last argument of ShiftStart and ShiftEnd.
     */
    AddressLayout ADDRESS$STRUCT_16_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16L, ValueLayout.JAVA_BYTE).withByteAlignment(8L));

    /**
     * Holds this interface's 16-byte identifier in native memory; the class initialises on first
     * access to IID$SEG, that is on the first call to iid().
     */
    class $IID$ITfRange {
        /**
         * An automatic arena frees memory only once it is unreachable. IID$SEG is a static final
         * field, so the identifier lives as long as the class.
         */
        private static final Arena ARENA = Arena.ofAuto();
        /**
         * Writes two 64-bit halves in the platform's native byte order into a 16-byte, 8-aligned
         * block, so the bytes produced depend on that order.
         */
        private static MemorySegment createGuid(long v1, long v2) {
            MemorySegment segment = ARENA.allocate(16L, 8L);
            segment.set(ValueLayout.JAVA_LONG, 0L, v1);
            segment.set(ValueLayout.JAVA_LONG, 8L, v2);
            return segment;
        }
        private static final MemorySegment IID$SEG = createGuid(1284124172720596991L, 7978240747109408915L);
    }

    /**
     * Calls into an existing native object and reads the function pointer from its vtable on every
     * call rather than caching it.
     */
    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfRange {
        /**
         * Coordinates are the object segment, a base offset and the slot index. The path reads the
         * vtable pointer at offset 0, views its target as a 25-entry table and selects one entry.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfRange$COM_OBJECT_LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("vtable"), MemoryLayout.PathElement.dereferenceElement(), MemoryLayout.PathElement.sequenceElement());

        /**
         * For example index 3 reads the pointer stored 24 bytes into the vtable. comObject must be
         * at least 8 bytes long, which wrap ensures.
         */
        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }

        /**
         * Outside this package and subclasses, instances come from wrap, which sizes the segment
         * first. The superclass keeps the segment as comObject.
         */
        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public int GetText(int ec, int dwFlags, MemorySegment pchText, int cchMax, MemorySegment pcch) {
            try {
                // The handle takes the function address first, then the this pointer and the
                // declared arguments. invokeExact needs the int cast and exactly these static
                // types, or it throws WrongMethodTypeException.
                return (int) VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 3L), comObject, ec, dwFlags, pchText, cchMax, pcch);
            } catch (Throwable ex) {
                // Any Throwable from linking or invoking, including a type mismatch, is rethrown
                // unchecked; the returned status code itself is never inspected here.
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int SetText(int ec, int dwFlags, MemorySegment pchText, int cch) {
            try {
                return (int) VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 4L), comObject, ec, dwFlags, pchText, cch);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetFormattedText(int ec, MemorySegment ppDataObject) {
            try {
                return (int) VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 5L), comObject, ec, ppDataObject);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetEmbedded(int ec, MemorySegment rguidService, MemorySegment riid, MemorySegment ppunk) {
            try {
                return (int) VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 6L), comObject, ec, rguidService, riid, ppunk);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int InsertEmbedded(int ec, int dwFlags, MemorySegment pDataObject) {
            try {
                return (int) VFUNC7$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 7L), comObject, ec, dwFlags, pDataObject);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int ShiftStart(int ec, int cchReq, MemorySegment pcch, MemorySegment pHalt) {
            try {
                return (int) VFUNC8$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 8L), comObject, ec, cchReq, pcch, pHalt);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int ShiftEnd(int ec, int cchReq, MemorySegment pcch, MemorySegment pHalt) {
            try {
                return (int) VFUNC9$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 9L), comObject, ec, cchReq, pcch, pHalt);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int ShiftStartToRange(int ec, MemorySegment pRange, int aPos) {
            try {
                return (int) VFUNC10$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 10L), comObject, ec, pRange, aPos);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int ShiftEndToRange(int ec, MemorySegment pRange, int aPos) {
            try {
                return (int) VFUNC11$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 11L), comObject, ec, pRange, aPos);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int ShiftStartRegion(int ec, int dir, MemorySegment pfNoRegion) {
            try {
                return (int) VFUNC12$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 12L), comObject, ec, dir, pfNoRegion);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int ShiftEndRegion(int ec, int dir, MemorySegment pfNoRegion) {
            try {
                return (int) VFUNC13$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 13L), comObject, ec, dir, pfNoRegion);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int IsEmpty(int ec, MemorySegment pfEmpty) {
            try {
                return (int) VFUNC14$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 14L), comObject, ec, pfEmpty);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int Collapse(int ec, int aPos) {
            try {
                return (int) VFUNC15$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 15L), comObject, ec, aPos);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int IsEqualStart(int ec, MemorySegment pWith, int aPos, MemorySegment pfEqual) {
            try {
                return (int) VFUNC16$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 16L), comObject, ec, pWith, aPos, pfEqual);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int IsEqualEnd(int ec, MemorySegment pWith, int aPos, MemorySegment pfEqual) {
            try {
                return (int) VFUNC17$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 17L), comObject, ec, pWith, aPos, pfEqual);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int CompareStart(int ec, MemorySegment pWith, int aPos, MemorySegment plResult) {
            try {
                return (int) VFUNC18$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 18L), comObject, ec, pWith, aPos, plResult);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int CompareEnd(int ec, MemorySegment pWith, int aPos, MemorySegment plResult) {
            try {
                return (int) VFUNC19$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 19L), comObject, ec, pWith, aPos, plResult);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int AdjustForInsert(int ec, int cchInsert, MemorySegment pfInsertOk) {
            try {
                return (int) VFUNC20$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 20L), comObject, ec, cchInsert, pfInsertOk);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetGravity(MemorySegment pgStart, MemorySegment pgEnd) {
            try {
                return (int) VFUNC21$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 21L), comObject, pgStart, pgEnd);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int SetGravity(int ec, int gStart, int gEnd) {
            try {
                return (int) VFUNC22$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 22L), comObject, ec, gStart, gEnd);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int Clone(MemorySegment ppClone) {
            try {
                return (int) VFUNC23$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 23L), comObject, ppClone);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetContext(MemorySegment ppContext) {
            try {
                return (int) VFUNC24$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 24L), comObject, ppContext);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Each holder class builds its downcall handle during its own class initialisation, so a slot
     * is linked only when its method is first called. The handle has no bound address, which makes
     * the function pointer its leading argument. After the return type, a descriptor lists the
     * this pointer and then the Java method's parameters in order.
     */
    class VFUNC3$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE, ValueLayout.JAVA_INT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC5$IMPL {
        /**
         * ADDRESS$ADDRESS marks the argument as a pointer to one pointer-sized cell.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC6$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ADDRESS$STRUCT_16_4, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC7$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC8$IMPL {
        /**
         * Pointer arguments' target layouts describe the memory they point at, here a counter of
         * unknown size and a 16-byte, 8-aligned block.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE, ADDRESS$STRUCT_16_8);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC9$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE, ADDRESS$STRUCT_16_8);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC10$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ValueLayout.JAVA_INT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC11$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ValueLayout.JAVA_INT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC12$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC13$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC14$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC15$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC16$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC17$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC18$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC19$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC20$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC21$IMPL {
        /**
         * Slot 21 has no ec argument, matching the Java signature of GetGravity.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ADDRESS$UNKNOWN_SIZE, ADDRESS$UNKNOWN_SIZE);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC22$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC23$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC24$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITfRange$ADDRESS_LAYOUT, ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Adapter whose methods match the native stub signatures. Each takes the native this pointer
     * first, ignores it and forwards the rest to the wrapped Java object. The private constructor
     * means instances are made only within this interface, by create.
     */
    class $UPCALL {
        private final ITfRange javaObject;

        private $UPCALL(ITfRange javaObject) {
            this.javaObject = javaObject;
        }

        /**
         * riid arrives sized 16 bytes and ppvObject 8 bytes, following ADDRESS$STRUCT_16_4 and
         * ADDRESS$ADDRESS in descriptor 0.
         */
        int QueryInterface(MemorySegment thisObject, MemorySegment riid, MemorySegment ppvObject) {
            return javaObject.QueryInterface(riid, ppvObject);
        }

        int AddRef(MemorySegment thisObject) {
            return javaObject.AddRef();
        }

        /**
         * Only forwards the count returned by the Java object; nothing allocated by create is
         * freed when it reaches zero.
         */
        int Release(MemorySegment thisObject) {
            return javaObject.Release();
        }

        /**
         * An exception escaping any of these methods cannot cross the native boundary; the linker
         * ends the process instead. Implementations should therefore report failure through the
         * returned code.
         */
        int GetText(MemorySegment thisObject, int ec, int dwFlags, MemorySegment pchText, int cchMax, MemorySegment pcch) {
            return javaObject.GetText(ec, dwFlags, pchText, cchMax, pcch);
        }

        int SetText(MemorySegment thisObject, int ec, int dwFlags, MemorySegment pchText, int cch) {
            return javaObject.SetText(ec, dwFlags, pchText, cch);
        }

        int GetFormattedText(MemorySegment thisObject, int ec, MemorySegment ppDataObject) {
            return javaObject.GetFormattedText(ec, ppDataObject);
        }

        int GetEmbedded(MemorySegment thisObject, int ec, MemorySegment rguidService, MemorySegment riid, MemorySegment ppunk) {
            return javaObject.GetEmbedded(ec, rguidService, riid, ppunk);
        }

        int InsertEmbedded(MemorySegment thisObject, int ec, int dwFlags, MemorySegment pDataObject) {
            return javaObject.InsertEmbedded(ec, dwFlags, pDataObject);
        }

        /**
         * pcch arrives with an unbounded size and pHalt as a 16-byte block, as set out in
         * descriptor 8.
         */
        int ShiftStart(MemorySegment thisObject, int ec, int cchReq, MemorySegment pcch, MemorySegment pHalt) {
            return javaObject.ShiftStart(ec, cchReq, pcch, pHalt);
        }

        int ShiftEnd(MemorySegment thisObject, int ec, int cchReq, MemorySegment pcch, MemorySegment pHalt) {
            return javaObject.ShiftEnd(ec, cchReq, pcch, pHalt);
        }

        int ShiftStartToRange(MemorySegment thisObject, int ec, MemorySegment pRange, int aPos) {
            return javaObject.ShiftStartToRange(ec, pRange, aPos);
        }

        int ShiftEndToRange(MemorySegment thisObject, int ec, MemorySegment pRange, int aPos) {
            return javaObject.ShiftEndToRange(ec, pRange, aPos);
        }

        int ShiftStartRegion(MemorySegment thisObject, int ec, int dir, MemorySegment pfNoRegion) {
            return javaObject.ShiftStartRegion(ec, dir, pfNoRegion);
        }

        int ShiftEndRegion(MemorySegment thisObject, int ec, int dir, MemorySegment pfNoRegion) {
            return javaObject.ShiftEndRegion(ec, dir, pfNoRegion);
        }

        int IsEmpty(MemorySegment thisObject, int ec, MemorySegment pfEmpty) {
            return javaObject.IsEmpty(ec, pfEmpty);
        }

        int Collapse(MemorySegment thisObject, int ec, int aPos) {
            return javaObject.Collapse(ec, aPos);
        }

        int IsEqualStart(MemorySegment thisObject, int ec, MemorySegment pWith, int aPos, MemorySegment pfEqual) {
            return javaObject.IsEqualStart(ec, pWith, aPos, pfEqual);
        }

        int IsEqualEnd(MemorySegment thisObject, int ec, MemorySegment pWith, int aPos, MemorySegment pfEqual) {
            return javaObject.IsEqualEnd(ec, pWith, aPos, pfEqual);
        }

        int CompareStart(MemorySegment thisObject, int ec, MemorySegment pWith, int aPos, MemorySegment plResult) {
            return javaObject.CompareStart(ec, pWith, aPos, plResult);
        }

        int CompareEnd(MemorySegment thisObject, int ec, MemorySegment pWith, int aPos, MemorySegment plResult) {
            return javaObject.CompareEnd(ec, pWith, aPos, plResult);
        }

        int AdjustForInsert(MemorySegment thisObject, int ec, int cchInsert, MemorySegment pfInsertOk) {
            return javaObject.AdjustForInsert(ec, cchInsert, pfInsertOk);
        }

        /**
         * Both result addresses have unbounded size, so the implementation can write its values
         * directly at offset 0 of each.
         */
        int GetGravity(MemorySegment thisObject, MemorySegment pgStart, MemorySegment pgEnd) {
            return javaObject.GetGravity(pgStart, pgEnd);
        }

        int SetGravity(MemorySegment thisObject, int ec, int gStart, int gEnd) {
            return javaObject.SetGravity(ec, gStart, gEnd);
        }

        /**
         * ppClone arrives as an 8-byte segment, large enough to store one object address, for
         * example a segment returned by create.
         */
        int Clone(MemorySegment thisObject, MemorySegment ppClone) {
            return javaObject.Clone(ppClone);
        }

        int GetContext(MemorySegment thisObject, MemorySegment ppContext) {
            return javaObject.GetContext(ppContext);
        }
    }

    /**
     * Per-slot tables used by create: entry i of DESCRIPTORS together with entry i of HANDLES make
     * the stub for vtable slot i.
     */
    class $UPCALL_IMPL {
        /**
         * Field order matters: createHandles reads DESCRIPTORS, and static initialisation runs in
         * declaration order, so swapping these two lines would leave DESCRIPTORS null there.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
        private static final MethodHandle[] HANDLES = createHandles();

        /**
         * Unlike the downcall descriptors, the this argument is a plain address because the stub
         * ignores it. Pointer arguments keep their target layouts so they arrive already sized.
         */
        private static FunctionDescriptor[] createDescriptors() {
            FunctionDescriptor[] descriptors = new FunctionDescriptor[25];
            // Slot 0 takes the identifier as a 16-byte block and a single pointer cell for the
            // result.
            descriptors[0] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[1] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            descriptors[2] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            descriptors[3] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
            descriptors[4] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE, ValueLayout.JAVA_INT);
            descriptors[5] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$ADDRESS);
            descriptors[6] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$STRUCT_16_4, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[7] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$ADDRESS);
            descriptors[8] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE, ADDRESS$STRUCT_16_8);
            descriptors[9] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE, ADDRESS$STRUCT_16_8);
            descriptors[10] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ValueLayout.JAVA_INT);
            descriptors[11] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ValueLayout.JAVA_INT);
            descriptors[12] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
            descriptors[13] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
            descriptors[14] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
            descriptors[15] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT);
            descriptors[16] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
            descriptors[17] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
            descriptors[18] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
            descriptors[19] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
            descriptors[20] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$UNKNOWN_SIZE);
            descriptors[21] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$UNKNOWN_SIZE, ADDRESS$UNKNOWN_SIZE);
            descriptors[22] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT);
            descriptors[23] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$ADDRESS);
            descriptors[24] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$ADDRESS);
            return descriptors;
        }

        /**
         * Each descriptor's method type, such as (MemorySegment,int,int)int for slot 15, must
         * match a $UPCALL method exactly. findVirtual then adds the $UPCALL receiver as the first
         * parameter, and create fills it with bindTo.
         */
        private static MethodHandle[] createHandles() {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle[] handles = new MethodHandle[25];
                // A wrong name or parameter type throws here during class initialisation. It is
                // wrapped below and surfaces as an initialisation error on the first create call,
                // so no table with a missing slot is ever built.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "GetText", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual($UPCALL.class, "SetText", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual($UPCALL.class, "GetFormattedText", DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual($UPCALL.class, "GetEmbedded", DESCRIPTORS[6].toMethodType());
                handles[7] = lookup.findVirtual($UPCALL.class, "InsertEmbedded", DESCRIPTORS[7].toMethodType());
                handles[8] = lookup.findVirtual($UPCALL.class, "ShiftStart", DESCRIPTORS[8].toMethodType());
                handles[9] = lookup.findVirtual($UPCALL.class, "ShiftEnd", DESCRIPTORS[9].toMethodType());
                handles[10] = lookup.findVirtual($UPCALL.class, "ShiftStartToRange", DESCRIPTORS[10].toMethodType());
                handles[11] = lookup.findVirtual($UPCALL.class, "ShiftEndToRange", DESCRIPTORS[11].toMethodType());
                handles[12] = lookup.findVirtual($UPCALL.class, "ShiftStartRegion", DESCRIPTORS[12].toMethodType());
                handles[13] = lookup.findVirtual($UPCALL.class, "ShiftEndRegion", DESCRIPTORS[13].toMethodType());
                handles[14] = lookup.findVirtual($UPCALL.class, "IsEmpty", DESCRIPTORS[14].toMethodType());
                handles[15] = lookup.findVirtual($UPCALL.class, "Collapse", DESCRIPTORS[15].toMethodType());
                handles[16] = lookup.findVirtual($UPCALL.class, "IsEqualStart", DESCRIPTORS[16].toMethodType());
                handles[17] = lookup.findVirtual($UPCALL.class, "IsEqualEnd", DESCRIPTORS[17].toMethodType());
                handles[18] = lookup.findVirtual($UPCALL.class, "CompareStart", DESCRIPTORS[18].toMethodType());
                handles[19] = lookup.findVirtual($UPCALL.class, "CompareEnd", DESCRIPTORS[19].toMethodType());
                handles[20] = lookup.findVirtual($UPCALL.class, "AdjustForInsert", DESCRIPTORS[20].toMethodType());
                handles[21] = lookup.findVirtual($UPCALL.class, "GetGravity", DESCRIPTORS[21].toMethodType());
                handles[22] = lookup.findVirtual($UPCALL.class, "SetGravity", DESCRIPTORS[22].toMethodType());
                handles[23] = lookup.findVirtual($UPCALL.class, "Clone", DESCRIPTORS[23].toMethodType());
                handles[24] = lookup.findVirtual($UPCALL.class, "GetContext", DESCRIPTORS[24].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

}
