/*
 * Describes a 16-byte structure of four consecutive 32-bit ints at offsets 0, 4, 8 and 12. Static
 * getters and setters read and write each field at its fixed offset in a caller-supplied segment.
 * Nothing here fills in cbStruct or any other field, so allocate leaves whatever values the
 * allocator provides.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class BIND_OPTS {
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("cbStruct"),
            ValueLayout.JAVA_INT.withName("grfFlags"),
            ValueLayout.JAVA_INT.withName("grfMode"),
            ValueLayout.JAVA_INT.withName("dwTickCountDeadline")
    );

    public static GroupLayout layout() {
        return $LAYOUT;
    }

    public static long sizeof() {
        return layout().byteSize();
    }

    public static long cbStruct$offset() {
        return 0;
    }

    /**
     * JAVA_INT is 4-byte aligned, so the segment's address must be a multiple of 4, and a segment
     * shorter than the offset plus 4 bytes throws IndexOutOfBoundsException.
     */
    public static int cbStruct(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 0);
    }

    public static void cbStruct(MemorySegment memorySegment, int value) {
        memorySegment.set(ValueLayout.JAVA_INT, 0, value);
    }

    public static long grfFlags$offset() {
        return 4;
    }

    public static int grfFlags(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 4);
    }

    public static void grfFlags(MemorySegment memorySegment, int value) {
        memorySegment.set(ValueLayout.JAVA_INT, 4, value);
    }

    public static long grfMode$offset() {
        return 8;
    }

    public static int grfMode(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 8);
    }

    public static void grfMode(MemorySegment memorySegment, int value) {
        memorySegment.set(ValueLayout.JAVA_INT, 8, value);
    }

    public static long dwTickCountDeadline$offset() {
        return 12;
    }

    public static int dwTickCountDeadline(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 12);
    }

    public static void dwTickCountDeadline(MemorySegment memorySegment, int value) {
        memorySegment.set(ValueLayout.JAVA_INT, 12, value);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }

    /**
     * Index 3 gives a 16-byte slice starting at byte 48; the index is not checked against any
     * count, only against the segment's size by asSlice.
     */
    public static MemorySegment elementAsSlice(MemorySegment segment, long index) {
        return segment.asSlice(sizeof() * index, sizeof());
    }

    /**
     * Ten elements take 160 bytes.
     */
    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(MemoryLayout.sequenceLayout(elementCount, layout()));
    }

    private BIND_OPTS() {
    }
}
