/*
 * Exposes a COM string enumerator to Java in both directions over the foreign function API. wrap
 * turns a native object pointer into a $DOWNCALL, which reads function pointers from the object's
 * seven-entry vtable and calls them through cached downcall handles, returning each HRESULT
 * unchanged. create does the reverse: it binds the $UPCALL_IMPL method handles to a $UPCALL that
 * wraps a Java implementation, turns them into upcall stubs, and lays them out as a vtable native
 * code can call. Slots 0 to 2 are the inherited IUnknown methods, and slots 3 to 6 are Next, Skip,
 * Reset and Clone.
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

/**
 * This interface enumerates strings.
 */
public interface IEnumString extends IUnknown {
    /**
     * Retrieves the specified number of items in the enumeration sequence.
     * @param celt
     *  	The number of strings to return in <i>rgelt</i>.
     * @param rgelt
     *  	Pointer to an array of LPOLESTR elements in which the strings are returned.
     * @param pceltFetched
     *      Pointer to a variable in which this method returns the actual number of strings returned in <i>rgelt</i>.
     * @return The HRESULT of the call.
     */
    int Next(int celt, MemorySegment rgelt, MemorySegment pceltFetched);

    /**
     * Skips over the specified number of strings in the enumeration sequence.
     * @param celt
     *  	The number of elements in the enumeration sequence to skip.
     * @return The HRESULT of the call.
     */
    int Skip(int celt);

    /**
     * Resets the enumeration sequence to the beginning.
     * @return The HRESULT of the call.
     */
    int Reset();

    /**
     * Creates a new enumerator that contains the same enumeration state as the current one.
     * @param ppenum
     *  	The address of an IEnumString pointer variable that receives the interface pointer to the new enumerator object.
     * @return The HRESULT of the call.
     */
    int Clone(MemorySegment ppenum);


	/**
	 * A segment taken from a native pointer may have zero length, so it is resized to 8 bytes (the
	 * single vtable pointer) before the vtable VarHandle reads it at offset 0.
	 */
	static IEnumString wrap(MemorySegment comObject) {
		return new $DOWNCALL(comObject.reinterpret(8L));
	}

	static AddressLayout addressLayout() {
		return IEnumString$ADDRESS_LAYOUT;
	}

	/**
	 * Describes the object as one pointer to a vtable of 7 addresses, which is 3 IUnknown slots
	 * plus 4 enumerator slots; the count bounds the slot index that vtableFunc accepts.
	 */
	StructLayout IEnumString$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
		ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ValueLayout.ADDRESS))
			.withName("vtable")
	);

	AddressLayout IEnumString$ADDRESS_LAYOUT = AddressLayout.ADDRESS.withTargetLayout(IEnumString$COM_OBJECT_LAYOUT);

	static MemorySegment iid() {
		return $IID$IEnumString.IID$SEG;
	}

	/**
	 * The returned pointer, the vtable and every stub belong to arena, so native callers may use
	 * the object only until that arena is closed.
	 */
	static MemorySegment create(IEnumString obj, Arena arena) {
		$UPCALL unwrapper = new $UPCALL(obj);
		MemorySegment vtable = arena.allocate(ValueLayout.ADDRESS, $UPCALL_IMPL.HANDLES.length);

		Linker linker = Linker.nativeLinker();
		for (int i = 0; i < $UPCALL_IMPL.HANDLES.length; i++) {
			MethodHandle impl = $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper);
			// Slot i is stored at byte offset i * 8 on a 64-bit platform: Clone, at i = 6, lands
			// at offset 48 of the 56-byte vtable.
			vtable.set(ValueLayout.ADDRESS, i * ValueLayout.ADDRESS.byteSize(),
					linker.upcallStub(impl, $UPCALL_IMPL.DESCRIPTORS[i], arena));
		}

		// A COM object's first field is its vtable pointer, so a one-address segment holding the
		// vtable address is enough to act as the object.
		MemorySegment objSegment = arena.allocate(ValueLayout.ADDRESS);
		objSegment.set(ValueLayout.ADDRESS, 0, vtable);
		return objSegment;
	}

	class $IID$IEnumString {
		private static final Arena ARENA = Arena.ofAuto();

		/**
		 * Fills a 16-byte, 8-aligned segment with two 8-byte writes at offsets 0 and 8 in native
		 * byte order; the auto arena keeps it alive while iid() callers can still reach it.
		 */
		private static MemorySegment createGuid(long v1, long v2) {
			MemorySegment seg = ARENA.allocate(16, 8);
			seg.set(ValueLayout.JAVA_LONG, 0, v1);
			seg.set(ValueLayout.JAVA_LONG, 8, v2);
			return seg;
		}
		//0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46
		private static final MemorySegment IID$SEG = createGuid(
			0x00000101L, 0x46000000_000000C0L
		);
	}

	class $DOWNCALL extends IUnknown.$DOWNCALL /* IUnknown */ implements IEnumString {
		/**
		 * The path follows the vtable pointer and leaves the sequence index open, so the handle
		 * takes the object segment, a base offset and a slot index.
		 */
		private static final VarHandle VTABLE_FUNC_VARHANDLE = IEnumString$COM_OBJECT_LAYOUT.varHandle(
			MemoryLayout.PathElement.groupElement("vtable"),
			MemoryLayout.PathElement.dereferenceElement(),
			MemoryLayout.PathElement.sequenceElement()
		);
		private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
			// 0L is the base offset into comObject. An index of 7 or more falls outside the
			// sequence and throws instead of reading past the vtable.
			return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
		}

		protected $DOWNCALL(MemorySegment comObject) {
			super(comObject);
		}

		@Override
		public int Next(int celt, MemorySegment rgelt, MemorySegment pceltFetched) {
			try {
				// invokeExact needs the exact static types: a function address, the object
				// segment, an int, two segments, and an int result. Changing a parameter type or
				// the cast causes WrongMethodTypeException at run time.
				return (int) VFUNC3$IMPL.HANDLE.invokeExact(
					vtableFunc(comObject, 3),
					comObject, celt, rgelt, pceltFetched
				);
			} catch (Throwable ex$) {
				// Java-side failures are wrapped here, but a failing HRESULT is still returned as
				// a plain int.
				throw new RuntimeException(ex$);
			}
		}

		@Override
		public int Skip(int celt) {
			try {
				return (int) VFUNC4$IMPL.HANDLE.invokeExact(
					vtableFunc(comObject, 4),
					comObject, celt
				);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}

		@Override
		public int Reset() {
			try {
				return (int) VFUNC5$IMPL.HANDLE.invokeExact(
					vtableFunc(comObject, 5),
					comObject
				);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}

		@Override
		public int Clone(MemorySegment ppenum) {
			try {
				return (int) VFUNC6$IMPL.HANDLE.invokeExact(
					vtableFunc(comObject, 6),
					comObject, ppenum
				);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}

	}

	/**
	 * Each holder class builds its downcall handle on first use. Because the handle has no bound
	 * address, its first argument is the function pointer read from the vtable.
	 */
	class VFUNC3$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
			ValueLayout.JAVA_INT,
			IEnumString$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE
		);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC4$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
			ValueLayout.JAVA_INT,
			IEnumString$ADDRESS_LAYOUT, ValueLayout.JAVA_INT
		);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC5$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
			ValueLayout.JAVA_INT,
			IEnumString$ADDRESS_LAYOUT
		);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC6$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
			ValueLayout.JAVA_INT,
			IEnumString$ADDRESS_LAYOUT, ADDRESS$ADDRESS
		);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	/**
	 * Pointer to a single address; segments received through it have room for exactly one pointer.
	 */
	AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS
		.withTargetLayout(ValueLayout.ADDRESS);

	/**
	 * With a Long.MAX_VALUE-byte target, a received pointer becomes a segment that can be accessed
	 * at any offset.
	 */
	AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS
		.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));

	/**
	 * 16 bytes with 4-byte alignment, the size used for the riid argument of QueryInterface.
	 */
	AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS
		.withTargetLayout(
			MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE)
				.withByteAlignment(4)
		);

	/**
	 * Receives native calls for one Java object. thisObject is ignored, because each set of stubs
	 * is already bound to a single instance.
	 */
	class $UPCALL {
		private final IEnumString javaObject;

		private $UPCALL(IEnumString javaObject) {
			this.javaObject = javaObject;
		}

		@SuppressWarnings("unused")
		int QueryInterface(MemorySegment thisObject, MemorySegment riid, MemorySegment ppvObject) {
			// Exceptions thrown by the Java implementation are not caught here, and the foreign
			// linker ends the process when an exception escapes an upcall.
			return javaObject.QueryInterface(riid, ppvObject);
		}

		@SuppressWarnings("unused")
		int AddRef(MemorySegment thisObject) {
			return javaObject.AddRef();
		}

		@SuppressWarnings("unused")
		int Release(MemorySegment thisObject) {
			return javaObject.Release();
		}

		@SuppressWarnings("unused")
		int Next(MemorySegment thisObject, int celt, MemorySegment rgelt, MemorySegment pceltFetched) {
			return javaObject.Next(celt, rgelt, pceltFetched);
		}

		@SuppressWarnings("unused")
		int Skip(MemorySegment thisObject, int celt) {
			return javaObject.Skip(celt);
		}

		@SuppressWarnings("unused")
		int Reset(MemorySegment thisObject) {
			return javaObject.Reset();
		}

		@SuppressWarnings("unused")
		int Clone(MemorySegment thisObject, MemorySegment ppenum) {
			return javaObject.Clone(ppenum);
		}

	}

	/**
	 * DESCRIPTORS must come before HANDLES, because createHandles reads DESCRIPTORS during the
	 * same static initialization.
	 */
	class $UPCALL_IMPL {
		private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
		private static final MethodHandle[] HANDLES = createHandles();

		@SuppressWarnings("SameParameterValue")
		private static FunctionDescriptor[] createDescriptors() {
			// Index order is vtable slot order and must match createHandles and the $UPCALL method
			// signatures entry for entry.
			return new FunctionDescriptor[]{
				FunctionDescriptor.of(
					ValueLayout.JAVA_INT,
					ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS
				),
				FunctionDescriptor.of(
					ValueLayout.JAVA_INT,
					ValueLayout.ADDRESS
				),
				FunctionDescriptor.of(
					ValueLayout.JAVA_INT,
					ValueLayout.ADDRESS
				),
				FunctionDescriptor.of(
					ValueLayout.JAVA_INT,
					ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE
				),
				FunctionDescriptor.of(
					ValueLayout.JAVA_INT,
					ValueLayout.ADDRESS, ValueLayout.JAVA_INT
				),
				FunctionDescriptor.of(
					ValueLayout.JAVA_INT,
					ValueLayout.ADDRESS
				),
				FunctionDescriptor.of(
					ValueLayout.JAVA_INT,
					ValueLayout.ADDRESS, ADDRESS$ADDRESS
				),
			};
		}

		private static MethodHandle[] createHandles() {
			try {
				// findVirtual yields handles whose first parameter is the $UPCALL receiver; create
				// removes it with bindTo, so each handle matches its descriptor.
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				return new MethodHandle[]{
					lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType()),
					lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType()),
					lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType()),
					lookup.findVirtual($UPCALL.class, "Next", DESCRIPTORS[3].toMethodType()),
					lookup.findVirtual($UPCALL.class, "Skip", DESCRIPTORS[4].toMethodType()),
					lookup.findVirtual($UPCALL.class, "Reset", DESCRIPTORS[5].toMethodType()),
					lookup.findVirtual($UPCALL.class, "Clone", DESCRIPTORS[6].toMethodType())
				};
			} catch (ReflectiveOperationException ex) {
				// A signature mismatch makes the first access to this class fail during its
				// initialization.
				throw new RuntimeException(ex);
			}
		}
	}
}
