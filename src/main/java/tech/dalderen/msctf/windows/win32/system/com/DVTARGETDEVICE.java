package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class DVTARGETDEVICE {
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("tdSize"),
            ValueLayout.JAVA_SHORT.withName("tdDriverNameOffset"),
            ValueLayout.JAVA_SHORT.withName("tdDeviceNameOffset"),
            ValueLayout.JAVA_SHORT.withName("tdPortNameOffset"),
            ValueLayout.JAVA_SHORT.withName("tdExtDevmodeOffset"),
            MemoryLayout.sequenceLayout(1, ValueLayout.JAVA_BYTE).withName("tdData"),
            MemoryLayout.paddingLayout(3)
    );

    public static GroupLayout layout() {
        return $LAYOUT;
    }

    public static long sizeof() {
        return layout().byteSize();
    }

    /**
     * Length of this structure including all data.
     *
     * @return the offset of property {@code tdSize}
     */
    public static long tdSize$offset() {
        return 0;
    }

    /**
     * Length of this structure including all data.
     *
     * @param segment the segment from which to read the value
     * @return the value of property {@code tdSize}
     */
    public static int tdSize(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_INT, 0);
    }

    /**
     * Length of this structure including all data.
     *
     * @param segment the segment in which to set the value
     * @param value   the new value
     */
    public static void tdSize(MemorySegment segment, int value) {
        segment.set(ValueLayout.JAVA_INT, 0, value);
    }

    /**
     * Offset from beginning of structure to the driver name.
     *
     * @return the offset of property {@code tdDriverNameOffset}
     */
    public static long tdDriverNameOffset$offset() {
        return 4;
    }

    /**
     * Offset from beginning of structure to the driver name.
     *
     * @param segment the segment from which to read the value
     * @return the value of property {@code tdDriverNameOffset}
     */
    public static short tdDriverNameOffset(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_SHORT, 4);
    }

    /**
     * Offset from beginning of structure to the driver name.
     *
     * @param segment the segment in which to set the value
     * @param value   the new value
     */
    public static void tdDriverNameOffset(MemorySegment segment, short value) {
        segment.set(ValueLayout.JAVA_SHORT, 4, value);
    }

    /**
     * Offset from beginning of structure to the device name.
     *
     * @return the offset of property {@code tdDeviceNameOffset}
     */
    public static long tdDeviceNameOffset$offset() {
        return 6;
    }

    /**
     * Offset from beginning of structure to the device name.
     *
     * @param segment the segment from which to read the value
     * @return the value of property {@code tdDeviceNameOffset}
     */
    public static short tdDeviceNameOffset(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_SHORT, 6);
    }

    /**
     * Offset from beginning of structure to the device name.
     *
     * @param segment the segment in which to set the value
     * @param value   the new value
     */
    public static void tdDeviceNameOffset(MemorySegment segment, short value) {
        segment.set(ValueLayout.JAVA_SHORT, 6, value);
    }

    /**
     * Offset from beginning of structure to the port name.
     *
     * @return the offset of property {@code tdPortNameOffset}
     */
    public static long tdPortNameOffset$offset() {
        return 8;
    }

    /**
     * Offset from beginning of structure to the port name.
     *
     * @param segment the segment from which to read the value
     * @return the value of property {@code tdPortNameOffset}
     */
    public static short tdPortNameOffset(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_SHORT, 8);
    }

    /**
     * Offset from beginning of structure to the port name.
     *
     * @param segment the segment in which to set the value
     * @param value   the new value
     */
    public static void tdPortNameOffset(MemorySegment segment, short value) {
        segment.set(ValueLayout.JAVA_SHORT, 8, value);
    }

    /**
     * Offset from beginning of structure to the extended device mode data.
     *
     * @return the offset of property {@code tdExtDevmodeOffset}
     */
    public static long tdExtDevmodeOffset$offset() {
        return 10;
    }

    /**
     * Offset from beginning of structure to the extended device mode data.
     *
     * @param segment the segment from which to read the value
     * @return the value of property {@code tdExtDevmodeOffset}
     */
    public static short tdExtDevmodeOffset(MemorySegment segment) {
        return segment.get(ValueLayout.JAVA_SHORT, 10);
    }

    /**
     * Offset from beginning of structure to the extended device mode data.
     *
     * @param segment the segment in which to set the value
     * @param value   the new value
     */
    public static void tdExtDevmodeOffset(MemorySegment segment, short value) {
        segment.set(ValueLayout.JAVA_SHORT, 10, value);
    }

    /**
     * Target data.
     * <p>
     * Array of data that can be used by applications to hold device specifics.
     *
     * @return the offset of property {@code tdData}
     */
    public static long tdData$offset() {
        return 12;
    }

    /**
     * Target data.
     * <p>
     * Array of data that can be used by applications to hold device specifics.
     *
     * @param segment the segment from which to read the value
     * @return the value of property {@code tdData}
     */
    public static MemorySegment tdData(MemorySegment segment) {
        return segment.asSlice(12, segment.byteSize() - 12, 1);
    }

    /**
     * Target data.
     * <p>
     * Array of data that can be used by applications to hold device specifics.
     *
     * @param segment the segment in which to set the value
     * @param value   the new value
     */
    public static void tdData(MemorySegment segment, MemorySegment value) {
        MemorySegment.copy(value, 0, segment, 12, Math.min(value.byteSize(), segment.byteSize() - 12));
    }

    public static MemorySegment allocate(SegmentAllocator allocator, int elementCount) {
        // 12-byte header plus the data, rounded up to a multiple of 4
        return allocator.allocate(15L + elementCount & ~3L, 4);
    }

    private DVTARGETDEVICE() {
    }
}
