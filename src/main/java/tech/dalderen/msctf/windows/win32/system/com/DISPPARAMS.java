/*
 * Describes a structure of two pointers followed by two 32-bit ints, 24 bytes when addresses are 8
 * bytes wide. Static getters and setters work at fixed offsets, and allocation helpers take their
 * size from the layout. The offsets 8, 16 and 20 match the layout only where addresses are 8 bytes
 * wide.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class DISPPARAMS {
    /**
     * A target of Long.MAX_VALUE bytes makes the segment read through rgdispidNamedArgs
     * effectively unbounded, so no known length limits access through it and the caller must bound
     * every read.
     */
    private static final AddressLayout ADDRESS$UNKNOWN_SIZE =
            ValueLayout.ADDRESS.withTargetLayout(
                    MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE)
            );

    /**
     * The segment read through rgvarg spans only 24 bytes aligned to 8; reaching bytes beyond them
     * needs MemorySegment.reinterpret with a larger size.
     */
    private static final AddressLayout ADDRESS$STRUCT_24_8 =
            ValueLayout.ADDRESS.withTargetLayout(
                    MemoryLayout.sequenceLayout(24, ValueLayout.JAVA_BYTE)
                            .withByteAlignment(8)
            );

    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        /* rgvarg */
            ADDRESS$STRUCT_24_8.withName("rgvarg"),
        /* rgdispidNamedArgs */
            ADDRESS$UNKNOWN_SIZE.withName("rgdispidNamedArgs"),
        /* cArgs */
            ValueLayout.JAVA_INT.withName("cArgs"),
        /* cNamedArgs */
            ValueLayout.JAVA_INT.withName("cNamedArgs")
    );

    public static GroupLayout layout() {
        return $LAYOUT;
    }

    public static long sizeof() {
        return layout().byteSize();
    }

    public static long rgvarg$offset() {
        return 0;
    }

    public static MemorySegment rgvarg(MemorySegment segment) {
        return segment.get(ADDRESS$STRUCT_24_8, 0L);
    }

    public static void rgvarg(MemorySegment memorySegment, MemorySegment address) {
        memorySegment.set(ADDRESS$STRUCT_24_8, 0L, address);
    }

    public static long rgdispidNamedArgs$offset() {
        return 8;
    }

    public static MemorySegment rgdispidNamedArgs(MemorySegment segment) {
        return segment.get(ADDRESS$UNKNOWN_SIZE, 8L);
    }

    public static void rgdispidNamedArgs(MemorySegment memorySegment, MemorySegment address) {
        memorySegment.set(ADDRESS$UNKNOWN_SIZE, 8L, address);
    }

    /**
     * cArgs follows the two pointers, so with 8-byte addresses it sits at 8 + 8 = 16 and
     * cNamedArgs at 20.
     */
    public static long cArgs$offset() {
        return 16;
    }

    public static int cArgs(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 16);
    }

    public static void cArgs(MemorySegment memorySegment, int value) {
        memorySegment.set(ValueLayout.JAVA_INT, 16, value);
    }

    public static long cNamedArgs$offset() {
        return 20;
    }

    public static int cNamedArgs(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 20);
    }

    public static void cNamedArgs(MemorySegment memorySegment, int value) {
        memorySegment.set(ValueLayout.JAVA_INT, 20, value);
    }

    /**
     * No field is set here, so cArgs and cNamedArgs keep whatever the allocator supplied.
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }

    /**
     * With the 24-byte layout, index 2 starts at byte 48.
     */
    public static MemorySegment elementAsSlice(MemorySegment segment, long index) {
        return segment.asSlice(sizeof() * index, sizeof());
    }

    /**
     * An elementCount of 4 gives 96 bytes, aligned to 8.
     */
    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(MemoryLayout.sequenceLayout(elementCount, layout()));
    }

    private DISPPARAMS() {
    }
}
