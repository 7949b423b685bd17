/*
 * Maps a 32-byte native record onto a MemorySegment through static accessors at fixed offsets. The
 * 16-byte guid is returned as a shared slice and set by byte copy, while the two ints and three
 * shorts are read and written by value. Callers get memory from allocate or allocateArray, select
 * a record with elementAsSlice and pass it to the accessors.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

import tech.dalderen.msctf.system.Guid;

public class TLIBATTR {
    /**
     * Offsets run 0, 16, 20, 24, 26 and 28; the 2-byte tail padding brings the size from 30 to 32,
     * a multiple of the 4-byte int alignment, so records in an array keep their ints aligned.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        Guid.layout().withName("guid"),
        ValueLayout.JAVA_INT.withName("lcid"),
        ValueLayout.JAVA_INT.withName("syskind"),
        ValueLayout.JAVA_SHORT.withName("wMajorVerNum"),
        ValueLayout.JAVA_SHORT.withName("wMinorVerNum"),
        ValueLayout.JAVA_SHORT.withName("wLibFlags"),
        MemoryLayout.paddingLayout(2)
    );

    public static GroupLayout layout() {
        return $LAYOUT;
    }

    private static final long guid$OFFSET = 0;

    public static long guid$offset() {
        return guid$OFFSET;
    }

    /**
     * Returns a 16-byte, 4-aligned view that shares memory with the record, so writing through it
     * changes guid in place.
     */
    public static MemorySegment guid(MemorySegment struct) {
        return struct.asSlice(guid$OFFSET, 16L, 4L);
    }

    /**
     * Copies exactly 16 bytes from the start of fieldValue, which must be at least that long.
     */
    public static void guid(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, guid$OFFSET, 16L);
    }

    private static final long lcid$OFFSET = 16;

    public static long lcid$offset() {
        return lcid$OFFSET;
    }

    public static int lcid(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, lcid$OFFSET);
    }

    public static void lcid(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, lcid$OFFSET, fieldValue);
    }

    private static final long syskind$OFFSET = 20;

    public static long syskind$offset() {
        return syskind$OFFSET;
    }

    public static int syskind(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, syskind$OFFSET);
    }

    public static void syskind(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, syskind$OFFSET, fieldValue);
    }

    private static final long wMajorVerNum$OFFSET = 24;

    public static long wMajorVerNum$offset() {
        return wMajorVerNum$OFFSET;
    }

    /**
     * Values are Java shorts, so a version number above 32767 reads back negative;
     * Short.toUnsignedInt recovers the 0 to 65535 value.
     */
    public static short wMajorVerNum(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_SHORT, wMajorVerNum$OFFSET);
    }

    public static void wMajorVerNum(MemorySegment struct, short fieldValue) {
        struct.set(ValueLayout.JAVA_SHORT, wMajorVerNum$OFFSET, fieldValue);
    }

    private static final long wMinorVerNum$OFFSET = 26;

    public static long wMinorVerNum$offset() {
        return wMinorVerNum$OFFSET;
    }

    public static short wMinorVerNum(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_SHORT, wMinorVerNum$OFFSET);
    }

    public static void wMinorVerNum(MemorySegment struct, short fieldValue) {
        struct.set(ValueLayout.JAVA_SHORT, wMinorVerNum$OFFSET, fieldValue);
    }

    private static final long wLibFlags$OFFSET = 28;

    public static long wLibFlags$offset() {
        return wLibFlags$OFFSET;
    }

    public static short wLibFlags(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_SHORT, wLibFlags$OFFSET);
    }

    public static void wLibFlags(MemorySegment struct, short fieldValue) {
        struct.set(ValueLayout.JAVA_SHORT, wLibFlags$OFFSET, fieldValue);
    }

    public static long sizeof() { return $LAYOUT.byteSize(); }

    /**
     * Memory is not written here, so the fields start as the allocator leaves them.
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate($LAYOUT);
    }

    public static MemorySegment allocateArray(long len, SegmentAllocator allocator) {
        return allocator.allocate(MemoryLayout.sequenceLayout(len, $LAYOUT));
    }

    /**
     * Stride is 32 bytes: index 1 yields bytes 32 to 63, and an index past the end makes asSlice
     * throw.
     */
    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice($LAYOUT.byteSize() * index, $LAYOUT.byteSize());
    }

    private TLIBATTR() {
    }
}
