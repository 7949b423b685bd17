package tech.dalderen.msctf.windows.win32.system.ole;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemoryLayout.PathElement;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;
import java.lang.foreign.ValueLayout.OfShort;

/**
 * 结构体<b><a href="https://learn.microsoft.com/zh-cn/windows/win32/api/oaidl/ns-oaidl-PARAMDESC">PARAMDESC</a></b>
 * <pre><code>
 * typedef struct {
 *     [unique] LPPARAMDESCEX pparamdescex;
 *     unsigned short wParamFlags;
 * } PARAMDESC;
 * </code></pre>
 */
public class PARAMDESC {
    private static final AddressLayout ADDRESS$STRUCT_32_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(32, ValueLayout.JAVA_BYTE).withByteAlignment(8));

    /**
     * The layout of this struct
     */
    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            ADDRESS$STRUCT_32_8.withName("pparamdescex"),
            ValueLayout.JAVA_SHORT.withName("wParamFlags"),
            MemoryLayout.paddingLayout(6)
    );
    private static final long pparamdescex$OFFSET = 0;

    /**
     * The offset of this <code>struct</code> in bytes: 0
     */
    public static final long pparamdescex$offset() {
        return pparamdescex$OFFSET;
    }

    private static final AddressLayout pparamdescex$LAYOUT = (AddressLayout) $LAYOUT.select(PathElement.groupElement("pparamdescex"));

    /**
     * Getter for struct member: <code>[unique] LPPARAMDESCEX pparamdescex;</code>
     */
    public static final MemorySegment pparamdescex(MemorySegment struct) {
        return struct.get(pparamdescex$LAYOUT, pparamdescex$OFFSET);
    }

    /**
     * Setter for struct member: <code>[unique] LPPARAMDESCEX pparamdescex;</code>
     */
    public static final void pparamdescex(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pparamdescex$LAYOUT, pparamdescex$OFFSET, fieldValue);
    }

    private static final long wParamFlags$OFFSET = 8;

    /**
     * The offset of this <code>struct</code> in bytes: 8
     */
    public static final long wParamFlags$offset() {
        return wParamFlags$OFFSET;
    }

    private static final OfShort wParamFlags$LAYOUT = (OfShort) $LAYOUT.select(PathElement.groupElement("wParamFlags"));

    /**
     * Getter for struct member: <code>wParamFlags
     * (unsigned short) ;
     * </code>
     */
    public static final short wParamFlags(MemorySegment struct) {
        return struct.get(wParamFlags$LAYOUT, wParamFlags$OFFSET);
    }

    /**
     * Setter for struct member: <code>wParamFlags
     * (unsigned short) ;
     * </code>
     */
    public static final void wParamFlags(MemorySegment struct, short fieldValue) {
        struct.set(wParamFlags$LAYOUT, wParamFlags$OFFSET, fieldValue);
    }

    private static final long $LAYOUT_SIZE = $LAYOUT.byteSize();

    /**
     * The size of this <code>struct</code>:
     * <pre><code>
     * typedef struct {
     *     LPPARAMDESCEX pparamdescex;
     *     unsigned short wParamFlags;
     * } PARAMDESC ;
     * </code></pre>
     */
    public static final long sizeof() {
        return $LAYOUT_SIZE;
    }

    /**
     * Allocate a segment of size <code>sizeof()</code> using <code>allocator</code>
     */
    public static final MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }

    /**
     * Obtains a slice of <code>arrayParam</code> which selects the array element at <code>index</code>.
     * The returned segment has address <code>arrayParam.address() + index * layout().byteSize()</code>
     * and the size of one element.
     */
    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice(layout().byteSize() * index, layout().byteSize());
    }

    /**
     * Allocate an array of size <code>elementCount</code> using <code>allocator</code>.
     * The returned segment has size <code>elementCount * sizeof()</code> and
     * the alignment constraint of the struct.
     */
    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(layout().byteSize() * elementCount, layout().byteAlignment());
    }

    private PARAMDESC() {
        // Should not be called directly
    }
}
