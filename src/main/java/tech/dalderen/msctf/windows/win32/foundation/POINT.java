package tech.dalderen.msctf.windows.win32.foundation;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;

import static java.lang.foreign.ValueLayout.JAVA_INT;

public class POINT {
	private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
         JAVA_INT.withName("x"),
         JAVA_INT.withName("y")
    );

	/**
	 * The {@code MemoryLayout} of this {@code struct}:
	 * <pre>
	 * {@code
	 * layout.sizeof() == 8L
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

	// --- x:
	private static final long x$offset = 0;

	public static long x$offset() {return x$offset;}

	public static int x(MemorySegment struct) {
		return struct.get(JAVA_INT, x$offset);
	}

	public static void x(MemorySegment struct, int fieldValue) {
		struct.set(JAVA_INT, x$offset, fieldValue);
	}

	// --- y:
	private static final long y$offset = 4;

	public static long y$offset() {return y$offset;}

	public static int y(MemorySegment struct) {
		return struct.get(JAVA_INT, y$offset);
	}

	public static void y(MemorySegment struct, int fieldValue) {
		struct.set(JAVA_INT, y$offset, fieldValue);
	}

	private POINT() {
		// Should not be called directly
	}

	/**
	 * Allocate a {@code POINT} memory segment with the given allocator.
	 */
	public static MemorySegment allocate(SegmentAllocator allocator) {
		return allocator.allocate(8, 4);
	}

	public static MemorySegment elementAsSlice(MemorySegment array, long elemIndex) {
		return array.asSlice(8 * elemIndex, 8);
	}

	/**
	 * Allocate a {@code POINT} array memory segment with the given allocator.
	 */
	public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
		return allocator.allocate(8 * elementCount, 4);
	}
}
