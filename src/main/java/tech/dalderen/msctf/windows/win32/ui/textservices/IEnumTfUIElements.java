/*
 * Connects Java to a native enumerator of UI elements in both directions through the foreign
 * function API. A native pointer becomes a $DOWNCALL through wrap, whose methods look up slots 3
 * to 6 of the object's vtable and call them with handles prepared in the VFUNCn$IMPL classes. A
 * Java implementation becomes a native object through create, which lays out seven upcall stubs in
 * the order IUnknown's three methods, then Clone, Next, Reset and Skip. The layouts at the end of
 * the interface are shared by both paths, and the slot order must match in every place it appears.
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

public interface IEnumTfUIElements extends IUnknown {

	int Clone(MemorySegment ppEnum);

	int Next(int ulCount, MemorySegment ppElement, MemorySegment pcFetched);

	int Reset();

	int Skip(int ulCount);

	static IEnumTfUIElements wrap(final MemorySegment comObject) {
		// Only the first word of the native object is needed, the vtable pointer, so the segment
		// is given that size without reading further.
		return new $DOWNCALL(comObject.reinterpret(ValueLayout.ADDRESS.byteSize()));
	}

	static AddressLayout addressLayout() {
		return IEnumTfUIElements$ADDRESS_LAYOUT;
	}

	static MemorySegment iid() {
		return $IID$IEnumTfUIElements.IID$SEG;
	}

	static MemorySegment create(final IEnumTfUIElements obj, final Arena arena) {
		var unwrapper = new $UPCALL(obj);
		// One address per vtable entry; everything here is owned by the arena passed in, and the
		// stubs stop working once it is closed.
		var vtable = arena.allocate(ValueLayout.ADDRESS, 7);
		var linker = Linker.nativeLinker();
		for (int i = 0; i < 7; i++) {
			// Each handle is bound to the same adapter, so every slot reaches the one Java object
			// given to create.
			var stub = linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena);
			// Offset is index times 8, for example Skip at index 6 goes to byte 48; this stride
			// equals the address size on 64-bit targets.
			vtable.set(ValueLayout.ADDRESS, 8L * i, stub);
		}
		var objSegment = arena.allocate(ValueLayout.ADDRESS);
		// The object is a single word holding the vtable address; native callers use objSegment as
		// the interface pointer.
		objSegment.set(ValueLayout.ADDRESS, 0, vtable);
		return objSegment;
	}

	class $DOWNCALL extends IUnknown.$DOWNCALL implements IEnumTfUIElements {

		/**
		 * Reads the vtable pointer, dereferences it into a seven-address sequence and selects one
		 * entry by index.
		 */
		private static final VarHandle VTABLE_FUNC_VARHANDLE = IEnumTfUIElements$COM_OBJECT_LAYOUT.varHandle(
				MemoryLayout.PathElement.groupElement("vtable"),
				MemoryLayout.PathElement.dereferenceElement(),
				MemoryLayout.PathElement.sequenceElement()
		);

		private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
			// The 0L is the base offset into comObject; the index must lie between 0 and 6 or the
			// access fails.
			return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
		}

		protected $DOWNCALL(final MemorySegment comObject) {
			super(comObject);
		}


		@Override
		public int Clone(final MemorySegment ppEnum) {
			try {
				// Slot 3 holds Clone; the object is passed again as the first native argument.
				return (int) VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 3), comObject, ppEnum);
			} catch (Throwable ex) {
				// Failures from the native call or from the handle itself surface as
				// RuntimeException, since the interface declares no checked exceptions.
				throw new RuntimeException(ex);
			}
		}

		@Override
		public int Next(final int ulCount, final MemorySegment ppElement, final MemorySegment pcFetched) {
			try {
				return (int) VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 4), comObject, ulCount, ppElement, pcFetched);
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

		private final IEnumTfUIElements javaObject;

		private $UPCALL(IEnumTfUIElements javaObject) {
			this.javaObject = javaObject;
		}

		/**
		 * The incoming this pointer is not used; calls always reach javaObject.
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

		int Next(final MemorySegment thisObject, final int ulCount, final MemorySegment ppElement, final MemorySegment pcFetched) {
			return javaObject.Next(ulCount, ppElement, pcFetched);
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
		 * The order of these two fields matters: createHandles reads DESCRIPTORS, which must
		 * already be set.
		 */
		private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
		private static final MethodHandle[] HANDLES = createHandles();

		private static FunctionDescriptor[] createDescriptors() {
			var descriptors = new FunctionDescriptor[7];
			// The first argument of each descriptor is the object as a plain address; for
			// QueryInterface the identifier arrives as 16 bytes aligned to 4 and the result slot
			// as one address.
			descriptors[0] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
			descriptors[1] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
			descriptors[2] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
			descriptors[3] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$ADDRESS);
			// The fetched-count argument is given an unbounded target, so the Java side can write
			// to it directly.
			descriptors[4] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE);
			descriptors[5] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
			descriptors[6] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT);
			return descriptors;
		}

		private static MethodHandle[] createHandles() {
			try {
				var lookup = MethodHandles.lookup();
				var handles = new MethodHandle[7];
				// findVirtual resolves each method by name and by the type derived from its
				// descriptor, so a changed signature fails here with ReflectiveOperationException.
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
		 * With no address in the descriptor, the handle takes the vtable entry as its first
		 * argument.
		 */
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
			ValueLayout.JAVA_INT,
			tech.dalderen.msctf.windows.win32.ui.textservices.IEnumTfUIElements.IEnumTfUIElements$ADDRESS_LAYOUT,
			tech.dalderen.msctf.windows.win32.ui.textservices.IEnumTfUIElements.ADDRESS$ADDRESS
		);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC4$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
			ValueLayout.JAVA_INT,
			tech.dalderen.msctf.windows.win32.ui.textservices.IEnumTfUIElements.IEnumTfUIElements$ADDRESS_LAYOUT,
			ValueLayout.JAVA_INT,
			tech.dalderen.msctf.windows.win32.ui.textservices.IEnumTfUIElements.ADDRESS$ADDRESS,
			tech.dalderen.msctf.windows.win32.ui.textservices.IEnumTfUIElements.ADDRESS$UNKNOWN_SIZE
		);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC5$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
			ValueLayout.JAVA_INT,
			tech.dalderen.msctf.windows.win32.ui.textservices.IEnumTfUIElements.IEnumTfUIElements$ADDRESS_LAYOUT
		);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC6$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
			ValueLayout.JAVA_INT,
			tech.dalderen.msctf.windows.win32.ui.textservices.IEnumTfUIElements.IEnumTfUIElements$ADDRESS_LAYOUT,
			ValueLayout.JAVA_INT
		);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class $IID$IEnumTfUIElements {

		/**
		 * The GUID memory stays allocated as long as IID$SEG refers to it.
		 */
		private static final Arena ARENA = Arena.ofAuto();

		private static MemorySegment createGuid(long v1, long v2) {
			var seg = ARENA.allocate(16L, 8L); // align 8
			// Two longs stored in native byte order make up the 16-byte identifier.
			seg.set(ValueLayout.JAVA_LONG, 0, v1);
			seg.set(ValueLayout.JAVA_LONG, 8, v2);
			return seg;
		}

		private static final MemorySegment IID$SEG = createGuid(5274186555781196062L, 4563499957079562884L);

	}

	/**
	 * {@snippet lang = c:
	 * struct IEnumTfUIElements {
	 *     const uintptr* vtable;
	 * };
	 *}
	 */
	StructLayout IEnumTfUIElements$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
		ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ValueLayout.ADDRESS)).withName("vtable")
	);

	/**
	 * Gives the this argument of every downcall the one-field object struct as its target.
	 */
	AddressLayout IEnumTfUIElements$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(IEnumTfUIElements$COM_OBJECT_LAYOUT);

	AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
	AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
	/**
	 * A 16-byte target aligned to 4, used for QueryInterface's second argument in the upcall
	 * descriptors.
	 */
	AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
}
