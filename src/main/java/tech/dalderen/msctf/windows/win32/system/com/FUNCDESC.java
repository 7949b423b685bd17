/*
 * Exposes a native record of fixed-offset members as static accessors over a caller-supplied
 * MemorySegment. The members are an int, two pointers, three ints, four shorts, a nested 32-byte
 * ELEMDESC record and a trailing short. Scalars and pointers go through MemorySegment.get and set,
 * while the nested record at offset 48 is handled as a raw 32-byte block that ELEMDESC's own
 * accessors can then read. The offsets assume 8-byte addresses and a 32-byte ELEMDESC, which
 * together make the record 88 bytes.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class FUNCDESC {
    /**
     * A pointer read through this layout comes back with length Long.MAX_VALUE, so segment bounds
     * give no protection against reading past the real array.
     */
    private static final AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    /**
     * A pointer read through this layout comes back as a 32-byte, 8-aligned segment covering
     * exactly one ELEMDESC-sized entry.
     */
    private static final AddressLayout ADDRESS$STRUCT_32_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(32, ValueLayout.JAVA_BYTE).withByteAlignment(8));
    /**
     * Padding is explicit here. Four bytes after memid put lprgscode at 8. Four bytes after the
     * shorts (36..43) put elemdescFunc at 48. Six bytes after wFuncFlags round 82 up to 88.
     * structLayout rejects members that land off their alignment, so resizing one without
     * adjusting the pads fails at class initialization.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("memid"),
            MemoryLayout.paddingLayout(4),
            ADDRESS$UNKNOWN_SIZE.withName("lprgscode"),
            ADDRESS$STRUCT_32_8.withName("lprgelemdescParam"),
            ValueLayout.JAVA_INT.withName("funckind"),
            ValueLayout.JAVA_INT.withName("invkind"),
            ValueLayout.JAVA_INT.withName("callconv"),
            ValueLayout.JAVA_SHORT.withName("cParams"),
            ValueLayout.JAVA_SHORT.withName("cParamsOpt"),
            ValueLayout.JAVA_SHORT.withName("oVft"),
            ValueLayout.JAVA_SHORT.withName("cScodes"),
            MemoryLayout.paddingLayout(4),
            ELEMDESC.layout().withName("elemdescFunc"),
            ValueLayout.JAVA_SHORT.withName("wFuncFlags"),
            MemoryLayout.paddingLayout(6)
    );

    public static GroupLayout layout() {
        return $LAYOUT;
    }

    private static final long memid$OFFSET = 0;

    public static long memid$offset() {
        return memid$OFFSET;
    }

    public static int memid(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, memid$OFFSET);
    }

    public static void memid(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, memid$OFFSET, fieldValue);
    }

    private static final long lprgscode$OFFSET = 8;

    public static long lprgscode$offset() {
        return lprgscode$OFFSET;
    }

    /**
     * Returns a segment at the stored address, not a slice of this struct. Its unbounded length
     * means reads must stay within the real element count.
     */
    public static MemorySegment lprgscode(MemorySegment struct) {
        return struct.get(ADDRESS$UNKNOWN_SIZE, lprgscode$OFFSET);
    }

    public static void lprgscode(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(ADDRESS$UNKNOWN_SIZE, lprgscode$OFFSET, fieldValue);
    }

    private static final long lprgelemdescParam$OFFSET = 16;

    public static long lprgelemdescParam$offset() {
        return lprgelemdescParam$OFFSET;
    }

    /**
     * Throws IllegalArgumentException if the stored address is not 8-aligned. The result covers
     * only 32 bytes, so ELEMDESC.elementAsSlice(result, 1) throws until the segment is
     * reinterpreted to n * 32 bytes.
     */
    public static MemorySegment lprgelemdescParam(MemorySegment struct) {
        return struct.get(ADDRESS$STRUCT_32_8, lprgelemdescParam$OFFSET);
    }

    /**
     * Writes only the address, so the array it points to is not copied and must outlive any use of
     * this field.
     */
    public static void lprgelemdescParam(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(ADDRESS$STRUCT_32_8, lprgelemdescParam$OFFSET, fieldValue);
    }

    private static final long funckind$OFFSET = 24;

    public static long funckind$offset() {
        return funckind$OFFSET;
    }

    public static int funckind(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, funckind$OFFSET);
    }

    public static void funckind(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, funckind$OFFSET, fieldValue);
    }

    private static final long invkind$OFFSET = 28;

    public static long invkind$offset() {
        return invkind$OFFSET;
    }

    public static int invkind(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, invkind$OFFSET);
    }

    public static void invkind(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, invkind$OFFSET, fieldValue);
    }

    private static final long callconv$OFFSET = 32;

    public static long callconv$offset() {
        return callconv$OFFSET;
    }

    public static int callconv(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, callconv$OFFSET);
    }

    public static void callconv(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, callconv$OFFSET, fieldValue);
    }

    /**
     * The four shorts are packed two bytes apart from 36 through 43, and each setter writes only
     * its own two bytes.
     */
    private static final long cParams$OFFSET = 36;

    public static long cParams$offset() {
        return cParams$OFFSET;
    }

    /**
     * The value is a signed short, so counts above 32767 would read back negative.
     */
    public static short cParams(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_SHORT, cParams$OFFSET);
    }

    public static void cParams(MemorySegment struct, short fieldValue) {
        struct.set(ValueLayout.JAVA_SHORT, cParams$OFFSET, fieldValue);
    }

    private static final long cParamsOpt$OFFSET = 38;

    public static long cParamsOpt$offset() {
        return cParamsOpt$OFFSET;
    }

    public static short cParamsOpt(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_SHORT, cParamsOpt$OFFSET);
    }

    public static void cParamsOpt(MemorySegment struct, short fieldValue) {
        struct.set(ValueLayout.JAVA_SHORT, cParamsOpt$OFFSET, fieldValue);
    }

    private static final long oVft$OFFSET = 40;

    public static long oVft$offset() {
        return oVft$OFFSET;
    }

    public static short oVft(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_SHORT, oVft$OFFSET);
    }

    public static void oVft(MemorySegment struct, short fieldValue) {
        struct.set(ValueLayout.JAVA_SHORT, oVft$OFFSET, fieldValue);
    }

    private static final long cScodes$OFFSET = 42;

    public static long cScodes$offset() {
        return cScodes$OFFSET;
    }

    public static short cScodes(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_SHORT, cScodes$OFFSET);
    }

    public static void cScodes(MemorySegment struct, short fieldValue) {
        struct.set(ValueLayout.JAVA_SHORT, cScodes$OFFSET, fieldValue);
    }

    /**
     * The offset is 48 rather than 44 because the pad after cScodes aligns the nested record to 8.
     */
    private static final long elemdescFunc$OFFSET = 48;

    public static long elemdescFunc$offset() {
        return elemdescFunc$OFFSET;
    }

    /**
     * Returns a view, not a copy, so ELEMDESC accessors applied to it read and write this struct's
     * bytes directly. asSlice throws if offset 48 of the struct does not land on an 8-byte
     * boundary.
     */
    public static MemorySegment elemdescFunc(MemorySegment struct) {
        return struct.asSlice(elemdescFunc$OFFSET, 32L, 8L);
    }

    /**
     * Copies bytes 0..31 of fieldValue. A shorter source throws IndexOutOfBoundsException, and
     * bytes beyond 32 are ignored.
     */
    public static void elemdescFunc(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, elemdescFunc$OFFSET, 32L);
    }

    /**
     * 80 = 48 + 32, the first byte after the nested record.
     */
    private static final long wFuncFlags$OFFSET = 80;

    public static long wFuncFlags$offset() {
        return wFuncFlags$OFFSET;
    }

    public static short wFuncFlags(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_SHORT, wFuncFlags$OFFSET);
    }

    public static void wFuncFlags(MemorySegment struct, short fieldValue) {
        struct.set(ValueLayout.JAVA_SHORT, wFuncFlags$OFFSET, fieldValue);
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

    /**
     * Reserves len records laid end to end, 88 bytes apart under the sizes above, aligned to 8.
     */
    public static MemorySegment allocateArray(long len, SegmentAllocator allocator) {
        return allocator.allocate($struct$LAYOUT * len, 8);
    }

    /**
     * With sizeof() at 88, element 2 spans bytes 176..263.
     */
    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice($struct$LAYOUT * index, $struct$LAYOUT);
    }

    private FUNCDESC() {
        // Should not be called directly
    }
}
