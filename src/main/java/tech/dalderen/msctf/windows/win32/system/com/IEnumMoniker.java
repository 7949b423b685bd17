/*
 * Lets Java code call a native enumerator object and lets native code call a Java one, both
 * through the Foreign Function and Memory API. wrap returns a $DOWNCALL proxy that reads each
 * function pointer from the object's vtable and invokes it through the matching VFUNCn$IMPL
 * handle. create goes the other way, filling a seven-slot vtable with upcall stubs that pass
 * through $UPCALL into a Java implementation. In both directions slots 0 to 2 are QueryInterface,
 * AddRef and Release and slots 3 to 6 are Next, Skip, Reset and Clone, so a slot change must be
 * made in every table.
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
 * The IEnumMoniker interface defines methods that enumerate monikers.
 *
 */
public interface IEnumMoniker extends IUnknown {

	/* returns the specified number of monikers in the enumeration sequence */
	int Next(int celt, MemorySegment rgelt, MemorySegment pceltFetched);

	/* skips over the specified number of monikers in the enumeration sequence */
	int Skip(int celt);

	/*
	 * resets the current position to the beginning of the enumeration sequence
	 */
	int Reset();

	/* creates a new enumerator that contains the same enumeration state */
	int Clone(MemorySegment ppenum);

//~ Boilerplate codes ===============================================================================================

	StructLayout IEnumMoniker$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ValueLayout.ADDRESS)).withName("vtable"));

	/**
	 * Receiver type for the downcall descriptors; its target is a struct that holds only the
	 * vtable pointer.
	 */
	AddressLayout IEnumMoniker$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(IEnumMoniker$COM_OBJECT_LAYOUT);
	/**
	 * Pointer to a pointer, used for Clone's out-parameter and for Next's element array, so an
	 * upcall sees rgelt as an 8-byte segment and can write only the first element unless it
	 * reinterprets it.
	 */
	AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
	/**
	 * The target size of Long.MAX_VALUE bytes means a pointer received in an upcall, here
	 * pceltFetched, arrives with no bound to check against.
	 */
	AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
	/**
	 * Target of the riid argument of QueryInterface, a 16-byte block with 4-byte alignment.
	 */
	AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));

	/**
	 * The automatic arena is freed only once unreachable, and the static ARENA field keeps it
	 * reachable, so the identifier segment lives as long as this class.
	 */
	class $IID$IEnumMoniker {
		private static final Arena ARENA = Arena.ofAuto();
		/**
		 * Writes the two halves as native-order longs at offsets 0 and 8; the 8-byte alignment is
		 * required for JAVA_LONG access.
		 */
		private static MemorySegment createGuid(long v1, long v2) {
			MemorySegment s = ARENA.allocate(16, 8);
			s.set(ValueLayout.JAVA_LONG, 0, v1);
			s.set(ValueLayout.JAVA_LONG, 8, v2);
			return s;
		}
		private static final MemorySegment IID$SEG = createGuid(258L, 5044031582654955712L);
	}

	/**
	 * Pointers from native code usually arrive as zero-length segments; reinterpret(8) gives just
	 * enough size to read the vtable pointer at offset 0, without copying the object.
	 */
	static IEnumMoniker wrap(MemorySegment comObject) {
		return new $DOWNCALL(comObject.reinterpret(8));
	}

	static AddressLayout addressLayout() {
		return IEnumMoniker$ADDRESS_LAYOUT;
	}

	class $DOWNCALL extends IUnknown.$DOWNCALL implements IEnumMoniker {

		/**
		 * The coordinates are the object segment, a base offset and a slot index. The path reads
		 * the vtable field, follows it to the seven-pointer array and selects one entry.
		 */
		private static final VarHandle VTABLE_FUNC_VARHANDLE = IEnumMoniker$COM_OBJECT_LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("vtable"), MemoryLayout.PathElement.dereferenceElement(), MemoryLayout.PathElement.sequenceElement());
		private static MemorySegment vtableFunc(MemorySegment comObject, long sequenceIndex) {
			// Slot 3, for example, is read from byte 24 of the vtable, since each entry is 8
			// bytes.
			return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, sequenceIndex);
		}

		protected $DOWNCALL(MemorySegment comObject) {
			super(comObject);
		}

		@Override
		public int Next(int celt, MemorySegment rgelt, MemorySegment pceltFetched) {
			try {
				// The handle was linked without a fixed address, so the function pointer goes
				// first, and invokeExact needs the exact (int) cast and argument types. Native
				// failures come back as the int result; only Throwables raised during the
				// invocation are wrapped in RuntimeException.
				return (int) IEnumMoniker.VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 3), this.comObject, celt, rgelt, pceltFetched);
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}

		@Override
		public int Skip(int celt) {
			try {
				return (int) IEnumMoniker.VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 4), this.comObject, celt);
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}

		@Override
		public int Reset() {
			try {
				return (int) IEnumMoniker.VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 5), this.comObject);
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}

		@Override
		public int Clone(MemorySegment ppenum) {
			try {
				return (int) IEnumMoniker.VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 6), this.comObject, ppenum);
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * A holder class is initialized on first use, so each downcall handle is linked only when its
	 * method is first called.
	 */
	class VFUNC3$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumMoniker$ADDRESS_LAYOUT, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC4$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumMoniker$ADDRESS_LAYOUT, ValueLayout.JAVA_INT);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC5$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumMoniker$ADDRESS_LAYOUT);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC6$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(ValueLayout.JAVA_INT, IEnumMoniker$ADDRESS_LAYOUT, ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	/**
	 * Every caller gets the same segment, so writing into it changes the identifier for all
	 * callers.
	 */
	static MemorySegment iid() {
		return $IID$IEnumMoniker.IID$SEG;
	}

	/**
	 * The vtable, every stub and the object pointer all live in arena, so native code must not
	 * call the object after the arena closes. AddRef and Release only forward to obj and do not
	 * control that lifetime. The result is a single pointer to the vtable, the layout wrap
	 * expects.
	 */
	static MemorySegment create(IEnumMoniker obj, Arena arena) {
		final var unwrapper = new $UPCALL(obj);

		var vtable = arena.allocate(ValueLayout.ADDRESS, 7);
		var linker = Linker.nativeLinker();

		for (int i = 0; i < 7; i++) {
			// Entry i is written at byte i*8, which assumes 8-byte addresses; the slot order
			// follows HANDLES and DESCRIPTORS.
			vtable.set(ValueLayout.ADDRESS, i * 8,
				linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena)
			);
		}

		var objSegment = arena.allocate(ValueLayout.ADDRESS);
		objSegment.set(ValueLayout.ADDRESS, 0, vtable);
		return objSegment;
	}

	/**
	 * Adapts native signatures, which lead with the object pointer, to the Java interface;
	 * thisObject is ignored because each stub is already bound to one instance.
	 */
	class $UPCALL {
		private final IEnumMoniker javaObject;
		private $UPCALL(IEnumMoniker javaObject) {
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
		 * DESCRIPTORS must stay declared before HANDLES. Static fields initialize in order and
		 * createHandles reads DESCRIPTORS, so swapping the two makes class initialization fail
		 * with a NullPointerException.
		 */
		private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
		private static final MethodHandle[] HANDLES = createHandles();

		private static MethodHandle[] createHandles() {
			try {
				var lookup = MethodHandles.lookup();
				var handles = new MethodHandle[7];
				// toMethodType maps ADDRESS to MemorySegment and JAVA_INT to int, so slot 0 looks
				// up QueryInterface(MemorySegment, MemorySegment, MemorySegment) returning int.
				// findVirtual adds the receiver parameter, which bindTo fills in create.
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
			// Upcall descriptors take a plain ADDRESS for the receiver, since $UPCALL ignores it.
			descriptors[0] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
			descriptors[1] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
			descriptors[2] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
			descriptors[3] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE);
			descriptors[4] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT);
			descriptors[5] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
			descriptors[6] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$ADDRESS);
			return descriptors;
		}
	}
}
