/*
 * Maps a 16-byte native struct: a pointer at 0x00 followed by an 8-byte TF_SELECTIONSTYLE at 0x08,
 * whose layout is embedded when this class initialises. Allocation uses 8-byte alignment because
 * of the pointer.
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class TF_SELECTION {
    /**
     * With a target layout, the range getter returns a segment one address long instead of a
     * zero-length one.
     */
    private static final AddressLayout ADDRESS_ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);

    private static final GroupLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withName("range"),
            TF_SELECTIONSTYLE.layout().withName("style")
    );

    public static GroupLayout layout() {
        return LAYOUT;
    }

    public static long sizeof() {
        return 0x10;
    }

    public static long range$offset() {
        return 0x00;
    }

    public static MemorySegment range(MemorySegment segment) {
        return segment.get(ADDRESS_ADDRESS, 0x00L);
    }

    public static void range(MemorySegment segment, MemorySegment x) {
        segment.set(ADDRESS_ADDRESS, 0x00L, x);
    }

    public static long style$offset() {
        return 0x08;
    }

    public static MemorySegment style(MemorySegment segment) {
        // Returns a view, not a copy, so writes through it change this struct; asSlice throws if
        // offset 0x08 is not 4-byte aligned.
        return segment.asSlice(0x08, 0x08, 0x04);
    }

    public static void style(MemorySegment segment, MemorySegment x) {
        // Copies exactly 8 bytes from the start of x, so x must be at least that long.
        MemorySegment.copy(x, 0x00, segment, 0x08, 0x08);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(0x10, 0x08);
    }

    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice(0x10 * index, 0x10);
    }

    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(0x10 * elementCount, 0x08);
    }

    private TF_SELECTION() {
    }
}
