/*
 * Describes a 16-byte native struct whose first 8 bytes are a union of two pointers and an int,
 * followed by a 2-byte vt code and padding. Static accessors read and write these fields at fixed
 * offsets of a caller-supplied segment, and the allocation helpers create blocks sized from the
 * layout.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class TYPEDESC {
    /**
     * The pointer's target is typed as 16 bytes with 8-byte alignment, so a read returns a segment
     * of exactly that size, the same as this struct's own sizeof().
     */
    private static final AddressLayout ADDRESS_STRUCT_16_8 = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE)
                    .withByteAlignment(8));
    private static final AddressLayout ADDRESS_STRUCT_32_8 = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(32, ValueLayout.JAVA_BYTE)
                    .withByteAlignment(8));
    /**
     * A union takes the size of its largest member, here 8 bytes, so vt lands at 8. The 6 padding
     * bytes round the total from 10 to 16, a multiple of the 8-byte alignment, which keeps every
     * element of an array aligned.
     */
    private static final GroupLayout LAYOUT = MemoryLayout.structLayout(
            MemoryLayout.unionLayout(
                    ADDRESS_STRUCT_16_8.withName("lptdesc"),
                    ADDRESS_STRUCT_32_8.withName("lpadesc"),
                    ValueLayout.JAVA_INT.withName("hreftype")),
            ValueLayout.JAVA_SHORT.withName("vt"),
            MemoryLayout.paddingLayout(6));

    private TYPEDESC() {
    }

    public static GroupLayout layout() {
        return LAYOUT;
    }

    public static long sizeof() {
        return layout().byteSize();
    }

    /**
     * All three union members share offset 0, so only one holds a value at a time. Writing
     * hreftype replaces just the first 4 bytes and leaves the other 4 bytes of any earlier pointer
     * in place.
     */
    public static long lptdesc$offset() {
        return 0L;
    }

    public static MemorySegment lptdesc(MemorySegment seg) {
        return seg.get(ADDRESS_STRUCT_16_8, lptdesc$offset());
    }

    public static void lptdesc(MemorySegment seg, MemorySegment value) {
        seg.set(ADDRESS_STRUCT_16_8, lptdesc$offset(), value);
    }

    public static long lpadesc$offset() {
        return 0L;
    }

    public static MemorySegment lpadesc(MemorySegment seg) {
        // A read returns a segment of the 32 bytes declared by ADDRESS_STRUCT_32_8, so access past
        // 32 bytes through it throws.
        return seg.get(ADDRESS_STRUCT_32_8, lpadesc$offset());
    }

    public static void lpadesc(MemorySegment seg, MemorySegment value) {
        seg.set(ADDRESS_STRUCT_32_8, lpadesc$offset(), value);
    }

    public static long hreftype$offset() {
        return 0L;
    }

    public static int hreftype(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_INT, hreftype$offset());
    }

    public static void hreftype(MemorySegment seg, int value) {
        seg.set(ValueLayout.JAVA_INT, hreftype$offset(), value);
    }

    public static long vt$offset() {
        return 8L;
    }

    public static short vt(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_SHORT, vt$offset());
    }

    public static void vt(MemorySegment seg, short value) {
        seg.set(ValueLayout.JAVA_SHORT, vt$offset(), value);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }

    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice(layout().byteSize() * index,
                layout().byteSize());
    }

    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(layout().byteSize() * elementCount, layout().byteAlignment());
    }
}
