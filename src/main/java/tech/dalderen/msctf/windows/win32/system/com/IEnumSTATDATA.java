/*
 * Exposes a native enumerator of 56-byte records to Java, and a Java implementation to native
 * callers. A native pointer passed to wrap becomes a $DOWNCALL whose methods fetch slots 3 to 6
 * from the vtable and call them through the handles in VFUNC3$IMPL to VFUNC6$IMPL, while the
 * IUnknown slots are handled by the superclass. create builds the reverse bridge: a vtable of
 * seven upcall stubs, each bound to one $UPCALL that forwards to the Java object. The descriptor
 * arrays in $UPCALL_IMPL and the slot numbers used in $DOWNCALL must stay in the same order.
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
 * 
 * Enumerates advisory connections, which are of type STATDATA.
 *
 */
public interface IEnumSTATDATA extends IUnknown {

	/* Retrieves the specified number of remaining advisory connections */
	int Next(int celt, MemorySegment rgelt, MemorySegment pceltFetched);

	/*
	 * Skips the specified number of advisory connections in the enumeration
	 * sequence
	 */
	int Skip(int celt);

	/* Resets the enumeration sequence to the beginning */
	int Reset();

	/* Creates a new enumerator that contains the same enumeration state */
	int Clone(MemorySegment ppenum);

//~ Boilerplate codes ===============================================================================================

	StructLayout IEnumSTATDATA$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ValueLayout.ADDRESS)).withName("vtable"));

	AddressLayout IEnumSTATDATA$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(IEnumSTATDATA$COM_OBJECT_LAYOUT);
	/**
	 * Pointer to a pointer, used here for Clone's out-parameter and for QueryInterface's result.
	 */
	AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
	/**
	 * Unbounded target, so pceltFetched can be written in an upcall without resizing it first.
	 */
	AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
	/**
	 * The riid target: 16 bytes with 4-byte alignment.
	 */
	AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
	/**
	 * Points at one 56-byte, 8-aligned record and is used for Next's element array. An upcall
	 * implementation can therefore touch only the first record unless it reinterprets rgelt to
	 * celt*56 bytes, which is 168 bytes for a celt of 3.
	 */
	AddressLayout ADDRESS$STRUCT_56_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(56, ValueLayout.JAVA_BYTE).withByteAlignment(8));

	/**
	 * Holds the identifier in memory from a static automatic arena, which stays allocated while
	 * ARENA keeps it reachable.
	 */
	class $IID$IEnumSTATDATA {
		private static final Arena ARENA = Arena.ofAuto();
		/**
		 * Stores the value as two longs in native byte order; allocate(16, 8) meets JAVA_LONG's
		 * 8-byte alignment.
		 */
		private static MemorySegment createGuid(long v1, long v2) {
			MemorySegment s = ARENA.allocate(16, 8);
			s.set(ValueLayout.JAVA_LONG, 0, v1);
			s.set(ValueLayout.JAVA_LONG, 8, v2);
			return s;
		}
		private static final MemorySegment IID$SEG = createGuid(261L, 5044031582654955712L);
	}

	/**
	 * The segment is resized to one 8-byte pointer so the varhandle can read the vtable pointer
	 * from a zero-length native address. No copy is made, so the native object must outlive the
	 * proxy's use.
	 */
	static IEnumSTATDATA wrap(MemorySegment comObject) {
		return new $DOWNCALL(comObject.reinterpret(8));
	}

	static AddressLayout addressLayout() {
		return IEnumSTATDATA$ADDRESS_LAYOUT;
	}

	/**
	 * Every call passes this.comObject, held by the superclass, as the receiver pointer.
	 */
	class $DOWNCALL extends IUnknown.$DOWNCALL implements IEnumSTATDATA {

		/**
		 * The path is vtable field, then dereference, then array element; get takes the object, a
		 * base offset of 0 and the slot.
		 */
		private static final VarHandle VTABLE_FUNC_VARHANDLE = IEnumSTATDATA$COM_OBJECT_LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("vtable"), MemoryLayout.PathElement.dereferenceElement(), MemoryLayout.PathElement.sequenceElement());
		private static MemorySegment vtableFunc(MemorySegment comObject, long sequenceIndex) {
			// Slot 6, for example, resolves to byte 48 of the vtable.
			return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, sequenceIndex);
		}

		protected $DOWNCALL(MemorySegment comObject) {
			super(comObject);
		}

		@Override
		public int Next(int celt, MemorySegment rgelt, MemorySegment pceltFetched) {
			try {
				// celt, rgelt and pceltFetched pass through unchanged. The native int status is
				// returned as is, and only Throwables from the invocation become a
				// RuntimeException.
				return (int) IEnumSTATDATA.VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 3), this.comObject, celt, rgelt, pceltFetched);
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}

		@Override
		public int Skip(int celt) {
			try {
				return (int) IEnumSTATDATA.VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 4), this.comObject, celt);
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}

		@Override
		public int Reset() {
			try {
				return (int) IEnumSTATDATA.VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 5), this.comObject);
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}

		@Override
		public int Clone(MemorySegment ppenum) {
			try {
				return (int) IEnumSTATDATA.VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 6), this.comObject, ppenum);
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Unlike the upcall side, the receiver here is typed with the object layout; rgelt is typed as
	 * a pointer to one 56-byte record.
	 */
	class VFUNC3$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumSTATDATA$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ADDRESS$STRUCT_56_8, ADDRESS$UNKNOWN_SIZE);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC4$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumSTATDATA$ADDRESS_LAYOUT, ValueLayout.JAVA_INT);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC5$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumSTATDATA$ADDRESS_LAYOUT);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC6$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumSTATDATA$ADDRESS_LAYOUT, ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	static MemorySegment iid() {
		return $IID$IEnumSTATDATA.IID$SEG;
	}

	/**
	 * All stubs live in arena, so once it closes every vtable entry is invalid, and the returned
	 * pointer must not reach native code that outlives it. The vtable takes 7*8 = 56 bytes, with
	 * Next at offset 24.
	 */
	static MemorySegment create(IEnumSTATDATA obj, Arena arena) {
		final var unwrapper = new $UPCALL(obj);

		var vtable = arena.allocate(ValueLayout.ADDRESS, 7);
		var linker = Linker.nativeLinker();

		for (int i = 0; i < 7; i++) {
			// Slot i gets the stub for HANDLES[i], bound to the one shared $UPCALL, so all seven
			// entries reach the same Java object.
			vtable.set(ValueLayout.ADDRESS, i * 8,
				linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena)
			);
		}

		var objSegment = arena.allocate(ValueLayout.ADDRESS);
		objSegment.set(ValueLayout.ADDRESS, 0, vtable);
		return objSegment;
	}

	/**
	 * Each method drops the leading object pointer and forwards to javaObject; return values go
	 * back to native code unchanged.
	 */
	class $UPCALL {
		private final IEnumSTATDATA javaObject;
		private $UPCALL(IEnumSTATDATA javaObject) {
			this.javaObject = javaObject;
		}
		int QueryInterface(MemorySegment thisObject, MemorySegment riid, MemorySegment ppvObject) {
			return javaObject.QueryInterface(riid, ppvObject);
		}
		int AddRef(MemorySegment thisObject) {
			return javaObject.AddRef();
		}
		int Release(MemorySegment thisObject) {
			return javaObject.Release();
		}
		int Next(MemorySegment thisObject, int celt, MemorySegment rgelt, MemorySegment pceltFetched) {
			return javaObject.Next(celt, rgelt, pceltFetched);
		}
		int Skip(MemorySegment thisObject, int celt) {
			return javaObject.Skip(celt);
		}
		int Reset(MemorySegment thisObject) {
			return javaObject.Reset();
		}
		int Clone(MemorySegment thisObject, MemorySegment ppenum) {
			return javaObject.Clone(ppenum);
		}
	}

	class $UPCALL_IMPL {
		/**
		 * This field must be initialized before HANDLES, because createHandles reads it while
		 * static fields initialize in declaration order.
		 */
		private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
		private static final MethodHandle[] HANDLES = createHandles();

		private static MethodHandle[] createHandles() {
			try {
				var lookup = MethodHandles.lookup();
				var handles = new MethodHandle[7];
				// Each lookup's method type comes from the descriptor at the same index, so a
				// descriptor change must match the $UPCALL method signature or the lookup throws
				// and is rethrown as RuntimeException.
				handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", $UPCALL_IMPL.DESCRIPTORS[0].toMethodType());
				handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", $UPCALL_IMPL.DESCRIPTORS[1].toMethodType());
				handles[2] = lookup.findVirtual($UPCALL.class, "Release", $UPCALL_IMPL.DESCRIPTORS[2].toMethodType());
				handles[3] = lookup.findVirtual($UPCALL.class, "Next", $UPCALL_IMPL.DESCRIPTORS[3].toMethodType());
				handles[4] = lookup.findVirtual($UPCALL.class, "Skip", $UPCALL_IMPL.DESCRIPTORS[4].toMethodType());
				handles[5] = lookup.findVirtual($UPCALL.class, "Reset", $UPCALL_IMPL.DESCRIPTORS[5].toMethodType());
				handles[6] = lookup.findVirtual($UPCALL.class, "Clone", $UPCALL_IMPL.DESCRIPTORS[6].toMethodType());
				return handles;
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}

		private static FunctionDescriptor[] createDescriptors() {
			var descriptors = new FunctionDescriptor[7];
			descriptors[0] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
			descriptors[1] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
			descriptors[2] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
			// Keeps the 56-byte record view for rgelt, matching the downcall side, so both
			// directions see Next's array the same way.
			descriptors[3] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$STRUCT_56_8, ADDRESS$UNKNOWN_SIZE);
			descriptors[4] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT);
			descriptors[5] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
			descriptors[6] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$ADDRESS);
			return descriptors;
		}
	}
}
