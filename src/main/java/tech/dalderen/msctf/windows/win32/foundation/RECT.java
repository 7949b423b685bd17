package tech.dalderen.msctf.windows.win32.foundation;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;

import static java.lang.foreign.ValueLayout.JAVA_INT;

public class RECT {
	private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
         JAVA_INT.withName("left"),
         JAVA_INT.withName("top"),
         JAVA_INT.withName("right"),
         JAVA_INT.withName("bottom")
    );

	/**
	 * The {@code MemoryLayout} of this {@code struct}:
	 * <pre>
	 * {@code
	 * layout.sizeof() == 16L
	 *
	 * layout.byteAlignment() == 4L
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

	// --- left:
	private static final long left$offset = 0;

	public static long left$offset() {return left$offset;}

	public static int left(MemorySegment struct) {
		return struct.get(JAVA_INT, left$offset);
	}

	public static void left(MemorySegment struct, int fieldValue) {
		struct.set(JAVA_INT, left$offset, fieldValue);
	}

	// --- top:
	private static final long top$offset = 4;

	public static long top$offset() {return top$offset;}

	public static int top(MemorySegment struct) {
		return struct.get(JAVA_INT, top$offset);
	}

	public static void top(MemorySegment struct, int fieldValue) {
		struct.set(JAVA_INT, top$offset, fieldValue);
	}

	// --- right:
	private static final long right$offset = 8;

	public static long right$offset() {return right$offset;}

	public static int right(MemorySegment struct) {
		return struct.get(JAVA_INT, right$offset);
	}

	public static void right(MemorySegment struct, int fieldValue) {
		struct.set(JAVA_INT, right$offset, fieldValue);
	}

	// --- bottom:
	private static final long bottom$offset = 12;

	public static long bottom$offset() {return bottom$offset;}

	public static int bottom(MemorySegment struct) {
		return struct.get(JAVA_INT, bottom$offset);
	}

	public static void bottom(MemorySegment struct, int fieldValue) {
		struct.set(JAVA_INT, bottom$offset, fieldValue);
	}

	private RECT() {
		// Should not be called directly
	}

	/**
	 * Allocate a {@code RECT} memory segment with the given allocator.
	 */
	public static MemorySegment allocate(SegmentAllocator allocator) {
		return allocator.allocate(16, 4);
	}

	public static MemorySegment elementAsSlice(MemorySegment array, long elemIndex) {
		return array.asSlice(16 * elemIndex, 16);
	}

	/**
	 * Allocate a {@code RECT} array memory segment with the given allocator.
	 */
	public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
		return allocator.allocate(16 * elementCount, 4);
	}
}
