/*
 * Binds LocalFree from KERNEL32, and SysFreeString and SysStringLen from OLEAUT32, as Java method
 * handles. The static block loads both DLLs from the Windows system directory so the class-loader
 * lookup can resolve their names. Each function's descriptor and downcall handle sit in a private
 * holder class that is initialised on first use. Public wrappers invoke the handles and rethrow
 * any failure as RuntimeException. LocalFree's handle also stores the thread's last-error value in
 * a segment the caller supplies.
 */
package tech.dalderen.msctf.windows.win32.foundation;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;

public class Apis {
	static {
		// Load the system libraries so that the loader lookup can find their symbols
		var libraryPath = System.getenv("WINDIR") + "\\SYSTEM32\\";
		System.load(libraryPath + "KERNEL32.dll");
		System.load(libraryPath + "OLEAUT32.dll");
	}

	private static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup();
	private static final Linker LINKER = Linker.nativeLinker();

	/**
	 * Used only by LocalFree. Callers must pass, as the first argument, a segment laid out by
	 * Linker.Option.captureStateLayout(); GetLastError's value is written there after the call.
	 */
	private static final Linker.Option LAST_ERROR_STATE = Linker.Option.captureCallState("GetLastError");

	private static class LocalFree$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
			 ADDRESS,
			 ADDRESS
		);
		/**
		 * findOrThrow makes holder initialisation fail if the symbol is absent. The capture option
		 * adds the state segment as the handle's leading parameter.
		 */
		private static final MethodHandle HANDLE = LINKER.downcallHandle(
			 SYMBOL_LOOKUP.findOrThrow("LocalFree"),
			 DESC,
			 LAST_ERROR_STATE
		);
	}

	public static FunctionDescriptor LocalFree$descriptor() {
		return LocalFree$IMPL.DESC;
	}

	public static MethodHandle LocalFree$handle() {
		return LocalFree$IMPL.HANDLE;
	}

	public static MemorySegment LocalFree(MemorySegment lastErrorState,
	                                      MemorySegment hMem
	) {
		try {
			// invokeExact needs the exact (MemorySegment, MemorySegment)MemorySegment type, so the
			// cast and the argument types must stay as they are.
			return (MemorySegment)LocalFree$IMPL.HANDLE.invokeExact(lastErrorState, hMem);
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		}
	}

	private static class SysFreeString$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
			 ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, JAVA_BYTE))
		);
		private static final MethodHandle HANDLE = LINKER.downcallHandle(
			 SYMBOL_LOOKUP.findOrThrow("SysFreeString"),
			 DESC
		);
	}

	public static FunctionDescriptor SysFreeString$descriptor() {
		return SysFreeString$IMPL.DESC;
	}

	public static MethodHandle SysFreeString$handle() {
		return SysFreeString$IMPL.HANDLE;
	}

	public static void SysFreeString(MemorySegment bstrString) {
		try {
			SysFreeString$IMPL.HANDLE.invokeExact(bstrString);
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		}
	}

	private static class SysStringLen$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
			 JAVA_INT,
			 ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, JAVA_BYTE))
		);
		private static final MethodHandle HANDLE = LINKER.downcallHandle(
			 SYMBOL_LOOKUP.findOrThrow("SysStringLen"),
			 DESC
		);
	}

	public static FunctionDescriptor SysStringLen$descriptor() {
		return SysStringLen$IMPL.DESC;
	}

	public static MethodHandle SysStringLen$handle() {
		return SysStringLen$IMPL.HANDLE;
	}

	public static int SysStringLen(MemorySegment pbstr) {
		try {
			return (int)SysStringLen$IMPL.HANDLE.invokeExact(pbstr);
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		}
	}
}
