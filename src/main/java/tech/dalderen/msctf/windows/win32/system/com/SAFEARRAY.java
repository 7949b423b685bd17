/*
 * Static accessors for a native array descriptor laid out as a 24-byte header followed by a
 * variable number of 8-byte bound entries. Each getter and setter reads or writes at a fixed
 * offset matching $LAYOUT, and the caller's segment must be large enough for the bytes touched.
 * allocate sizes the block for a given bound count, while sizeof and layout describe the
 * single-bound form.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

//region struct win32.system.com.SAFEARRAY
public class SAFEARRAY {
    /**
     * Padding after cLocks puts pvData on an 8-byte boundary at 16; the total is 2+2+4+4+4+8+8 =
     * 32 bytes.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_SHORT.withName("cDims"),
            ValueLayout.JAVA_SHORT.withName("fFeatures"),
            ValueLayout.JAVA_INT.withName("cbElements"),
            ValueLayout.JAVA_INT.withName("cLocks"),
            MemoryLayout.paddingLayout(4),
            ValueLayout.ADDRESS.withName("pvData"),
            MemoryLayout.sequenceLayout(1, SAFEARRAYBOUND.layout()).withName("rgsabound")
    );

    public static GroupLayout layout() {
        return $LAYOUT;
    }

    public static long sizeof() {
        return 32L;
    }

    public static long cDims$offset() {
        return 0;
    }

    public static short cDims(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_SHORT, 0);
    }

    public static void cDims(MemorySegment segment, short value) {
        segment.set(ValueLayout.JAVA_SHORT, 0, value);
    }

    public static long fFeatures$offset() {
        return 2;
    }

    public static short fFeatures(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_SHORT, 2);
    }

    public static void fFeatures(MemorySegment segment, short value) {
        segment.set(ValueLayout.JAVA_SHORT, 2, value);
    }

    public static long cbElements$offset() {
        return 4;
    }

    public static int cbElements(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 4);
    }

    public static void cbElements(MemorySegment segment, int value) {
        segment.set(ValueLayout.JAVA_INT, 4, value);
    }

    public static long cLocks$offset() {
        return 8;
    }

    public static int cLocks(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 8);
    }

    public static void cLocks(MemorySegment segment, int value) {
        segment.set(ValueLayout.JAVA_INT, 8, value);
    }

    public static long pvData$offset() {
        return 16;
    }

    public static MemorySegment pvData(MemorySegment segment) {
        // The read has no target layout, so the returned pointer has zero length and must be
        // reinterpreted before its contents can be read.
        return segment.get(ValueLayout.ADDRESS, 16);
    }

    public static void pvData(MemorySegment segment, MemorySegment value) {
        segment.set(ValueLayout.ADDRESS, 16, value);
    }

    public static long rgsabound$offset() {
        return 24;
    }

    public static MemorySegment rgsabound(MemorySegment segment) {
        // Slices from offset 24 to the end of the segment, so the slice covers every bound the
        // block holds: a 40-byte block yields 16 bytes, which is two bounds.
        return segment.asSlice(24, segment.byteSize() - 24, 4);
    }

    public static void rgsabound(MemorySegment segment, MemorySegment value) {
        // Copies at most the space left after the header: with a 32-byte block and a 16-byte
        // value, only the first 8 bytes are copied.
        MemorySegment.copy(value, 0L, segment, 24, Math.min(value.byteSize(), segment.byteSize() - 24));
    }

    // 24-byte header followed by elementCount bounds, rounded to 8 bytes
    public static MemorySegment allocate(SegmentAllocator allocator, int elementCount) {
        // The + binds tighter than &, so the mask applies to the sum: 1 bound gives 39 & ~7 = 32,
        // 2 bounds give 40 and 0 bounds give 24.
        return allocator.allocate(31L + elementCount * 8L & ~7L, 8);
    }

    private SAFEARRAY() {
    }
}
//endregion
