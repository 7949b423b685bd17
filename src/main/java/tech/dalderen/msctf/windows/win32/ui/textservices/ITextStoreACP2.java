/*
 * Connects a native object that has a 28-entry function table with Java code, in both directions,
 * using the foreign function and memory API. wrap turns a native object pointer into a $DOWNCALL
 * proxy. Each proxy method reads one function pointer from the table and calls it through a
 * downcall handle held in the matching VFUNCn$IMPL class. create goes the other way: it builds a
 * native table of upcall stubs, each bound through $UPCALL to a Java implementation, and returns a
 * one-pointer object whose only word is that table. Slots 0 to 2 are the inherited IUnknown
 * methods and slots 3 to 27 follow the declaration order below, so the descriptor array, the
 * handle array and the slot numbers in $DOWNCALL must all keep that order.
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
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

/**
 * Every method stands for one native table entry and takes raw segments. The int result is the
 * native status code, passed through unchanged, so callers must test it themselves; a native
 * failure never arrives as a Java exception.
 */
public interface ITextStoreACP2 extends IUnknown{
    /**
     * Declaration order is slot order. AdviseSink is slot 3 and each following method is one slot
     * higher, ending with GetScreenExt at slot 27. Inserting or reordering a method here shifts
     * every later slot in $DOWNCALL, DESCRIPTORS and HANDLES.
     */
    int AdviseSink(MemorySegment riid, MemorySegment punk, int dwMask);
    int UnadviseSink(MemorySegment punk);
    int RequestLock(int dwLockFlags, MemorySegment phrSession);
    int GetStatus(MemorySegment pdcs);
    int QueryInsert(int acpTestStart, int acpTestEnd, int cch, MemorySegment pacpResultStart, MemorySegment pacpResultEnd);
    int GetSelection(int ulIndex, int ulCount, MemorySegment pSelection, MemorySegment pcFetched);
    int SetSelection(int ulCount, MemorySegment pSelection);
    int GetText(int acpStart, int acpEnd, MemorySegment pchPlain, int cchPlainReq, MemorySegment pcchPlainRet, MemorySegment prgRunInfo, int cRunInfoReq, MemorySegment pcRunInfoRet, MemorySegment pacpNext);
    int SetText(int dwFlags, int acpStart, int acpEnd, MemorySegment pchText, int cch, MemorySegment pChange);
    int GetFormattedText(int acpStart, int acpEnd, MemorySegment ppDataObject);
    int GetEmbedded(int acpPos, MemorySegment rguidService, MemorySegment riid, MemorySegment ppunk);
    int QueryInsertEmbedded(MemorySegment pguidService, MemorySegment pFormatEtc, MemorySegment pfInsertable);
    int InsertEmbedded(int dwFlags, int acpStart, int acpEnd, MemorySegment pDataObject, MemorySegment pChange);
    int InsertTextAtSelection(int dwFlags, MemorySegment pchText, int cch, MemorySegment pacpStart, MemorySegment pacpEnd, MemorySegment pChange);
    int InsertEmbeddedAtSelection(int dwFlags, MemorySegment pDataObject, MemorySegment pacpStart, MemorySegment pacpEnd, MemorySegment pChange);
    int RequestSupportedAttrs(int dwFlags, int cFilterAttrs, MemorySegment paFilterAttrs);
    int RequestAttrsAtPosition(int acpPos, int cFilterAttrs, MemorySegment paFilterAttrs, int dwFlags);
    int RequestAttrsTransitioningAtPosition(int acpPos, int cFilterAttrs, MemorySegment paFilterAttrs, int dwFlags);
    int FindNextAttrTransition(int acpStart, int acpHalt, int cFilterAttrs, MemorySegment paFilterAttrs, int dwFlags, MemorySegment pacpNext, MemorySegment pfFound, MemorySegment plFoundOffset);
    int RetrieveRequestedAttrs(int ulCount, MemorySegment paAttrVals, MemorySegment pcFetched);
    int GetEndACP(MemorySegment pacp);
    int GetActiveView(MemorySegment pvcView);
    int GetACPFromPoint(int vcView, MemorySegment ptScreen, int dwFlags, MemorySegment pacp);
    int GetTextExt(int vcView, int acpStart, int acpEnd, MemorySegment prc, MemorySegment pfClipped);
    int GetScreenExt(int vcView, MemorySegment prc);
    
    /**
     * The caller must pass the address of a live native object. reinterpret(8L) gives the segment
     * exactly one pointer of size, which is all vtableFunc needs to read the table pointer at
     * offset 0. The proxy does not cache the table: it reads it again on every call through the
     * comObject kept by the IUnknown.$DOWNCALL constructor.
     */
    static ITextStoreACP2 wrap(MemorySegment comObject) {
        return new $DOWNCALL(comObject.reinterpret(8L));
    }

    /**
     * Returns the pointer layout whose target is the one-field object layout. Reading an address
     * with it yields a segment large enough for the vtable path, for example when taking an object
     * pointer out of an out-parameter before passing it to wrap.
     */
    static AddressLayout addressLayout() {
        return ITextStoreACP2$ADDRESS_LAYOUT;
    }

    /**
     * Returns the same 16-byte segment on every call. Writing into it would change the identifier
     * seen by every later caller in this process.
     */
    static MemorySegment iid() {
        return $IID$ITextStoreACP2.IID$SEG;
    }

    /**
     * The native object returned here stays valid only while arena is open, because the table and
     * all 28 stubs are allocated in it. Closing the arena while native code still holds the
     * pointer leaves that code calling freed stubs. The same obj receives every call made through
     * this object, whatever this pointer native code passes.
     */
    static MemorySegment create(ITextStoreACP2 obj, Arena arena) {
        // One unwrapper serves all 28 slots; each stub gets its own handle bound to it.
        var unwrapper = new $UPCALL(obj);
        // Allocates 28 pointer-sized entries, which is 224 bytes where addresses are 8 bytes wide.
        // The count must match both the descriptor and handle arrays and the 28 in the object
        // layout.
        var vtable = arena.allocate(ADDRESS, 28);
        var linker = Linker.nativeLinker();

        // Slot i gets HANDLES[i] with DESCRIPTORS[i]. For example i = 3 writes the AdviseSink stub
        // at byte 3 * 8 = 24, which is the offset $DOWNCALL reads for slot 3.
        for (int i = 0; i < 28; i++) {
            // bindTo supplies the $UPCALL receiver, so the stub's Java type becomes exactly the
            // descriptor's method type, which upcallStub requires.
            vtable.set(ADDRESS, i * ADDRESS.byteSize(),
                    linker.upcallStub(
                            $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                            $UPCALL_IMPL.DESCRIPTORS[i],
                            arena));
        }

        // The object is a single pointer-sized word holding the table address. The table must be
        // written at offset 0 because callers find it there.
        var objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0L, vtable);
        return objSegment;
    }


    /**
     * Describes the native object as one pointer to a sequence of 28 pointers. The "vtable" name
     * is what VTABLE_FUNC_VARHANDLE selects, so renaming it breaks that path.
     */
    StructLayout ITextStoreACP2$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ADDRESS.withTargetLayout(
                    MemoryLayout.sequenceLayout(28, ADDRESS)
            ).withName("vtable")
    );
    /**
     * Used as the first parameter of every downcall descriptor. The object pointer is passed there
     * as the native this.
     */
    AddressLayout ITextStoreACP2$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(ITextStoreACP2$COM_OBJECT_LAYOUT);

    /**
     * A pointer whose target is one pointer. Parameters typed this way arrive in an upcall as
     * segments of one address size, enough to read or write a single pointer.
     */
    AddressLayout ADDRESS$ADDRESS = ADDRESS
            .withTargetLayout(ADDRESS);

    /**
     * The target has Long.MAX_VALUE bytes. An upcall receiving this layout therefore gets a
     * segment with no practical bound, and the Java implementation alone decides how far to read
     * or write through it.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(9223372036854775807L, ValueLayout.JAVA_BYTE));

    /**
     * This and the next four layouts point at blocks of a fixed size and alignment, here 8 bytes
     * at 4-byte alignment. In an upcall the received segment is exactly that size, so access past
     * it throws; in a downcall only the address is passed.
     */
    AddressLayout ADDRESS$STRUCT_8_4 = ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(8, ValueLayout.JAVA_BYTE).withByteAlignment(4));

    /**
     * A 12-byte, 4-aligned target, used for the last out-parameter of SetText, InsertEmbedded and
     * the two InsertAtSelection calls.
     */
    AddressLayout ADDRESS$STRUCT_12_4 = ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(12, ValueLayout.JAVA_BYTE).withByteAlignment(4));

    /**
     * A 16-byte, 4-aligned target. It is the same size as the identifier segment built by
     * createGuid, and it is used for riid-style parameters and for several arrays such as
     * pSelection and paFilterAttrs.
     */
    AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));

    /**
     * A 32-byte, 8-aligned target, used only for pFormatEtc in QueryInsertEmbedded.
     */
    AddressLayout ADDRESS$STRUCT_32_8 = ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(32, ValueLayout.JAVA_BYTE).withByteAlignment(8));

    /**
     * A 48-byte, 8-aligned target, used only for paAttrVals in RetrieveRequestedAttrs. In an
     * upcall only the first 48 bytes are reachable without reinterpret, whatever ulCount says.
     */
    AddressLayout ADDRESS$STRUCT_48_8 = ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(48, ValueLayout.JAVA_BYTE).withByteAlignment(8));


    /**
     * Proxy for a native object. Every method follows the same pattern: fetch slot n from the
     * table, then invokeExact the slot's handle with the function address first and the object
     * pointer second. Each handle's descriptor must list parameters in the same order as the
     * method's arguments.
     */
    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITextStoreACP2 {

        /**
         * The path is field "vtable", then dereference, then element of the 28-pointer sequence.
         * It yields a handle with coordinates (segment, base offset, index) that returns the
         * stored function pointer.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITextStoreACP2$COM_OBJECT_LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("vtable"), MemoryLayout.PathElement.dereferenceElement(), MemoryLayout.PathElement.sequenceElement());

        /**
         * For i = 5 the handle reads the table pointer at offset 0 of comObject, then reads the
         * address 5 * 8 = 40 bytes into the table. An index outside 0 to 27 fails the sequence
         * bounds check instead of reading past the table.
         */
        private static MemorySegment vtableFunc(MemorySegment comObject, long i) {
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, i);
        }

        /**
         * Protected so that proxies of derived interfaces can extend it. The superclass keeps
         * comObject, which every call here reads as this.comObject.
         */
        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        /**
         * Slot 3, at byte 24 of the table. riid goes as a pointer to a 16-byte block and punk as a
         * pointer to a pointer, matching VFUNC3$IMPL.DESC.
         */
        @Override
        public int AdviseSink(MemorySegment riid, MemorySegment punk, int dwMask) {

            // invokeExact needs the (int) cast and exact static argument types. Dropping the cast
            // or widening an argument type causes a WrongMethodTypeException at run time rather
            // than a compile error.
            try {
                return (int) ITextStoreACP2.VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 3L), this.comObject, riid, punk, dwMask);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 4, at byte 32. The single argument punk is passed as a pointer to a pointer.
         */
        @Override
        public int UnadviseSink(MemorySegment punk) {

            try {
                return (int) ITextStoreACP2.VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 4L), this.comObject, punk);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 5, at byte 40. dwLockFlags goes as a plain int and phrSession as an unbounded
         * pointer, so the native side may write a result through it.
         */
        @Override
        public int RequestLock(int dwLockFlags, MemorySegment phrSession) {

            try {
                return (int) ITextStoreACP2.VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 5L), this.comObject, dwLockFlags, phrSession);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 6, at byte 48. pdcs points at an 8-byte, 4-aligned block that the callee fills.
         */
        @Override
        public int GetStatus(MemorySegment pdcs) {

            try {
                return (int) ITextStoreACP2.VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 6L), this.comObject, pdcs);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 7, at byte 56. Three ints are followed by two unbounded out-pointers, in the same
         * order as VFUNC7$IMPL.DESC.
         */
        @Override
        public int QueryInsert(int acpTestStart, int acpTestEnd, int cch, MemorySegment pacpResultStart, MemorySegment pacpResultEnd) {

            try {
                return (int) ITextStoreACP2.VFUNC7$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 7L), this.comObject, acpTestStart, acpTestEnd, cch, pacpResultStart, pacpResultEnd);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 8, at byte 64. pSelection points at 16-byte, 4-aligned storage and pcFetched at an
         * unbounded block.
         */
        @Override
        public int GetSelection(int ulIndex, int ulCount, MemorySegment pSelection, MemorySegment pcFetched) {

            try {
                return (int) ITextStoreACP2.VFUNC8$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 8L), this.comObject, ulIndex, ulCount, pSelection, pcFetched);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 9, at byte 72. The layout for pSelection names only 16 bytes, but a downcall passes
         * only the address, so ulCount is not checked against it on the Java side.
         */
        @Override
        public int SetSelection(int ulCount, MemorySegment pSelection) {

            try {
                return (int) ITextStoreACP2.VFUNC9$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 9L), this.comObject, ulCount, pSelection);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 10, at byte 80, with nine arguments after this. The pointer and count arguments
         * alternate exactly as VFUNC10$IMPL.DESC lists them; prgRunInfo is the one typed as an
         * 8-byte block.
         */
        @Override
        public int GetText(int acpStart, int acpEnd, MemorySegment pchPlain, int cchPlainReq, MemorySegment pcchPlainRet, MemorySegment prgRunInfo, int cRunInfoReq, MemorySegment pcRunInfoRet, MemorySegment pacpNext) {

            try {
                return (int) ITextStoreACP2.VFUNC10$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 10L), this.comObject, acpStart, acpEnd, pchPlain, cchPlainReq, pcchPlainRet, prgRunInfo, cRunInfoReq, pcRunInfoRet, pacpNext);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 11, at byte 88. The last argument, pChange, points at a 12-byte, 4-aligned block.
         */
        @Override
        public int SetText(int dwFlags, int acpStart, int acpEnd, MemorySegment pchText, int cch, MemorySegment pChange) {

            try {
                return (int) ITextStoreACP2.VFUNC11$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 11L), this.comObject, dwFlags, acpStart, acpEnd, pchText, cch, pChange);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 12, at byte 96. ppDataObject is a pointer to a pointer, so the callee can store an
         * object address through it.
         */
        @Override
        public int GetFormattedText(int acpStart, int acpEnd, MemorySegment ppDataObject) {

            try {
                return (int) ITextStoreACP2.VFUNC12$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 12L), this.comObject, acpStart, acpEnd, ppDataObject);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 13, at byte 104. Two 16-byte block pointers come before the pointer-to-pointer
         * ppunk.
         */
        @Override
        public int GetEmbedded(int acpPos, MemorySegment rguidService, MemorySegment riid, MemorySegment ppunk) {

            try {
                return (int) ITextStoreACP2.VFUNC13$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 13L), this.comObject, acpPos, rguidService, riid, ppunk);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 14, at byte 112. This is the only method using the 32-byte, 8-aligned layout, for
         * pFormatEtc.
         */
        @Override
        public int QueryInsertEmbedded(MemorySegment pguidService, MemorySegment pFormatEtc, MemorySegment pfInsertable) {

            try {
                return (int) ITextStoreACP2.VFUNC14$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 14L), this.comObject, pguidService, pFormatEtc, pfInsertable);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 15, at byte 120. pDataObject goes as a pointer to a pointer and pChange as a
         * 12-byte block pointer.
         */
        @Override
        public int InsertEmbedded(int dwFlags, int acpStart, int acpEnd, MemorySegment pDataObject, MemorySegment pChange) {

            try {
                return (int) ITextStoreACP2.VFUNC15$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 15L), this.comObject, dwFlags, acpStart, acpEnd, pDataObject, pChange);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 16, at byte 128. The text pointer and its count cch are separate arguments and are
         * passed as given, with nothing tying one to the other here.
         */
        @Override
        public int InsertTextAtSelection(int dwFlags, MemorySegment pchText, int cch, MemorySegment pacpStart, MemorySegment pacpEnd, MemorySegment pChange) {

            try {
                return (int) ITextStoreACP2.VFUNC16$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 16L), this.comObject, dwFlags, pchText, cch, pacpStart, pacpEnd, pChange);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 17, at byte 136. Same shape as slot 16, except that a pointer-to-pointer
         * pDataObject replaces the text pointer and count.
         */
        @Override
        public int InsertEmbeddedAtSelection(int dwFlags, MemorySegment pDataObject, MemorySegment pacpStart, MemorySegment pacpEnd, MemorySegment pChange) {

            try {
                return (int) ITextStoreACP2.VFUNC17$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 17L), this.comObject, dwFlags, pDataObject, pacpStart, pacpEnd, pChange);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 18, at byte 144. cFilterAttrs and paFilterAttrs travel as separate values;
         * paFilterAttrs is typed as 16-byte storage.
         */
        @Override
        public int RequestSupportedAttrs(int dwFlags, int cFilterAttrs, MemorySegment paFilterAttrs) {

            try {
                return (int) ITextStoreACP2.VFUNC18$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 18L), this.comObject, dwFlags, cFilterAttrs, paFilterAttrs);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 19, at byte 152. dwFlags comes last here, unlike RequestSupportedAttrs, so argument
         * order cannot be copied between the two.
         */
        @Override
        public int RequestAttrsAtPosition(int acpPos, int cFilterAttrs, MemorySegment paFilterAttrs, int dwFlags) {

            try {
                return (int) ITextStoreACP2.VFUNC19$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 19L), this.comObject, acpPos, cFilterAttrs, paFilterAttrs, dwFlags);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 20, at byte 160. It has the same descriptor shape as slot 19 but its own
         * VFUNC20$IMPL handle.
         */
        @Override
        public int RequestAttrsTransitioningAtPosition(int acpPos, int cFilterAttrs, MemorySegment paFilterAttrs, int dwFlags) {

            try {
                return (int) ITextStoreACP2.VFUNC20$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 20L), this.comObject, acpPos, cFilterAttrs, paFilterAttrs, dwFlags);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 21, at byte 168. It takes eight arguments, ending in three unbounded out-pointers
         * in the order pacpNext, pfFound, plFoundOffset.
         */
        @Override
        public int FindNextAttrTransition(int acpStart, int acpHalt, int cFilterAttrs, MemorySegment paFilterAttrs, int dwFlags, MemorySegment pacpNext, MemorySegment pfFound, MemorySegment plFoundOffset) {

            try {
                return (int) ITextStoreACP2.VFUNC21$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 21L), this.comObject, acpStart, acpHalt, cFilterAttrs, paFilterAttrs, dwFlags, pacpNext, pfFound, plFoundOffset);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 22, at byte 176. paAttrVals is the only argument using the 48-byte, 8-aligned
         * layout.
         */
        @Override
        public int RetrieveRequestedAttrs(int ulCount, MemorySegment paAttrVals, MemorySegment pcFetched) {

            try {
                return (int) ITextStoreACP2.VFUNC22$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 22L), this.comObject, ulCount, paAttrVals, pcFetched);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 23, at byte 184. pacp is an unbounded out-pointer.
         */
        @Override
        public int GetEndACP(MemorySegment pacp) {

            try {
                return (int) ITextStoreACP2.VFUNC23$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 23L), this.comObject, pacp);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 24, at byte 192. It has the same descriptor shape as slot 23.
         */
        @Override
        public int GetActiveView(MemorySegment pvcView) {

            try {
                return (int) ITextStoreACP2.VFUNC24$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 24L), this.comObject, pvcView);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 25, at byte 200. ptScreen points at an 8-byte, 4-aligned block and sits between two
         * ints.
         */
        @Override
        public int GetACPFromPoint(int vcView, MemorySegment ptScreen, int dwFlags, MemorySegment pacp) {

            try {
                return (int) ITextStoreACP2.VFUNC25$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 25L), this.comObject, vcView, ptScreen, dwFlags, pacp);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 26, at byte 208. prc points at a 16-byte block and pfClipped at an unbounded one.
         */
        @Override
        public int GetTextExt(int vcView, int acpStart, int acpEnd, MemorySegment prc, MemorySegment pfClipped) {

            try {
                return (int) ITextStoreACP2.VFUNC26$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 26L), this.comObject, vcView, acpStart, acpEnd, prc, pfClipped);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Slot 27, at byte 216, the last entry of the 28-slot table.
         */
        @Override
        public int GetScreenExt(int vcView, MemorySegment prc) {

            try {
                return (int) ITextStoreACP2.VFUNC27$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 27L), this.comObject, vcView, prc);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Receiver for the upcall stubs built by create. Each method takes the native this as its
     * first parameter, ignores it and forwards the rest to javaObject. Every object built from one
     * create call therefore reaches the same Java implementation.
     */
    class $UPCALL {

        /**
         * Set once in the private constructor; only create makes instances.
         */
        private final ITextStoreACP2 javaObject;

        private $UPCALL(ITextStoreACP2 javaObject) {
            this.javaObject = javaObject;
        }

        /**
         * Slot 0. The upcall descriptor gives riid a 16-byte segment and ppvObject a one-address
         * segment, so the implementation can store exactly one pointer through ppvObject.
         */
        int QueryInterface(MemorySegment thisObject, MemorySegment riid, MemorySegment ppvObject) {
            return this.javaObject.QueryInterface(riid, ppvObject);
        }

        /**
         * Slots 1 and 2, here and in Release, return javaObject's own counts. The lifetime of the
         * native object is still governed by the arena passed to create, not by these counts.
         */
        int AddRef(MemorySegment thisObject) {
            return this.javaObject.AddRef();
        }

        int Release(MemorySegment thisObject) {
            return this.javaObject.Release();
        }

        /**
         * The methods from here on are reached only through native calls. An exception escaping
         * any of them terminates the JVM, because upcall stubs do not propagate exceptions, so
         * implementations should report failure by returning a status code instead.
         */
        int AdviseSink(MemorySegment thisObject, MemorySegment riid, MemorySegment punk, int dwMask) {
            return this.javaObject.AdviseSink(riid, punk, dwMask);
        }

        int UnadviseSink(MemorySegment thisObject, MemorySegment punk) {
            return this.javaObject.UnadviseSink(punk);
        }

        /**
         * phrSession arrives as an unbounded segment, so writing the result int at offset 0 needs
         * no reinterpret.
         */
        int RequestLock(MemorySegment thisObject, int dwLockFlags, MemorySegment phrSession) {
            return this.javaObject.RequestLock(dwLockFlags, phrSession);
        }

        /**
         * pdcs arrives as an 8-byte segment; writing beyond byte 8 throws, and the throw ends the
         * process as described above.
         */
        int GetStatus(MemorySegment thisObject, MemorySegment pdcs) {
            return this.javaObject.GetStatus(pdcs);
        }

        int QueryInsert(MemorySegment thisObject, int acpTestStart, int acpTestEnd, int cch, MemorySegment pacpResultStart, MemorySegment pacpResultEnd) {
            return this.javaObject.QueryInsert(acpTestStart, acpTestEnd, cch, pacpResultStart, pacpResultEnd);
        }

        /**
         * pSelection arrives sized to 16 bytes. Entries beyond the first of ulCount entries are
         * reachable only after reinterpreting it to a larger size.
         */
        int GetSelection(MemorySegment thisObject, int ulIndex, int ulCount, MemorySegment pSelection, MemorySegment pcFetched) {
            return this.javaObject.GetSelection(ulIndex, ulCount, pSelection, pcFetched);
        }

        /**
         * Same 16-byte limit on pSelection as in GetSelection, whatever ulCount the caller passes.
         */
        int SetSelection(MemorySegment thisObject, int ulCount, MemorySegment pSelection) {
            return this.javaObject.SetSelection(ulCount, pSelection);
        }

        /**
         * pchPlain, pcchPlainRet, pcRunInfoRet and pacpNext arrive unbounded, while prgRunInfo
         * arrives as an 8-byte segment. Filling more than 8 bytes of run data therefore needs a
         * reinterpret first.
         */
        int GetText(MemorySegment thisObject, int acpStart, int acpEnd, MemorySegment pchPlain, int cchPlainReq, MemorySegment pcchPlainRet, MemorySegment prgRunInfo, int cRunInfoReq, MemorySegment pcRunInfoRet, MemorySegment pacpNext) {
            return this.javaObject.GetText(acpStart, acpEnd, pchPlain, cchPlainReq, pcchPlainRet, prgRunInfo, cRunInfoReq, pcRunInfoRet, pacpNext);
        }

        /**
         * pChange arrives as a 12-byte segment, and pchText is unbounded. The Java side must use
         * cch to know how much text to read.
         */
        int SetText(MemorySegment thisObject, int dwFlags, int acpStart, int acpEnd, MemorySegment pchText, int cch, MemorySegment pChange) {
            return this.javaObject.SetText(dwFlags, acpStart, acpEnd, pchText, cch, pChange);
        }

        /**
         * ppDataObject allows writing one address at offset 0.
         */
        int GetFormattedText(MemorySegment thisObject, int acpStart, int acpEnd, MemorySegment ppDataObject) {
            return this.javaObject.GetFormattedText(acpStart, acpEnd, ppDataObject);
        }

        /**
         * rguidService and riid each arrive as 16-byte segments; ppunk holds one address.
         */
        int GetEmbedded(MemorySegment thisObject, int acpPos, MemorySegment rguidService, MemorySegment riid, MemorySegment ppunk) {
            return this.javaObject.GetEmbedded(acpPos, rguidService, riid, ppunk);
        }

        /**
         * pFormatEtc arrives as a 32-byte segment and pfInsertable as an unbounded one.
         */
        int QueryInsertEmbedded(MemorySegment thisObject, MemorySegment pguidService, MemorySegment pFormatEtc, MemorySegment pfInsertable) {
            return this.javaObject.QueryInsertEmbedded(pguidService, pFormatEtc, pfInsertable);
        }

        /**
         * pDataObject arrives as a one-address segment and pChange as a 12-byte one.
         */
        int InsertEmbedded(MemorySegment thisObject, int dwFlags, int acpStart, int acpEnd, MemorySegment pDataObject, MemorySegment pChange) {
            return this.javaObject.InsertEmbedded(dwFlags, acpStart, acpEnd, pDataObject, pChange);
        }

        /**
         * Three unbounded pointers are followed by a 12-byte pChange, as in descriptors[16].
         */
        int InsertTextAtSelection(MemorySegment thisObject, int dwFlags, MemorySegment pchText, int cch, MemorySegment pacpStart, MemorySegment pacpEnd, MemorySegment pChange) {
            return this.javaObject.InsertTextAtSelection(dwFlags, pchText, cch, pacpStart, pacpEnd, pChange);
        }

        /**
         * The shape matches InsertTextAtSelection except that pDataObject is a one-address
         * segment.
         */
        int InsertEmbeddedAtSelection(MemorySegment thisObject, int dwFlags, MemorySegment pDataObject, MemorySegment pacpStart, MemorySegment pacpEnd, MemorySegment pChange) {
            return this.javaObject.InsertEmbeddedAtSelection(dwFlags, pDataObject, pacpStart, pacpEnd, pChange);
        }

        /**
         * paFilterAttrs arrives as 16 bytes, so filters beyond the first need reinterpret,
         * whatever cFilterAttrs is.
         */
        int RequestSupportedAttrs(MemorySegment thisObject, int dwFlags, int cFilterAttrs, MemorySegment paFilterAttrs) {
            return this.javaObject.RequestSupportedAttrs(dwFlags, cFilterAttrs, paFilterAttrs);
        }

        /**
         * Parameter order here, with dwFlags last, must match descriptors[19] exactly, or
         * findVirtual fails when HANDLES is built.
         */
        int RequestAttrsAtPosition(MemorySegment thisObject, int acpPos, int cFilterAttrs, MemorySegment paFilterAttrs, int dwFlags) {
            return this.javaObject.RequestAttrsAtPosition(acpPos, cFilterAttrs, paFilterAttrs, dwFlags);
        }

        /**
         * Has the same signature as RequestAttrsAtPosition; the two are told apart only by slot,
         * 19 versus 20.
         */
        int RequestAttrsTransitioningAtPosition(MemorySegment thisObject, int acpPos, int cFilterAttrs, MemorySegment paFilterAttrs, int dwFlags) {
            return this.javaObject.RequestAttrsTransitioningAtPosition(acpPos, cFilterAttrs, paFilterAttrs, dwFlags);
        }

        /**
         * The three trailing out-pointers arrive unbounded, so writing at offset 0 of each needs
         * no resizing.
         */
        int FindNextAttrTransition(MemorySegment thisObject, int acpStart, int acpHalt, int cFilterAttrs, MemorySegment paFilterAttrs, int dwFlags, MemorySegment pacpNext, MemorySegment pfFound, MemorySegment plFoundOffset) {
            return this.javaObject.FindNextAttrTransition(acpStart, acpHalt, cFilterAttrs, paFilterAttrs, dwFlags, pacpNext, pfFound, plFoundOffset);
        }

        /**
         * paAttrVals arrives as 48 bytes. Returning more than that in ulCount entries requires
         * reinterpret before writing.
         */
        int RetrieveRequestedAttrs(MemorySegment thisObject, int ulCount, MemorySegment paAttrVals, MemorySegment pcFetched) {
            return this.javaObject.RetrieveRequestedAttrs(ulCount, paAttrVals, pcFetched);
        }

        /**
         * pacp and, in GetActiveView, pvcView arrive unbounded.
         */
        int GetEndACP(MemorySegment thisObject, MemorySegment pacp) {
            return this.javaObject.GetEndACP(pacp);
        }

        int GetActiveView(MemorySegment thisObject, MemorySegment pvcView) {
            return this.javaObject.GetActiveView(pvcView);
        }

        /**
         * ptScreen arrives as an 8-byte segment that can be read at offsets 0 and 4 as ints.
         */
        int GetACPFromPoint(MemorySegment thisObject, int vcView, MemorySegment ptScreen, int dwFlags, MemorySegment pacp) {
            return this.javaObject.GetACPFromPoint(vcView, ptScreen, dwFlags, pacp);
        }

        /**
         * prc arrives as a 16-byte segment and pfClipped unbounded.
         */
        int GetTextExt(MemorySegment thisObject, int vcView, int acpStart, int acpEnd, MemorySegment prc, MemorySegment pfClipped) {
            return this.javaObject.GetTextExt(vcView, acpStart, acpEnd, prc, pfClipped);
        }

        /**
         * Slot 27. prc is the same 16-byte segment as in GetTextExt.
         */
        int GetScreenExt(MemorySegment thisObject, int vcView, MemorySegment prc) {
            return this.javaObject.GetScreenExt(vcView, prc);
        }
    }

    /**
     * Each VFUNCn$IMPL class holds one slot's descriptor and handle. Because a nested class is
     * initialized on first use, a slot's handle is linked only when its proxy method is first
     * called; a descriptor error therefore shows up then, wrapped as ExceptionInInitializerError
     * inside the RuntimeException.
     */
    class VFUNC3$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                ADDRESS$STRUCT_16_4,
                ADDRESS$ADDRESS,
                JAVA_INT);

        /**
         * downcallHandle with no address gives a handle whose leading parameter is the function
         * address. That is why $DOWNCALL passes vtableFunc's result before the object pointer.
         */
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 4: the object pointer and one pointer to a pointer.
     */
    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                ADDRESS$ADDRESS);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 5: an int flag and an unbounded out-pointer.
     */
    class VFUNC5$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$UNKNOWN_SIZE);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 6: one pointer to an 8-byte, 4-aligned block.
     */
    class VFUNC6$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                ADDRESS$STRUCT_8_4);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 7: three ints, then two unbounded out-pointers.
     */
    class VFUNC7$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                JAVA_INT,
                JAVA_INT,
                ADDRESS$UNKNOWN_SIZE,
                ADDRESS$UNKNOWN_SIZE);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 8: two ints, a 16-byte block pointer, then an unbounded count pointer.
     */
    class VFUNC8$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                JAVA_INT,
                ADDRESS$STRUCT_16_4,
                ADDRESS$UNKNOWN_SIZE);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 9: a count, then a 16-byte block pointer.
     */
    class VFUNC9$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$STRUCT_16_4);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 10: the longest signature here, ten parameters after the return type, with ints at
     * positions 2, 3, 5 and 8 counting the object as 1.
     */
    class VFUNC10$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                JAVA_INT,
                ADDRESS$UNKNOWN_SIZE,
                JAVA_INT,
                ADDRESS$UNKNOWN_SIZE,
                ADDRESS$STRUCT_8_4,
                JAVA_INT,
                ADDRESS$UNKNOWN_SIZE,
                ADDRESS$UNKNOWN_SIZE);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 11: three ints, the text pointer, its count, and the 12-byte change block pointer.
     */
    class VFUNC11$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                JAVA_INT,
                JAVA_INT,
                ADDRESS$UNKNOWN_SIZE,
                JAVA_INT,
                ADDRESS$STRUCT_12_4);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 12: two ints, then a pointer to a pointer.
     */
    class VFUNC12$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                JAVA_INT,
                ADDRESS$ADDRESS);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 13: an int, two 16-byte block pointers, then a pointer to a pointer.
     */
    class VFUNC13$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$STRUCT_16_4,
                ADDRESS$STRUCT_16_4,
                ADDRESS$ADDRESS);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 14: 16-byte, 32-byte, then unbounded pointer targets.
     */
    class VFUNC14$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                ADDRESS$STRUCT_16_4,
                ADDRESS$STRUCT_32_8,
                ADDRESS$UNKNOWN_SIZE);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 15: three ints, a pointer to a pointer, then a 12-byte block pointer.
     */
    class VFUNC15$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                JAVA_INT,
                JAVA_INT,
                ADDRESS$ADDRESS,
                ADDRESS$STRUCT_12_4);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 16: int, pointer, int, two unbounded pointers, then a 12-byte block pointer.
     */
    class VFUNC16$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$UNKNOWN_SIZE,
                JAVA_INT,
                ADDRESS$UNKNOWN_SIZE,
                ADDRESS$UNKNOWN_SIZE,
                ADDRESS$STRUCT_12_4);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 17: int, pointer to pointer, two unbounded pointers, then a 12-byte block pointer.
     */
    class VFUNC17$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$ADDRESS,
                ADDRESS$UNKNOWN_SIZE,
                ADDRESS$UNKNOWN_SIZE,
                ADDRESS$STRUCT_12_4);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 18: two ints, then a 16-byte block pointer.
     */
    class VFUNC18$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                JAVA_INT,
                ADDRESS$STRUCT_16_4);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 19: two ints, a 16-byte block pointer, then a trailing int.
     */
    class VFUNC19$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                JAVA_INT,
                ADDRESS$STRUCT_16_4,
                JAVA_INT);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 20 repeats slot 19's descriptor; its handle is still kept separate so that each slot
     * links on its own.
     */
    class VFUNC20$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                JAVA_INT,
                ADDRESS$STRUCT_16_4,
                JAVA_INT);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 21: three ints, a 16-byte block pointer, an int, then three unbounded pointers.
     */
    class VFUNC21$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                JAVA_INT,
                JAVA_INT,
                ADDRESS$STRUCT_16_4,
                JAVA_INT,
                ADDRESS$UNKNOWN_SIZE,
                ADDRESS$UNKNOWN_SIZE,
                ADDRESS$UNKNOWN_SIZE);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 22: an int, a 48-byte block pointer, then an unbounded count pointer.
     */
    class VFUNC22$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$STRUCT_48_8,
                ADDRESS$UNKNOWN_SIZE);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 23, and slot 24 below, take one unbounded out-pointer.
     */
    class VFUNC23$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                ADDRESS$UNKNOWN_SIZE);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    class VFUNC24$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                ADDRESS$UNKNOWN_SIZE);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 25: int, 8-byte block pointer, int, then an unbounded pointer.
     */
    class VFUNC25$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$STRUCT_8_4,
                JAVA_INT,
                ADDRESS$UNKNOWN_SIZE);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 26: three ints, a 16-byte block pointer, then an unbounded pointer.
     */
    class VFUNC26$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                JAVA_INT,
                JAVA_INT,
                ADDRESS$STRUCT_16_4,
                ADDRESS$UNKNOWN_SIZE);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Slot 27: an int, then a 16-byte block pointer.
     */
    class VFUNC27$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JAVA_INT,
                ITextStoreACP2$ADDRESS_LAYOUT,
                JAVA_INT,
                ADDRESS$STRUCT_16_4);

        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }

    /**
     * Holds the per-slot upcall descriptors and the $UPCALL method handles that create pairs by
     * index. Both arrays are filled once, when the class is first used.
     */
    class $UPCALL_IMPL {
        /**
         * DESCRIPTORS must be declared before HANDLES. Static fields initialize in textual order,
         * and createHandles reads DESCRIPTORS; with the order swapped it would see null and fail.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
        private static final MethodHandle[] HANDLES = createHandles();


        /**
         * These mirror the VFUNCn$IMPL descriptors, except that the first parameter is plain
         * ADDRESS. The native this therefore arrives as a zero-length segment, which is harmless
         * since $UPCALL ignores it. Indices 0 to 2 have no downcall counterpart here.
         */
        private static FunctionDescriptor[] createDescriptors() {
            var descriptors = new FunctionDescriptor[28];

            // Slot 0 matches $UPCALL.QueryInterface: this, a 16-byte block pointer, and a pointer
            // to a pointer.
            descriptors[0] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$STRUCT_16_4,
                    ADDRESS$ADDRESS);

            // Slots 1 and 2 take only the this pointer and return an int.
            descriptors[1] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS);

            descriptors[2] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS);

            // From slot 3 on, each entry repeats the parameter list of the matching VFUNCn$IMPL
            // descriptor after the plain this address.
            descriptors[3] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$STRUCT_16_4,
                    ADDRESS$ADDRESS,
                    JAVA_INT);

            descriptors[4] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$ADDRESS);

            descriptors[5] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    ADDRESS$UNKNOWN_SIZE);

            descriptors[6] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$STRUCT_8_4);

            descriptors[7] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    JAVA_INT,
                    JAVA_INT,
                    ADDRESS$UNKNOWN_SIZE,
                    ADDRESS$UNKNOWN_SIZE);

            descriptors[8] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    JAVA_INT,
                    ADDRESS$STRUCT_16_4,
                    ADDRESS$UNKNOWN_SIZE);

            descriptors[9] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    ADDRESS$STRUCT_16_4);

            descriptors[10] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    JAVA_INT,
                    ADDRESS$UNKNOWN_SIZE,
                    JAVA_INT,
                    ADDRESS$UNKNOWN_SIZE,
                    ADDRESS$STRUCT_8_4,
                    JAVA_INT,
                    ADDRESS$UNKNOWN_SIZE,
                    ADDRESS$UNKNOWN_SIZE);

            descriptors[11] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    JAVA_INT,
                    JAVA_INT,
                    ADDRESS$UNKNOWN_SIZE,
                    JAVA_INT,
                    ADDRESS$STRUCT_12_4);

            descriptors[12] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    JAVA_INT,
                    ADDRESS$ADDRESS);

            descriptors[13] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    ADDRESS$STRUCT_16_4,
                    ADDRESS$STRUCT_16_4,
                    ADDRESS$ADDRESS);

            descriptors[14] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$STRUCT_16_4,
                    ADDRESS$STRUCT_32_8,
                    ADDRESS$UNKNOWN_SIZE);

            descriptors[15] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    JAVA_INT,
                    JAVA_INT,
                    ADDRESS$ADDRESS,
                    ADDRESS$STRUCT_12_4);

            descriptors[16] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    ADDRESS$UNKNOWN_SIZE,
                    JAVA_INT,
                    ADDRESS$UNKNOWN_SIZE,
                    ADDRESS$UNKNOWN_SIZE,
                    ADDRESS$STRUCT_12_4);

            descriptors[17] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    ADDRESS$ADDRESS,
                    ADDRESS$UNKNOWN_SIZE,
                    ADDRESS$UNKNOWN_SIZE,
                    ADDRESS$STRUCT_12_4);

            descriptors[18] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    JAVA_INT,
                    ADDRESS$STRUCT_16_4);

            descriptors[19] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    JAVA_INT,
                    ADDRESS$STRUCT_16_4,
                    JAVA_INT);

            descriptors[20] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    JAVA_INT,
                    ADDRESS$STRUCT_16_4,
                    JAVA_INT);

            descriptors[21] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    JAVA_INT,
                    JAVA_INT,
                    ADDRESS$STRUCT_16_4,
                    JAVA_INT,
                    ADDRESS$UNKNOWN_SIZE,
                    ADDRESS$UNKNOWN_SIZE,
                    ADDRESS$UNKNOWN_SIZE);

            descriptors[22] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    ADDRESS$STRUCT_48_8,
                    ADDRESS$UNKNOWN_SIZE);

            descriptors[23] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$UNKNOWN_SIZE);

            descriptors[24] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    ADDRESS$UNKNOWN_SIZE);

            descriptors[25] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    ADDRESS$STRUCT_8_4,
                    JAVA_INT,
                    ADDRESS$UNKNOWN_SIZE);

            descriptors[26] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    JAVA_INT,
                    JAVA_INT,
                    ADDRESS$STRUCT_16_4,
                    ADDRESS$UNKNOWN_SIZE);

            descriptors[27] = FunctionDescriptor.of(
                    JAVA_INT,
                    ADDRESS,
                    JAVA_INT,
                    ADDRESS$STRUCT_16_4);


            return descriptors;
        }


        /**
         * Each handle is found by name with the method type derived from its descriptor, where int
         * maps to int and every address layout maps to MemorySegment. A $UPCALL method whose Java
         * signature differs from its descriptor makes findVirtual throw here.
         */
        private static MethodHandle[] createHandles() {
            try {
                // A lookup from this nested class can see $UPCALL's package-private methods, since
                // both are in the same package.
                var lookup = MethodHandles.lookup();
                var handles = new MethodHandle[28];

                // findVirtual returns a handle that takes the $UPCALL receiver first. create
                // removes that parameter with bindTo before making the stub.
                handles[0] = lookup.findVirtual(
                        $UPCALL.class,
                        "QueryInterface",
                        DESCRIPTORS[0].toMethodType());

                handles[1] = lookup.findVirtual(
                        $UPCALL.class,
                        "AddRef",
                        DESCRIPTORS[1].toMethodType());

                handles[2] = lookup.findVirtual(
                        $UPCALL.class,
                        "Release",
                        DESCRIPTORS[2].toMethodType());

                handles[3] = lookup.findVirtual(
                        $UPCALL.class,
                        "AdviseSink",
                        DESCRIPTORS[3].toMethodType());

                handles[4] = lookup.findVirtual(
                        $UPCALL.class,
                        "UnadviseSink",
                        DESCRIPTORS[4].toMethodType());

                handles[5] = lookup.findVirtual(
                        $UPCALL.class,
                        "RequestLock",
                        DESCRIPTORS[5].toMethodType());

                handles[6] = lookup.findVirtual(
                        $UPCALL.class,
                        "GetStatus",
                        DESCRIPTORS[6].toMethodType());

                handles[7] = lookup.findVirtual(
                        $UPCALL.class,
                        "QueryInsert",
                        DESCRIPTORS[7].toMethodType());

                handles[8] = lookup.findVirtual(
                        $UPCALL.class,
                        "GetSelection",
                        DESCRIPTORS[8].toMethodType());

                handles[9] = lookup.findVirtual(
                        $UPCALL.class,
                        "SetSelection",
                        DESCRIPTORS[9].toMethodType());

                handles[10] = lookup.findVirtual(
                        $UPCALL.class,
                        "GetText",
                        DESCRIPTORS[10].toMethodType());

                handles[11] = lookup.findVirtual(
                        $UPCALL.class,
                        "SetText",
                        DESCRIPTORS[11].toMethodType());

                handles[12] = lookup.findVirtual(
                        $UPCALL.class,
                        "GetFormattedText",
                        DESCRIPTORS[12].toMethodType());

                handles[13] = lookup.findVirtual(
                        $UPCALL.class,
                        "GetEmbedded",
                        DESCRIPTORS[13].toMethodType());

                handles[14] = lookup.findVirtual(
                        $UPCALL.class,
                        "QueryInsertEmbedded",
                        DESCRIPTORS[14].toMethodType());

                handles[15] = lookup.findVirtual(
                        $UPCALL.class,
                        "InsertEmbedded",
                        DESCRIPTORS[15].toMethodType());

                handles[16] = lookup.findVirtual(
                        $UPCALL.class,
                        "InsertTextAtSelection",
                        DESCRIPTORS[16].toMethodType());

                handles[17] = lookup.findVirtual(
                        $UPCALL.class,
                        "InsertEmbeddedAtSelection",
                        DESCRIPTORS[17].toMethodType());

                handles[18] = lookup.findVirtual(
                        $UPCALL.class,
                        "RequestSupportedAttrs",
                        DESCRIPTORS[18].toMethodType());

                handles[19] = lookup.findVirtual(
                        $UPCALL.class,
                        "RequestAttrsAtPosition",
                        DESCRIPTORS[19].toMethodType());

                handles[20] = lookup.findVirtual(
                        $UPCALL.class,
                        "RequestAttrsTransitioningAtPosition",
                        DESCRIPTORS[20].toMethodType());

                handles[21] = lookup.findVirtual(
                        $UPCALL.class,
                        "FindNextAttrTransition",
                        DESCRIPTORS[21].toMethodType());

                handles[22] = lookup.findVirtual(
                        $UPCALL.class,
                        "RetrieveRequestedAttrs",
                        DESCRIPTORS[22].toMethodType());

                handles[23] = lookup.findVirtual(
                        $UPCALL.class,
                        "GetEndACP",
                        DESCRIPTORS[23].toMethodType());

                handles[24] = lookup.findVirtual(
                        $UPCALL.class,
                        "GetActiveView",
                        DESCRIPTORS[24].toMethodType());

                handles[25] = lookup.findVirtual(
                        $UPCALL.class,
                        "GetACPFromPoint",
                        DESCRIPTORS[25].toMethodType());

                handles[26] = lookup.findVirtual(
                        $UPCALL.class,
                        "GetTextExt",
                        DESCRIPTORS[26].toMethodType());

                handles[27] = lookup.findVirtual(
                        $UPCALL.class,
                        "GetScreenExt",
                        DESCRIPTORS[27].toMethodType());

                return handles;
            } catch (ReflectiveOperationException e) {
                // Any lookup failure becomes an unchecked exception during class initialization,
                // so the first create call fails and none of the handles is usable.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Holds the interface identifier as a 16-byte native segment built once per class load.
     */
    class $IID$ITextStoreACP2 {

        /**
         * An automatic arena frees memory only once its segments are unreachable. The static
         * IID$SEG keeps this one alive for as long as the class is loaded.
         */
        private static final Arena ARENA = Arena.ofAuto();

        /**
         * Allocates 16 bytes at 8-byte alignment and stores the two longs at offsets 0 and 8 in
         * native byte order. The byte layout therefore depends on the platform's endianness, not
         * just on the two values.
         */
        private static MemorySegment createGuid(long v1, long v2) {
            var seg = ARENA.allocate(16, 8);
            seg.set(JAVA_LONG, 0, v1);
            seg.set(JAVA_LONG, 8, v2);
            return seg;
        }

        /**
         * Built during class initialization and shared by every iid() call.
         */
        private static final MemorySegment IID$SEG = createGuid(5444112961585731743L, 2256207305767886779L);
    }
}
