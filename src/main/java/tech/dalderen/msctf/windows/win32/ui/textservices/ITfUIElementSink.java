/*
 * Binds the COM sink that is notified when UI elements begin, update and end, for calls in both
 * directions over the foreign function API. wrap gives a $DOWNCALL that fetches function pointers
 * from slots 3 to 5 of a native vtable and calls them through the VFUNCn$IMPL handles. create
 * builds a six-entry vtable of upcall stubs that route through $UPCALL into a Java sink, so native
 * code can deliver these notifications to Java. Slots 0 to 2 are the IUnknown methods in both
 * directions. The count of six appears in the vtable layout, the create loop and both $UPCALL_IMPL
 * arrays, and all of them must change together.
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

/**
 * Receives notification of UI element changes.
 */
public interface ITfUIElementSink extends IUnknown {
	/**
	 * Notifies the sink that a UI element was presented.
	 *
	 * @param dwUIElementId A unique identifier for a UI element.
	 * @param pbShow Indicates if the UI element is to be shown.
	 */
	int BeginUIElement(int dwUIElementId, MemorySegment pbShow);

	/**
	 * Notifies the sink that a UI element was updated.
	 *
	 * @param dwUIElementId A unique identifier for a UI element.
	 */
	int UpdateUIElement(int dwUIElementId);

	/**
	 * Notifies the sink that a UI element has been terminated.
	 *
	 * @param dwUIElementId  A unique identifier for a UI element.
	 */
	int EndUIElement(int dwUIElementId);

	/**
	 * Narrows the pointer to 8 bytes, so only the vtable pointer at offset 0 can be read through
	 * it; this assumes 64-bit addresses.
	 */
	static ITfUIElementSink wrap(MemorySegment comObject) {
		return new $DOWNCALL(comObject.reinterpret(8L));
	}

	static AddressLayout addressLayout() {
		return ITfUIElementSink$ADDRESS_LAYOUT;
	}

	/**
	 * Shared 16-byte segment, identical on every call.
	 */
	static MemorySegment iid() {
		return $IID$ITfUIElementSink.IID$SEG;
	}

	/**
	 * Every stub, the vtable and the object cell belong to the caller's arena, so the returned
	 * pointer dies with it. Exceptions from the Java sink reach the stub uncaught, and one
	 * escaping an upcall ends the JVM.
	 */
	static MemorySegment create(ITfUIElementSink obj, Arena arena) {
		ITfUIElementSink.$UPCALL unwrapper = new ITfUIElementSink.$UPCALL(obj);
		// Six address-sized entries, three IUnknown slots and then the three sink methods, at byte
		// offsets 0 through 40.
		MemorySegment vtable = arena.allocate(ValueLayout.ADDRESS, 6);
		Linker linker = Linker.nativeLinker();
		for (var i = 0; i < 6; i++) {
			vtable.set(ValueLayout.ADDRESS, 8 * i,
					linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena));
		}
		MemorySegment objSegment = arena.allocate(ValueLayout.ADDRESS);
		objSegment.set(ValueLayout.ADDRESS, 0, vtable);
		return objSegment;
	}

	/**
	 * Six-entry vtable target, which caps the slot index VTABLE_FUNC_VARHANDLE will accept at 5.
	 */
	StructLayout ITfUIElementSink$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
			ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(6, ValueLayout.ADDRESS)).withName("vtable")
	);

	class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfUIElementSink {

		/**
		 * Reads the vtable pointer and then entry index; index 5, EndUIElement, sits 40 bytes into
		 * the vtable, and 6 or more fails the bounds check.
		 */
		private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfUIElementSink$COM_OBJECT_LAYOUT.varHandle(
				MemoryLayout.PathElement.groupElement("vtable"),
				MemoryLayout.PathElement.dereferenceElement(),
				MemoryLayout.PathElement.sequenceElement()
		);

		private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
			return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
		}

		protected $DOWNCALL(MemorySegment comObject) {
			super(comObject);
		}

		@Override
		public int BeginUIElement(int dwUIElementId, MemorySegment pbShow) {
			try {
				// Handle argument order is function pointer, this pointer, identifier, flag
				// pointer; invokeExact rejects any other static types.
				return (int) VFUNC3$IMPL.HANDLE.invokeExact(
						vtableFunc(comObject, 3),
						comObject,
						dwUIElementId,
						pbShow
				);
			} catch (Throwable ex$) {
				// The native status is returned as is; only a Throwable from the call itself is
				// rethrown unchecked.
				throw new RuntimeException(ex$);
			}
		}

		@Override
		public int UpdateUIElement(int dwUIElementId) {
			try {
				return (int) VFUNC4$IMPL.HANDLE.invokeExact(
						vtableFunc(comObject, 4),
						comObject,
						dwUIElementId
				);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}

		@Override
		public int EndUIElement(int dwUIElementId) {
			try {
				return (int) VFUNC5$IMPL.HANDLE.invokeExact(
						vtableFunc(comObject, 5),
						comObject,
						dwUIElementId
				);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}

	}

	/**
	 * Slot 3 signature: int result, this pointer, int identifier, and a flag pointer with an
	 * unbounded target.
	 */
	class VFUNC3$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
				ValueLayout.JAVA_INT ,
				ITfUIElementSink.ITfUIElementSink$ADDRESS_LAYOUT,
				ValueLayout.JAVA_INT,
				ADDRESS$UNKNOWN_SIZE
		);

		/**
		 * Unbound handle; the vtable function pointer is supplied at each call.
		 */
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(VFUNC3$IMPL.DESC);

	}

	class VFUNC4$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
				ValueLayout.JAVA_INT ,
				ITfUIElementSink.ITfUIElementSink$ADDRESS_LAYOUT,
				ValueLayout.JAVA_INT
		);

		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(VFUNC4$IMPL.DESC);

	}

	class VFUNC5$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
				ValueLayout.JAVA_INT ,
				ITfUIElementSink.ITfUIElementSink$ADDRESS_LAYOUT,
				ValueLayout.JAVA_INT
		);

		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(VFUNC5$IMPL.DESC);

	}

	/**
	 * Forwards native calls to one Java sink, dropping the this pointer that each stub receives
	 * first.
	 */
	class $UPCALL {
		private final ITfUIElementSink javaObject;

		private $UPCALL(ITfUIElementSink javaObject) {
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

		/**
		 * pbShow arrives sized by ADDRESS$UNKNOWN_SIZE's target, so the Java sink can read or
		 * write through it without reinterpret.
		 */
		int BeginUIElement(MemorySegment thisObject, int dwUIElementId, MemorySegment pbShow) {
			return javaObject.BeginUIElement(dwUIElementId, pbShow);
		}

		int UpdateUIElement(MemorySegment thisObject, int dwUIElementId) {
			return javaObject.UpdateUIElement(dwUIElementId);
		}

		int EndUIElement(MemorySegment thisObject, int dwUIElementId) {
			return javaObject.EndUIElement(dwUIElementId);
		}
	}

	class $UPCALL_IMPL {
		/**
		 * Declared before HANDLES because createHandles reads it during the same static
		 * initialization.
		 */
		private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();

		private static final MethodHandle[] HANDLES = createHandles();

		private static FunctionDescriptor[] createDescriptors() {
			FunctionDescriptor[] descriptors = new FunctionDescriptor[6];
			descriptors[0] = FunctionDescriptor.of(
					ValueLayout.JAVA_INT ,
					ValueLayout.ADDRESS,
					ADDRESS$STRUCT_16_4,
					ADDRESS$ADDRESS
			);
			descriptors[1] = FunctionDescriptor.of(
					ValueLayout.JAVA_INT ,
					ValueLayout.ADDRESS
			);
			descriptors[2] = FunctionDescriptor.of(
					ValueLayout.JAVA_INT ,
					ValueLayout.ADDRESS
			);
			// Must line up with $UPCALL.BeginUIElement: this pointer, int, pointer, returning int.
			descriptors[3] = FunctionDescriptor.of(
					ValueLayout.JAVA_INT ,
					ValueLayout.ADDRESS,
					ValueLayout.JAVA_INT,
					ADDRESS$UNKNOWN_SIZE
			);
			descriptors[4] = FunctionDescriptor.of(
					ValueLayout.JAVA_INT ,
					ValueLayout.ADDRESS,
					ValueLayout.JAVA_INT
			);
			descriptors[5] = FunctionDescriptor.of(
					ValueLayout.JAVA_INT ,
					ValueLayout.ADDRESS,
					ValueLayout.JAVA_INT
			);
			return descriptors;
		}

		private static MethodHandle[] createHandles() {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				MethodHandle[] handles = new MethodHandle[6];
				// Each lookup uses the descriptor's method type, so a $UPCALL method whose
				// signature differs throws here and the class fails to initialize.
				handles[0] = lookup.findVirtual(ITfUIElementSink.$UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
				handles[1] = lookup.findVirtual(ITfUIElementSink.$UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
				handles[2] = lookup.findVirtual(ITfUIElementSink.$UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
				handles[3] = lookup.findVirtual(ITfUIElementSink.$UPCALL.class, "BeginUIElement", DESCRIPTORS[3].toMethodType());
				handles[4] = lookup.findVirtual(ITfUIElementSink.$UPCALL.class, "UpdateUIElement", DESCRIPTORS[4].toMethodType());
				handles[5] = lookup.findVirtual(ITfUIElementSink.$UPCALL.class, "EndUIElement", DESCRIPTORS[5].toMethodType());
				return handles;
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}

	class $IID$ITfUIElementSink {

		/**
		 * Memory stays allocated while the static IID segment is reachable.
		 */
		private static final Arena ARENA = Arena.ofAuto();

		private static MemorySegment createGuid(long part1, long part2) {
			// Two longs in native byte order make up the 16 bytes, aligned to 8.
			MemorySegment seg = ARENA.allocate(16, 8);
			seg.set(ValueLayout.JAVA_LONG, 0, part1);
			seg.set(ValueLayout.JAVA_LONG, 8, part2);
			return seg;
		}

		private static final MemorySegment IID$SEG = createGuid(1285524668133843254L, 6648303001406591654L);
	}

	/**
	 * Pointer to the one-field object layout, used as the this-argument type in the downcall
	 * descriptors.
	 */
	AddressLayout ITfUIElementSink$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(ITfUIElementSink.ITfUIElementSink$COM_OBJECT_LAYOUT);
    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
	/**
	 * An unbounded byte target, so no size check limits access through pointers of this layout.
	 */
	AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
	AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
}
