/*
 * Lets Java code both call a native COM storage object and expose a Java object to native code as
 * one, through the Foreign Function and Memory API. In the outward direction, wrap turns a raw
 * interface pointer into a $DOWNCALL whose methods read a function pointer from the object's
 * 18-slot vtable and invoke it through a per-slot downcall handle. In the inward direction, create
 * builds an 18-slot vtable of upcall stubs bound to a $UPCALL, which forwards each native call to
 * the Java implementation. Both directions share one slot numbering: 0 to 2 are the inherited
 * IUnknown methods, and 3 to 17 are the methods declared here in order. Every method returns the
 * native 32-bit status as a raw int, which callers must check themselves.
 */
package tech.dalderen.msctf.windows.win32.system.com.structuredstorage;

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
 * Every method mirrors one vtable slot, from CreateStream at slot 3 to Stat at slot 17, in
 * declaration order. Pointer arguments are passed as MemorySegment values and the int result is
 * returned unchanged, so a negative status is not turned into an exception. Implementations handed
 * to create receive segments whose sizes come from the upcall descriptors in $UPCALL_IMPL.
 */
public interface IStorage extends IUnknown {
	public int CreateStream(MemorySegment pwcsName, int grfMode, int reserved1, int reserved2, MemorySegment ppstm);
	public int OpenStream(MemorySegment pwcsName, MemorySegment reserved1, int grfMode, int reserved2, MemorySegment ppstm);
	public int CreateStorage(MemorySegment pwcsName, int grfMode, int reserved1, int reserved2, MemorySegment ppstg);
	public int OpenStorage(MemorySegment pwcsName, MemorySegment pstgPriority, int grfMode, MemorySegment snbExclude, int reserved, MemorySegment ppstg);
	public int CopyTo(int ciidExclude, MemorySegment rgiidExclude, MemorySegment snbExclude, MemorySegment pstgDest);
	public int MoveElementTo(MemorySegment pwcsName, MemorySegment pstgDest, MemorySegment pwcsNewName, int grfFlags);
	public int Commit(int grfCommitFlags);
	public int Revert();
	public int EnumElements(int reserved1, MemorySegment reserved2, int reserved3, MemorySegment ppenum);
	public int DestroyElement(MemorySegment pwcsName);
	public int RenameElement(MemorySegment pwcsOldName, MemorySegment pwcsNewName);
	public int SetElementTimes(MemorySegment pwcsName, MemorySegment pctime, MemorySegment patime, MemorySegment pmtime);
	public int SetClass(MemorySegment clsid);
	public int SetStateBits(int grfStateBits, int grfMask);
	public int Stat(MemorySegment pstatstg, int grfStatFlag);
	/**
	 * Narrows the incoming segment to 8 bytes so that only the object's first word, its vtable
	 * pointer, is readable. The vtable var handle dereferences that word. The segment must point
	 * at a live native object for as long as the returned wrapper is used, because nothing here
	 * keeps that object alive or checks it.
	 */
	public static IStorage wrap(MemorySegment comObject) {
		return new $DOWNCALL(comObject.reinterpret(8L));
	}
	/**
	 * Returns an address layout whose target is the COM object layout. An address read or passed
	 * with it comes back as an 8-byte segment that can be given straight to wrap.
	 */
	public static AddressLayout addressLayout() {
		return IStorage$ADDRESS_LAYOUT;
	}
	/**
	 * Returns the interface identifier as a 16-byte segment. The same segment is shared by every
	 * caller, so writing to it changes it for all of them.
	 */
	public static MemorySegment iid() {
		return $IID$IStorage.IID$SEG;
	}
	/**
	 * Describes the object as a single pointer named "vtable" that points to 18 consecutive
	 * addresses. That count covers the three IUnknown slots plus the fifteen declared here, and
	 * the slot index in vtableFunc must stay within 0 to 17. Like every field declared in an
	 * interface, this one is implicitly public static final.
	 */
	public StructLayout IStorage$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(18, ValueLayout.ADDRESS)).withName("vtable"));
	/**
	 * An address layout aimed at the object layout, used as the type of the "this" argument in
	 * every downcall descriptor.
	 */
	public AddressLayout IStorage$ADDRESS_LAYOUT = ValueLayout.ADDRESS.withTargetLayout(IStorage$COM_OBJECT_LAYOUT);
	/**
	 * A pointer to one pointer-sized slot. It is used for out parameters such as ppstm, ppstg and
	 * ppenum, and for interface pointers such as pstgDest. In an upcall the Java side therefore
	 * receives an 8-byte segment that it can write the result address into at offset 0.
	 */
	static final AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
	/**
	 * A pointer whose target is treated as unbounded, used for name strings of unknown length. In
	 * an upcall the received segment can be read past offset 0 without first calling reinterpret.
	 */
	static final AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
	/**
	 * A pointer to an 8-byte block with 4-byte alignment. It is used for the three time arguments
	 * of SetElementTimes, so an upcall implementation can read exactly 8 bytes from each.
	 */
	static final AddressLayout ADDRESS$STRUCT_8_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(8, ValueLayout.JAVA_BYTE).withByteAlignment(4));
	/**
	 * A pointer to a 16-byte block with 4-byte alignment. It is used for rgiidExclude in CopyTo,
	 * for the class identifier in SetClass and for riid in QueryInterface.
	 */
	static final AddressLayout ADDRESS$STRUCT_16_4 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
	/**
	 * A pointer to an 80-byte block with 8-byte alignment. It is used only for Stat's output
	 * buffer, so an upcall implementation can fill all 80 bytes.
	 */
	static final AddressLayout ADDRESS$STRUCT_80_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(80, ValueLayout.JAVA_BYTE).withByteAlignment(8));
	/**
	 * Holds the identifier in its own nested class, so the memory is allocated only when iid()
	 * first touches IID$SEG.
	 */
	static class $IID$IStorage {
		/**
		 * The automatic arena frees its memory only once the segment is unreachable. Because the
		 * segment lives in a static final field, it stays valid as long as this class stays
		 * loaded.
		 */
		private static final Arena ARENA = Arena.ofAuto();
		/**
		 * Writes the two halves into a fresh 16-byte segment: v1 at offset 0 and v2 at
		 * offset 8. Each half uses the platform's native byte order.
		 */
		private static MemorySegment createGuid(long v1, long v2) {
			// The size is 8 + 8 = 16 bytes and the alignment is 8, the byte size of a long. That
			// alignment is what the aligned JAVA_LONG stores on the next two lines require; a
			// smaller alignment would make those set calls throw.
			MemorySegment seg = ARENA.allocate(ValueLayout.JAVA_LONG.byteSize() + ValueLayout.JAVA_LONG.byteSize(), ValueLayout.JAVA_LONG_UNALIGNED.byteSize());
			seg.set(ValueLayout.JAVA_LONG, 0, v1);
			seg.set(ValueLayout.JAVA_LONG, 8, v2);
			return seg;
		}
		// GUID bytes packed as two little-endian 64-bit halves
		private static final MemorySegment IID$SEG = createGuid(0x000000000000000bL, 0x46000000000000c0L);
	}
	/**
	 * The outward wrapper. It inherits the comObject field and the IUnknown calls from
	 * IUnknown.$DOWNCALL, and each override here dispatches through the native vtable rather than
	 * through Java code.
	 */
	static class $DOWNCALL extends IUnknown.$DOWNCALL implements IStorage {
		/**
		 * The path runs from the "vtable" field, through a dereference, to one element of the
		 * 18-address sequence. The handle's coordinates are therefore the object segment, a base
		 * offset and a slot index. The dereference works only because the pointer's target layout
		 * gives the vtable a size of 18 * 8 = 144 bytes.
		 */
		private static final VarHandle VTABLE_FUNC_VARHANDLE = IStorage$COM_OBJECT_LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("vtable"), MemoryLayout.PathElement.dereferenceElement(), MemoryLayout.PathElement.sequenceElement());
		/**
		 * Reads the function pointer in the given slot with base offset 0. For example, index 9
		 * reads the address stored 72 bytes into the vtable. An index outside 0 to 17 makes the
		 * var handle throw instead of reading memory beyond the table.
		 */
		@SuppressWarnings("unused")
		private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
			return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
		}
		
		/**
		 * Takes the segment already narrowed by wrap; the superclass keeps it as comObject.
		 */
		protected $DOWNCALL(MemorySegment comObject) {
			super(comObject);
		}
		
		/**
		 * Calls slot 3, passing the object itself as the first native argument, followed by the
		 * caller's arguments in order. pwcsName must point to a string the native side can read,
		 * and ppstm must have room for one pointer that the callee fills in.
		 */
		@Override
		public int CreateStream(MemorySegment pwcsName, int grfMode, int reserved1, int reserved2, MemorySegment ppstm) {
			// invokeExact needs the static argument and return types to match the handle exactly.
			// That is why the result is cast to int; dropping
			// the cast raises WrongMethodTypeException at run time. Any Throwable, including a
			// linkage failure while the holder class initialises, is rethrown unchecked, and the
			// native status is returned untouched.
			try {
				return (int) VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 3), comObject, pwcsName, grfMode, reserved1, reserved2, ppstm);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}
		/**
		 * Calls slot 4. reserved1 is described with a plain ADDRESS layout rather than a sized
		 * one, so an upcall implementation receives it as a zero-length segment.
		 */
		@Override
		public int OpenStream(MemorySegment pwcsName, MemorySegment reserved1, int grfMode, int reserved2, MemorySegment ppstm) {
			try {
				return (int) VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 4), comObject, pwcsName, reserved1, grfMode, reserved2, ppstm);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}
		@Override
		public int CreateStorage(MemorySegment pwcsName, int grfMode, int reserved1, int reserved2, MemorySegment ppstg) {
			try {
				return (int) VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 5), comObject, pwcsName, grfMode, reserved1, reserved2, ppstg);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}
		/**
		 * Calls slot 6. pstgPriority and snbExclude are each passed as a pointer to one
		 * pointer-sized slot, and ppstg receives the opened storage's interface pointer.
		 */
		@Override
		public int OpenStorage(MemorySegment pwcsName, MemorySegment pstgPriority, int grfMode, MemorySegment snbExclude, int reserved, MemorySegment ppstg) {
			try {
				return (int) VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 6), comObject, pwcsName, pstgPriority, grfMode, snbExclude, reserved, ppstg);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}
		/**
		 * Calls slot 7. ciidExclude is passed as a plain int ahead of the pointer arguments,
		 * matching the order in VFUNC7's descriptor; swapping them would break the exact
		 * invocation.
		 */
		@Override
		public int CopyTo(int ciidExclude, MemorySegment rgiidExclude, MemorySegment snbExclude, MemorySegment pstgDest) {
			try {
				return (int) VFUNC7$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 7), comObject, ciidExclude, rgiidExclude, snbExclude, pstgDest);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}
		@Override
		public int MoveElementTo(MemorySegment pwcsName, MemorySegment pstgDest, MemorySegment pwcsNewName, int grfFlags) {
			try {
				return (int) VFUNC8$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 8), comObject, pwcsName, pstgDest, pwcsNewName, grfFlags);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}
		/**
		 * Calls slot 9. The function pointer sits 9 * 8 = 72 bytes into the vtable, and
		 * grfCommitFlags is passed through as a 32-bit int.
		 */
		@Override
		public int Commit(int grfCommitFlags) {
			try {
				return (int) VFUNC9$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 9), comObject, grfCommitFlags);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}
		/**
		 * Calls slot 10 with no argument other than the object pointer.
		 */
		@Override
		public int Revert() {
			try {
				return (int) VFUNC10$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 10), comObject);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}
		/**
		 * Calls slot 11. reserved2 uses a plain ADDRESS layout, and ppenum receives the
		 * enumerator's interface pointer.
		 */
		@Override
		public int EnumElements(int reserved1, MemorySegment reserved2, int reserved3, MemorySegment ppenum) {
			try {
				return (int) VFUNC11$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 11), comObject, reserved1, reserved2, reserved3, ppenum);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}
		@Override
		public int DestroyElement(MemorySegment pwcsName) {
			try {
				return (int) VFUNC12$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 12), comObject, pwcsName);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}
		@Override
		public int RenameElement(MemorySegment pwcsOldName, MemorySegment pwcsNewName) {
			try {
				return (int) VFUNC13$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 13), comObject, pwcsOldName, pwcsNewName);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}
		/**
		 * Calls slot 14. Each of the three time pointers is described as an 8-byte, 4-aligned
		 * block.
		 */
		@Override
		public int SetElementTimes(MemorySegment pwcsName, MemorySegment pctime, MemorySegment patime, MemorySegment pmtime) {
			try {
				return (int) VFUNC14$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 14), comObject, pwcsName, pctime, patime, pmtime);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}
		/**
		 * Calls slot 15. clsid is described as a 16-byte block.
		 */
		@Override
		public int SetClass(MemorySegment clsid) {
			try {
				return (int) VFUNC15$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 15), comObject, clsid);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}
		@Override
		public int SetStateBits(int grfStateBits, int grfMask) {
			try {
				return (int) VFUNC16$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 16), comObject, grfStateBits, grfMask);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}
		/**
		 * Calls slot 17. pstatstg must point to at least 80 writable bytes, because that is the
		 * block the descriptor declares.
		 */
		@Override
		public int Stat(MemorySegment pstatstg, int grfStatFlag) {
			try {
				return (int) VFUNC17$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 17), comObject, pstatstg, grfStatFlag);
			} catch (Throwable ex$) {
				throw new RuntimeException(ex$);
			}
		}
	}
	/**
	 * Each slot has its own holder class, so Java class initialisation defers linking a slot's
	 * downcall handle until the first call through that slot. A descriptor that cannot be linked
	 * fails only that method and leaves the other slots usable. Each descriptor lists the int
	 * result, then "this", then the arguments in the same order as the Java method.
	 */
	static class VFUNC3$IMPL {
		private static final FunctionDescriptor DESC =
			FunctionDescriptor.of (
				ValueLayout.JAVA_INT,
				IStorage$ADDRESS_LAYOUT,
				ADDRESS$UNKNOWN_SIZE,
				ValueLayout.JAVA_INT,
				ValueLayout.JAVA_INT,
				ValueLayout.JAVA_INT,
				ADDRESS$ADDRESS);
		/**
		 * With no target address bound, the handle takes the function pointer as an extra leading
		 * MemorySegment. That is why each call site passes vtableFunc's result first.
		 */
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}
	/**
	 * The third descriptor entry is a plain ADDRESS, which matches OpenStream's reserved1
	 * parameter.
	 */
	static class VFUNC4$IMPL {
		private static final FunctionDescriptor DESC =
			FunctionDescriptor.of (
				ValueLayout.JAVA_INT,
				IStorage$ADDRESS_LAYOUT,
				ADDRESS$UNKNOWN_SIZE,
				ValueLayout.ADDRESS,
				ValueLayout.JAVA_INT,
				ValueLayout.JAVA_INT,
				ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}
	static class VFUNC5$IMPL {
		private static final FunctionDescriptor DESC =
			FunctionDescriptor.of (
				ValueLayout.JAVA_INT,
				IStorage$ADDRESS_LAYOUT,
				ADDRESS$UNKNOWN_SIZE,
				ValueLayout.JAVA_INT,
				ValueLayout.JAVA_INT,
				ValueLayout.JAVA_INT,
				ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}
	/**
	 * Seven entries, for "this" plus the six OpenStorage arguments. Both ints sit between
	 * pointers, in the order the Java method declares them.
	 */
	static class VFUNC6$IMPL {
		private static final FunctionDescriptor DESC =
			FunctionDescriptor.of (
				ValueLayout.JAVA_INT,
				IStorage$ADDRESS_LAYOUT,
				ADDRESS$UNKNOWN_SIZE,
				ADDRESS$ADDRESS,
				ValueLayout.JAVA_INT,
				ADDRESS$ADDRESS,
				ValueLayout.JAVA_INT,
				ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}
	/**
	 * The int count comes before the 16-byte exclusion block and two pointer-to-pointer arguments,
	 * matching CopyTo's parameter order.
	 */
	static class VFUNC7$IMPL {
		private static final FunctionDescriptor DESC =
			FunctionDescriptor.of (
				ValueLayout.JAVA_INT,
				IStorage$ADDRESS_LAYOUT,
				ValueLayout.JAVA_INT,
				ADDRESS$STRUCT_16_4,
				ADDRESS$ADDRESS,
				ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}
	static class VFUNC8$IMPL {
		private static final FunctionDescriptor DESC =
			FunctionDescriptor.of (
				ValueLayout.JAVA_INT,
				IStorage$ADDRESS_LAYOUT,
				ADDRESS$UNKNOWN_SIZE,
				ADDRESS$ADDRESS,
				ADDRESS$UNKNOWN_SIZE,
				ValueLayout.JAVA_INT);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}
	/**
	 * Commit passes only one 32-bit flags value after the object pointer.
	 */
	static class VFUNC9$IMPL {
		private static final FunctionDescriptor DESC =
			FunctionDescriptor.of (
				ValueLayout.JAVA_INT,
				IStorage$ADDRESS_LAYOUT,
				ValueLayout.JAVA_INT);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}
	static class VFUNC10$IMPL {
		private static final FunctionDescriptor DESC =
			FunctionDescriptor.of (
				ValueLayout.JAVA_INT,
				IStorage$ADDRESS_LAYOUT);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}
	static class VFUNC11$IMPL {
		private static final FunctionDescriptor DESC =
			FunctionDescriptor.of (
				ValueLayout.JAVA_INT,
				IStorage$ADDRESS_LAYOUT,
				ValueLayout.JAVA_INT,
				ValueLayout.ADDRESS,
				ValueLayout.JAVA_INT,
				ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}
	static class VFUNC12$IMPL {
		private static final FunctionDescriptor DESC =
			FunctionDescriptor.of (
				ValueLayout.JAVA_INT,
				IStorage$ADDRESS_LAYOUT,
				ADDRESS$UNKNOWN_SIZE);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}
	static class VFUNC13$IMPL {
		private static final FunctionDescriptor DESC =
			FunctionDescriptor.of (
				ValueLayout.JAVA_INT,
				IStorage$ADDRESS_LAYOUT,
				ADDRESS$UNKNOWN_SIZE,
				ADDRESS$UNKNOWN_SIZE);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}
	/**
	 * A name of unbounded size followed by three 8-byte, 4-aligned blocks, one per time argument.
	 */
	static class VFUNC14$IMPL {
		private static final FunctionDescriptor DESC =
			FunctionDescriptor.of (
				ValueLayout.JAVA_INT,
				IStorage$ADDRESS_LAYOUT,
				ADDRESS$UNKNOWN_SIZE,
				ADDRESS$STRUCT_8_4,
				ADDRESS$STRUCT_8_4,
				ADDRESS$STRUCT_8_4);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}
	static class VFUNC15$IMPL {
		private static final FunctionDescriptor DESC =
			FunctionDescriptor.of (
				ValueLayout.JAVA_INT,
				IStorage$ADDRESS_LAYOUT,
				ADDRESS$STRUCT_16_4);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}
	static class VFUNC16$IMPL {
		private static final FunctionDescriptor DESC =
			FunctionDescriptor.of (
				ValueLayout.JAVA_INT,
				IStorage$ADDRESS_LAYOUT,
				ValueLayout.JAVA_INT,
				ValueLayout.JAVA_INT);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}
	/**
	 * Declares Stat's buffer as an 80-byte block aligned to 8, followed by the flag int.
	 */
	static class VFUNC17$IMPL {
		private static final FunctionDescriptor DESC =
			FunctionDescriptor.of (
				ValueLayout.JAVA_INT,
				IStorage$ADDRESS_LAYOUT,
				ADDRESS$STRUCT_80_8,
				ValueLayout.JAVA_INT);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
	}
	/**
	 * Builds a native view of a Java implementation: an 18-slot vtable of upcall stubs, plus an
	 * 8-byte object whose single word points to that vtable. The returned segment is the interface
	 * pointer to hand to native code. The stubs, the vtable and the object are all allocated in
	 * the given arena, so closing the arena invalidates the pointer and every stub. Native code
	 * must not call through it after that.
	 */
	public static MemorySegment create(IStorage obj, Arena arena) {
		// One $UPCALL is shared by every stub. Binding each handle to it keeps obj reachable for
		// as long as the stubs exist.
		$UPCALL upcalls = new $UPCALL(obj);
		// 18 address slots, which is 144 bytes on a 64-bit platform, laid out to match the
		// sequence in IStorage$COM_OBJECT_LAYOUT.
		MemorySegment vtable = arena.allocate(ValueLayout.ADDRESS, 18);
		var lk = Linker.nativeLinker();
			// Slot i stores the stub for HANDLES[i] at byte offset i * 8, with the receiver
			// removed by bindTo. For example, slot 9 lands at offset 72 and routes to Commit. The
			// order of these stores must match the slot numbers used by the downcall side.
			vtable.set(ValueLayout.ADDRESS, 0 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[0].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[0], arena));
			vtable.set(ValueLayout.ADDRESS, 1 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[1].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[1], arena));
			vtable.set(ValueLayout.ADDRESS, 2 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[2].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[2], arena));
			vtable.set(ValueLayout.ADDRESS, 3 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[3].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[3], arena));
			vtable.set(ValueLayout.ADDRESS, 4 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[4].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[4], arena));
			vtable.set(ValueLayout.ADDRESS, 5 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[5].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[5], arena));
			vtable.set(ValueLayout.ADDRESS, 6 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[6].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[6], arena));
			vtable.set(ValueLayout.ADDRESS, 7 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[7].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[7], arena));
			vtable.set(ValueLayout.ADDRESS, 8 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[8].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[8], arena));
			vtable.set(ValueLayout.ADDRESS, 9 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[9].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[9], arena));
			vtable.set(ValueLayout.ADDRESS, 10 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[10].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[10], arena));
			vtable.set(ValueLayout.ADDRESS, 11 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[11].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[11], arena));
			vtable.set(ValueLayout.ADDRESS, 12 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[12].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[12], arena));
			vtable.set(ValueLayout.ADDRESS, 13 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[13].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[13], arena));
			vtable.set(ValueLayout.ADDRESS, 14 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[14].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[14], arena));
			vtable.set(ValueLayout.ADDRESS, 15 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[15].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[15], arena));
			vtable.set(ValueLayout.ADDRESS, 16 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[16].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[16], arena));
			// Slot 17 is the last one, at offset 136, and routes to Stat.
			vtable.set(ValueLayout.ADDRESS, 17 * ValueLayout.ADDRESS.byteSize(), lk.upcallStub($UPCALL_IMPL.HANDLES[17].bindTo(upcalls), $UPCALL_IMPL.DESCRIPTORS[17], arena));
		// Allocates the object itself as one address-sized word. Native callers read the vtable
		// pointer from offset 0.
		MemorySegment obj$seg = arena.allocate(ValueLayout.ADDRESS);
		// Stores the vtable address at offset 0, which is where the native caller expects to find
		// the vtable pointer.
		obj$seg.set(ValueLayout.ADDRESS, 0, vtable);
		return obj$seg;
	}
	/**
	 * The receiver for the upcall stubs. Each method drops the leading thisObject and forwards the
	 * rest to the Java implementation. Because all stubs are bound to one instance, every native
	 * object created from it resolves to the same Java object regardless of which pointer was
	 * passed as "this".
	 */
	static class $UPCALL {
		private $UPCALL(IStorage javaObject) {
			this.javaObject = javaObject;
		}
		/**
		 * The implementation that every native call lands on, fixed when create runs.
		 */
		private final IStorage javaObject;
		/**
		 * Slot 0. riid arrives as a 16-byte segment and ppvObject as one pointer-sized slot. Any
		 * exception escaping this method or its siblings cannot reach the native caller; the
		 * linker terminates the JVM instead, so implementations should report failure through the
		 * int result.
		 */
		@SuppressWarnings("unused")
		int QueryInterface(MemorySegment thisObject, MemorySegment riid, MemorySegment ppvObject) {
			return javaObject.QueryInterface(riid, ppvObject);
		}
		/**
		 * Slot 1. The count returned by the Java object is passed back to native code as an int.
		 */
		@SuppressWarnings("unused")
		int AddRef(MemorySegment thisObject) {
			return javaObject.AddRef();
		}
		@SuppressWarnings("unused")
		int Release(MemorySegment thisObject) {
			return javaObject.Release();
		}
		/**
		 * Slot 3. pwcsName arrives as an unbounded segment, so the implementation must find the
		 * string's end itself. ppstm arrives as an 8-byte segment for the output pointer.
		 */
		@SuppressWarnings("unused")
		int CreateStream(MemorySegment thisObject, MemorySegment pwcsName, int grfMode, int reserved1, int reserved2, MemorySegment ppstm) {
			return javaObject.CreateStream(pwcsName, grfMode, reserved1, reserved2, ppstm);
		}
		/**
		 * Slot 4. reserved1 arrives as a zero-length segment because its descriptor entry is a
		 * plain ADDRESS.
		 */
		@SuppressWarnings("unused")
		int OpenStream(MemorySegment thisObject, MemorySegment pwcsName, MemorySegment reserved1, int grfMode, int reserved2, MemorySegment ppstm) {
			return javaObject.OpenStream(pwcsName, reserved1, grfMode, reserved2, ppstm);
		}
		@SuppressWarnings("unused")
		int CreateStorage(MemorySegment thisObject, MemorySegment pwcsName, int grfMode, int reserved1, int reserved2, MemorySegment ppstg) {
			return javaObject.CreateStorage(pwcsName, grfMode, reserved1, reserved2, ppstg);
		}
		@SuppressWarnings("unused")
		int OpenStorage(MemorySegment thisObject, MemorySegment pwcsName, MemorySegment pstgPriority, int grfMode, MemorySegment snbExclude, int reserved, MemorySegment ppstg) {
			return javaObject.OpenStorage(pwcsName, pstgPriority, grfMode, snbExclude, reserved, ppstg);
		}
		@SuppressWarnings("unused")
		int CopyTo(MemorySegment thisObject, int ciidExclude, MemorySegment rgiidExclude, MemorySegment snbExclude, MemorySegment pstgDest) {
			return javaObject.CopyTo(ciidExclude, rgiidExclude, snbExclude, pstgDest);
		}
		@SuppressWarnings("unused")
		int MoveElementTo(MemorySegment thisObject, MemorySegment pwcsName, MemorySegment pstgDest, MemorySegment pwcsNewName, int grfFlags) {
			return javaObject.MoveElementTo(pwcsName, pstgDest, pwcsNewName, grfFlags);
		}
		@SuppressWarnings("unused")
		int Commit(MemorySegment thisObject, int grfCommitFlags) {
			return javaObject.Commit(grfCommitFlags);
		}
		@SuppressWarnings("unused")
		int Revert(MemorySegment thisObject) {
			return javaObject.Revert();
		}
		@SuppressWarnings("unused")
		int EnumElements(MemorySegment thisObject, int reserved1, MemorySegment reserved2, int reserved3, MemorySegment ppenum) {
			return javaObject.EnumElements(reserved1, reserved2, reserved3, ppenum);
		}
		@SuppressWarnings("unused")
		int DestroyElement(MemorySegment thisObject, MemorySegment pwcsName) {
			return javaObject.DestroyElement(pwcsName);
		}
		@SuppressWarnings("unused")
		int RenameElement(MemorySegment thisObject, MemorySegment pwcsOldName, MemorySegment pwcsNewName) {
			return javaObject.RenameElement(pwcsOldName, pwcsNewName);
		}
		@SuppressWarnings("unused")
		int SetElementTimes(MemorySegment thisObject, MemorySegment pwcsName, MemorySegment pctime, MemorySegment patime, MemorySegment pmtime) {
			return javaObject.SetElementTimes(pwcsName, pctime, patime, pmtime);
		}
		@SuppressWarnings("unused")
		int SetClass(MemorySegment thisObject, MemorySegment clsid) {
			return javaObject.SetClass(clsid);
		}
		@SuppressWarnings("unused")
		int SetStateBits(MemorySegment thisObject, int grfStateBits, int grfMask) {
			return javaObject.SetStateBits(grfStateBits, grfMask);
		}
		/**
		 * Slot 17. pstatstg arrives as an 80-byte segment that the implementation is expected to
		 * fill.
		 */
		@SuppressWarnings("unused")
		int Stat(MemorySegment thisObject, MemorySegment pstatstg, int grfStatFlag) {
			return javaObject.Stat(pstatstg, grfStatFlag);
		}
	}
	/**
	 * Holds the upcall descriptors and the matching method handles, indexed by vtable slot from 0
	 * to 17. create reads both arrays at the same index.
	 */
	static class $UPCALL_IMPL {
		/**
		 * Every descriptor declares "this" as a plain ADDRESS rather than IStorage$ADDRESS_LAYOUT.
		 * The remaining entries mirror the downcall descriptors of the same slot, so both
		 * directions agree on sizes and order.
		 */
		private static final FunctionDescriptor[] createDescriptors() {
			FunctionDescriptor[] DESCRIPTORS = new FunctionDescriptor[18];
			// Slot 0 takes a 16-byte identifier and a pointer-to-pointer output. Slots 1 and 2
			// take only "this".
			DESCRIPTORS[0] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
			DESCRIPTORS[1] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
			DESCRIPTORS[2] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
			// From slot 3 onward, each entry repeats the argument layouts of the matching VFUNC
			// holder, so a Java implementation sees the same segment sizes a downcall caller would
			// pass.
			DESCRIPTORS[3] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$UNKNOWN_SIZE, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$ADDRESS);
			DESCRIPTORS[4] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$UNKNOWN_SIZE, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$ADDRESS);
			DESCRIPTORS[5] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$UNKNOWN_SIZE, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS$ADDRESS);
			DESCRIPTORS[6] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$UNKNOWN_SIZE, ADDRESS$ADDRESS, ValueLayout.JAVA_INT, ADDRESS$ADDRESS, ValueLayout.JAVA_INT, ADDRESS$ADDRESS);
			DESCRIPTORS[7] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
			DESCRIPTORS[8] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$UNKNOWN_SIZE, ADDRESS$ADDRESS, ADDRESS$UNKNOWN_SIZE, ValueLayout.JAVA_INT);
			DESCRIPTORS[9] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT);
			DESCRIPTORS[10] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
			DESCRIPTORS[11] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ADDRESS$ADDRESS);
			DESCRIPTORS[12] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$UNKNOWN_SIZE);
			DESCRIPTORS[13] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$UNKNOWN_SIZE, ADDRESS$UNKNOWN_SIZE);
			DESCRIPTORS[14] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$UNKNOWN_SIZE, ADDRESS$STRUCT_8_4, ADDRESS$STRUCT_8_4, ADDRESS$STRUCT_8_4);
			DESCRIPTORS[15] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_16_4);
			DESCRIPTORS[16] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT);
			DESCRIPTORS[17] = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ADDRESS$STRUCT_80_8, ValueLayout.JAVA_INT);
			return DESCRIPTORS;
		}
		/**
		 * This field must stay declared before HANDLES. Static fields initialise in source order
		 * and createHandles reads DESCRIPTORS, so reordering them would leave it null and make
		 * class initialisation fail.
		 */
		private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
		/**
		 * Finds each $UPCALL method by name and by the type that its descriptor maps to. ADDRESS
		 * becomes MemorySegment and JAVA_INT becomes int, so slot 9 looks up Commit(MemorySegment,
		 * int)int. Changing a parameter in $UPCALL without changing the descriptor makes the
		 * lookup fail.
		 */
		private static final MethodHandle[] createHandles() {
			try {
				// A lookup made inside this interface can reach $UPCALL's package-private methods,
				// because they share a nest.
				var l = MethodHandles.lookup();
				MethodHandle[] HANDLES = new MethodHandle[18];
				// findVirtual adds the $UPCALL receiver as a leading parameter. create removes it
				// again with bindTo before building each stub.
				HANDLES[0] = l.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
				HANDLES[1] = l.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
				HANDLES[2] = l.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
				HANDLES[3] = l.findVirtual($UPCALL.class, "CreateStream", DESCRIPTORS[3].toMethodType());
				HANDLES[4] = l.findVirtual($UPCALL.class, "OpenStream", DESCRIPTORS[4].toMethodType());
				HANDLES[5] = l.findVirtual($UPCALL.class, "CreateStorage", DESCRIPTORS[5].toMethodType());
				HANDLES[6] = l.findVirtual($UPCALL.class, "OpenStorage", DESCRIPTORS[6].toMethodType());
				HANDLES[7] = l.findVirtual($UPCALL.class, "CopyTo", DESCRIPTORS[7].toMethodType());
				HANDLES[8] = l.findVirtual($UPCALL.class, "MoveElementTo", DESCRIPTORS[8].toMethodType());
				HANDLES[9] = l.findVirtual($UPCALL.class, "Commit", DESCRIPTORS[9].toMethodType());
				HANDLES[10] = l.findVirtual($UPCALL.class, "Revert", DESCRIPTORS[10].toMethodType());
				HANDLES[11] = l.findVirtual($UPCALL.class, "EnumElements", DESCRIPTORS[11].toMethodType());
				HANDLES[12] = l.findVirtual($UPCALL.class, "DestroyElement", DESCRIPTORS[12].toMethodType());
				HANDLES[13] = l.findVirtual($UPCALL.class, "RenameElement", DESCRIPTORS[13].toMethodType());
				HANDLES[14] = l.findVirtual($UPCALL.class, "SetElementTimes", DESCRIPTORS[14].toMethodType());
				HANDLES[15] = l.findVirtual($UPCALL.class, "SetClass", DESCRIPTORS[15].toMethodType());
				HANDLES[16] = l.findVirtual($UPCALL.class, "SetStateBits", DESCRIPTORS[16].toMethodType());
				HANDLES[17] = l.findVirtual($UPCALL.class, "Stat", DESCRIPTORS[17].toMethodType());
				return HANDLES;
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
		/**
		 * Built once, on first use of this class, and shared by every object that create produces.
		 */
		private static final MethodHandle[] HANDLES = createHandles();
	}
}
