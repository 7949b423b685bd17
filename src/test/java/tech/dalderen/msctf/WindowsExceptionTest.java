/*
 * Checks that WindowsException.checkResult throws for failure HRESULTs, keeping the code in
 * getHResult. It also checks that checkResult returns normally for success codes, including
 * positive ones such as 1 and TS_S_ASYNC.
 */
package tech.dalderen.msctf;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static tech.dalderen.msctf.windows.win32.foundation.Constants.E_FAIL;
import static tech.dalderen.msctf.windows.win32.ui.textservices.Constants.TS_E_NOLOCK;
import static tech.dalderen.msctf.windows.win32.ui.textservices.Constants.TS_S_ASYNC;

class WindowsExceptionTest {
	@Test
	void failureCodesThrowAndSuccessCodesReturn() {
		// Each failure code must come back unchanged from getHResult on the thrown exception.
		for (int hr : new int[] {E_FAIL, TS_E_NOLOCK})
			assertEquals(hr, assertThrows(WindowsException.class, () -> WindowsException.checkResult(hr)).getHResult());
		// Zero and positive codes all count as success, so none of them may throw.
		for (int hr : new int[] {0, 1, TS_S_ASYNC})
			assertDoesNotThrow(() -> WindowsException.checkResult(hr));
	}
}
