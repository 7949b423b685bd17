/*
 * Maps a 16-byte native struct of two ints, acpStart at 0x00 and acpEnd at 0x04, followed by an
 * 8-byte TS_SELECTIONSTYLE at 0x08. The style getter returns a view into the struct and the style
 * setter copies bytes in, so callers can edit the nested fields through TS_SELECTIONSTYLE
 * accessors on the view.
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class TS_SELECTION_ACP {
    private static final GroupLayout LAYOUT = MemoryLayout.structLayout(ValueLayout.JAVA_INT.withName("acpStart"),
            ValueLayout.JAVA_INT.withName("acpEnd"),
            TS_SELECTIONSTYLE.layout().withName("style"));

    public static GroupLayout layout() {
        return LAYOUT;
    }

    public static long sizeof() {
        return 0x10;
    }

    public static long acpStart$offset() {
        return 0x00;
    }

    public static int acpStart(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 0x00L);
    }

    public static void acpStart(MemorySegment segment, int x) {
        segment.set(ValueLayout.JAVA_INT, 0x00L, x);
    }

    public static long acpEnd$offset() {
        return 0x04;
    }

    public static int acpEnd(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 0x04L);
    }

    public static void acpEnd(MemorySegment segment, int x) {
        segment.set(ValueLayout.JAVA_INT, 0x04L, x);
    }

    public static long style$offset() {
        return 0x08;
    }

    public static MemorySegment style(MemorySegment segment) {
        // The view shares memory with this struct, so TS_SELECTIONSTYLE.ase(view, 1) writes at
        // byte offset 0x08 of the whole struct.
        return segment.asSlice(0x08, 0x08, 0x04);
    }

    public static void style(MemorySegment segment, MemorySegment x) {
        MemorySegment.copy(x, 0x00, segment, 0x08, 0x08);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        // Alignment is 4, not 8, because every field, including the nested style, is made of
        // 4-byte ints.
        return allocator.allocate(0x10, 0x04);
    }

    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice(0x10 * index, 0x10);
    }

    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(0x10 * elementCount, 0x04);
    }

    private TS_SELECTION_ACP() {
    }
}
