/*
 * Runs a full COM lifecycle against the real TSF thread manager. It initializes an apartment,
 * creates the object by class id, queries interfaces, releases it down to zero references, and
 * checks that a failing creation raises WindowsException carrying its HRESULT. CoUninitialize in
 * finally pairs with the successful initialization.
 */
package tech.dalderen.msctf;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import org.junit.jupiter.api.Test;

import tech.dalderen.msctf.windows.win32.system.com.Apis;
import tech.dalderen.msctf.windows.win32.system.com.CLSCTX;
import tech.dalderen.msctf.windows.win32.system.com.COINIT;
import tech.dalderen.msctf.windows.win32.system.com.IUnknown;
import tech.dalderen.msctf.windows.win32.ui.textservices.Constants;
import tech.dalderen.msctf.windows.win32.ui.textservices.ITfContext;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static tech.dalderen.msctf.WindowsException.checkResult;
import static tech.dalderen.msctf.windows.win32.foundation.Constants.E_NOINTERFACE;

class ComStartupTest {
	@Test
	void createsTheThreadManagerByItsClassId() {
		checkResult(Apis.CoInitializeEx(MemorySegment.NULL, COINIT.APARTMENTTHREADED));
		try (var arena = Arena.ofConfined()) {
			var ppv = arena.allocate(ADDRESS);
			checkResult(Apis.CoCreateInstance(Constants.CLSID_TF_ThreadMgr(), MemorySegment.NULL, CLSCTX.INPROC_SERVER, IUnknown.iid(), ppv));
			var threadMgr = IUnknown.wrap(ppv.get(ADDRESS, 0));
			// The successful IUnknown query adds a reference and the refused ITfContext query adds
			// none, so the two Release calls must return exactly 1 and then 0.
			assertEquals(0, threadMgr.QueryInterface(IUnknown.iid(), ppv));
			assertEquals(E_NOINTERFACE, threadMgr.QueryInterface(ITfContext.iid(), ppv));
			assertEquals(1, threadMgr.Release());
			assertEquals(0, threadMgr.Release());
			// An interface id passed as a class id names no creatable class, so CoCreateInstance
			// fails and checkResult throws; the test expects that exact HRESULT on the exception.
			var unknownClass = assertThrows(WindowsException.class, () -> checkResult(
					Apis.CoCreateInstance(ITfContext.iid(), MemorySegment.NULL, CLSCTX.INPROC_SERVER, IUnknown.iid(), ppv)));
			assertEquals(0x80040154, unknownClass.getHResult());
		} finally {
			Apis.CoUninitialize();
		}
	}
}
