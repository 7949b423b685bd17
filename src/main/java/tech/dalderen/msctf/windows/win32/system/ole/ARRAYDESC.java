package tech.dalderen.msctf.windows.win32.system.ole;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;
import java.lang.foreign.ValueLayout.OfShort;

import tech.dalderen.msctf.windows.win32.system.com.SAFEARRAYBOUND;
import tech.dalderen.msctf.windows.win32.system.com.TYPEDESC;

import static java.lang.foreign.MemoryLayout.PathElement.groupElement;

/**
 * <p>
 * The description for the <b><a href="https://learn.microsoft.com/windows/win32/api/oaidl/ns-oaidl-arraydesc">ARRAYDESC</a></b> structure.
 * <blockquote><pre>{@code
 * struct ARRAYDESC {
 *     TYPEDESC tdescElem;
 *     short cDims;
 *     SAFEARRAYBOUND[1] rgbounds;
 * };
 * }</pre></blockquote>
 *
 */
public class ARRAYDESC {

    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            TYPEDESC.layout().withName("tdescElem"),
            ValueLayout.JAVA_SHORT.withName("cDims"),
            MemoryLayout.paddingLayout(2),
            MemoryLayout.sequenceLayout(1, SAFEARRAYBOUND.layout()).withName("rgbounds"),
            MemoryLayout.paddingLayout(4)
    );

    /**
     * The layout of this struct
     */
    public static GroupLayout layout() {
        return $LAYOUT;
    }
    private static final long tdescElem$OFFSET = 0;

    /**
     * The offset of this {@code struct} in bytes: {@code 0}
     */
    public static long tdescElem$offset() {
        return tdescElem$OFFSET;
    }
    private static final GroupLayout tdescElem$LAYOUT = (GroupLayout) $LAYOUT.select(groupElement("tdescElem"));

    private static final long tdescElem$SIZE = tdescElem$LAYOUT.byteSize();

    /**
     * Getter for struct member:
     * <blockquote><pre>{@code
     * TYPEDESC tdescElem
     * }</pre></blockquote>
     */
    public static MemorySegment tdescElem(MemorySegment struct) {
        return struct.asSlice(tdescElem$OFFSET, tdescElem$SIZE, 8);
    }

    /**
     * Setter for struct member:
     * <blockquote><pre>{@code
     * TYPEDESC tdescElem
     * }</pre></blockquote>
     */
    public static void tdescElem(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0, struct, tdescElem$OFFSET, tdescElem$SIZE);
    }

    private static final long cDims$OFFSET = 16;

    /**
     * The offset of this {@code struct} in bytes: {@code 16}
     */
    public static long cDims$offset() {
        return cDims$OFFSET;
    }
    private static final OfShort cDims$LAYOUT = (OfShort) $LAYOUT.select(groupElement("cDims"));

    /**
     * Getter for struct member:
     * <blockquote><pre>{@code
     * short cDims
     * }</pre></blockquote>
     */
    public static short cDims(MemorySegment struct) {
        return struct.get(cDims$LAYOUT, cDims$OFFSET);
    }

    /**
     * Setter for struct member:
     * <blockquote><pre>{@code
     * short cDims
     * }</pre></blockquote>
     */
    public static void cDims(MemorySegment struct, short fieldValue) {
        struct.set(cDims$LAYOUT, cDims$OFFSET, fieldValue);
    }

    private static final long rgbounds$OFFSET = 20;

    /**
     * The offset of this {@code struct} in bytes: {@code 20}
     */
    public static long rgbounds$offset() {
        return rgbounds$OFFSET;
    }

    /**
     * Getter for struct member:
     * <blockquote><pre>{@code
     * SAFEARRAYBOUND[1] rgbounds
     * }</pre></blockquote>
     * The returned slice covers the rest of {@code struct}, so it can hold more than one bound.
     */
    public static MemorySegment rgbounds(MemorySegment struct) {
        return struct.asSlice(rgbounds$OFFSET, struct.byteSize() - rgbounds$OFFSET, 4);
    }

    /**
     * Setter for struct member:
     * <blockquote><pre>{@code
     * SAFEARRAYBOUND[1] rgbounds
     * }</pre></blockquote>
     * Copies as many bytes as fit into the rest of {@code struct}.
     */
    public static void rgbounds(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0, struct, rgbounds$OFFSET, Math.min(fieldValue.byteSize(), struct.byteSize() - rgbounds$OFFSET));
    }

    private static final long $LAYOUT_SIZE = $LAYOUT.byteSize();

    /**
     * The size of this {@code struct}:
     * {@snippet lang=c :
     * struct ARRAYDESC {
     *     struct TYPEDESC tdescElem;
     *     short cDims;
     *     struct SAFEARRAYBOUND rgbounds[1];
     * }
     * }
     */
    public static long sizeof() {
        return $LAYOUT_SIZE;
    }

    /**
     * Allocate a segment with room for {@code elementCount} entries in {@code rgbounds},
     * its size rounded up to a multiple of 8 bytes.
     */
    public static MemorySegment allocate(SegmentAllocator allocator, int elementCount) {
        return allocator.allocate((27L + elementCount * 8L) & ~7L, 8);
    }


    private ARRAYDESC() {
        // Should not be called directly
    }
}
