/*
 * Maps a native record onto static accessors over a caller-supplied MemorySegment. The record
 * holds a 16-byte type block at offset 0, followed by a union at offset 16 whose two views overlay
 * the same bytes. Each getter returns a slice that aliases the struct's memory, and each setter
 * copies 16 bytes into place, so both routes change the same native bytes.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;

import tech.dalderen.msctf.windows.win32.system.ole.PARAMDESC;

public class ELEMDESC {
    /**
     * structLayout inserts no padding on its own. The hard-coded offsets and 16-byte sizes below
     * assume the type block is exactly 16 bytes and the union follows it directly.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            TYPEDESC.layout().withName("tdesc"),
            MemoryLayout.unionLayout(
                    IDLDESC.layout().withName("idldesc"),
                    PARAMDESC.layout().withName("paramdesc")
            )
    );

    public static GroupLayout layout() {
        return $LAYOUT;
    }

    private static final long tdesc$OFFSET = 0;

    public static long tdesc$offset() {
        return tdesc$OFFSET;
    }

    /**
     * Returns an 8-aligned 16-byte view, not a copy. asSlice throws if the resulting address is
     * not a multiple of 8 or the struct segment is shorter than 16 bytes.
     */
    public static MemorySegment tdesc(MemorySegment struct) {
        return struct.asSlice(tdesc$OFFSET, 16L, 8L);
    }

    /**
     * Copies bytes 0..15 of fieldValue. A source shorter than 16 bytes throws
     * IndexOutOfBoundsException.
     */
    public static void tdesc(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, tdesc$OFFSET, 16L);
    }

    // idldesc and paramdesc share the same union storage
    private static final long idldesc$OFFSET = 16;

    public static long idldesc$offset() {
        return idldesc$OFFSET;
    }

    public static MemorySegment idldesc(MemorySegment struct) {
        return struct.asSlice(idldesc$OFFSET, 16L, 8L);
    }

    /**
     * Because this copies 16 bytes to offset 16, it overwrites whatever paramdesc held.
     */
    public static void idldesc(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, idldesc$OFFSET, 16L);
    }

    private static final long paramdesc$OFFSET = 16;

    public static long paramdesc$offset() {
        return paramdesc$OFFSET;
    }

    public static MemorySegment paramdesc(MemorySegment struct) {
        return struct.asSlice(paramdesc$OFFSET, 16L, 8L);
    }

    /**
     * Overwrites the idldesc view for the same reason in reverse.
     */
    public static void paramdesc(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, paramdesc$OFFSET, 16L);
    }

    /**
     * Must stay below $LAYOUT, because static finals are initialized in textual order.
     */
    private static final long $struct$LAYOUT = $LAYOUT.byteSize();

    public static long sizeof() {
        return $struct$LAYOUT;
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate($struct$LAYOUT, 8);
    }

    public static MemorySegment allocateArray(long len, SegmentAllocator allocator) {
        return allocator.allocate($struct$LAYOUT * len, 8);
    }

    /**
     * Element i starts at i * sizeof(). An index whose element would run past the array's end
     * makes asSlice throw IndexOutOfBoundsException.
     */
    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice($struct$LAYOUT * index, $struct$LAYOUT);
    }

    private ELEMDESC() {
        // Should not be called directly
    }
}
