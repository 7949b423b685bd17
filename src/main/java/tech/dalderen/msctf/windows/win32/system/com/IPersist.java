/*
 * Exposes a one-method COM interface to Java in both directions, following the same pattern as the
 * enumerator binding in this package. wrap turns a native pointer into a $DOWNCALL that reads slot
 * 3 of a four-entry vtable and calls it, passing a 16-byte buffer for the class identifier. create
 * binds four handles to a $UPCALL around a Java implementation, installs upcall stubs in an
 * arena-owned vtable, and returns a pointer-sized object segment.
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

public interface IPersist extends IUnknown {
    int GetClassID(MemorySegment pClassID);


	/**
	 * The segment is resized to 8 bytes, the vtable pointer, so that reading offset 0 passes the
	 * bounds check.
	 */
	static IPersist wrap(MemorySegment comObject) {
		return new $DOWNCALL(comObject.reinterpret(8L));
	}

	static AddressLayout addressLayout() {
		return IPersist$ADDRESS_LAYOUT;
	}

	/**
	 * Four slots: three from IUnknown and GetClassID at index 3.
	 */
	StructLayout IPersist$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
		ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(4, ValueLayout.ADDRESS))
			.withName("vtable")
	);

	AddressLayout IPersist$ADDRESS_LAYOUT = AddressLayout.ADDRESS.withTargetLayout(IPersist$COM_OBJECT_LAYOUT);

	static MemorySegment iid() {
		return $IID$IPersist.IID$SEG;
	}

	/**
	 * Stubs, vtable and object all live in arena; native code must stop using the returned pointer
	 * before the arena closes.
	 */
	static MemorySegment create(IPersist obj, Arena arena) {
		$UPCALL unwrapper = new $UPCALL(obj);
		MemorySegment vtable = arena.allocate(ValueLayout.ADDRESS, $UPCALL_IMPL.HANDLES.length);

		Linker linker = Linker.nativeLinker();
		for (int i = 0; i < $UPCALL_IMPL.HANDLES.length; i++) {
			MethodHandle impl = $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper);
			vtable.set(ValueLayout.ADDRESS, i * ValueLayout.ADDRESS.byteSize(),
					linker.upcallStub(impl, $UPCALL_IMPL.DESCRIPTORS[i], arena));
		}

		// The object is only its vtable pointer, written at offset 0.
		MemorySegment objSegment = arena.allocate(ValueLayout.ADDRESS);
		objSegment.set(ValueLayout.ADDRESS, 0, vtable);
		return objSegment;
	}

	class $IID$IPersist {
		private static final Arena ARENA = Arena.ofAuto();

		private static MemorySegment createGuid(long v1, long v2) {
			// Two 8-byte native-order writes fill the 16-byte, 8-aligned GUID segment.
			MemorySegment seg = ARENA.allocate(16, 8);
			seg.set(ValueLayout.JAVA_LONG, 0, v1);
			seg.set(ValueLayout.JAVA_LONG, 8, v2);
			return seg;
		}
		//0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46
		private static final MemorySegment IID$SEG = createGuid(
			0x0000010CL, 0x46000000_000000C0L
		);
	}

	/**
	 * comObject comes from IUnknown.$DOWNCALL and is the resized pointer that wrap passes in.
	 */
	class $DOWNCALL extends IUnknown.$DOWNCALL /* IUnknown */ implements IPersist {
		private static final VarHandle VTABLE_FUNC_VARHANDLE = IPersist$COM_OBJECT_LAYOUT.varHandle(
			MemoryLayout.PathElement.groupElement("vtable"),
			MemoryLayout.PathElement.dereferenceElement(),
			MemoryLayout.PathElement.sequenceElement()
		);
		private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
			// 0L is the base offset; indices of 4 or more are rejected by the sequence bounds.
			return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
		}

		protected $DOWNCALL(MemorySegment comObject) {
			super(comObject);
		}

		@Override
		public int GetClassID(MemorySegment pClassID) {
			try {
				// The argument types must match the handle exactly for invokeExact. pClassID
				// should point to 16 writable bytes that the native method fills.
				return (int) VFUNC3$IMPL.HANDLE.invokeExact(
					vtableFunc(comObject, 3),
					comObject, pClassID
				);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}

	}

	/**
	 * The handle is created on first use, and its leading parameter is the target function
	 * address.
	 */
	class VFUNC3$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
			ValueLayout.JAVA_INT,
			IPersist$ADDRESS_LAYOUT, ADDRESS$STRUCT_16_4
		);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS
		.withTargetLayout(ValueLayout.ADDRESS);

	/**
	 * A GUID-sized target: 16 bytes, 4-byte aligned. Upcall arguments with this layout become
	 * 16-byte segments.
	 */
	AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS
		.withTargetLayout(
			MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE)
				.withByteAlignment(4)
		);

	/**
	 * thisObject is dropped in each bridge method, because the stubs are bound to one Java
	 * instance.
	 */
	class $UPCALL {
		private final IPersist javaObject;

		private $UPCALL(IPersist javaObject) {
			this.javaObject = javaObject;
		}

		@SuppressWarnings("unused")
		int QueryInterface(MemorySegment thisObject, MemorySegment riid, MemorySegment ppvObject) {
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
		int GetClassID(MemorySegment thisObject, MemorySegment pClassID) {
			return javaObject.GetClassID(pClassID);
		}

	}

	class $UPCALL_IMPL {
		/**
		 * Field order matters: createHandles reads DESCRIPTORS while this class is being
		 * initialized.
		 */
		private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
		private static final MethodHandle[] HANDLES = createHandles();

		@SuppressWarnings("SameParameterValue")
		private static FunctionDescriptor[] createDescriptors() {
			// Entry order follows vtable slots, so entry 3 describes GetClassID.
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
					ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4
				),
			};
		}

		private static MethodHandle[] createHandles() {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				// Each descriptor's method type must match its $UPCALL method exactly, or the
				// lookup fails.
				return new MethodHandle[]{
					lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType()),
					lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType()),
					lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType()),
					lookup.findVirtual($UPCALL.class, "GetClassID", DESCRIPTORS[3].toMethodType())
				};
			} catch (ReflectiveOperationException ex) {
				// A failed lookup surfaces as an initialization error on first use of create.
				throw new RuntimeException(ex);
			}
		}
	}
}
