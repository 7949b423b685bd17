/*
 * Lets Java code call the Bind and BindType entries of a native COM-style object, and lets a Java
 * implementation be handed to native code as such an object. A wrapped pointer goes to $DOWNCALL,
 * which reads slot 3 or 4 of the object's function table and invokes it through the matching VFUNC
 * downcall handle. create goes the other way: it builds one upcall stub per slot from
 * $UPCALL_IMPL's handles, each bound to a $UPCALL that forwards to the Java object. Both
 * directions rely on the same slot order: 0–2 for the IUnknown methods, 3 for Bind, 4 for
 * BindType.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

public interface ITypeComp extends IUnknown {
    int Bind(
        MemorySegment szName,
        int lHashVal,
        short wFlags,
        MemorySegment ppTInfo,
        MemorySegment pDescKind,
        MemorySegment pBindPtr);
    int BindType(
        MemorySegment szName,
        int lHashVal,
        MemorySegment ppTInfo,
        MemorySegment ppTComp);
    /**
     * Narrows the pointer to 8 bytes, enough to read the one address at its start (the
     * function-table pointer); the table itself is reached later through the layout's target.
     */
    static ITypeComp wrap(MemorySegment address) {
        return new $DOWNCALL(address.reinterpret(8L));
    }
    
    static AddressLayout addressLayout() {
        return ITypeComp$ADDRESS_LAYOUT;
    }
    
    static MemorySegment iid() {
        return $IID$ITypeComp.IID$SEG;
    }
    
    /**
     * The returned segment and every stub live only as long as the arena, so native code must stop
     * calling the object before the arena closes. The stubs capture obj itself, and nothing here
     * calls AddRef or Release.
     */
    static MemorySegment create(ITypeComp obj, Arena arena) {
        final var unwrapper = new $UPCALL(obj);
        // Holds one address per handle, five in all, in the same order native callers will index
        // them.
        final var vtable = arena.allocate(ValueLayout.ADDRESS, $UPCALL_IMPL.HANDLES.length);
        final var linker = Linker.nativeLinker();
        for (int i = 0; i < $UPCALL_IMPL.HANDLES.length; i++) {
            vtable.set(ValueLayout.ADDRESS, 8L * i,
                linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena));
        }
        // The object is just one pointer-sized cell at offset 0 holding the table address, the
        // shape that ITypeComp$COM_OBJECT_LAYOUT describes.
        final var objSegment = arena.allocate(ValueLayout.ADDRESS);
        objSegment.set(ValueLayout.ADDRESS, 0, vtable);
        return objSegment;
    }
    
    StructLayout ITypeComp$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
        ValueLayout.ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(5, ValueLayout.ADDRESS)
        ).withName("vtable")
    );
    AddressLayout ITypeComp$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(ITypeComp$COM_OBJECT_LAYOUT);
    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    /**
     * Marks a pointer with no known extent, so a segment read through it can be accessed without
     * size checks.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    /**
     * These two layouts give pointed-to blocks of a fixed byte size and alignment: 8 bytes aligned
     * to 8 here, 16 bytes aligned to 4 on the next line.
     */
    AddressLayout ADDRESS$STRUCT_8_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(8, ValueLayout.JAVA_BYTE).withByteAlignment(8));
    AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
    class $IID$ITypeComp {
        /**
         * An automatic arena frees the GUID only when it becomes unreachable; the static field
         * keeps it alive for the life of the class.
         */
        private static final Arena ARENA = Arena.ofAuto();
        // Builds a 16-byte GUID from its two 64-bit halves
        private static MemorySegment createGuid(long v1, long v2) {
            var seg = ARENA.allocate(16L, 8L);
            // Both halves are written as longs in the platform's native byte order, at offsets 0
            // and 8.
            seg.set(ValueLayout.JAVA_LONG, 0L, v1);
            seg.set(ValueLayout.JAVA_LONG, 8L, v2);
            return seg;
        }
        private static final MemorySegment IID$SEG = createGuid(132099L, 5044031582654955712L);
    }
    class $DOWNCALL extends IUnknown.$DOWNCALL
        implements ITypeComp {
        /**
         * The VarHandle takes the coordinates (segment, base offset, index), reads the table
         * pointer at offset 0 and then loads slot index from the five-entry table. An index above
         * 4 falls outside that sequence and fails the bounds check.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE = ITypeComp$COM_OBJECT_LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("vtable"), MemoryLayout.PathElement.dereferenceElement(), MemoryLayout.PathElement.sequenceElement());
        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }
        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }
        
        @Override
        public int Bind(MemorySegment szName, int lHashVal, short wFlags, MemorySegment ppTInfo, MemorySegment pDescKind, MemorySegment pBindPtr) {
            try {
                // The function address comes first because the downcall handle was made without a
                // fixed target. invokeExact requires the argument and return types to match DESC
                // exactly, which is why the result is cast to int.
                return (int) ITypeComp.VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 3), comObject, szName, lHashVal, wFlags, ppTInfo, pDescKind, pBindPtr);
            } catch (Throwable ex) {
                // Any failure of the native call or of the handle is rethrown unchecked; the
                // HRESULT is returned as-is and never checked.
                throw new RuntimeException(ex);
            }
        }
        
        @Override
        public int BindType(MemorySegment szName, int lHashVal, MemorySegment ppTInfo, MemorySegment ppTComp) {
            try {
                return (int) ITypeComp.VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 4), comObject, szName, lHashVal, ppTInfo, ppTComp);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }
    class VFUNC3$IMPL {
        /**
         * The first parameter is the object pointer itself, followed by Bind's six arguments in
         * declaration order.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITypeComp.ITypeComp$ADDRESS_LAYOUT, ITypeComp.ADDRESS$UNKNOWN_SIZE, ValueLayout.JAVA_INT, ValueLayout.JAVA_SHORT, ITypeComp.ADDRESS$ADDRESS, ITypeComp.ADDRESS$UNKNOWN_SIZE, ITypeComp.ADDRESS$STRUCT_8_8);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(VFUNC3$IMPL.DESC);
    }
    class VFUNC4$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, ITypeComp.ITypeComp$ADDRESS_LAYOUT, ITypeComp.ADDRESS$UNKNOWN_SIZE, ValueLayout.JAVA_INT, ITypeComp.ADDRESS$ADDRESS, ITypeComp.ADDRESS$ADDRESS);
        private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(VFUNC4$IMPL.DESC);
    }
    
    /**
     * Each method drops thisObject, the native pointer, because the Java target is already fixed
     * in this instance.
     */
    class $UPCALL {
        private final ITypeComp javaObject;
        private $UPCALL(ITypeComp javaObject) {
            this.javaObject = javaObject;
        }
        int QueryInterface(MemorySegment thisObject, MemorySegment riid, MemorySegment ppvObject) {
            return this.javaObject.QueryInterface(riid, ppvObject);
        }
        int AddRef(MemorySegment thisObject) {
            return this.javaObject.AddRef();
        }
        int Release(MemorySegment thisObject) {
            return this.javaObject.Release();
        }
        int Bind(MemorySegment thisObject, MemorySegment szName, int lHashVal, short wFlags, MemorySegment ppTInfo, MemorySegment pDescKind, MemorySegment pBindPtr) {
            return this.javaObject.Bind(szName, lHashVal, wFlags, ppTInfo, pDescKind, pBindPtr);
        }
        int BindType(MemorySegment thisObject, MemorySegment szName, int lHashVal, MemorySegment ppTInfo, MemorySegment ppTComp) {
            return this.javaObject.BindType(szName, lHashVal, ppTInfo, ppTComp);
        }
    }
    class $UPCALL_IMPL {
        private static final FunctionDescriptor DESCRIPTORS[];
        static {
            // Indices must line up with the slots in create and with the method lookups below;
            // slot 0 takes a 16-byte block for riid.
            FunctionDescriptor[] _arr = new FunctionDescriptor[] {
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ITypeComp.ADDRESS$STRUCT_16_4, ITypeComp.ADDRESS$ADDRESS),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ITypeComp.ADDRESS$UNKNOWN_SIZE, ValueLayout.JAVA_INT, ValueLayout.JAVA_SHORT, ITypeComp.ADDRESS$ADDRESS, ITypeComp.ADDRESS$UNKNOWN_SIZE, ITypeComp.ADDRESS$STRUCT_8_8),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ITypeComp.ADDRESS$UNKNOWN_SIZE, ValueLayout.JAVA_INT, ITypeComp.ADDRESS$ADDRESS, ITypeComp.ADDRESS$ADDRESS)
            };
            DESCRIPTORS = _arr;
        }
        private static final MethodHandle HANDLES[];
        static {
            MethodHandle[] _arr = null;
            try {
                final var _lookup = MethodHandles.lookup();
                _arr = new MethodHandle[5];
                // findVirtual on $UPCALL adds the receiver as the leading parameter, and bindTo in
                // create removes it again.
                _arr[0] = _lookup.findVirtual(ITypeComp.$UPCALL.class, "QueryInterface", ITypeComp.$UPCALL_IMPL.DESCRIPTORS[0].toMethodType());
                _arr[1] = _lookup.findVirtual(ITypeComp.$UPCALL.class, "AddRef", ITypeComp.$UPCALL_IMPL.DESCRIPTORS[1].toMethodType());
                _arr[2] = _lookup.findVirtual(ITypeComp.$UPCALL.class, "Release", ITypeComp.$UPCALL_IMPL.DESCRIPTORS[2].toMethodType());
                _arr[3] = _lookup.findVirtual(ITypeComp.$UPCALL.class, "Bind", ITypeComp.$UPCALL_IMPL.DESCRIPTORS[3].toMethodType());
                _arr[4] = _lookup.findVirtual(ITypeComp.$UPCALL.class, "BindType", ITypeComp.$UPCALL_IMPL.DESCRIPTORS[4].toMethodType());
            } catch (ReflectiveOperationException e) {
                // A missing or mismatched method name surfaces here as a failure of class
                // initialization.
                throw new RuntimeException(e);
            }
            HANDLES = _arr;
        }
    }
}
