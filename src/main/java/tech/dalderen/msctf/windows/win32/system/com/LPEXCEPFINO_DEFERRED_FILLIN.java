/*
 * Wraps a native callback type that takes a pointer to a 64-byte, 8-aligned block and returns an
 * int. allocate turns a Java Function into a native function pointer that lives as long as the
 * given arena. invoke calls any such native pointer through one shared downcall handle. Both
 * directions use $DESC, so the Java and native signatures stay identical.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

//region fn win32.system.com.LPEXCEPFINO_DEFERRED_FILLIN
public class LPEXCEPFINO_DEFERRED_FILLIN {
    public static FunctionDescriptor descriptor() {
        return $DESC;
    }

    public static MemorySegment allocate(Arena arena, Function function) {
        return Linker.nativeLinker().upcallStub(UPCALL$MH.bindTo(function), $DESC, arena);
    }

    public static int invoke(MemorySegment callbackFunction, MemorySegment pExcepInfo) {
        try {
            return (int) DOWNCALL$MH.invokeExact(callbackFunction, pExcepInfo);
        } catch (Throwable ex$) {
            throw new RuntimeException(ex$);
        }
    }

    private final static AddressLayout ADDRESS$STRUCT_64_8 = ValueLayout.ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(64, ValueLayout.JAVA_BYTE).withByteAlignment(8)
    );

    /**
     * Must be initialized before UPCALL$MH and DOWNCALL$MH, because their initializers read it.
     */
    private final static FunctionDescriptor $DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ADDRESS$STRUCT_64_8
    );

    private static MethodHandle createUpcallHandle() {
        try {
            // The resulting handle takes the Function receiver first; allocate binds it to the
            // given instance.
            return MethodHandles.lookup().findVirtual(Function.class, "invoke", $DESC.toMethodType());
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    private final static MethodHandle UPCALL$MH = createUpcallHandle();
    private final static MethodHandle DOWNCALL$MH = Linker.nativeLinker().downcallHandle($DESC);

    private LPEXCEPFINO_DEFERRED_FILLIN() {
    }

    @FunctionalInterface
    public static interface Function {
        public int invoke(MemorySegment pExcepInfo);
    }
}
//endregion
