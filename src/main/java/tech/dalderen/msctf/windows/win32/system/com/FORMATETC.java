/*
 * Gives fixed-offset access to a native record of 32 bytes when addresses are 8 bytes wide. It
 * holds a short at 0, a pointer at 8 to a 16-byte block aligned to 4, and three ints at 16, 20 and
 * 24. Each accessor reads or writes one member of a caller-supplied MemorySegment. allocate,
 * allocateArray and elementAsSlice size storage and index arrays from the computed layout size.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class FORMATETC {
    /**
     * A pointer read through this layout comes back as a 16-byte segment. The target's 4-byte
     * alignment is checked against the stored address on every read.
     */
    private static final AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
    /**
     * structLayout adds no implicit padding. The 6-byte pad moves ptd from offset 2 to 8, and
     * without it the layout constructor would throw. The trailing 4-byte pad rounds 28 up to 32,
     * so each element of an array keeps ptd 8-aligned.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_SHORT.withName("cfFormat"),
            MemoryLayout.paddingLayout(6),
            ADDRESS$STRUCT_16_4.withName("ptd"),
            ValueLayout.JAVA_INT.withName("dwAspect"),
            ValueLayout.JAVA_INT.withName("lindex"),
            ValueLayout.JAVA_INT.withName("tymed"),
            MemoryLayout.paddingLayout(4)
    );

    public static GroupLayout layout() {
        return $LAYOUT;
    }

    private static final long cfFormat$OFFSET = 0;

    public static long cfFormat$offset() {
        return cfFormat$OFFSET;
    }

    /**
     * The value is a signed short, so values above 32767 read back negative.
     */
    public static short cfFormat(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_SHORT, cfFormat$OFFSET);
    }

    public static void cfFormat(MemorySegment struct, short fieldValue) {
        struct.set(ValueLayout.JAVA_SHORT, cfFormat$OFFSET, fieldValue);
    }

    private static final long ptd$OFFSET = 8;

    public static long ptd$offset() {
        return ptd$OFFSET;
    }

    /**
     * Throws IllegalArgumentException when the stored address is not a multiple of 4, as the
     * target layout requires. Otherwise the result is a 16-byte segment at that address, not a
     * slice of this struct.
     */
    public static MemorySegment ptd(MemorySegment struct) {
        return struct.get(ADDRESS$STRUCT_16_4, ptd$OFFSET);
    }

    /**
     * Writes only fieldValue's address; the 16 bytes it points to are not copied.
     */
    public static void ptd(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(ADDRESS$STRUCT_16_4, ptd$OFFSET, fieldValue);
    }

    private static final long dwAspect$OFFSET = 16;

    public static long dwAspect$offset() {
        return dwAspect$OFFSET;
    }

    public static int dwAspect(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, dwAspect$OFFSET);
    }

    public static void dwAspect(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, dwAspect$OFFSET, fieldValue);
    }

    /**
     * No pad is needed before lindex, since it follows a 4-byte int directly at offset 20.
     */
    private static final long lindex$OFFSET = 20;

    public static long lindex$offset() {
        return lindex$OFFSET;
    }

    public static int lindex(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, lindex$OFFSET);
    }

    public static void lindex(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, lindex$OFFSET, fieldValue);
    }

    private static final long tymed$OFFSET = 24;

    public static long tymed$offset() {
        return tymed$OFFSET;
    }

    public static int tymed(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, tymed$OFFSET);
    }

    public static void tymed(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, tymed$OFFSET, fieldValue);
    }

    /**
     * Must follow $LAYOUT because static finals are initialized in textual order.
     */
    private static final long $struct$LAYOUT = $LAYOUT.byteSize();

    public static long sizeof() {
        return $struct$LAYOUT;
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate($struct$LAYOUT, 8);
    }

    public static MemorySegment allocateArray(long len, SegmentAllocator allocator) {
        // Reserves len 32-byte records laid end to end, aligned to 8.
        return allocator.allocate($struct$LAYOUT * len, 8);
    }

    /**
     * With sizeof() at 32, element 3 spans bytes 96..127.
     */
    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice($struct$LAYOUT * index, $struct$LAYOUT);
    }

    private FORMATETC() {
        // Should not be called directly
    }
}
