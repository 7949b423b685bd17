/*
 * Describes a native struct holding an int id, a schema pointer, a union of an int and a pointer,
 * an embedded ELEMDESC, a flags short and an int kind. Static getters and setters work at fixed
 * byte offsets of a caller's segment. The embedded ELEMDESC is exposed as a live slice and written
 * by copying, while pointer fields store only addresses. The allocation and array helpers size
 * blocks from the layout.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class VARDESC {
    private static final AddressLayout ADDRESS_UNKNOWN_SIZE = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    private static final AddressLayout ADDRESS_STRUCT_24_8 = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(24, ValueLayout.JAVA_BYTE)
                    .withByteAlignment(8));
    /**
     * The 4 padding bytes after memid move the pointer to 8, its required alignment, and the 2
     * bytes after wVarFlags move varkind to 60 for int alignment. The hard-coded offsets put
     * ELEMDESC at 24 and wVarFlags at 56, so they assume ELEMDESC is 32 bytes, which makes the
     * whole struct 64 bytes.
     */
    private static final GroupLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("memid"),
            MemoryLayout.paddingLayout(4),
            ADDRESS_UNKNOWN_SIZE.withName("lpstrSchema"),
            MemoryLayout.unionLayout(
                    ValueLayout.JAVA_INT.withName("oInst"),
                    ADDRESS_STRUCT_24_8.withName("lpvarValue")),
            ELEMDESC.layout().withName("elemdescVar"),
            ValueLayout.JAVA_SHORT.withName("wVarFlags"),
            MemoryLayout.paddingLayout(2),
            ValueLayout.JAVA_INT.withName("varkind"));

    private VARDESC() {
    }

    public static GroupLayout layout() {
        return LAYOUT;
    }

    public static long sizeof() {
        return layout().byteSize();
    }

    public static long memid$offset() {
        return 0L;
    }

    public static int memid(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_INT, memid$offset());
    }

    public static void memid(MemorySegment seg, int value) {
        seg.set(ValueLayout.JAVA_INT, memid$offset(), value);
    }

    public static long lpstrSchema$offset() {
        return 8L;
    }

    public static MemorySegment lpstrSchema(MemorySegment seg) {
        return seg.get(ADDRESS_UNKNOWN_SIZE, lpstrSchema$offset());
    }

    public static void lpstrSchema(MemorySegment seg, MemorySegment value) {
        seg.set(ADDRESS_UNKNOWN_SIZE, lpstrSchema$offset(), value);
    }

    /**
     * oInst and lpvarValue share offset 16. Writing oInst replaces only the first 4 bytes of that
     * 8-byte slot, while writing lpvarValue replaces all 8 and discards any oInst value.
     */
    public static long oInst$offset() {
        return 16L;
    }

    public static int oInst(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_INT, oInst$offset());
    }

    public static void oInst(MemorySegment seg, int value) {
        seg.set(ValueLayout.JAVA_INT, oInst$offset(), value);
    }

    public static long lpvarValue$offset() {
        return 16L;
    }

    /**
     * The address comes back as a 24-byte, 8-aligned segment, as declared by ADDRESS_STRUCT_24_8,
     * so access beyond 24 bytes through it throws.
     */
    public static MemorySegment lpvarValue(MemorySegment seg) {
        return seg.get(ADDRESS_STRUCT_24_8, lpvarValue$offset());
    }

    public static void lpvarValue(MemorySegment seg, MemorySegment value) {
        seg.set(ADDRESS_STRUCT_24_8, lpvarValue$offset(), value);
    }

    public static long elemdescVar$offset() {
        return 24L;
    }

    /**
     * Returns a live view rather than a copy. ELEMDESC's alignment is checked against seg's
     * address at offset 24, so a misaligned seg makes asSlice throw.
     */
    public static MemorySegment elemdescVar(MemorySegment seg) {
        return seg.asSlice(elemdescVar$offset(), ELEMDESC.sizeof(), ELEMDESC.layout().byteAlignment());
    }

    /**
     * Copies ELEMDESC.sizeof() bytes from the start of value, so value must be at least that long.
     */
    public static void elemdescVar(MemorySegment seg, MemorySegment value) {
        MemorySegment.copy(value, 0L, seg, elemdescVar$offset(), ELEMDESC.sizeof());
    }

    public static long wVarFlags$offset() {
        return 56L;
    }

    public static short wVarFlags(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_SHORT, wVarFlags$offset());
    }

    public static void wVarFlags(MemorySegment seg, short value) {
        seg.set(ValueLayout.JAVA_SHORT, wVarFlags$offset(), value);
    }

    public static long varkind$offset() {
        return 60L;
    }

    public static int varkind(MemorySegment seg) {
        return seg.get(ValueLayout.JAVA_INT, varkind$offset());
    }

    public static void varkind(MemorySegment seg, int value) {
        seg.set(ValueLayout.JAVA_INT, varkind$offset(), value);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }

    /**
     * With the 64-byte size these offsets imply, index 3 covers bytes 192 to 255 of array.
     */
    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice(layout().byteSize() * index,
                layout().byteSize());
    }

    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(layout().byteSize() * elementCount, layout().byteAlignment());
    }
}
