/*
 * Lets Java code call a native enumerator object through its function table, and lets native code
 * call a Java implementation through a table built here, using the foreign function API. Outgoing
 * calls go through wrap, which returns a $DOWNCALL; each of its methods reads a function pointer
 * from the object's seven-slot vtable and invokes it with the prebuilt handle in the matching
 * VFUNCn$IMPL class. Incoming calls go through create, which fills a vtable with upcall stubs
 * bound to a $UPCALL that forwards to the Java object. Slots 0 to 2 hold the inherited IUnknown
 * methods and slots 3 to 6 hold Clone, Next, Reset and Skip, so both directions depend on that
 * fixed order.
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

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

import tech.dalderen.msctf.windows.win32.system.com.IUnknown;

public interface IEnumTfRanges extends IUnknown {

	int Clone(MemorySegment ppEnum);

	int Next(int ulCount, MemorySegment ppRange, MemorySegment pcFetched);

	int Reset();

	int Skip(int ulCount);

	static IEnumTfRanges wrap(final MemorySegment comObject) {
		// Resizing to one address width is enough for the VarHandle to read the vtable pointer at
		// offset 0; the native memory behind it is not checked.
		return new $DOWNCALL(comObject.reinterpret(ValueLayout.ADDRESS.byteSize()));
	}

	static AddressLayout addressLayout() {
		return IEnumTfRanges$ADDRESS_LAYOUT;
	}

	static MemorySegment iid() {
		return $IID$IEnumTfRanges.IID$SEG;
	}

	static MemorySegment create(final IEnumTfRanges obj, final Arena arena) {
		var unwrapper = new $UPCALL(obj);
		// All seven stubs, the vtable and the object word are allocated in the caller's arena, so
		// closing that arena makes the returned pointer unusable.
		var vtable = arena.allocate(ValueLayout.ADDRESS, 7);
		var linker = Linker.nativeLinker();
		for (int i = 0; i < 7; i++) {
			// bindTo fixes the $UPCALL receiver, so the handle's type is exactly what the slot's
			// descriptor describes.
			var stub = linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena);
			// Slots are 8 bytes apart, the address width on 64-bit targets; for example, Next at
			// index 4 is written at byte offset 32.
			vtable.set(ValueLayout.ADDRESS, 8L * i, stub);
		}
		var objSegment = arena.allocate(ValueLayout.ADDRESS);
		// The returned segment is the object itself: its only word points at the vtable, which is
		// the shape IEnumTfRanges$COM_OBJECT_LAYOUT describes.
		objSegment.set(ValueLayout.ADDRESS, 0, vtable);
		return objSegment;
	}

	class $DOWNCALL extends IUnknown.$DOWNCALL implements IEnumTfRanges {

		/**
		 * The path reads the vtable field, follows that pointer, then indexes the seven-element
		 * sequence; its coordinates are the segment, a base offset and the slot index.
		 */
		private static final VarHandle VTABLE_FUNC_VARHANDLE = IEnumTfRanges$COM_OBJECT_LAYOUT.varHandle(
				MemoryLayout.PathElement.groupElement("vtable"),
				MemoryLayout.PathElement.dereferenceElement(),
				MemoryLayout.PathElement.sequenceElement()
		);

		private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
			// The sequence layout bounds the index, so only slots 0 to 6 can be read.
			return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
		}

		protected $DOWNCALL(final MemorySegment comObject) {
			super(comObject);
		}


		@Override
		public int Clone(final MemorySegment ppEnum) {
			try {
				// invokeExact needs the exact static types, hence the (int) cast; the function
				// pointer comes first, then the object as its own this argument.
				return (int) VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 3), comObject, ppEnum);
			} catch (Throwable ex) {
				// The handle is declared to throw Throwable, and the interface methods declare no
				// checked exceptions, so everything is rethrown unchecked.
				throw new RuntimeException(ex);
			}
		}

		@Override
		public int Next(final int ulCount, final MemorySegment ppRange, final MemorySegment pcFetched) {
			try {
				return (int) VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 4), comObject, ulCount, ppRange, pcFetched);
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}

		@Override
		public int Reset() {
			try {
				return (int) VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 5), comObject);
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}

		@Override
		public int Skip(final int ulCount) {
			try {
				return (int) VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 6), comObject, ulCount);
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	class $UPCALL {

		private final IEnumTfRanges javaObject;

		private $UPCALL(IEnumTfRanges javaObject) {
			this.javaObject = javaObject;
		}

		/**
		 * The native this pointer is ignored, because the Java target was already fixed when this
		 * adapter was built.
		 */
		int QueryInterface(final MemorySegment thisObject, final MemorySegment riid, final MemorySegment ppvObject) {
			return javaObject.QueryInterface(riid, ppvObject);
		}

		int AddRef(final MemorySegment thisObject) {
			return javaObject.AddRef();
		}

		int Release(final MemorySegment thisObject) {
			return javaObject.Release();
		}

		int Clone(final MemorySegment thisObject, final MemorySegment ppEnum) {
			return javaObject.Clone(ppEnum);
		}

		int Next(final MemorySegment thisObject, final int ulCount, final MemorySegment ppRange, final MemorySegment pcFetched) {
			return javaObject.Next(ulCount, ppRange, pcFetched);
		}

		int Reset(final MemorySegment thisObject) {
			return javaObject.Reset();
		}

		int Skip(final MemorySegment thisObject, final int ulCount) {
			return javaObject.Skip(ulCount);
		}
	}

	class $UPCALL_IMPL {
		/**
		 * DESCRIPTORS must be initialised first, because createHandles reads it during the same
		 * static initialisation.
		 */
		private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
		private static final MethodHandle[] HANDLES = createHandles();

		private static FunctionDescriptor[] createDescriptors() {
			var descriptors = new FunctionDescriptor[7];
			// The this argument is a plain address, the second argument is a 16-byte block with
			// 4-byte alignment, and the third is a pointer to a pointer, so Java receives segments
			// of those sizes.
			descriptors[0] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
			descriptors[1] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
			descriptors[2] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
			descriptors[3] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$ADDRESS);
			// The last argument of Next arrives with an unbounded size, so the Java side can write
			// through it without reinterpreting it first.
			descriptors[4] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE);
			descriptors[5] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
			descriptors[6] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT);
			return descriptors;
		}

		private static MethodHandle[] createHandles() {
			try {
				var lookup = MethodHandles.lookup();
				var handles = new MethodHandle[7];
				// toMethodType turns each layout into MemorySegment or int; findVirtual adds the
				// $UPCALL receiver, which bindTo in create removes again.
				handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
				handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
				handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
				handles[3] = lookup.findVirtual($UPCALL.class, "Clone", DESCRIPTORS[3].toMethodType());
				handles[4] = lookup.findVirtual($UPCALL.class, "Next", DESCRIPTORS[4].toMethodType());
				handles[5] = lookup.findVirtual($UPCALL.class, "Reset", DESCRIPTORS[5].toMethodType());
				handles[6] = lookup.findVirtual($UPCALL.class, "Skip", DESCRIPTORS[6].toMethodType());
				return handles;
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}

	class VFUNC3$IMPL {
		/**
		 * No target address is given, so the resulting handle takes the function pointer as an
		 * extra first MemorySegment argument.
		 */
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
			ValueLayout.JAVA_INT,
			tech.dalderen.msctf.windows.win32.ui.textservices.IEnumTfRanges.IEnumTfRanges$ADDRESS_LAYOUT,
			tech.dalderen.msctf.windows.win32.ui.textservices.IEnumTfRanges.ADDRESS$ADDRESS
		);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC4$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
			ValueLayout.JAVA_INT,
			tech.dalderen.msctf.windows.win32.ui.textservices.IEnumTfRanges.IEnumTfRanges$ADDRESS_LAYOUT,
			ValueLayout.JAVA_INT,
			tech.dalderen.msctf.windows.win32.ui.textservices.IEnumTfRanges.ADDRESS$ADDRESS,
			tech.dalderen.msctf.windows.win32.ui.textservices.IEnumTfRanges.ADDRESS$UNKNOWN_SIZE
		);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC5$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
			ValueLayout.JAVA_INT,
			tech.dalderen.msctf.windows.win32.ui.textservices.IEnumTfRanges.IEnumTfRanges$ADDRESS_LAYOUT
		);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC6$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
			ValueLayout.JAVA_INT,
			tech.dalderen.msctf.windows.win32.ui.textservices.IEnumTfRanges.IEnumTfRanges$ADDRESS_LAYOUT,
			ValueLayout.JAVA_INT
		);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class $IID$IEnumTfRanges {

		/**
		 * An automatic arena frees memory only once the segment is unreachable; the static IID$SEG
		 * keeps it alive while the class is loaded.
		 */
		private static final Arena ARENA = Arena.ofAuto();

		private static MemorySegment createGuid(long v1, long v2) {
			var seg = ARENA.allocate(16L, 8L); // align 8
			seg.set(ValueLayout.JAVA_LONG, 0, v1);
			// The two longs are stored in native byte order and together fill the 16 bytes.
			seg.set(ValueLayout.JAVA_LONG, 8, v2);
			return seg;
		}

		private static final MemorySegment IID$SEG = createGuid(1284245193341353792L, -5361210613638871361L);

	}

	/**
	 * {@snippet lang = c:
	 * struct IEnumTfRanges {
	 *     const uintptr* vtable;
	 * };
	 *}
	 */
	StructLayout IEnumTfRanges$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
		ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ValueLayout.ADDRESS)).withName("vtable")
	);

	/**
	 * Used as the this parameter in every downcall descriptor, so that pointer is seen as the
	 * one-field object struct.
	 */
	AddressLayout IEnumTfRanges$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(IEnumTfRanges$COM_OBJECT_LAYOUT);

	AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
	/**
	 * A Long.MAX_VALUE-byte target makes the pointed-to memory accessible without knowing its real
	 * length.
	 */
	AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
	AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
}
