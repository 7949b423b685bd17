/*
 * Binds the COM interface for managing text-service UI elements to Java, in both directions,
 * through the foreign function API. wrap turns a native interface pointer into a $DOWNCALL. Its
 * methods read a function pointer from the object's vtable by slot number and call it through a
 * downcall handle built from the matching VFUNCn$IMPL descriptor. create goes the other way: it
 * fills an arena-allocated vtable with eight upcall stubs bound to a $UPCALL that forwards to a
 * Java implementation. Slots 0 to 2 hold QueryInterface, AddRef and Release, and slots 3 to 7 the
 * five methods declared here; that order must agree across the vtable layout, the downcall indexes
 * and both $UPCALL_IMPL arrays.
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
 * Manages UI elements that are provided by text services.
 */
public interface ITfUIElementMgr extends IUnknown {
	/**
	 * Presents the specified UI element to the appropriate UI element host.
	 *
	 * @param pElement       Specifies the UI element object that the calling text service exposes.
	 * @param pbShow         In/out flag telling whether the UI element is to be displayed.
	 * @param pdwUIElementId Receives a unique identifier for the UI element.
	 */
	int BeginUIElement(MemorySegment pElement, MemorySegment pbShow, MemorySegment pdwUIElementId);

	/**
	 * Notifies the UI element host that the UI element identified by the specified identifier was updated.
	 *
	 * @param dwUIElementId A unique identifier for a UI element.
	 */
	int UpdateUIElement(int dwUIElementId);

	/**
	 * Notifies the UI element host that the UI element identified by the specified identifier has ended.
	 *
	 * @param dwUIElementId A unique identifier for a UI element.
	 */
	int EndUIElement(int dwUIElementId);

	/**
	 * Gets the UI element object corresponding to the UI element identified by the specified identifier.
	 *
	 * @param dwUIELementId A unique identifier for a UI element.
	 * @param ppElement     Receives a pointer to the UI element object.
	 */
	int GetUIElement(int dwUIELementId, MemorySegment ppElement);

	/**
	 * Gets an enumerator for UI elements.
	 *
	 * @param ppEnum Receives a pointer to the enumerator.
	 */
	int EnumUIElements(MemorySegment ppEnum);

	/**
	 * Resizes the incoming pointer to 8 bytes, just the one vtable pointer that vtableFunc reads
	 * at offset 0, which assumes 64-bit addresses.
	 */
	static ITfUIElementMgr wrap(MemorySegment comObject) {
		return new $DOWNCALL(comObject.reinterpret(8L));
	}

	static AddressLayout addressLayout() {
		return ITfUIElementMgr$ADDRESS_LAYOUT;
	}

	/**
	 * Returns the same segment on every call, so a write to it would be seen by every later
	 * caller.
	 */
	static MemorySegment iid() {
		return $IID$ITfUIElementMgr.IID$SEG;
	}

	/**
	 * Stubs, vtable and object cell are all allocated in the given arena, so the returned pointer
	 * works only while that arena is alive; after it closes, a native holder calls freed stubs.
	 * Reference counting is whatever obj's AddRef and Release do and is not tied to the arena. An
	 * exception thrown by obj is not caught on its way back to the stub, and the linker ends the
	 * JVM when one escapes an upcall.
	 */
	static MemorySegment create(ITfUIElementMgr obj, Arena arena) {
		ITfUIElementMgr.$UPCALL unwrapper = new ITfUIElementMgr.$UPCALL(obj);
		MemorySegment vtable = arena.allocate(ValueLayout.ADDRESS, 8);
		Linker linker = Linker.nativeLinker();
		// Slot i gets a stub for HANDLES[i] with the $UPCALL bound as receiver, so the stub's
		// native signature is DESCRIPTORS[i]; offsets step by 8 bytes, so slot 3, BeginUIElement,
		// lands at byte 24.
		for (var i = 0; i < 8; i++) {
			vtable.set(ValueLayout.ADDRESS, 8 * i,
					linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena));
		}
		// The returned object is one pointer-sized cell holding the vtable address, the shape COM
		// callers dereference to reach slot functions.
		MemorySegment objSegment = arena.allocate(ValueLayout.ADDRESS);
		objSegment.set(ValueLayout.ADDRESS, 0, vtable);
		return objSegment;
	}

	/**
	 * One-field struct holding a pointer to an 8-entry address sequence; that length bounds the
	 * slot index VTABLE_FUNC_VARHANDLE accepts.
	 */
	StructLayout ITfUIElementMgr$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
			ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(8, ValueLayout.ADDRESS)).withName("vtable")
	);

	/**
	 * Calls into a native object through its vtable; the comObject field and slots 0 to 2 come
	 * from the IUnknown superclass.
	 */
	class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfUIElementMgr {

		/**
		 * Coordinates are segment, base offset and slot index: the handle reads the vtable
		 * pointer, follows it, and reads the address at index times 8, so index 3 reads byte 24.
		 * An index outside 0 to 7 fails the bounds check of the 8-entry target.
		 */
		private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfUIElementMgr$COM_OBJECT_LAYOUT.varHandle(
				MemoryLayout.PathElement.groupElement("vtable"),
				MemoryLayout.PathElement.dereferenceElement(),
				MemoryLayout.PathElement.sequenceElement()
		);

		/**
		 * Base offset is always 0L because the vtable field starts the object.
		 */
		private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
			return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
		}

		protected $DOWNCALL(MemorySegment comObject) {
			super(comObject);
		}

		@Override
		public int BeginUIElement(MemorySegment pElement, MemorySegment pbShow, MemorySegment pdwUIElementId) {
			// invokeExact needs static types that match the handle exactly: function pointer, this
			// pointer, three pointer arguments, with the result cast to int. A mismatch throws
			// WrongMethodTypeException, which the catch wraps like any other Throwable.
			try {
				return (int) VFUNC3$IMPL.HANDLE.invokeExact(
						vtableFunc(comObject, 3),
						comObject,
						pElement,
						pbShow,
						pdwUIElementId
				);
			} catch (Throwable ex$) {
				// Only a Throwable from the call becomes RuntimeException; a failing native status
				// comes back as the int result.
				throw new RuntimeException(ex$);
			}
		}

		@Override
		public int UpdateUIElement(int dwUIElementId) {
			try {
				// Same pattern on slot 4, with the identifier passed by value as a 32-bit int.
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

		@Override
		public int GetUIElement(int dwUIELementId, MemorySegment ppElement) {
			try {
				// Slot 6 takes the identifier by value and an out pointer through which the
				// element pointer is returned.
				return (int) VFUNC6$IMPL.HANDLE.invokeExact(
						vtableFunc(comObject, 6),
						comObject,
						dwUIELementId,
						ppElement
				);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}

		@Override
		public int EnumUIElements(MemorySegment ppEnum) {
			try {
				return (int) VFUNC7$IMPL.HANDLE.invokeExact(
						vtableFunc(comObject, 7),
						comObject,
						ppEnum
				);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}

	}

	/**
	 * Slot 3 signature: int result, this pointer, a pointer-to-pointer for the element, then two
	 * pointers with unbounded targets for the show flag and the identifier.
	 */
	class VFUNC3$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
				ValueLayout.JAVA_INT ,
				ITfUIElementMgr.ITfUIElementMgr$ADDRESS_LAYOUT,
				ADDRESS$ADDRESS,
				ADDRESS$UNKNOWN_SIZE,
				ADDRESS$UNKNOWN_SIZE
		);

		/**
		 * The handle has no bound address, so each call passes the function pointer read from the
		 * vtable as its first argument.
		 */
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(VFUNC3$IMPL.DESC);

	}

	class VFUNC4$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
				ValueLayout.JAVA_INT ,
				ITfUIElementMgr.ITfUIElementMgr$ADDRESS_LAYOUT,
				ValueLayout.JAVA_INT
		);

		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(VFUNC4$IMPL.DESC);

	}

	class VFUNC5$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
				ValueLayout.JAVA_INT ,
				ITfUIElementMgr.ITfUIElementMgr$ADDRESS_LAYOUT,
				ValueLayout.JAVA_INT
		);

		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(VFUNC5$IMPL.DESC);

	}

	class VFUNC6$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
				ValueLayout.JAVA_INT ,
				ITfUIElementMgr.ITfUIElementMgr$ADDRESS_LAYOUT,
				ValueLayout.JAVA_INT,
				ADDRESS$ADDRESS
		);

		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(VFUNC6$IMPL.DESC);

	}

	class VFUNC7$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
				ValueLayout.JAVA_INT ,
				ITfUIElementMgr.ITfUIElementMgr$ADDRESS_LAYOUT,
				ADDRESS$ADDRESS
		);

		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(VFUNC7$IMPL.DESC);

	}

	/**
	 * Each method takes the native this pointer first to match the slot signature, ignores it and
	 * forwards the rest, so every stub made by one create call reaches the same Java object.
	 */
	class $UPCALL {
		private final ITfUIElementMgr javaObject;

		private $UPCALL(ITfUIElementMgr javaObject) {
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

		int BeginUIElement(MemorySegment thisObject, MemorySegment pElement, MemorySegment pbShow, MemorySegment pdwUIElementId) {
			return javaObject.BeginUIElement(pElement, pbShow, pdwUIElementId);
		}

		int UpdateUIElement(MemorySegment thisObject, int dwUIElementId) {
			return javaObject.UpdateUIElement(dwUIElementId);
		}

		int EndUIElement(MemorySegment thisObject, int dwUIElementId) {
			return javaObject.EndUIElement(dwUIElementId);
		}

		int GetUIElement(MemorySegment thisObject, int dwUIELementId, MemorySegment ppElement) {
			return javaObject.GetUIElement(dwUIELementId, ppElement);
		}

		int EnumUIElements(MemorySegment thisObject, MemorySegment ppEnum) {
			return javaObject.EnumUIElements(ppEnum);
		}
	}

	class $UPCALL_IMPL {
		/**
		 * DESCRIPTORS must be declared before HANDLES: static initializers run in text order, and
		 * createHandles reads DESCRIPTORS, which would otherwise still be null.
		 */
		private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();

		private static final MethodHandle[] HANDLES = createHandles();

		private static FunctionDescriptor[] createDescriptors() {
			FunctionDescriptor[] descriptors = new FunctionDescriptor[8];
			// Slot 0 receives riid as a 16-byte, 4-aligned segment and ppvObject as a pointer to a
			// pointer.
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
			// Must match VFUNC3$IMPL's parameters apart from the this-pointer type, since native
			// code uses one signature per slot.
			descriptors[3] = FunctionDescriptor.of(
					ValueLayout.JAVA_INT ,
					ValueLayout.ADDRESS,
					ADDRESS$ADDRESS,
					ADDRESS$UNKNOWN_SIZE,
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
			descriptors[6] = FunctionDescriptor.of(
					ValueLayout.JAVA_INT ,
					ValueLayout.ADDRESS,
					ValueLayout.JAVA_INT,
					ADDRESS$ADDRESS
			);
			descriptors[7] = FunctionDescriptor.of(
					ValueLayout.JAVA_INT ,
					ValueLayout.ADDRESS,
					ADDRESS$ADDRESS
			);
			return descriptors;
		}

		private static MethodHandle[] createHandles() {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				MethodHandle[] handles = new MethodHandle[8];
				// toMethodType maps ADDRESS to MemorySegment and JAVA_INT to int, so
				// QueryInterface is looked up as (MemorySegment, MemorySegment, MemorySegment)int;
				// a signature that drifts from its descriptor makes findVirtual throw and fails
				// class initialization.
				handles[0] = lookup.findVirtual(ITfUIElementMgr.$UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
				handles[1] = lookup.findVirtual(ITfUIElementMgr.$UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
				handles[2] = lookup.findVirtual(ITfUIElementMgr.$UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
				handles[3] = lookup.findVirtual(ITfUIElementMgr.$UPCALL.class, "BeginUIElement", DESCRIPTORS[3].toMethodType());
				handles[4] = lookup.findVirtual(ITfUIElementMgr.$UPCALL.class, "UpdateUIElement", DESCRIPTORS[4].toMethodType());
				handles[5] = lookup.findVirtual(ITfUIElementMgr.$UPCALL.class, "EndUIElement", DESCRIPTORS[5].toMethodType());
				handles[6] = lookup.findVirtual(ITfUIElementMgr.$UPCALL.class, "GetUIElement", DESCRIPTORS[6].toMethodType());
				handles[7] = lookup.findVirtual(ITfUIElementMgr.$UPCALL.class, "EnumUIElements", DESCRIPTORS[7].toMethodType());
				return handles;
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}

	class $IID$ITfUIElementMgr {

		/**
		 * An automatic arena frees memory only once its segment is unreachable, which the static
		 * field prevents for the life of the class.
		 */
		private static final Arena ARENA = Arena.ofAuto();

		private static MemorySegment createGuid(long part1, long part2) {
			// 16 bytes at 8-byte alignment, written as two longs in native byte order at offsets 0
			// and 8.
			MemorySegment seg = ARENA.allocate(16, 8);
			seg.set(ValueLayout.JAVA_LONG, 0, part1);
			seg.set(ValueLayout.JAVA_LONG, 8, part2);
			return seg;
		}

		private static final MemorySegment IID$SEG = createGuid(1285524668133843253L, 6648303001406591654L);
	}

	/**
	 * Pointer targeting the COM object layout; it serves as the this-argument type in every
	 * downcall descriptor.
	 */
	AddressLayout ITfUIElementMgr$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(ITfUIElementMgr.ITfUIElementMgr$COM_OBJECT_LAYOUT);
    AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
	/**
	 * A target of Long.MAX_VALUE bytes lets a segment received through this layout be read at any
	 * offset without reinterpret.
	 */
	AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
	/**
	 * Target of 16 bytes aligned to 4, the size given to QueryInterface's riid argument.
	 */
	AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
}
