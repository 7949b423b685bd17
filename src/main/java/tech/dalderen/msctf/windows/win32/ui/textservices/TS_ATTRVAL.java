/*
 * Maps a 0x30-byte native struct: a 16-byte Guid at 0x00, an int at 0x10, 4 padding bytes, and a
 * 0x18-byte VARIANT at 0x18. The Guid and VARIANT getters return views into the struct, while
 * their setters copy bytes in from another segment. Allocation uses 8-byte alignment, the same
 * alignment as the VARIANT slice.
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

import tech.dalderen.msctf.system.Guid;
import tech.dalderen.msctf.windows.win32.system.variant.VARIANT;

public class TS_ATTRVAL {
    /**
     * The 4-byte padding after dwOverlapId moves varValue from 0x14 to 0x18, the 8-byte boundary
     * that the varValue slice and setter assume.
     */
    private static final GroupLayout LAYOUT = MemoryLayout.structLayout(Guid.layout().withName("idAttr"),
            ValueLayout.JAVA_INT.withName("dwOverlapId"),
            MemoryLayout.paddingLayout(4),
            VARIANT.layout().withName("varValue"));

    public static GroupLayout layout() {
        return LAYOUT;
    }

    public static long sizeof() {
        return 0x30;
    }

    public static long idAttr$offset() {
        return 0x00;
    }

    public static MemorySegment idAttr(MemorySegment segment) {
        // Returns a 16-byte view aligned to 4, so changes made through it go straight into this
        // struct.
        return segment.asSlice(0x00, 0x10, 0x04);
    }

    public static void idAttr(MemorySegment segment, MemorySegment x) {
        MemorySegment.copy(x, 0x00, segment, 0x00, 0x10);
    }

    public static long dwOverlapId$offset() {
        return 0x10;
    }

    public static int dwOverlapId(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 0x10L);
    }

    public static void dwOverlapId(MemorySegment segment, int x) {
        segment.set(ValueLayout.JAVA_INT, 0x10L, x);
    }

    public static long varValue$offset() {
        return 0x18;
    }

    public static MemorySegment varValue(MemorySegment segment) {
        return segment.asSlice(0x18, 0x18, 0x08);
    }

    public static void varValue(MemorySegment segment, MemorySegment x) {
        // Copies 0x18 bytes from the start of x, so x must hold at least a whole VARIANT.
        MemorySegment.copy(x, 0x00, segment, 0x18, 0x18);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(0x30, 0x08);
    }

    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice(0x30 * index, 0x30);
    }

    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(0x30 * elementCount, 0x08);
    }

    private TS_ATTRVAL() {
    }
}
