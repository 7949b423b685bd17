/*
 * Pins the generated struct bindings to the x64 layout. Sizes are read from each class's static
 * sizeof. A handful of field setters are checked by writing through the setter and reading raw
 * memory at the expected offset. Size classes are found by name under tech.dalderen.msctf, so
 * renaming or moving a class breaks its row.
 */
package tech.dalderen.msctf;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import tech.dalderen.msctf.windows.win32.system.com.EXCEPINFO;
import tech.dalderen.msctf.windows.win32.system.com.FUNCDESC;
import tech.dalderen.msctf.windows.win32.system.com.STATSTG;
import tech.dalderen.msctf.windows.win32.system.variant.VARIANT;
import tech.dalderen.msctf.windows.win32.ui.textservices.TF_SELECTION;
import tech.dalderen.msctf.windows.win32.ui.textservices.TS_ATTRVAL;

import static java.lang.foreign.ValueLayout.JAVA_DOUBLE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_SHORT;
import static org.junit.jupiter.api.Assertions.assertEquals;

class StructLayoutTest {
	/**
	 * Each row names a class relative to tech.dalderen.msctf and gives its byte size; JUnit
	 * converts the second column to long.
	 */
	@ParameterizedTest
	@CsvSource({
			"system.Guid, 16", "windows.win32.foundation.RECT, 16", "windows.win32.foundation.POINT, 8",
			"windows.win32.foundation.FILETIME, 8", "windows.win32.foundation.DECIMAL, 16",
			"windows.win32.system.variant.VARIANT, 24", "windows.win32.system.com.CY, 8",
			"windows.win32.system.com.BINDPTR, 8", "windows.win32.system.com.BIND_OPTS, 16",
			"windows.win32.system.com.DISPPARAMS, 24", "windows.win32.system.com.DVTARGETDEVICE, 16",
			"windows.win32.system.com.ELEMDESC, 32", "windows.win32.system.com.EXCEPINFO, 64",
			"windows.win32.system.com.FORMATETC, 32", "windows.win32.system.com.FUNCDESC, 88",
			"windows.win32.system.com.IDLDESC, 16", "windows.win32.system.com.SAFEARRAY, 32",
			"windows.win32.system.com.SAFEARRAYBOUND, 8", "windows.win32.system.com.STATDATA, 56",
			"windows.win32.system.com.STATSTG, 80", "windows.win32.system.com.STGMEDIUM, 24",
			"windows.win32.system.com.TLIBATTR, 32", "windows.win32.system.com.TYPEATTR, 96",
			"windows.win32.system.com.TYPEDESC, 16", "windows.win32.system.com.VARDESC, 64",
			"windows.win32.system.ole.ARRAYDESC, 32", "windows.win32.system.ole.PARAMDESC, 16",
			"windows.win32.system.ole.PARAMDESCEX, 32", "windows.win32.ui.textservices.TF_HALTCOND, 16",
			"windows.win32.ui.textservices.TF_SELECTION, 16", "windows.win32.ui.textservices.TF_SELECTIONSTYLE, 8",
			"windows.win32.ui.textservices.TS_ATTRVAL, 48", "windows.win32.ui.textservices.TS_RUNINFO, 8",
			"windows.win32.ui.textservices.TS_SELECTIONSTYLE, 8", "windows.win32.ui.textservices.TS_SELECTION_ACP, 16",
			"windows.win32.ui.textservices.TS_STATUS, 8", "windows.win32.ui.textservices.TS_TEXTCHANGE, 12"})
	void sizeIsTheWindowsX64Size(String name, long size) throws Exception {
		// The boxed result is compared to a boxed Long, so sizeof must return long; an Integer of
		// the same value would fail.
		assertEquals(size, Class.forName("tech.dalderen.msctf." + name).getMethod("sizeof").invoke(null));
	}

	@Test
	void fieldsLieAtTheirWindowsOffsets() {
		try (var arena = Arena.ofConfined()) {
			var excepInfo = EXCEPINFO.allocate(arena);
			// scode is a 4-byte int at offset 56.
			EXCEPINFO.scode(excepInfo, 0x80020009);
			assertEquals(0x80020009, excepInfo.get(JAVA_INT, 56));

			var statStg = STATSTG.allocate(arena);
			// Four ints form a 16-byte pattern. A mismatch of -1 means all 16 bytes at offset 56
			// match it, so the setter copies the whole clsid there.
			var clsid = arena.allocateFrom(JAVA_INT, 1, 2, 3, 4);
			STATSTG.clsid(statStg, clsid);
			assertEquals(-1, statStg.asSlice(56, 16).mismatch(clsid));

			var attrVal = TS_ATTRVAL.allocate(arena);
			// Six ints give 24 raw VARIANT bytes with 7 in the third int, at VARIANT offset 8.
			// Since varValue starts at offset 24, that value must appear at 24 + 8 = 32.
			TS_ATTRVAL.varValue(attrVal, arena.allocateFrom(JAVA_INT, 3, 0, 7, 0, 0, 0));
			assertEquals(7, attrVal.get(JAVA_INT, 24 + 8));

			var variant = VARIANT.allocate(arena);
			// In VARIANT the double member lies at offset 8, after the 8-byte header.
			VARIANT.dblVal(variant, 2.5);
			assertEquals(2.5, variant.get(JAVA_DOUBLE, 8));

			var funcDesc = FUNCDESC.allocate(arena);
			// wFuncFlags is a 2-byte short at offset 80.
			FUNCDESC.wFuncFlags(funcDesc, (short) 0x40);
			assertEquals((short) 0x40, funcDesc.get(JAVA_SHORT, 80));

			var selection = TF_SELECTION.allocate(arena);
			// The 8-byte style value is copied to offset 8, so its two ints land at 8 and 12.
			TF_SELECTION.style(selection, arena.allocateFrom(JAVA_INT, 1, 1));
			assertEquals(1, selection.get(JAVA_INT, 8));
			assertEquals(1, selection.get(JAVA_INT, 12));
		}
	}
}
