/*
 * Describes the native 16-byte DECIMAL structure as a foreign-memory layout. Static getters and
 * setters read or write each field at a fixed byte offset within a segment the caller supplies.
 * Two pairs of views overlap: scale and sign share bytes 2–3 with signscale, and Lo32 and Mid32
 * share bytes 8–15 with Lo64, so writing one view changes the other. The allocate helpers return
 * 8-byte-aligned segments, and elementAsSlice steps through arrays of them.
 */
package tech.dalderen.msctf.windows.win32.foundation;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;

import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;
import static java.lang.foreign.ValueLayout.JAVA_SHORT;

public class DECIMAL {
	/**
	 * Fields are listed in memory order with no explicit padding. The final union's JAVA_LONG
	 * gives the whole layout its 8-byte alignment.
	 */
	private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
         JAVA_SHORT.withName("wReserved"),
         MemoryLayout.unionLayout(
             MemoryLayout.structLayout(
                 JAVA_BYTE.withName("scale"),
                 JAVA_BYTE.withName("sign")
            ),
             JAVA_SHORT.withName("signscale")
        ),
         JAVA_INT.withName("Hi32"),
         MemoryLayout.unionLayout(
             MemoryLayout.structLayout(
                 JAVA_INT.withName("Lo32"),
                 JAVA_INT.withName("Mid32")
            ),
             JAVA_LONG.withName("Lo64")
        )
    );

	/**
	 * The {@code MemoryLayout} of this {@code struct}:
	 * <pre>
	 * {@code
	 * layout.sizeof() == 16L
	 *
	 * layout.byteAlignment() == 8L
	 * }
	 * </pre>
	 */
	public static GroupLayout layout() {
		return $LAYOUT;
	}

	/**
	 * @return The size (in bytes) of this {@code struct}
	 */
	public static long sizeof() {return layout().byteSize();}

	// --- wReserved:
	private static final long wReserved$offset = 0;

	/**
	 * Offsets are literals rather than derived from $LAYOUT, so they must be kept in step with it
	 * by hand.
	 */
	public static long wReserved$offset() {return wReserved$offset;}

	public static short wReserved(MemorySegment struct) {
		return struct.get(JAVA_SHORT, wReserved$offset);
	}

	public static void wReserved(MemorySegment struct, short fieldValue) {
		struct.set(JAVA_SHORT, wReserved$offset, fieldValue);
	}

	// --- <anonymous#0>:
	// --- <anonymous#0>::scale:
	private static final long scale$offset = 2;

	public static long scale$offset() {return scale$offset;}

	/**
	 * Returns one raw byte; as a Java byte, stored values above 127 come back negative.
	 */
	public static byte scale(MemorySegment struct) {
		return struct.get(JAVA_BYTE, scale$offset);
	}

	public static void scale(MemorySegment struct, byte fieldValue) {
		struct.set(JAVA_BYTE, scale$offset, fieldValue);
	}

	// --- <anonymous#0>::sign:
	private static final long sign$offset = 3;

	public static long sign$offset() {return sign$offset;}

	public static byte sign(MemorySegment struct) {
		return struct.get(JAVA_BYTE, sign$offset);
	}

	public static void sign(MemorySegment struct, byte fieldValue) {
		struct.set(JAVA_BYTE, sign$offset, fieldValue);
	}

	// --- <anonymous#0>.signscale:
	private static final long signscale$offset = 2;

	public static long signscale$offset() {return signscale$offset;}

	/**
	 * Reads bytes 2–3 as one short. On a little-endian platform scale is the low byte and sign the
	 * high byte, e.g. scale 2 and sign 0x80 read as 0x8002.
	 */
	public static short signscale(MemorySegment struct) {
		return struct.get(JAVA_SHORT, signscale$offset);
	}

	public static void signscale(MemorySegment struct, short fieldValue) {
		struct.set(JAVA_SHORT, signscale$offset, fieldValue);
	}

	// --- Hi32:
	private static final long Hi32$offset = 4;

	public static long Hi32$offset() {return Hi32$offset;}

	public static int Hi32(MemorySegment struct) {
		return struct.get(JAVA_INT, Hi32$offset);
	}

	public static void Hi32(MemorySegment struct, int fieldValue) {
		struct.set(JAVA_INT, Hi32$offset, fieldValue);
	}

	// --- <anonymous#0>:
	// --- <anonymous#0>::Lo32:
	private static final long Lo32$offset = 8;

	public static long Lo32$offset() {return Lo32$offset;}

	public static int Lo32(MemorySegment struct) {
		return struct.get(JAVA_INT, Lo32$offset);
	}

	public static void Lo32(MemorySegment struct, int fieldValue) {
		struct.set(JAVA_INT, Lo32$offset, fieldValue);
	}

	// --- <anonymous#0>::Mid32:
	private static final long Mid32$offset = 12;

	public static long Mid32$offset() {return Mid32$offset;}

	public static int Mid32(MemorySegment struct) {
		return struct.get(JAVA_INT, Mid32$offset);
	}

	public static void Mid32(MemorySegment struct, int fieldValue) {
		struct.set(JAVA_INT, Mid32$offset, fieldValue);
	}

	// --- <anonymous#0>.Lo64:
	private static final long Lo64$offset = 8;

	public static long Lo64$offset() {return Lo64$offset;}

	/**
	 * Reads bytes 8–15 as one long. On a little-endian platform Lo32 forms its low half and Mid32
	 * its high half, e.g. Lo32 5 and Mid32 1 give 0x100000005.
	 */
	public static long Lo64(MemorySegment struct) {
		return struct.get(JAVA_LONG, Lo64$offset);
	}

	public static void Lo64(MemorySegment struct, long fieldValue) {
		struct.set(JAVA_LONG, Lo64$offset, fieldValue);
	}

	private DECIMAL() {
		// Should not be called directly
	}

	/**
	 * Allocate a {@code DECIMAL} memory segment with the given allocator.
	 */
	public static MemorySegment allocate(SegmentAllocator allocator) {
		// Alignment 8 matches the layout's, so the long at offset 8 is aligned.
		return allocator.allocate(16, 8);
	}

	public static MemorySegment elementAsSlice(MemorySegment array, long elemIndex) {
		// The stride is 16 bytes, e.g. index 2 covers bytes 32–47. asSlice throws if that range
		// passes the end of the array.
		return array.asSlice(16 * elemIndex, 16);
	}

	/**
	 * Allocate a {@code DECIMAL} array memory segment with the given allocator.
	 */
	public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
		// Elements are packed with no gap because 16 is a multiple of the 8-byte alignment, which
		// matches elementAsSlice's stride.
		return allocator.allocate(16 * elementCount, 8);
	}
}
