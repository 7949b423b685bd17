/*
 * Reads and writes a 12-byte native struct of three ints: acpStart at 0x00, acpOldEnd at 0x04 and
 * acpNewEnd at 0x08. All fields are 4-byte ints, so the struct has no padding and arrays are
 * packed at 12-byte strides with 4-byte alignment. The accessors are static and keep no state
 * between calls.
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class TS_TEXTCHANGE {
    private static final GroupLayout LAYOUT = MemoryLayout.structLayout(ValueLayout.JAVA_INT.withName("acpStart"),
            ValueLayout.JAVA_INT.withName("acpOldEnd"),
            ValueLayout.JAVA_INT.withName("acpNewEnd"));

    public static GroupLayout layout() {
        return LAYOUT;
    }

    public static long sizeof() {
        // 0x0c equals three 4-byte ints; it is not rounded up to 8 because nothing in the layout
        // needs 8-byte alignment.
        return 0x0c;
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

    public static long acpOldEnd$offset() {
        return 0x04;
    }

    public static int acpOldEnd(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 0x04L);
    }

    public static void acpOldEnd(MemorySegment segment, int x) {
        segment.set(ValueLayout.JAVA_INT, 0x04L, x);
    }

    public static long acpNewEnd$offset() {
        return 0x08;
    }

    public static int acpNewEnd(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 0x08L);
    }

    public static void acpNewEnd(MemorySegment segment, int x) {
        segment.set(ValueLayout.JAVA_INT, 0x08L, x);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(0x0c, 0x04);
    }

    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        // Element 2 starts at 0x18 (2 × 12) and spans 0x0c bytes.
        return array.asSlice(0x0c * index, 0x0c);
    }

    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        // Ten elements request 120 bytes aligned to 4.
        return allocator.allocate(0x0c * elementCount, 0x04);
    }

    private TS_TEXTCHANGE() {
    }
}
