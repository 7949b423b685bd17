/*
 * Describes a union of three pointers that all sit at offset 0, so the union is one address wide
 * and writing any member overwrites the others. Static accessors read and write each member in a
 * caller-owned segment, while allocate and allocateArray size memory from the layout.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class BINDPTR {
    private static final AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    /**
     * The target layouts give the segments read through lpvardesc and lpfuncdesc a size of 64 and
     * 88 bytes, aligned to 8; a pointer read from memory that is not so aligned is rejected.
     */
    private static final AddressLayout ADDRESS$STRUCT_64_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(64, ValueLayout.JAVA_BYTE).withByteAlignment(8));
    private static final AddressLayout ADDRESS$STRUCT_88_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(88, ValueLayout.JAVA_BYTE).withByteAlignment(8));
    private static final GroupLayout $LAYOUT = MemoryLayout.unionLayout(
            ADDRESS$STRUCT_88_8.withName("lpfuncdesc"),
            ADDRESS$STRUCT_64_8.withName("lpvardesc"),
            ValueLayout.ADDRESS.withName("lptcomp")
    );

    public static GroupLayout layout() {
        return $LAYOUT;
    }

    public static long sizeof() {
        return layout().byteSize();
    }

    public static long lpfuncdesc$offset() {
        return 0;
    }

    public static MemorySegment lpfuncdesc(MemorySegment segment) {
        return segment.get(ADDRESS$STRUCT_88_8, 0L);
    }

    public static void lpfuncdesc(MemorySegment memorySegment, MemorySegment address) {
        memorySegment.set(ADDRESS$STRUCT_88_8, 0L, address);
    }

    public static long lpvardesc$offset() {
        return 0;
    }

    public static MemorySegment lpvardesc(MemorySegment segment) {
        return segment.get(ADDRESS$STRUCT_64_8, 0L);
    }

    public static void lpvardesc(MemorySegment memorySegment, MemorySegment address) {
        memorySegment.set(ADDRESS$STRUCT_64_8, 0L, address);
    }

    public static long lptcomp$offset() {
        return 0;
    }

    public static MemorySegment lptcomp(MemorySegment segment) {
        // Returns a segment one address wide, enough to read the pointer it points at without
        // reinterpreting it.
        return segment.get(ADDRESS$ADDRESS, 0L);
    }

    public static void lptcomp(MemorySegment memorySegment, MemorySegment address) {
        memorySegment.set(ADDRESS$ADDRESS, 0L, address);
    }

    /**
     * No member is set here; the contents are whatever the allocator supplies.
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }

    /**
     * Slice i starts at i times sizeof(); with 8-byte addresses, index 2 starts at byte 16 and
     * spans 8 bytes.
     */
    public static MemorySegment elementAsSlice(MemorySegment segment, long index) {
        return segment.asSlice(sizeof() * index, sizeof());
    }

    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(MemoryLayout.sequenceLayout(elementCount, layout()));
    }

    private BINDPTR() {
    }
}
