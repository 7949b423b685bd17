/*
 * Gives fixed-offset access to a native record of two shorts, three pointers, an int, two more
 * pointers and a final int, which is 64 bytes when addresses are 8 bytes wide. Each getter and
 * setter pair calls MemorySegment.get or set with the value or address layout matching its offset.
 * The pointer layouts decide how large the returned segments are. allocate and allocateArray
 * reserve 8-aligned storage of the computed layout size, and elementAsSlice indexes into such
 * arrays.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

public class EXCEPINFO {
    /**
     * A pointer read through this layout comes back as a segment exactly one address wide, which
     * is enough to read the single pointer stored there.
     */
    private static final AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    /**
     * Pointers read through this layout come back as segments of length Long.MAX_VALUE. The
     * caller, not the segment bounds, must keep reads within the real data.
     */
    private static final AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    /**
     * Padding is explicit here. The first 4-byte pad moves bstrSource from offset 4 to 8, and the
     * second moves pvReserved from 36 to 40. Dropping either leaves an address member misaligned
     * and makes structLayout throw at class initialization. The trailing pad rounds 60 up to 64.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_SHORT.withName("wCode"),
            ValueLayout.JAVA_SHORT.withName("wReserved"),
            MemoryLayout.paddingLayout(4),
            ADDRESS$UNKNOWN_SIZE.withName("bstrSource"),
            ADDRESS$UNKNOWN_SIZE.withName("bstrDescription"),
            ADDRESS$UNKNOWN_SIZE.withName("bstrHelpFile"),
            ValueLayout.JAVA_INT.withName("dwHelpContext"),
            MemoryLayout.paddingLayout(4),
            ValueLayout.ADDRESS.withName("pvReserved"),
            ValueLayout.ADDRESS.withName("pfnDeferredFillIn"),
            ValueLayout.JAVA_INT.withName("scode"),
            MemoryLayout.paddingLayout(4)
    );

    public static GroupLayout layout() {
        return $LAYOUT;
    }

    private static final long wCode$OFFSET = 0;

    public static long wCode$offset() {
        return wCode$OFFSET;
    }

    /**
     * JAVA_SHORT is signed, so a stored value above 32767 reads back negative. Short.toUnsignedInt
     * recovers the 0..65535 range.
     */
    public static short wCode(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_SHORT, wCode$OFFSET);
    }

    public static void wCode(MemorySegment struct, short fieldValue) {
        struct.set(ValueLayout.JAVA_SHORT, wCode$OFFSET, fieldValue);
    }

    private static final long wReserved$OFFSET = 2;

    public static long wReserved$offset() {
        return wReserved$OFFSET;
    }

    public static short wReserved(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_SHORT, wReserved$OFFSET);
    }

    public static void wReserved(MemorySegment struct, short fieldValue) {
        struct.set(ValueLayout.JAVA_SHORT, wReserved$OFFSET, fieldValue);
    }

    /**
     * The offset is 8, not 4, because the two shorts fill bytes 0-3 and the pad skips to the next
     * 8-byte boundary.
     */
    private static final long bstrSource$OFFSET = 8;

    public static long bstrSource$offset() {
        return bstrSource$OFFSET;
    }

    /**
     * Returns a segment at the stored address rather than a slice of this struct. Changing that
     * segment's bytes does not change which address this field holds.
     */
    public static MemorySegment bstrSource(MemorySegment struct) {
        return struct.get(ADDRESS$UNKNOWN_SIZE, bstrSource$OFFSET);
    }

    /**
     * Stores only fieldValue's address. The memory it points to is not copied, so it must stay
     * valid as long as anything reads this field.
     */
    public static void bstrSource(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(ADDRESS$UNKNOWN_SIZE, bstrSource$OFFSET, fieldValue);
    }

    private static final long bstrDescription$OFFSET = 16;

    public static long bstrDescription$offset() {
        return bstrDescription$OFFSET;
    }

    public static MemorySegment bstrDescription(MemorySegment struct) {
        return struct.get(ADDRESS$UNKNOWN_SIZE, bstrDescription$OFFSET);
    }

    public static void bstrDescription(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(ADDRESS$UNKNOWN_SIZE, bstrDescription$OFFSET, fieldValue);
    }

    private static final long bstrHelpFile$OFFSET = 24;

    public static long bstrHelpFile$offset() {
        return bstrHelpFile$OFFSET;
    }

    public static MemorySegment bstrHelpFile(MemorySegment struct) {
        return struct.get(ADDRESS$UNKNOWN_SIZE, bstrHelpFile$OFFSET);
    }

    public static void bstrHelpFile(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(ADDRESS$UNKNOWN_SIZE, bstrHelpFile$OFFSET, fieldValue);
    }

    /**
     * dwHelpContext occupies bytes 32-35, and the following pad covers 36-39.
     */
    private static final long dwHelpContext$OFFSET = 32;

    public static long dwHelpContext$offset() {
        return dwHelpContext$OFFSET;
    }

    public static int dwHelpContext(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, dwHelpContext$OFFSET);
    }

    public static void dwHelpContext(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, dwHelpContext$OFFSET, fieldValue);
    }

    private static final long pvReserved$OFFSET = 40;

    public static long pvReserved$offset() {
        return pvReserved$OFFSET;
    }

    /**
     * Plain ADDRESS carries no target layout, so the returned segment has length zero and must be
     * reinterpreted before its memory can be read.
     */
    public static MemorySegment pvReserved(MemorySegment struct) {
        return struct.get(ValueLayout.ADDRESS, pvReserved$OFFSET);
    }

    public static void pvReserved(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(ValueLayout.ADDRESS, pvReserved$OFFSET, fieldValue);
    }

    private static final long pfnDeferredFillIn$OFFSET = 48;

    public static long pfnDeferredFillIn$offset() {
        return pfnDeferredFillIn$OFFSET;
    }

    /**
     * Unlike pvReserved, this result has a one-address length, set by ADDRESS$ADDRESS.
     */
    public static MemorySegment pfnDeferredFillIn(MemorySegment struct) {
        return struct.get(ADDRESS$ADDRESS, pfnDeferredFillIn$OFFSET);
    }

    public static void pfnDeferredFillIn(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(ADDRESS$ADDRESS, pfnDeferredFillIn$OFFSET, fieldValue);
    }

    /**
     * The offset is 56 = 48 + 8, just past the last pointer.
     */
    private static final long scode$OFFSET = 56;

    public static long scode$offset() {
        return scode$OFFSET;
    }

    public static int scode(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, scode$OFFSET);
    }

    public static void scode(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, scode$OFFSET, fieldValue);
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
        // Reserves len contiguous records aligned to 8.
        return allocator.allocate($struct$LAYOUT * len, 8);
    }

    /**
     * With sizeof() at 64, element 2 spans bytes 128..191.
     */
    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice($struct$LAYOUT * index, $struct$LAYOUT);
    }

    private EXCEPINFO() {
        // Should not be called directly
    }
}
