/*
 * Static accessors for a 56-byte record holding an embedded 32-byte FORMATETC, an int advf, a
 * pointer pAdvSink and an int dwConnection. The offsets in the accessors are fixed constants that
 * must agree with $LAYOUT. That layout supplies the padding that places the pointer at 40 and
 * rounds the size to a multiple of 8. elementAsSlice and allocateArray treat a block as a packed
 * array of these records.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

//region struct win32.system.com.STATDATA
public class STATDATA {
    private static final AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(
            ValueLayout.ADDRESS
    );

    /**
     * Sizes add up to 32 + 4 + 4 padding + 8 + 4 + 4 padding = 56 bytes, matching sizeof.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            FORMATETC.layout().withName("formatetc"),
            ValueLayout.JAVA_INT.withName("advf"),
            MemoryLayout.paddingLayout(4),
            ValueLayout.ADDRESS.withName("pAdvSink"),
            ValueLayout.JAVA_INT.withName("dwConnection"),
            MemoryLayout.paddingLayout(4)
    );

    public static GroupLayout layout() {
        return $LAYOUT;
    }

    public static long sizeof() {
        return 56L;
    }

    public static long formatetc$offset() {
        return 0;
    }

    public static MemorySegment formatetc(MemorySegment segment) {
        // Returns a view rather than a copy, so writes through it change this record; the slice
        // must sit on an 8-byte boundary.
        return segment.asSlice(0, 32, 8);
    }

    public static void formatetc(MemorySegment segment, MemorySegment value) {
        // Copies exactly 32 bytes, so a shorter value segment makes the copy throw.
        MemorySegment.copy(value, 0L, segment, 0, 32);
    }

    public static long advf$offset() {
        return 32;
    }

    public static int advf(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 32);
    }

    public static void advf(MemorySegment segment, int value) {
        segment.set(ValueLayout.JAVA_INT, 32, value);
    }

    public static long pAdvSink$offset() {
        return 40;
    }

    public static MemorySegment pAdvSink(MemorySegment segment) {
        // The target layout makes the returned segment 8 bytes long, one pointer's worth.
        return segment.get(ADDRESS$ADDRESS, 40);
    }

    public static void pAdvSink(MemorySegment segment, MemorySegment value) {
        segment.set(ADDRESS$ADDRESS, 40, value);
    }

    public static long dwConnection$offset() {
        return 48;
    }

    public static int dwConnection(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 48);
    }

    public static void dwConnection(MemorySegment segment, int value) {
        segment.set(ValueLayout.JAVA_INT, 48, value);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(56, 8);
    }

    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        // Records are 56 bytes apart, so index 3 starts at byte 168.
        return array.asSlice(56 * index, 56);
    }

    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(56 * elementCount, 8);
    }

    private STATDATA() {
    }
}
//endregion
