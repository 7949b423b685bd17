package tech.dalderen.msctf.system;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;

import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_SHORT;

/**
 * <a href="https://learn.microsoft.com/en-us/windows/win32/api/guiddef/ns-guiddef-guid">Full Documentation</a>
 *
 * <pre>
 * {@code
 *
 * typedef struct _GUID {
 * 	unsigned int Data1;
 * 	unsigned short Data2;
 * 	unsigned short Data3;
 * 	unsigned char Data4[8];
 * } GUID;
 * }
 * </pre>
 */
public class Guid {
	private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
		 JAVA_INT.withName("Data1"),
		 JAVA_SHORT.withName("Data2"),
		 JAVA_SHORT.withName("Data3"),
		 MemoryLayout.sequenceLayout(8, JAVA_BYTE).withName("Data4")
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

	// --- Data1:
	private static final long Data1$offset = 0L;

	public static long Data1$offset() {return Data1$offset;}

	public static int Data1(MemorySegment struct) {
		return struct.get(JAVA_INT, Data1$offset);
	}

	public static void Data1(MemorySegment struct, int fieldValue) {
		struct.set(JAVA_INT, Data1$offset, fieldValue);
	}

	// --- Data2:
	private static final long Data2$offset = 4;

	public static long Data2$offset() {return Data2$offset;}

	public static short Data2(MemorySegment struct) {
		return struct.get(JAVA_SHORT, Data2$offset);
	}

	public static void Data2(MemorySegment struct, short fieldValue) {
		struct.set(JAVA_SHORT, Data2$offset, fieldValue);
	}

	// --- Data3:
	private static final long Data3$offset = 6;

	public static long Data3$offset() {return Data3$offset;}

	public static short Data3(MemorySegment struct) {
		return struct.get(JAVA_SHORT, Data3$offset);
	}

	public static void Data3(MemorySegment struct, short fieldValue) {
		struct.set(JAVA_SHORT, Data3$offset, fieldValue);
	}

	// --- Data4:
	private static final long Data4$offset = 8;

	public static long Data4$offset() {return Data4$offset;}

	public static MemorySegment Data4(MemorySegment struct) {
		return struct.asSlice(Data4$offset, 8, 1);
	}

	public static void Data4(MemorySegment struct, MemorySegment fieldValue) {
		MemorySegment.copy(fieldValue, 0L, struct, Data4$offset, 8);
	}

	private Guid() {
		// Should not be called directly
	}

	/**
	 * Allocate a {@code Guid} memory segment with the given allocator.
	 */
	public static MemorySegment allocate(SegmentAllocator allocator) {
		return allocator.allocate(16, 4);
	}

	public static MemorySegment elementAsSlice(MemorySegment array, long elemIndex) {
		return array.asSlice(16 * elemIndex, 16);
	}

	/**
	 * Allocate a {@code Guid} array memory segment with the given allocator.
	 */
	public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
		return allocator.allocate(16 * elementCount, 4);
	}
}
