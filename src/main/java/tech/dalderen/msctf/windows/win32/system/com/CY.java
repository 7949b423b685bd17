package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

/**
 * Carries currency values.
 * <p>
 * The {@code CY} structure is typically used to contain values that have four places to the right of the decimal point as amounts
 * in units of currency and as amounts in other units (such as stock quotes).
 */
public class CY {
    private static final GroupLayout $LAYOUT = MemoryLayout.unionLayout(
            MemoryLayout.structLayout(
                    ValueLayout.JAVA_INT.withName("Lo"),
                    ValueLayout.JAVA_INT.withName("Hi")
            ),
            ValueLayout.JAVA_LONG.withName("int64")
    );

    public static GroupLayout layout() {
        return $LAYOUT;
    }

    public static long sizeof() {
        return layout().byteSize();
    }

    /**
     * Low 32 bits of a 64-bit value.
     *
     * @return the offset of property {@code Lo}
     */
    public static long Lo$offset() {
        return 0;
    }

    /**
     * Low 32 bits of a 64-bit value.
     *
     * @param segment the segment from which to read the value
     * @return the value of property {@code Lo}
     */
    public static int Lo(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 0);
    }

    /**
     * Low 32 bits of a 64-bit value.
     *
     * @param segment the segment in which to set the value
     * @param value   the new value
     */
    public static void Lo(MemorySegment segment, int value) {
        segment.set(ValueLayout.JAVA_INT, 0, value);
    }

    /**
     * High 32 bits of a 64-bit value.
     *
     * @return the offset of property {@code Hi}
     */
    public static long Hi$offset() {
        return 4;
    }

    /**
     * High 32 bits of a 64-bit value.
     *
     * @param segment the segment from which to read the value
     * @return the value of property {@code Hi}
     */
    public static int Hi(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 4);
    }

    /**
     * High 32 bits of a 64-bit value.
     *
     * @param segment the segment in which to set the value
     * @param value   the new value
     */
    public static void Hi(MemorySegment segment, int value) {
        segment.set(ValueLayout.JAVA_INT, 4, value);
    }

    /**
     * The 64-bit integer value.
     *
     * @return the offset of property {@code int64}
     */
    public static long int64$offset() {
        return 0;
    }

    /**
     * The 64-bit integer value.
     *
     * @param segment the segment from which to read the value
     * @return the value of property {@code int64}
     */
    public static long int64(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_LONG, 0);
    }

    /**
     * The 64-bit integer value.
     *
     * @param segment the segment in which to set the value
     * @param value   the new value
     */
    public static void int64(MemorySegment segment, long value) {
        segment.set(ValueLayout.JAVA_LONG, 0, value);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }

    public static MemorySegment elementAsSlice(MemorySegment segment, long index) {
        return segment.asSlice(sizeof() * index, sizeof());
    }

    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(MemoryLayout.sequenceLayout(elementCount, layout()));
    }

    private CY() {
    }
}
