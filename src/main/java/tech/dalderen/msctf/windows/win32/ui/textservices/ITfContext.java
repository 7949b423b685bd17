/*
 * Binds a 18-slot COM interface to Java in both directions. To call a native object, wrap gives a
 * $DOWNCALL that reads a function pointer from the object's vtable and calls it through the
 * matching VFUNCn$IMPL downcall handle. To expose a Java implementation, create builds a native
 * vtable of upcall stubs from $UPCALL_IMPL, and each stub forwards to a $UPCALL that calls the
 * Java object. Both paths share the layouts declared at the end of the interface. Slot n must mean
 * the same method in VFUNCn$IMPL, in DESCRIPTORS[n] and HANDLES[n], and in the vtable, so any
 * reordering has to touch all of them.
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

import static java.lang.foreign.MemoryLayout.sequenceLayout;
import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;

/**
 * Each method returns the native int status unchanged, and pointer arguments stay raw
 * MemorySegments. Slots 0 to 2 are the inherited IUnknown methods, and this interface adds slots 3
 * to 17.
 */
public interface ITfContext extends IUnknown {
    /**
     * Holder class, so the IID segment is allocated on the first call to iid() rather than when
     * the interface is loaded.
     */
    class $IID$ITfContext {
        /**
         * An automatic arena frees its memory only once it becomes unreachable, and this static
         * field keeps it reachable, so the IID segment stays valid for the life of the class.
         */
        private static final Arena ARENA = Arena.ofAuto();
        /**
         * Builds a 16-byte GUID from two longs. Both are written with JAVA_LONG, so the bytes land
         * in native byte order.
         */
        private static MemorySegment createGuid(long v1, long v2) {
            // The 16-byte size holds the two longs, and the 8-byte alignment satisfies the long
            // writes at offsets 0 and 8.
            var seg = ARENA.allocate(16, 8);
            seg.set(ValueLayout.JAVA_LONG, 0, v1);
            seg.set(ValueLayout.JAVA_LONG, 8, v2);
            return seg;
        }
        /**
         * The two constants are the stored IID value, and iid() returns this same segment on every
         * call.
         */
        private static final MemorySegment IID$SEG = createGuid(1284124172720596989L, 7978240747109408915L);
    }
    
    /**
     * Calls methods on an existing native object. The comObject field comes from
     * IUnknown.$DOWNCALL and must be the segment produced by wrap, so the vtable pointer at offset
     * 0 is readable.
     */
    class $DOWNCALL extends IUnknown.$DOWNCALL implements ITfContext {
        /**
         * Path: load the pointer in the "vtable" field, follow it into the 18-element address
         * sequence, and then index into that sequence. The resulting handle takes the object
         * segment, a base offset and the slot index.
         */
        private static final VarHandle VTABLE_FUNC_VARHANDLE =
                ITfContext.ITfContext$COM_OBJECT_LAYOUT.varHandle(
                        MemoryLayout.PathElement.groupElement("vtable"), MemoryLayout.PathElement.dereferenceElement(), MemoryLayout.PathElement.sequenceElement()
                );

        /**
         * Example: index 5 reads the pointer at offset 0 of comObject, then returns the sixth
         * entry of the table it points to. An index outside 0 to 17 fails the sequence bounds
         * check.
         */
        private static MemorySegment vtableFunc(MemorySegment comObject, long index) {
            // The 0L is the base offset into comObject. It is required because the handle's path
            // starts at the object's first byte.
            return (MemorySegment) VTABLE_FUNC_VARHANDLE.get(comObject, 0L, index);
        }

        /**
         * Protected, so instances come from wrap, which sizes the segment first.
         */
        protected $DOWNCALL(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public int RequestEditSession(int tid, MemorySegment pes, int dwFlags, MemorySegment phrSession) {
            try {
                // invokeExact needs the argument and return types to match the descriptor exactly.
                // That is why the return is cast to int and the function address comes first,
                // since downcallHandle(DESC) was made without a target address.
                return (int) ITfContext.VFUNC3$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 3), comObject, (int) tid, pes, (int) dwFlags, phrSession);
            } catch (Throwable ex) {
                // Failures inside the native method come back in the int status. This catch covers
                // only Throwables from the invocation itself, such as a type mismatch, and
                // rethrows them unchecked.
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int InWriteSession(int tid, MemorySegment pfWriteSession) {
            try {
                // Slot 4. The caller supplies pfWriteSession as the place where the result is
                // written, and this wrapper neither reads nor allocates it.
                return (int) ITfContext.VFUNC4$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 4), comObject, (int) tid, pfWriteSession);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetSelection(int ec, int ulIndex, int ulCount, MemorySegment pSelection, MemorySegment pcFetched) {
            try {
                // Slot 5. The segments are passed as raw addresses, so pSelection must have room
                // for ulCount entries on the native side, whatever size the Java segment reports.
                return (int) ITfContext.VFUNC5$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 5), comObject, (int) ec, (int) ulIndex, (int) ulCount, pSelection, pcFetched);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int SetSelection(int ec, int ulCount, MemorySegment pSelection) {
            try {
                // Slot 6 passes ulCount and the pSelection pointer through unchanged.
                return (int) ITfContext.VFUNC6$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 6), comObject, (int) ec, (int) ulCount, pSelection);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetStart(int ec, MemorySegment ppStart) {
            try {
                // Slot 7. ppStart receives a pointer written by the native side, and this code
                // does not wrap the returned object.
                return (int) ITfContext.VFUNC7$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 7), comObject, (int) ec, ppStart);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetEnd(int ec, MemorySegment ppEnd) {
            try {
                return (int) ITfContext.VFUNC8$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 8), comObject, (int) ec, ppEnd);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetActiveView(MemorySegment ppView) {
            try {
                // Slot 9 takes no int argument, so only the object and the out pointer follow the
                // function address.
                return (int) ITfContext.VFUNC9$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 9), comObject, ppView);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int EnumViews(MemorySegment ppEnum) {
            try {
                return (int) ITfContext.VFUNC10$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 10), comObject, ppEnum);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetStatus(MemorySegment pdcs) {
            try {
                // Slot 11. pdcs is described as an 8-byte block aligned to 4.
                return (int) ITfContext.VFUNC11$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 11), comObject, pdcs);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetProperty(MemorySegment guidProp, MemorySegment ppProp) {
            try {
                // Slot 12. guidProp is passed by address as a 16-byte block aligned to 4, the same
                // shape used for riid in QueryInterface.
                return (int) ITfContext.VFUNC12$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 12), comObject, guidProp, ppProp);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetAppProperty(MemorySegment guidProp, MemorySegment ppProp) {
            try {
                return (int) ITfContext.VFUNC13$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 13), comObject, guidProp, ppProp);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int TrackProperties(MemorySegment prgProp, int cProp, MemorySegment prgAppProp, int cAppProp, MemorySegment ppProperty) {
            try {
                // Slot 14 takes two pointer/count pairs. Each count is passed separately from its
                // array pointer and is not checked against the segment here.
                return (int) ITfContext.VFUNC14$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 14), comObject, prgProp, (int) cProp, prgAppProp, (int) cAppProp, ppProperty);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int EnumProperties(MemorySegment ppEnum) {
            try {
                return (int) ITfContext.VFUNC15$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 15), comObject, ppEnum);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int GetDocumentMgr(MemorySegment ppDm) {
            try {
                return (int) ITfContext.VFUNC16$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 16), comObject, ppDm);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int CreateRangeBackup(int ec, MemorySegment pRange, MemorySegment ppBackup) {
            try {
                // Slot 17 is the last vtable entry, index 17 of the 18.
                return (int) ITfContext.VFUNC17$IMPL.HANDLE.invokeExact(vtableFunc(comObject, 17), comObject, (int) ec, pRange, ppBackup);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Each VFUNCn$IMPL class is its own holder, so the linker builds a downcall handle only when
     * that slot is first called. The first argument layout is the object pointer typed with the
     * COM object layout.
     */
    class VFUNC3$IMPL {      // ITfContext::RequestEditSession
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, ITfContext.ITfContext$ADDRESS_LAYOUT, JAVA_INT, ITfContext.ADDRESS$ADDRESS, JAVA_INT, ITfContext.ADDRESS$UNKNOWN_SIZE);
		/**
		 * No target address is bound, so the function pointer read from the vtable must be passed
		 * as the handle's first argument on every call.
		 */
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC4$IMPL {      // ITfContext::InWriteSession
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, ITfContext.ITfContext$ADDRESS_LAYOUT, JAVA_INT, ITfContext.ADDRESS$UNKNOWN_SIZE);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC5$IMPL {      // ITfContext::GetSelection
        /**
         * The layouts after the three ints are pSelection (16 bytes, aligned to 8) and pcFetched
         * (unbounded).
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, ITfContext.ITfContext$ADDRESS_LAYOUT, JAVA_INT, JAVA_INT, JAVA_INT, ITfContext.ADDRESS$STRUCT_16_8, ITfContext.ADDRESS$UNKNOWN_SIZE);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC6$IMPL {      // ITfContext::SetSelection
        /**
         * It has the same pSelection shape as slot 5 but no fetched-count pointer.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, ITfContext.ITfContext$ADDRESS_LAYOUT, JAVA_INT, JAVA_INT, ITfContext.ADDRESS$STRUCT_16_8);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC7$IMPL {      // ITfContext::GetStart
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, ITfContext.ITfContext$ADDRESS_LAYOUT, JAVA_INT, ITfContext.ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC8$IMPL {      // ITfContext::GetEnd
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, ITfContext.ITfContext$ADDRESS_LAYOUT, JAVA_INT, ITfContext.ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC9$IMPL {      // ITfContext::GetActiveView
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, ITfContext.ITfContext$ADDRESS_LAYOUT, ITfContext.ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC10$IMPL {      // ITfContext::EnumViews
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, ITfContext.ITfContext$ADDRESS_LAYOUT, ITfContext.ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC11$IMPL {      // ITfContext::GetStatus
        /**
         * Slot 11's pointer targets an 8-byte, 4-aligned block.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, ITfContext.ITfContext$ADDRESS_LAYOUT, ITfContext.ADDRESS$STRUCT_8_4);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC12$IMPL {      // ITfContext::GetProperty
        /**
         * Slots 12 and 13 share this descriptor: a 16-byte, 4-aligned key, then an out pointer.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, ITfContext.ITfContext$ADDRESS_LAYOUT, ITfContext.ADDRESS$STRUCT_16_4, ITfContext.ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC13$IMPL {      // ITfContext::GetAppProperty
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, ITfContext.ITfContext$ADDRESS_LAYOUT, ITfContext.ADDRESS$STRUCT_16_4, ITfContext.ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC14$IMPL {      // ITfContext::TrackProperties
        /**
         * The int parameters sit between the address parameters, matching the prgProp, cProp,
         * prgAppProp, cAppProp order of the Java method.
         */
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, ITfContext.ITfContext$ADDRESS_LAYOUT, ITfContext.ADDRESS$ADDRESS, JAVA_INT, ITfContext.ADDRESS$ADDRESS, JAVA_INT, ITfContext.ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC15$IMPL {      // ITfContext::EnumProperties
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, ITfContext.ITfContext$ADDRESS_LAYOUT, ITfContext.ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC16$IMPL {      // ITfContext::GetDocumentMgr
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, ITfContext.ITfContext$ADDRESS_LAYOUT, ITfContext.ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    class VFUNC17$IMPL {      // ITfContext::CreateRangeBackup
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(JAVA_INT, ITfContext.ITfContext$ADDRESS_LAYOUT, JAVA_INT, ITfContext.ADDRESS$ADDRESS, ITfContext.ADDRESS$ADDRESS);
		private static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(DESC);
    }
    
    // Upcall targets that forward native calls to the Java object
    class $UPCALL {
        /**
         * The Java implementation that every upcall is forwarded to. It is fixed at construction
         * and shared by all 18 stubs made in one create call.
         */
        private final ITfContext javaObject;

        /**
         * Private, because only create builds these, so each vtable is bound to exactly one Java
         * object.
         */
        private $UPCALL(ITfContext javaObject) {
            this.javaObject = javaObject;
        }
        
        /**
         * The leading native this pointer is present so the method type matches the descriptor.
         * Dispatch goes to the captured javaObject.
         */
        int QueryInterface(MemorySegment thisObject, MemorySegment riid, MemorySegment ppvObject) {
            return this.javaObject.QueryInterface(riid, ppvObject);
        }
        
        /**
         * Reference counting is left entirely to the Java object. This stub returns whatever count
         * it reports.
         */
        int AddRef(MemorySegment thisObject) {
            return this.javaObject.AddRef();
        }
        
        int Release(MemorySegment thisObject) {
            return this.javaObject.Release();
        }
        
        /**
         * For upcalls, the pointer arguments arrive already reinterpreted to their target layouts:
         * pes is one pointer in size and phrSession is unbounded.
         */
        int RequestEditSession(MemorySegment thisObject, int tid, MemorySegment pes, int dwFlags, MemorySegment phrSession) {
            return this.javaObject.RequestEditSession(tid, pes, dwFlags, phrSession);
        }
        
        int InWriteSession(MemorySegment thisObject, int tid, MemorySegment pfWriteSession) {
            return this.javaObject.InWriteSession(tid, pfWriteSession);
        }
        
        /**
         * pSelection arrives as a 16-byte segment and pcFetched as an unbounded one, following
         * descriptor 5.
         */
        int GetSelection(MemorySegment thisObject, int ec, int ulIndex, int ulCount, MemorySegment pSelection, MemorySegment pcFetched) {
            return this.javaObject.GetSelection(ec, ulIndex, ulCount, pSelection, pcFetched);
        }
        
        int SetSelection(MemorySegment thisObject, int ec, int ulCount, MemorySegment pSelection) {
            return this.javaObject.SetSelection(ec, ulCount, pSelection);
        }
        
        int GetStart(MemorySegment thisObject, int ec, MemorySegment ppStart) {
            return this.javaObject.GetStart(ec, ppStart);
        }
        
        int GetEnd(MemorySegment thisObject, int ec, MemorySegment ppEnd) {
            return this.javaObject.GetEnd(ec, ppEnd);
        }
        
        int GetActiveView(MemorySegment thisObject, MemorySegment ppView) {
            return this.javaObject.GetActiveView(ppView);
        }
        
        int EnumViews(MemorySegment thisObject, MemorySegment ppEnum) {
            return this.javaObject.EnumViews(ppEnum);
        }
        
        int GetStatus(MemorySegment thisObject, MemorySegment pdcs) {
            return this.javaObject.GetStatus(pdcs);
        }
        
        int GetProperty(MemorySegment thisObject, MemorySegment guidProp, MemorySegment ppProp) {
            return this.javaObject.GetProperty(guidProp, ppProp);
        }
        
        int GetAppProperty(MemorySegment thisObject, MemorySegment guidProp, MemorySegment ppProp) {
            return this.javaObject.GetAppProperty(guidProp, ppProp);
        }
        
        int TrackProperties(MemorySegment thisObject, MemorySegment prgProp, int cProp, MemorySegment prgAppProp, int cAppProp, MemorySegment ppProperty) {
            return this.javaObject.TrackProperties(prgProp, cProp, prgAppProp, cAppProp, ppProperty);
        }
        
        int EnumProperties(MemorySegment thisObject, MemorySegment ppEnum) {
            return this.javaObject.EnumProperties(ppEnum);
        }
        
        int GetDocumentMgr(MemorySegment thisObject, MemorySegment ppDm) {
            return this.javaObject.GetDocumentMgr(ppDm);
        }
        
        int CreateRangeBackup(MemorySegment thisObject, int ec, MemorySegment pRange, MemorySegment ppBackup) {
            return this.javaObject.CreateRangeBackup(ec, pRange, ppBackup);
        }
        
    }
    
    /**
     * Pairs descriptor n with handle n to make vtable slot n in create. Both arrays are filled in
     * slot order.
     */
    class $UPCALL_IMPL {
        /**
         * DESCRIPTORS must be declared before HANDLES, because createHandles reads it during
         * static initialization. Swapping these two lines would hit a null array.
         */
        private static final FunctionDescriptor[] DESCRIPTORS = createDescriptors();
        private static final MethodHandle[] HANDLES = createHandles();
        
        /**
         * The this parameter is plain ADDRESS here, while downcalls use the typed object layout,
         * so in an upcall it arrives as a zero-length segment.
         */
        private static FunctionDescriptor[] createDescriptors() {
            var descriptors = new FunctionDescriptor[18];
            // Slot 0 matches QueryInterface: this, a 16-byte 4-aligned riid, and an out pointer.
            descriptors[0] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[1] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            descriptors[2] = FunctionDescriptor.of(JAVA_INT, ADDRESS);
            // Slots 3 to 17 repeat the downcall descriptors except for the first parameter, so the
            // two sides of each slot agree on argument order.
            descriptors[3] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS, JAVA_INT, ADDRESS$UNKNOWN_SIZE);
            descriptors[4] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$UNKNOWN_SIZE);
            // Descriptor 5 gives GetSelection three ints, then the selection block and the
            // fetched-count pointer.
            descriptors[5] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS$STRUCT_16_8, ADDRESS$UNKNOWN_SIZE);
            descriptors[6] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, ADDRESS$STRUCT_16_8);
            descriptors[7] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS);
            descriptors[8] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS);
            descriptors[9] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
            descriptors[10] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
            descriptors[11] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_8_4);
            descriptors[12] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[13] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$STRUCT_16_4, ADDRESS$ADDRESS);
            descriptors[14] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS, JAVA_INT, ADDRESS$ADDRESS, JAVA_INT, ADDRESS$ADDRESS);
            descriptors[15] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
            descriptors[16] = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS$ADDRESS);
            descriptors[17] = FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS$ADDRESS, ADDRESS$ADDRESS);
            return descriptors;
        }
        
        /**
         * toMethodType maps JAVA_INT to int and address layouts to MemorySegment. findVirtual then
         * adds the $UPCALL receiver in front, which bindTo fills in later.
         */
        private static MethodHandle[] createHandles() {
            try {
                var lookup = MethodHandles.lookup();
                var handles = new MethodHandle[18];
                // The lookup succeeds only if the $UPCALL method has exactly that parameter list.
                // Changing a descriptor without changing its method makes class initialization
                // fail.
                handles[0] = lookup.findVirtual($UPCALL.class, "QueryInterface", DESCRIPTORS[0].toMethodType());
                handles[1] = lookup.findVirtual($UPCALL.class, "AddRef", DESCRIPTORS[1].toMethodType());
                handles[2] = lookup.findVirtual($UPCALL.class, "Release", DESCRIPTORS[2].toMethodType());
                handles[3] = lookup.findVirtual($UPCALL.class, "RequestEditSession", DESCRIPTORS[3].toMethodType());
                handles[4] = lookup.findVirtual($UPCALL.class, "InWriteSession", DESCRIPTORS[4].toMethodType());
                handles[5] = lookup.findVirtual($UPCALL.class, "GetSelection", DESCRIPTORS[5].toMethodType());
                handles[6] = lookup.findVirtual($UPCALL.class, "SetSelection", DESCRIPTORS[6].toMethodType());
                handles[7] = lookup.findVirtual($UPCALL.class, "GetStart", DESCRIPTORS[7].toMethodType());
                handles[8] = lookup.findVirtual($UPCALL.class, "GetEnd", DESCRIPTORS[8].toMethodType());
                handles[9] = lookup.findVirtual($UPCALL.class, "GetActiveView", DESCRIPTORS[9].toMethodType());
                handles[10] = lookup.findVirtual($UPCALL.class, "EnumViews", DESCRIPTORS[10].toMethodType());
                handles[11] = lookup.findVirtual($UPCALL.class, "GetStatus", DESCRIPTORS[11].toMethodType());
                handles[12] = lookup.findVirtual($UPCALL.class, "GetProperty", DESCRIPTORS[12].toMethodType());
                handles[13] = lookup.findVirtual($UPCALL.class, "GetAppProperty", DESCRIPTORS[13].toMethodType());
                handles[14] = lookup.findVirtual($UPCALL.class, "TrackProperties", DESCRIPTORS[14].toMethodType());
                handles[15] = lookup.findVirtual($UPCALL.class, "EnumProperties", DESCRIPTORS[15].toMethodType());
                handles[16] = lookup.findVirtual($UPCALL.class, "GetDocumentMgr", DESCRIPTORS[16].toMethodType());
                handles[17] = lookup.findVirtual($UPCALL.class, "CreateRangeBackup", DESCRIPTORS[17].toMethodType());
                return handles;
            } catch (ReflectiveOperationException e) {
                // A missing or mismatched method surfaces here as an unchecked exception during
                // initialization of $UPCALL_IMPL.
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * In the upcall direction, implementations receive pes as a pointer-sized segment and
     * phrSession as an unbounded one.
     */
    int RequestEditSession(
            final int tid, final MemorySegment pes, final int dwFlags, final MemorySegment phrSession
    );

    int InWriteSession(final int tid, final MemorySegment pfWriteSession);

    /**
     * In the upcall direction, pSelection arrives as a 16-byte segment, whatever ulCount is.
     */
    int GetSelection(
            final int ec,
            final int ulIndex,
            final int ulCount,
            final MemorySegment pSelection,
            final MemorySegment pcFetched
    );

    /**
     * ulCount and the pSelection block are passed through unchanged in both directions.
     */
    int SetSelection(final int ec, final int ulCount, final MemorySegment pSelection);

    int GetStart(final int ec, final MemorySegment ppStart);

    int GetEnd(final int ec, final MemorySegment ppEnd);

    int GetActiveView(final MemorySegment ppView);

    int EnumViews(final MemorySegment ppEnum);

    int GetStatus(final MemorySegment pdcs);

    int GetProperty(final MemorySegment guidProp, final MemorySegment ppProp);

    int GetAppProperty(final MemorySegment guidProp, final MemorySegment ppProp);

    /**
     * prgProp and prgAppProp arrive in upcalls as pointer-sized segments, and the counts are
     * passed next to them.
     */
    int TrackProperties(
            final MemorySegment prgProp,
            final int cProp,
            final MemorySegment prgAppProp,
            final int cAppProp,
            final MemorySegment ppProperty
    );

    int EnumProperties(final MemorySegment ppEnum);

    int GetDocumentMgr(final MemorySegment ppDm);

    /**
     * ppBackup arrives in upcalls as a pointer-sized segment.
     */
    int CreateRangeBackup(final int ec, final MemorySegment pRange, final MemorySegment ppBackup);

    /**
     * Wraps a {@code MemorySegment} pointing to an ITfContext COM object.
     *
     * @param comObject the COM object pointer
     * @return the COM interface
     */
    static ITfContext wrap(MemorySegment comObject) {
        // Native pointers usually arrive as zero-length segments. Reinterpreting to 8 bytes makes
        // the vtable pointer at offset 0 readable by vtableFunc.
        return new $DOWNCALL(comObject.reinterpret(8L));
    }
    
 
    /**
     * Describes a COM object as a single vtable pointer whose target is 18 function pointers. The
     * count must equal the number of slots used by create and by the VFUNC classes.
     */
    StructLayout ITfContext$COM_OBJECT_LAYOUT = MemoryLayout.structLayout(
            ADDRESS.withTargetLayout(sequenceLayout(18, ADDRESS)).withName("vtable")
    );
    /**
     * Typing the object pointer with this layout gives downcalls the vtable structure for the this
     * argument.
     */
    AddressLayout ITfContext$ADDRESS_LAYOUT = ADDRESS.withTargetLayout(ITfContext$COM_OBJECT_LAYOUT);
    /**
     * Used for out parameters that receive a single pointer, so upcalls see a segment one pointer
     * in size.
     */
    AddressLayout ADDRESS$ADDRESS = ADDRESS.withTargetLayout(ADDRESS);
    /**
     * A target of Long.MAX_VALUE bytes lets upcall code read such arguments without reinterpreting
     * them. Bounds are then not checked.
     */
    AddressLayout ADDRESS$UNKNOWN_SIZE = ADDRESS.withTargetLayout(sequenceLayout(Long.MAX_VALUE, JAVA_BYTE));
    /**
     * In the ADDRESS$STRUCT_s_a names, s is the target size in bytes and a is its alignment, as
     * set just below.
     */
    AddressLayout ADDRESS$STRUCT_8_4 = ADDRESS.withTargetLayout(sequenceLayout(8, JAVA_BYTE).withByteAlignment(4));
    AddressLayout ADDRESS$STRUCT_16_4 = ADDRESS.withTargetLayout(sequenceLayout(16, JAVA_BYTE).withByteAlignment(4));
    AddressLayout ADDRESS$STRUCT_16_8 = ADDRESS.withTargetLayout(sequenceLayout(16, JAVA_BYTE).withByteAlignment(8));

    /**
     * {@return the address layout of the ITfContext COM object}
     */
    static AddressLayout addressLayout() {
        // Returns the shared typed layout, so other bindings can describe parameters that point to
        // this kind of object.
        return ITfContext$ADDRESS_LAYOUT;
    }
    
    /**
     * The IID of this interface
     */
    static MemorySegment iid() {
        // Touching $IID$ITfContext here starts its lazy allocation on the first call.
        return $IID$ITfContext.IID$SEG;
    }

    /**
     * Creates a COM object backed by the Java interface instance, which can be passed to native code.
     *
     * @param obj the Java object
     * @return the COM object
     */
    static MemorySegment create(ITfContext obj, Arena arena) {
        // Every stub built below is bound to this one wrapper, so every native call on the
        // returned object reaches obj.
        var unwrapper = new $UPCALL(obj);
        // This table and all the stubs belong to the given arena. Closing it invalidates the
        // object while native code may still hold the pointer.
        var vtable = arena.allocate(ADDRESS, 18);  // 18 is the number of methods
        var linker = Linker.nativeLinker();
        for (int i = 0; i < 18; i++) {
            // Slot i gets a stub built from handle i with its receiver bound and from descriptor
            // i. The three IUnknown slots come first, as the vtable order requires.
            vtable.setAtIndex(ADDRESS, i, linker.upcallStub(
                    $UPCALL_IMPL.HANDLES[i].bindTo(unwrapper),
                    $UPCALL_IMPL.DESCRIPTORS[i],
                    arena));
        }

        // The object itself is one pointer-sized cell whose only content is the vtable address,
        // the same shape wrap expects to read.
        var objSegment = arena.allocate(ADDRESS);
        objSegment.set(ADDRESS, 0, vtable);
        // The returned segment is the object pointer to hand to native code. It can also be passed
        // to wrap to make calls through the stubs.
        return objSegment;
    }
}
