package tech.dalderen.msctf.windows.win32.system.ole;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemoryLayout.PathElement;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;
import java.lang.foreign.ValueLayout.OfInt;

import tech.dalderen.msctf.windows.win32.system.variant.VARIANT;

/**
 * <pre><code>
 * typedef struct {
 *   unsigned long cBytes;
 *   VARIANTARG varDefaultValue;
 * } PARAMDESCEX
 * </code></pre>
 */
public class PARAMDESCEX {

    /**
     * The layout of this struct
     */
    public static final GroupLayout layout() {
        return $LAYOUT;
    }
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("cBytes"),
            MemoryLayout.paddingLayout(4),
            VARIANT.layout().withName("varDefaultValue")
    );
    private static final long cBytes$OFFSET = 0;

    /**
     * The offset of this <code>struct</code> in bytes: 0
     */
    public static final long cBytes$offset() {
        return cBytes$OFFSET;
    }
    private static final OfInt cBytes$LAYOUT = (OfInt) $LAYOUT.select(PathElement.groupElement("cBytes"));

    /**
     * Getter for struct member: <code>cBytes
     * (unsigned long) ;
     * </code>
     */
    public static final int cBytes(MemorySegment struct) {
        return struct.get(cBytes$LAYOUT, cBytes$OFFSET);
    }

    /**
     * Setter for struct member: <code>cBytes
     * (unsigned long) ;
     * </code>
     */
    public static final void cBytes(MemorySegment struct, int fieldValue) {
        struct.set(cBytes$LAYOUT, cBytes$OFFSET, fieldValue);
    }

    private static final long varDefaultValue$OFFSET = 8;

    /**
     * The offset of this <code>struct</code> in bytes: 8
     */
    public static final long varDefaultValue$offset() {
        return varDefaultValue$OFFSET;
    }
    private static final GroupLayout varDefaultValue$LAYOUT = (GroupLayout) $LAYOUT.select(PathElement.groupElement("varDefaultValue"));

    private static final long varDefaultValue$SIZE = varDefaultValue$LAYOUT.byteSize();

    /**
     * Getter for struct member: <code>varDefaultValue
     * (VARIANTARG) ;
     * </code>
     */
    public static final MemorySegment varDefaultValue(MemorySegment struct) {
        return struct.asSlice(varDefaultValue$OFFSET, varDefaultValue$SIZE, 8);
    }

    /**
     * Setter for struct member: <code>varDefaultValue
     * (VARIANTARG) ;
     * </code>
     */
    public static final void varDefaultValue(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0, struct, varDefaultValue$OFFSET, varDefaultValue$SIZE);
    }
    private static final long $LAYOUT_SIZE = $LAYOUT.byteSize();

    /**
     * The size of this <code>struct</code>:
     * <pre><code>
     * typedef struct {
     *   unsigned long cBytes;
     *   VARIANTARG varDefaultValue;
     * } PARAMDESCEX;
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

    private PARAMDESCEX() {
        // Should not be called directly
    }
}
