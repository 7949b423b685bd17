package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class IDLDESC {
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("dwReserved"),
            ValueLayout.JAVA_SHORT.withName("wIDLFlags"),
            MemoryLayout.paddingLayout(6)
    );

    /**
     * The layout of this struct
     */
    public static GroupLayout layout() {
        return $LAYOUT;
    }

    private static final long dwReserved$OFFSET = 0;

    /**
     * Offset for field: {@code ULONG_PTR dwReserved}
     */
    public static long dwReserved$offset() {
        return dwReserved$OFFSET;
    }

    /**
     * Getter for field: {@code ULONG_PTR dwReserved}
     */
    public static long dwReserved(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_LONG, dwReserved$OFFSET);
    }

    /**
     * Setter for field: {@code ULONG_PTR dwReserved}
     */
    public static void dwReserved(MemorySegment struct, long fieldValue) {
        struct.set(ValueLayout.JAVA_LONG, dwReserved$OFFSET, fieldValue);
    }

    private static final long wIDLFlags$OFFSET = 8;

    /**
     * Offset for field: {@code USHORT wIDLFlags}
     */
    public static long wIDLFlags$offset() {
        return wIDLFlags$OFFSET;
    }

    /**
     * Getter for field: {@code USHORT wIDLFlags}
     */
    public static short wIDLFlags(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_SHORT, wIDLFlags$OFFSET);
    }

    /**
     * Setter for field: {@code USHORT wIDLFlags}
     */
    public static void wIDLFlags(MemorySegment struct, short fieldValue) {
        struct.set(ValueLayout.JAVA_SHORT, wIDLFlags$OFFSET, fieldValue);
    }

    /**
     * Allocate a {@link MemorySegment} of layout {@link #layout()}.
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(sizeof(), alignof());
    }

    /**
     * Obtain a slice on {@code array} corresponding to its {@code index}th element.
     */
    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice(sizeof() * index, sizeof());
    }

    public static MemorySegment allocateArray(long count, SegmentAllocator allocator) {
        return allocator.allocate(sizeof() * count, alignof());
    }

    /**
     * Size of this struct in bytes
     */
    public static long sizeof() {
        return layout().byteSize();
    }

    private static long alignof() {
        return layout().byteAlignment();
    }

    private IDLDESC() {}
}
