package tech.dalderen.msctf.windows.win32.system.diagnostics.debug;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

public class Apis {
    private static final SymbolLookup SYMBOL_LOOKUP;

    private static final Linker LINKER = Linker.nativeLinker();

    private static final Linker.Option LAST_ERROR_STATE = Linker.Option.captureCallState("GetLastError");

    private static final AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS
            .withTargetLayout(ValueLayout.ADDRESS);

    private static final AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));

    static {
        var kernel32 = System.getenv("WINDIR") + "\\SYSTEM32\\";
        System.load(kernel32 + "KERNEL32.dll");
        SYMBOL_LOOKUP = SymbolLookup.loaderLookup();
    }

    private static class FormatMessageW$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT, // ret
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT,
                ValueLayout.JAVA_INT,
                ADDRESS$UNKNOWN_SIZE,
                ValueLayout.JAVA_INT,
                ADDRESS$ADDRESS
        );

        private static final MethodHandle HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.findOrThrow("FormatMessageW"),
                DESC, LAST_ERROR_STATE
        );
    }

    /**
     * Function Descriptor for:
     * <blockquote><pre>{@code
     * DWORD FormatMessageW(DWORD arg0, LPCVOID arg1, DWORD arg2, DWORD arg3, LPWSTR arg4, DWORD arg5, VA_LIST * arg6);
     * }</pre></blockquote>
     *
     * @see {@snippet lang = c:
     * DWORD FormatMessageW(DWORD arg0, LPCVOID arg1, DWORD arg2, DWORD arg3, LPWSTR arg4, DWORD arg5, VA_LIST * arg6)
     *
     * }
     */
    public static FunctionDescriptor FormatMessageW$descriptor() {
        return FormatMessageW$IMPL.DESC;
    }

    /**
     * Downcall Method Handle for:
     * <blockquote><pre>{@code
     * DWORD FormatMessageW(DWORD arg0, LPCVOID arg1, DWORD arg2, DWORD arg3, LPWSTR arg4, DWORD arg5, VA_LIST * arg6);
     * }</pre></blockquote>
     *
     * @see {@snippet lang = c:
     * DWORD FormatMessageW(DWORD arg0, LPCVOID arg1, DWORD arg2, DWORD arg3, LPWSTR arg4, DWORD arg5, VA_LIST * arg6)
     *
     * }
     */
    public static MethodHandle FormatMessageW$handle() {
        return FormatMessageW$IMPL.HANDLE;
    }

    /**
     * Invoke the downcall method handle
     * <blockquote><pre>{@code
     * DWORD FormatMessageW(DWORD arg0, LPCVOID arg1, DWORD arg2, DWORD arg3, LPWSTR arg4, DWORD arg5, VA_LIST * arg6);
     * }</pre></blockquote>
     *
     * @see {@snippet lang = c:
     * DWORD FormatMessageW(DWORD arg0, LPCVOID arg1, DWORD arg2, DWORD arg3, LPWSTR arg4, DWORD arg5, VA_LIST * arg6)
     *
     * }
     */
    public static int FormatMessageW(MemorySegment _lastErrorState,
                                     int dwFlags,
                                     MemorySegment lpSource,
                                     int dwMessageId,
                                     int dwLanguageId,
                                     MemorySegment lpBuffer,
                                     int nSize,
                                     MemorySegment Arguments) {
        try {
            return (int) FormatMessageW$IMPL.HANDLE.invokeExact(_lastErrorState, dwFlags, lpSource, dwMessageId, dwLanguageId, lpBuffer, nSize, Arguments);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }


}
