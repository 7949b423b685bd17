/*
 * Renders a native GUID structure as uppercase hexadecimal text in 8-4-4-4-12 grouping, reading
 * each field through the struct accessors.
 */
package tech.dalderen.msctf;

import java.lang.foreign.MemorySegment;

import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static tech.dalderen.msctf.system.Guid.Data1;
import static tech.dalderen.msctf.system.Guid.Data2;
import static tech.dalderen.msctf.system.Guid.Data3;
import static tech.dalderen.msctf.system.Guid.Data4;

public class Guid {
	public static String toString(MemorySegment guid) {
		var data4 = Data4(guid);
		// For %X, the formatter prints negative int, short and byte values as unsigned, so each
		// group keeps its fixed width.
		return String.format("%08X-%04X-%04X-%02X%02X-%02X%02X%02X%02X%02X%02X",
				Data1(guid),
				Data2(guid),
				Data3(guid),
				data4.get(JAVA_BYTE, 0),
				data4.get(JAVA_BYTE, 1),
				data4.get(JAVA_BYTE, 2),
				data4.get(JAVA_BYTE, 3),
				data4.get(JAVA_BYTE, 4),
				data4.get(JAVA_BYTE, 5),
				data4.get(JAVA_BYTE, 6),
				data4.get(JAVA_BYTE, 7)
		);
	}
}
