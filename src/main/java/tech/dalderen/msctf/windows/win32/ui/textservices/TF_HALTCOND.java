/*
 * Reads and writes a 16-byte native struct of one pointer and two ints inside caller-supplied
 * MemorySegments, with every accessor static. Offsets and the size are hard-coded constants that
 * match LAYOUT on a target with 8-byte addresses: the pointer sits at 0x00 and the ints at 0x08
 * and 0x0c. Callers get memory from allocate or allocateArray, pick elements with elementAsSlice,
 * then use the getter/setter pairs. Nothing is kept between calls.
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class TF_HALTCOND {
    /**
     * The target layout makes pHaltRange return a segment one address long rather than a
     * zero-length one, so the pointed-to slot can be read directly.
     */
    private static final AddressLayout ADDRESS_ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);

    private static final GroupLayout LAYOUT = MemoryLayout.structLayout(ValueLayout.ADDRESS.withName("pHaltRange"),
            ValueLayout.JAVA_INT.withName("aHaltPos"),
            ValueLayout.JAVA_INT.withName("dwFlags"));

    public static GroupLayout layout() {
        return LAYOUT;
    }

    public static long sizeof() {
        return 0x10;
    }

    public static long pHaltRange$offset() {
        return 0x00;
    }

    public static MemorySegment pHaltRange(MemorySegment segment) {
        return segment.get(ADDRESS_ADDRESS, 0x00L);
    }

    public static void pHaltRange(MemorySegment segment, MemorySegment x) {
        segment.set(ADDRESS_ADDRESS, 0x00L, x);
    }

    public static long aHaltPos$offset() {
        return 0x08;
    }

    public static int aHaltPos(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 0x08L);
    }

    public static void aHaltPos(MemorySegment segment, int x) {
        segment.set(ValueLayout.JAVA_INT, 0x08L, x);
    }

    public static long dwFlags$offset() {
        return 0x0c;
    }

    public static int dwFlags(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 0x0cL);
    }

    public static void dwFlags(MemorySegment segment, int x) {
        segment.set(ValueLayout.JAVA_INT, 0x0cL, x);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(0x10, 0x08);
    }

    /**
     * Element 2 starts at 0x20 and spans 0x10 bytes; asSlice throws if the slice falls outside the
     * array.
     */
    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice(0x10 * index, 0x10);
    }

    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(0x10 * elementCount, 0x08);
    }

    private TF_HALTCOND() {
    }
}
