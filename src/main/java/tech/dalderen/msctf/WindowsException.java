/*
 * Unchecked exception that carries a Windows HRESULT. checkResult throws it for any negative code.
 * getMessage asks FormatMessageW for the system's English text for that code each time it is
 * called, and frees the system-allocated buffer before returning.
 */
package tech.dalderen.msctf;

import java.lang.foreign.Arena;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;

import tech.dalderen.msctf.windows.win32.system.diagnostics.debug.Apis;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_CHAR;

public class WindowsException extends RuntimeException {
	private int HResult;

	public WindowsException(int hr) {
		super();
		HResult = hr;
	}

	@Override
	public String getMessage() {
		var errorStateLayout = Linker.Option.captureStateLayout();
		char[] message;
		try (var arena = Arena.ofConfined()) {
			var errorState = arena.allocate(errorStateLayout);
			var buffer = arena.allocate(ADDRESS);
			// These flags make the system allocate the text and store its address in buffer. The
			// returned length counts UTF-16 chars.
			var length = Apis.FormatMessageW(
					errorState,
					// FORMAT_MESSAGE_ALLOCATE_BUFFER | FORMAT_MESSAGE_FROM_SYSTEM | FORMAT_MESSAGE_IGNORE_INSERTS
					0x1300,
					MemorySegment.NULL,
					HResult,
					// MAKELANGID(LANG_ENGLISH, SUBLANG_ENGLISH_US)
					0x0409,
					buffer,
					0,
					MemorySegment.NULL
			);
			// Views the stored address as exactly length chars, so toArray copies the text before
			// LocalFree releases it.
			var lpwstr = buffer.get(ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(length, JAVA_CHAR)), 0);
			message = lpwstr.toArray(JAVA_CHAR);
			tech.dalderen.msctf.windows.win32.foundation.Apis.LocalFree(errorState, lpwstr);
		}
		return "(" + HResult + ") " + String.valueOf(message).trim();
	}

	public static void checkResult(int hr) throws WindowsException {
		if (hr < 0)
			throw new WindowsException(hr);
	}

	public int getHResult() {
		return HResult;
	}


}
