package tech.dalderen.msctf.windows.win32.foundation;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;

import static java.lang.foreign.ValueLayout.JAVA_INT;

public class FILETIME {
	private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
         JAVA_INT.withName("dwLowDateTime"),
         JAVA_INT.withName("dwHighDateTime")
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

	// --- dwLowDateTime:
	private static final long dwLowDateTime$offset = 0;

	public static long dwLowDateTime$offset() {return dwLowDateTime$offset;}

	public static int dwLowDateTime(MemorySegment struct) {
		return struct.get(JAVA_INT, dwLowDateTime$offset);
	}

	public static void dwLowDateTime(MemorySegment struct, int fieldValue) {
		struct.set(JAVA_INT, dwLowDateTime$offset, fieldValue);
	}

	// --- dwHighDateTime:
	private static final long dwHighDateTime$offset = 4;

	public static long dwHighDateTime$offset() {return dwHighDateTime$offset;}

	public static int dwHighDateTime(MemorySegment struct) {
		return struct.get(JAVA_INT, dwHighDateTime$offset);
	}

	public static void dwHighDateTime(MemorySegment struct, int fieldValue) {
		struct.set(JAVA_INT, dwHighDateTime$offset, fieldValue);
	}

	private FILETIME() {
		// Should not be called directly
	}

	/**
	 * Allocate a {@code FILETIME} memory segment with the given allocator.
	 */
	public static MemorySegment allocate(SegmentAllocator allocator) {
		return allocator.allocate(8, 4);
	}

	public static MemorySegment elementAsSlice(MemorySegment array, long elemIndex) {
		return array.asSlice(8 * elemIndex, 8);
	}

	/**
	 * Allocate a {@code FILETIME} array memory segment with the given allocator.
	 */
	public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
		return allocator.allocate(8 * elementCount, 4);
	}
}
