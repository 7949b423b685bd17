/*
 * Static accessors for an 8-byte record of two ints, a count at offset 0 and a lower bound at
 * offset 4, plus helpers to allocate one record or a packed array and to slice out an array
 * element.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

//region struct win32.system.com.SAFEARRAYBOUND
public class SAFEARRAYBOUND {
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("cElements"),
            ValueLayout.JAVA_INT.withName("lLbound")
    );

    public static GroupLayout layout() {
        return $LAYOUT;
    }

    public static long sizeof() {
        return 8L;
    }

    public static long cElements$offset() {
        return 0;
    }

    public static int cElements(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 0);
    }

    public static void cElements(MemorySegment segment, int value) {
        segment.set(ValueLayout.JAVA_INT, 0, value);
    }

    public static long lLbound$offset() {
        return 4;
    }

    public static int lLbound(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 4);
    }

    public static void lLbound(MemorySegment segment, int value) {
        segment.set(ValueLayout.JAVA_INT, 4, value);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(8, 4);
    }

    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        // Elements are packed 8 bytes apart, so index 2 covers bytes 16 to 23; an index past the
        // array end makes asSlice throw.
        return array.asSlice(8 * index, 8);
    }

    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        // Alignment 4 matches the two int fields, and no padding is needed between elements.
        return allocator.allocate(8 * elementCount, 4);
    }

    private SAFEARRAYBOUND() {
    }
}
//endregion
