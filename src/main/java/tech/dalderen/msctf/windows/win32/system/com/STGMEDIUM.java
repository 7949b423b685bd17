/*
 * Maps a 24-byte native record onto a MemorySegment: an int at 0, four bytes of padding, an 8-byte
 * union at 8 and a pointer at 16. Every union accessor reads or writes the same eight bytes, so
 * setting one member replaces the value seen by all the others, and nothing here records which
 * member was last stored. Each accessor takes the whole record segment, including those whose
 * parameter is named union, because their offset 8 is counted from the start of the record. The
 * class holds no state; allocate and allocateArray supply the memory.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class STGMEDIUM {
    /**
     * Pointer layout whose target is a single address, so a pointer read through it comes back as
     * a segment just large enough to read one more address from offset 0.
     */
    private static final AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);

    /**
     * Pointer layout with a Long.MAX_VALUE-byte target, letting callers read the pointed-to bytes
     * without reinterpret; the reader must find the real extent of that data.
     */
    private static final AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));

    /**
     * The padding after tymed puts the union at 8 so its pointers stay 8-aligned; the union is as
     * large as one pointer, which places pUnkForRelease at 16.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        ValueLayout.JAVA_INT.withName("tymed"),
        MemoryLayout.paddingLayout(4),
        MemoryLayout.unionLayout(
            ValueLayout.ADDRESS.withName("hBitmap"),
            ValueLayout.ADDRESS.withName("hMetaFilePict"),
            ValueLayout.ADDRESS.withName("hEnhMetaFile"),
            ValueLayout.ADDRESS.withName("hGlobal"),
            STGMEDIUM.ADDRESS$UNKNOWN_SIZE.withName("lpszFileName"),
            ValueLayout.ADDRESS.withName("pstm"),
            ValueLayout.ADDRESS.withName("pstg")
        ).withName("u"),
        ValueLayout.ADDRESS.withName("pUnkForRelease")
    );

    public static GroupLayout layout() {
        return $LAYOUT;
    }

    private static final long tymed$OFFSET = 0;

    public static long tymed$offset() {
        return tymed$OFFSET;
    }

    public static int tymed(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, tymed$OFFSET);
    }

    public static void tymed(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, tymed$OFFSET, fieldValue);
    }

    private static final long u$u_hBitmap$OFFSET = 8;

    public static long u_hBitmap$offset() {
        return u$u_hBitmap$OFFSET;
    }

    /**
     * Read through the plain ADDRESS layout, the handle comes back as a zero-length segment,
     * usable as an address but needing reinterpret before any byte can be read.
     */
    public static MemorySegment u_hBitmap(MemorySegment struct) {
        return struct.get(ValueLayout.ADDRESS, u$u_hBitmap$OFFSET);
    }

    public static void u_hBitmap(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(ValueLayout.ADDRESS, u$u_hBitmap$OFFSET, fieldValue);
    }

    private static final long u$u_hMetaFilePict$OFFSET = 8;

    public static long u_hMetaFilePict$offset() {
        return u$u_hMetaFilePict$OFFSET;
    }

    public static MemorySegment u_hMetaFilePict(MemorySegment union) {
        return union.get(ValueLayout.ADDRESS, u$u_hMetaFilePict$OFFSET);
    }

    public static void u_hMetaFilePict(MemorySegment union, MemorySegment fieldValue) {
        union.set(ValueLayout.ADDRESS, u$u_hMetaFilePict$OFFSET, fieldValue);
    }

    private static final long u$u_hEnhMetaFile$OFFSET = 8;

    public static long u_hEnhMetaFile$offset() {
        return u$u_hEnhMetaFile$OFFSET;
    }

    public static MemorySegment u_hEnhMetaFile(MemorySegment union) {
        return union.get(ValueLayout.ADDRESS, u$u_hEnhMetaFile$OFFSET);
    }

    public static void u_hEnhMetaFile(MemorySegment union, MemorySegment fieldValue) {
        union.set(ValueLayout.ADDRESS, u$u_hEnhMetaFile$OFFSET, fieldValue);
    }

    private static final long u$u_hGlobal$OFFSET = 8;

    public static long u_hGlobal$offset() {
        return u$u_hGlobal$OFFSET;
    }

    public static MemorySegment u_hGlobal(MemorySegment union) {
        return union.get(ValueLayout.ADDRESS, u$u_hGlobal$OFFSET);
    }

    public static void u_hGlobal(MemorySegment union, MemorySegment fieldValue) {
        union.set(ValueLayout.ADDRESS, u$u_hGlobal$OFFSET, fieldValue);
    }

    private static final long u$u_lpszFileName$OFFSET = 8;

    public static long u_lpszFileName$offset() {
        return u$u_lpszFileName$OFFSET;
    }

    public static MemorySegment u_lpszFileName(MemorySegment union) {
        return union.get(ADDRESS$UNKNOWN_SIZE, u$u_lpszFileName$OFFSET);
    }

    public static void u_lpszFileName(MemorySegment union, MemorySegment fieldValue) {
        union.set(ADDRESS$UNKNOWN_SIZE, u$u_lpszFileName$OFFSET, fieldValue);
    }

    private static final long u$u_pstm$OFFSET = 8;

    public static long u_pstm$offset() {
        return u$u_pstm$OFFSET;
    }

    /**
     * Unlike the handle members, the returned segment has room for one address, so the pointer
     * stored at the target can be read directly.
     */
    public static MemorySegment u_pstm(MemorySegment union) {
        return union.get(ADDRESS$ADDRESS, u$u_pstm$OFFSET);
    }

    public static void u_pstm(MemorySegment union, MemorySegment fieldValue) {
        union.set(ADDRESS$ADDRESS, u$u_pstm$OFFSET, fieldValue);
    }

    private static final long u$u_pstg$OFFSET = 8;

    public static long u_pstg$offset() {
        return u$u_pstg$OFFSET;
    }

    public static MemorySegment u_pstg(MemorySegment union) {
        return union.get(ADDRESS$ADDRESS, u$u_pstg$OFFSET);
    }

    public static void u_pstg(MemorySegment union, MemorySegment fieldValue) {
        union.set(ADDRESS$ADDRESS, u$u_pstg$OFFSET, fieldValue);
    }

    private static final long pUnkForRelease$OFFSET = 16;

    public static long pUnkForRelease$offset() {
        return pUnkForRelease$OFFSET;
    }

    /**
     * Uses the same single-address target as pstm and pstg.
     */
    public static MemorySegment pUnkForRelease(MemorySegment struct) {
        return struct.get(ADDRESS$ADDRESS, pUnkForRelease$OFFSET);
    }

    public static void pUnkForRelease(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(ADDRESS$ADDRESS, pUnkForRelease$OFFSET, fieldValue);
    }

    public static long sizeof() {
        return $LAYOUT.byteSize();
    }

    /**
     * No field is written after allocation, so tymed and the pointers hold whatever the allocator
     * left in memory.
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate($LAYOUT);
    }

    public static MemorySegment allocateArray(long len, SegmentAllocator allocator) {
        return allocator.allocate(MemoryLayout.sequenceLayout(len, $LAYOUT));
    }

    /**
     * Stride is 24 bytes: index 2 yields bytes 48 to 71.
     */
    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice($LAYOUT.byteSize() * index, $LAYOUT.byteSize());
    }

    private STGMEDIUM() {
    }
}
