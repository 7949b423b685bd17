/*
 * Gives offset-based access to a native struct held in a MemorySegment. LAYOUT fixes the field
 * order and sizes, and each field has an $offset method plus a getter and setter that read or
 * write at that fixed byte position. Scalar fields go through seg.get and seg.set. The embedded
 * guid, tdescAlias and idldescType are handed out as slices of the caller's segment and written by
 * byte copies. allocate, allocateArray and elementAsSlice create and index struct-sized blocks
 * using the layout's size and alignment, and no state exists beyond the immutable layouts.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

import tech.dalderen.msctf.system.Guid;

public class TYPEATTR {
    /**
     * The pointer's target is declared as Long.MAX_VALUE bytes. A pointer read through this layout
     * therefore comes back as a segment with no practical size bound instead of a zero-length one,
     * so callers can read the pointed-to data without resizing it first. The real extent of that
     * data is not checked here.
     */
    private static final AddressLayout ADDRESS_UNKNOWN_SIZE = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    /**
     * The member order here must agree with the hard-coded numbers in the $offset methods, which
     * are not computed from this layout. Inserting or resizing a member shifts every later field,
     * and those offsets would need updating by hand. structLayout inserts no padding and rejects a
     * member that is not on its alignment, so each member must already land aligned, as the 8-byte
     * pointer at 32 and tdescAlias at 64 do.
     */
    private static final GroupLayout LAYOUT = MemoryLayout.structLayout(
            Guid.layout().withName("guid"),
            ValueLayout.JAVA_INT.withName("lcid"),
            ValueLayout.JAVA_INT.withName("dwReserved"),
            ValueLayout.JAVA_INT.withName("memidConstructor"),
            ValueLayout.JAVA_INT.withName("memidDestructor"),
            ADDRESS_UNKNOWN_SIZE.withName("lpstrSchema"),
            ValueLayout.JAVA_INT.withName("cbSizeInstance"),
            ValueLayout.JAVA_INT.withName("typekind"),
            ValueLayout.JAVA_SHORT.withName("cFuncs"),
            ValueLayout.JAVA_SHORT.withName("cVars"),
            ValueLayout.JAVA_SHORT.withName("cImplTypes"),
            ValueLayout.JAVA_SHORT.withName("cbSizeVft"),
            ValueLayout.JAVA_SHORT.withName("cbAlignment"),
            ValueLayout.JAVA_SHORT.withName("wTypeFlags"),
            ValueLayout.JAVA_SHORT.withName("wMajorVerNum"),
            ValueLayout.JAVA_SHORT.withName("wMinorVerNum"),
            TYPEDESC.layout().withName("tdescAlias"),
            IDLDESC.layout().withName("idldescType"));
    private TYPEATTR() {
    }
    public static GroupLayout layout() {
        return LAYOUT;
    }

    /**
     * The size includes the trailing idldescType member, whose size comes from IDLDESC, so the
     * result is 80 plus IDLDESC.sizeof().
     */
    public static long sizeof() {
        return layout().byteSize();
    }

    public static long guid$offset() {
        return 0L;
    }

    /**
     * Returns a 16-byte view into seg at offset 0, not a copy, so writes to the result change the
     * struct. asSlice with alignment 4 throws if that part of seg is not 4-byte aligned.
     */
    public static MemorySegment guid(MemorySegment seg) {
        return seg.asSlice(guid$offset(), 16L, 4L);
    }

    /**
     * Copies exactly 16 bytes from the start of value into the struct. value must hold at least 16
     * bytes or the copy throws, and any bytes past those 16 are ignored.
     */
    public static void guid(MemorySegment seg, MemorySegment value) {
        MemorySegment.copy(value, 0L, seg, guid$offset(), 16L);
    }

    public static long lcid$offset() {
        return 16L;
    }

    public static int lcid(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_INT, lcid$offset());
    }

    public static void lcid(MemorySegment seg, int value) {
        seg.set(ValueLayout.JAVA_INT, lcid$offset(), value);
    }

    public static long dwReserved$offset() {
        return 20L;
    }

    public static int dwReserved(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_INT, dwReserved$offset());
    }

    public static void dwReserved(MemorySegment seg, int value) {
        seg.set(ValueLayout.JAVA_INT, dwReserved$offset(), value);
    }

    public static long memidConstructor$offset() {
        return 24L;
    }

    public static int memidConstructor(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_INT, memidConstructor$offset());
    }

    public static void memidConstructor(MemorySegment seg, int value) {
        seg.set(ValueLayout.JAVA_INT, memidConstructor$offset(), value);
    }

    public static long memidDestructor$offset() {
        return 28L;
    }

    public static int memidDestructor(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_INT, memidDestructor$offset());
    }

    public static void memidDestructor(MemorySegment seg, int value) {
        seg.set(ValueLayout.JAVA_INT, memidDestructor$offset(), value);
    }

    public static long lpstrSchema$offset() {
        return 32L;
    }

    public static MemorySegment lpstrSchema(MemorySegment seg) {
        return seg.get(ADDRESS_UNKNOWN_SIZE, lpstrSchema$offset());
    }

    /**
     * Stores only the address of value and does not copy the pointed-to memory, so that memory
     * must stay alive as long as native code reads this field.
     */
    public static void lpstrSchema(MemorySegment seg, MemorySegment value) {
        seg.set(ADDRESS_UNKNOWN_SIZE, lpstrSchema$offset(), value);
    }

    public static long cbSizeInstance$offset() {
        return 40L;
    }

    public static int cbSizeInstance(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_INT, cbSizeInstance$offset());
    }

    public static void cbSizeInstance(MemorySegment seg, int value) {
        seg.set(ValueLayout.JAVA_INT, cbSizeInstance$offset(), value);
    }

    public static long typekind$offset() {
        return 44L;
    }

    public static int typekind(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_INT, typekind$offset());
    }

    public static void typekind(MemorySegment seg, int value) {
        seg.set(ValueLayout.JAVA_INT, typekind$offset(), value);
    }

    /**
     * The eight 2-byte fields from here run back to back at 48, 50 and so on up to 62, filling
     * exactly the 16 bytes before tdescAlias at 64.
     */
    public static long cFuncs$offset() {
        return 48L;
    }

    /**
     * Java short is signed, so a stored value above 32767 reads back negative; mask with 0xFFFF to
     * treat it as an unsigned count.
     */
    public static short cFuncs(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_SHORT, cFuncs$offset());
    }

    public static void cFuncs(MemorySegment seg, short value) {
        seg.set(ValueLayout.JAVA_SHORT, cFuncs$offset(), value);
    }

    public static long cVars$offset() {
        return 50L;
    }

    public static short cVars(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_SHORT, cVars$offset());
    }

    public static void cVars(MemorySegment seg, short value) {
        seg.set(ValueLayout.JAVA_SHORT, cVars$offset(), value);
    }

    public static long cImplTypes$offset() {
        return 52L;
    }

    public static short cImplTypes(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_SHORT, cImplTypes$offset());
    }

    public static void cImplTypes(MemorySegment seg, short value) {
        seg.set(ValueLayout.JAVA_SHORT, cImplTypes$offset(), value);
    }

    public static long cbSizeVft$offset() {
        return 54L;
    }

    public static short cbSizeVft(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_SHORT, cbSizeVft$offset());
    }

    public static void cbSizeVft(MemorySegment seg, short value) {
        seg.set(ValueLayout.JAVA_SHORT, cbSizeVft$offset(), value);
    }

    public static long cbAlignment$offset() {
        return 56L;
    }

    public static short cbAlignment(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_SHORT, cbAlignment$offset());
    }

    public static void cbAlignment(MemorySegment seg, short value) {
        seg.set(ValueLayout.JAVA_SHORT, cbAlignment$offset(), value);
    }

    public static long wTypeFlags$offset() {
        return 58L;
    }

    public static short wTypeFlags(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_SHORT, wTypeFlags$offset());
    }

    public static void wTypeFlags(MemorySegment seg, short value) {
        seg.set(ValueLayout.JAVA_SHORT, wTypeFlags$offset(), value);
    }

    public static long wMajorVerNum$offset() {
        return 60L;
    }

    public static short wMajorVerNum(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_SHORT, wMajorVerNum$offset());
    }

    public static void wMajorVerNum(MemorySegment seg, short value) {
        seg.set(ValueLayout.JAVA_SHORT, wMajorVerNum$offset(), value);
    }

    public static long wMinorVerNum$offset() {
        return 62L;
    }

    public static short wMinorVerNum(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_SHORT, wMinorVerNum$offset());
    }

    public static void wMinorVerNum(MemorySegment seg, short value) {
        seg.set(ValueLayout.JAVA_SHORT, wMinorVerNum$offset(), value);
    }

    /**
     * The last short ends at 64, which is already a multiple of TYPEDESC's 8-byte alignment, so no
     * gap comes before this member.
     */
    public static long tdescAlias$offset() {
        return 64L;
    }

    /**
     * Like guid, this returns a live view whose size and alignment come from TYPEDESC's own
     * layout. Passing it to TYPEDESC accessors therefore reads and writes the embedded struct in
     * place.
     */
    public static MemorySegment tdescAlias(MemorySegment seg) {
        return seg.asSlice(tdescAlias$offset(), TYPEDESC.sizeof(), TYPEDESC.layout().byteAlignment());
    }

    public static void tdescAlias(MemorySegment seg, MemorySegment value) {
        MemorySegment.copy(value, 0L, seg, tdescAlias$offset(), TYPEDESC.sizeof());
    }

    /**
     * 80 is 64 plus the 16 bytes of TYPEDESC: its 8-byte union, the 2-byte vt and 6 bytes of
     * padding.
     */
    public static long idldescType$offset() {
        return 80L;
    }

    public static MemorySegment idldescType(MemorySegment seg) {
        return seg.asSlice(idldescType$offset(), IDLDESC.sizeof(), IDLDESC.layout().byteAlignment());
    }

    /**
     * Copies IDLDESC.sizeof() bytes from the start of value, so a shorter value makes the copy
     * throw.
     */
    public static void idldescType(MemorySegment seg, MemorySegment value) {
        MemorySegment.copy(value, 0L, seg, idldescType$offset(), IDLDESC.sizeof());
    }

    /**
     * Allocates one struct with the layout's size and alignment; whether the memory starts zeroed
     * depends on the allocator passed in.
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }

    /**
     * The start is computed as sizeof() times index, so index 2 begins at twice the struct size.
     * No alignment is passed, so the slice gets no alignment check. An index past the end of array
     * makes asSlice throw IndexOutOfBoundsException.
     */
    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice(layout().byteSize() * index,
                layout().byteSize());
    }

    /**
     * Reserves elementCount structs back to back with no gap between them, aligned like a single
     * struct, which is the spacing elementAsSlice relies on.
     */
    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(layout().byteSize() * elementCount, layout().byteAlignment());
    }
}
