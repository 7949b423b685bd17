/*
 * Loads OLE32.dll, then binds three of its exports as downcall handles: CoInitializeEx,
 * CoCreateInstance and CoUninitialize. Each export has a private holder class that builds its
 * descriptor and handle on first use, a pair of accessors that expose them, and a wrapper that
 * calls the handle and rethrows any Throwable as a RuntimeException. Return values come back as
 * plain ints with no check.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

public class Apis {
    static {
        final String winDir = System.getenv("WINDIR");
        final String libPath = winDir + "\\SYSTEM32\\";
        System.load(libPath + "OLE32.dll");
    }

    private static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup();
    private static final Linker LINKER = Linker.nativeLinker();
    private static final AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    /**
     * Pointer to a 16-byte block aligned to 4, the shape given to the two identifier arguments of
     * CoCreateInstance.
     */
    private static final AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));

    /**
     * Holder class: its handle is built only when CoUninitialize or one of its accessors first
     * touches it, so a missing symbol surfaces at that point as an exception from findOrThrow.
     */
    private static class CoUninitialize$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
        );

        private static final MethodHandle HANDLE =
                LINKER.downcallHandle(SYMBOL_LOOKUP.findOrThrow("CoUninitialize"), DESC);
    }

    public static FunctionDescriptor CoUninitialize$descriptor() {
        return CoUninitialize$IMPL.DESC;
    }

    public static MethodHandle CoUninitialize$handle() {
        return CoUninitialize$IMPL.HANDLE;
    }

    public static void CoUninitialize() {
        try {
            CoUninitialize$IMPL.HANDLE.invokeExact();
        } catch (Throwable ex$) {
            throw new RuntimeException(ex$);
        }
    }

    private static class CoInitializeEx$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT
        );

        private static final MethodHandle HANDLE =
                LINKER.downcallHandle(SYMBOL_LOOKUP.findOrThrow("CoInitializeEx"), DESC);
    }

    public static FunctionDescriptor CoInitializeEx$descriptor() {
        return CoInitializeEx$IMPL.DESC;
    }

    public static MethodHandle CoInitializeEx$handle() {
        return CoInitializeEx$IMPL.HANDLE;
    }

    public static int CoInitializeEx(MemorySegment pvReserved, int dwCoInit) {
        try {
            // invokeExact needs the call site to match DESC exactly, both the int cast and the
            // MemorySegment and int argument types; changing either throws
            // WrongMethodTypeException.
            return (int) CoInitializeEx$IMPL.HANDLE.invokeExact(
                    pvReserved,
                    dwCoInit
            );
        } catch (Throwable ex$) {
            throw new RuntimeException(ex$);
        }
    }

    private static class CoCreateInstance$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ADDRESS$STRUCT_16_4,
                ADDRESS$ADDRESS,
                ValueLayout.JAVA_INT,
                ADDRESS$STRUCT_16_4,
                ADDRESS$ADDRESS
        );

        private static final MethodHandle HANDLE =
                LINKER.downcallHandle(SYMBOL_LOOKUP.findOrThrow("CoCreateInstance"), DESC);
    }

    public static FunctionDescriptor CoCreateInstance$descriptor() {
        return CoCreateInstance$IMPL.DESC;
    }

    public static MethodHandle CoCreateInstance$handle() {
        return CoCreateInstance$IMPL.HANDLE;
    }

    /**
     * ppv is typed as a pointer to a pointer, and the int result is returned as received.
     */
    public static int CoCreateInstance(MemorySegment rclsid, MemorySegment pUnkOuter, int dwClsContext, MemorySegment riid, MemorySegment ppv) {
        try {
            return (int) CoCreateInstance$IMPL.HANDLE.invokeExact(
                    rclsid,
                    pUnkOuter,
                    dwClsContext,
                    riid,
                    ppv
            );
        } catch (Throwable ex$) {
            throw new RuntimeException(ex$);
        }
    }
}
