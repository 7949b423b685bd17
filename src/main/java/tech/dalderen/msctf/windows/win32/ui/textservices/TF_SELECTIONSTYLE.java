/*
 * Reads and writes an 8-byte native struct of two ints, ase at 0x00 and fInterimChar at 0x04, with
 * 4-byte alignment; TF_SELECTION embeds this LAYOUT at offset 0x08. Both fields are stored as raw
 * ints with no range check.
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class TF_SELECTIONSTYLE {
    private static final GroupLayout LAYOUT = MemoryLayout.structLayout(ValueLayout.JAVA_INT.withName("ase"),
            ValueLayout.JAVA_INT.withName("fInterimChar"));

    public static GroupLayout layout() {
        return LAYOUT;
    }

    public static long sizeof() {
        return 0x08;
    }

    public static long ase$offset() {
        return 0x00;
    }

    public static int ase(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 0x00L);
    }

    public static void ase(MemorySegment segment, int x) {
        segment.set(ValueLayout.JAVA_INT, 0x00L, x);
    }

    public static long fInterimChar$offset() {
        return 0x04;
    }

    public static int fInterimChar(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 0x04L);
    }

    public static void fInterimChar(MemorySegment segment, int x) {
        segment.set(ValueLayout.JAVA_INT, 0x04L, x);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(0x08, 0x04);
    }

    /**
     * Elements are packed at 8-byte strides, so index 3 gives the slice from 0x18 to 0x20.
     */
    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice(0x08 * index, 0x08);
    }

    /**
     * For 5 elements this requests 40 bytes aligned to 4, which matches the strides elementAsSlice
     * uses.
     */
    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(0x08 * elementCount, 0x04);
    }

    private TF_SELECTIONSTYLE() {
    }
}
