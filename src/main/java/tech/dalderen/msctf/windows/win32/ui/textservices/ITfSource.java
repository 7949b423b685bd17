/*
 * Bridges a COM source interface for advising and unadvising sinks to Java through the foreign
 * function API, in both directions. wrap turns a native object pointer into a $DOWNCALL proxy that
 * reads function pointers from the object's vtable and calls them through downcall handles. create
 * does the reverse: it builds a native object whose vtable entries are upcall stubs into a Java
 * implementation, routed through $UPCALL. Slots 0 to 2 are the IUnknown methods, 3 is AdviseSink
 * and 4 is UnadviseSink, and the descriptor and handle arrays in $UPCALL_IMPL must keep that same
 * order.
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

public interface ITfSource extends IUnknown {
    int AdviseSink(MemorySegment riid /*REFIID*/, MemorySegment punk /*IUnknown **/, MemorySegment pdwCookie /*DWORD **/);
    int UnadviseSink(int dwCookie /*DWORD*/);

	static ITfSource wrap(MemorySegment comObject) {
		// Sizing the segment to one 8-byte pointer exposes only the vtable pointer at offset 0,
		// which is all the layout-based vtable lookup reads.
		return new ITfSource.$DOWNCALL(comObject.reinterpret(8));
	}

	static AddressLayout addressLayout() {
		return ITfSource$ADDRESS_LAYOUT;
	}

	static MemorySegment iid() {
		return $IID$ITfSource.IID_SEGMENT;
	}

	static MemorySegment create(ITfSource obj, Arena arena) {
		var unwrapper = new ITfSource.$UPCALL(obj);
		// One pointer-sized slot per upcall handle, so five slots in the same order as the
		// handles.
		var vtable = arena.allocate(ValueLayout.ADDRESS, $UPCALL_IMPL.HANDLES.length);
		var linker = Linker.nativeLinker();
		for (int i = 0; i < $UPCALL_IMPL.HANDLES.length; i++) {
			// bindTo fixes the $UPCALL receiver, leaving a handle whose parameters match
			// descriptor i, with the native this pointer first; the stubs share the arena's
			// lifetime and must not be called after it closes.
			vtable.setAtIndex(ValueLayout.ADDRESS, i,
					linker.upcallStub($UPCALL_IMPL.HANDLES[i].bindTo(unwrapper), $UPCALL_IMPL.DESCRIPTORS[i], arena));
		}

		// The native object is a single cell holding the vtable address; the address of that cell
		// is the interface pointer handed to native code.
		var objSegment = arena.allocate(ValueLayout.ADDRESS);
		objSegment.set(ValueLayout.ADDRESS, 0, vtable);
		return objSegment;
	}

    /**
     * Only the leading vtable pointer is modelled, targeting an array of five function pointers to
     * match the slots of this interface.
     */
    StructLayout ITfSource$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
			ValueLayout.ADDRESS.withTargetLayout(
					MemoryLayout.sequenceLayout(5, ValueLayout.ADDRESS)
			).withName("vtable")
	);
	AddressLayout ITfSource$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(ITfSource.ITfSource$COM_OBJECT_LAYOUT);
	AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
	/**
	 * A pointer to a maximal byte sequence lets a dereferenced target be accessed without a known
	 * size; it types the last AdviseSink argument.
	 */
	AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(
			MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE)
	);
	/**
	 * A 16-byte, 4-aligned target, the shape of the GUID passed by reference as riid.
	 */
	AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(
			MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4)
	);

	class $IID$ITfSource {
		private static final Arena ARENA = Arena.ofAuto();

		/**
		 * Writes the GUID as two longs at offsets 0 and 8 in native byte order; the automatic
		 * arena keeps it alive while the static field references it.
		 */
		private static MemorySegment createGuid(long v1, long v2) {
			var seg = ARENA.allocate(16, 8);
			seg.set(ValueLayout.JAVA_LONG, 0, v1);
			seg.set(ValueLayout.JAVA_LONG, 8, v2);
			return seg;
		}

		private static final MemorySegment IID_SEGMENT = createGuid(
				4931266418753964597L, -623426560448866673L
		);
	}

	class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfSource {
		private static final VarHandle VTABLE_FUNC_VARHANDLE = ITfSource$COM_OBJECT_LAYOUT.varHandle(
				MemoryLayout.PathElement.groupElement("vtable"),
				MemoryLayout.PathElement.dereferenceElement(),
				MemoryLayout.PathElement.sequenceElement()
		);
		/**
		 * The path reads the vtable pointer, dereferences it and indexes the function array; 0L is
		 * the base offset within comObject.
		 */
		private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
			return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
		}

		protected $DOWNCALL(MemorySegment comObject) {
			super(comObject);
		}

		@Override
		public int AdviseSink(MemorySegment riid, MemorySegment punk, MemorySegment pdwCookie) {
			try {
				// invokeExact needs the exact static types, hence the (int) cast; the callee address
				// comes first and the object pointer is passed as the implicit this argument, and
				// the native int result is returned unchanged.
				return (int) VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 3),
						this.comObject, riid, punk, pdwCookie);
			} catch (Throwable ex) {
				// Anything thrown by the native call path is rethrown unchecked, so callers never
				// see a checked exception.
				throw new RuntimeException(ex);
			}
		}

		@Override
		public int UnadviseSink(int dwCookie) {
			try {
				return (int) VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(this.comObject, 4),
						this.comObject, dwCookie);
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	class VFUNC3$IMPL {
		/**
		 * This parameter list must stay in line with descriptors[3] in $UPCALL_IMPL, differing
		 * only in the typed first pointer.
		 */
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
				ValueLayout.JAVA_INT, ITfSource$ADDRESS_LAYOUT, ADDRESS$STRUCT_16_4,
				ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE
		);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	class VFUNC4$IMPL {
		private static final FunctionDescriptor DESC = FunctionDescriptor.of(
				ValueLayout.JAVA_INT, ITfSource$ADDRESS_LAYOUT, ValueLayout.JAVA_INT
		);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}

	/**
	 * Each method takes the native this pointer first to match the vtable signature, ignores it
	 * and forwards to the wrapped Java object.
	 */
	class $UPCALL {
		private final ITfSource javaObject;

		private $UPCALL(ITfSource javaObject) {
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

		int AdviseSink(MemorySegment thisObject, MemorySegment riid, MemorySegment punk, MemorySegment pdwCookie) {
			return this.javaObject.AdviseSink(riid, punk, pdwCookie);
		}

		int UnadviseSink(MemorySegment thisObject, int dwCookie) {
			return this.javaObject.UnadviseSink(dwCookie);
		}
	}

	@SuppressWarnings("SameParameterValue")
	class $UPCALL_IMPL {

		/**
		 * DESCRIPTORS must be initialised first, since createHandles reads it and static fields
		 * initialise in textual order.
		 */
		private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
		private static final MethodHandle[] HANDLES = createHandles();

		private static FunctionDescriptor[] createDescriptors() {
			var descriptors = new FunctionDescriptor[5];
			descriptors[0] = FunctionDescriptor.of(
					ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS
			);
			descriptors[1] = FunctionDescriptor.of(
					ValueLayout.JAVA_INT, ValueLayout.ADDRESS
			);
			descriptors[2] = FunctionDescriptor.of(
					ValueLayout.JAVA_INT, ValueLayout.ADDRESS
			);
			descriptors[3] = FunctionDescriptor.of(
					ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4,
					ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE
			);
			descriptors[4] = FunctionDescriptor.of(
					ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT
			);
			return descriptors;
		}

		private static MethodHandle[] createHandles() {
			try {
				var lookup = MethodHandles.lookup();
				var handles = new MethodHandle[5];
				// toMethodType maps address layouts to MemorySegment and JAVA_INT to int, so a
				// signature mismatch fails here and aborts class initialisation.
				handles[0] = lookup.findVirtual(ITfSource.$UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
				handles[1] = lookup.findVirtual(ITfSource.$UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
				handles[2] = lookup.findVirtual(ITfSource.$UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual(ITfSource.$UPCALL.class, "AdviseSink", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual(ITfSource.$UPCALL.class, "UnadviseSink", DESCRIPTORS[4].toMethodType());
				return handles;
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
