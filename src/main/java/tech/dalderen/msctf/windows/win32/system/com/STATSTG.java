/*
 * Maps one 80-byte native record onto a MemorySegment through static get/set pairs, each working
 * at a fixed byte offset that matches $LAYOUT. Scalar fields are copied in and out by value. The
 * three 8-byte time stamps and the 16-byte clsid are returned as slices that share memory with the
 * record, and are written by byte copy. Callers get memory from allocate or allocateArray, pick
 * one record with elementAsSlice, then pass it to the accessors; the class keeps no state of its
 * own.
 */
package tech.dalderen.msctf.windows.win32.system.com;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

import tech.dalderen.msctf.system.Guid;
import tech.dalderen.msctf.windows.win32.foundation.FILETIME;

public class STATSTG {
    /**
     * Pointer layout whose target is Long.MAX_VALUE bytes, so a pointer read through it comes back
     * as a segment that can be read at any offset without reinterpret; its size says nothing about
     * how much data really lies behind the address.
     */
    private static final AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));

    /**
     * Fields sit at 0 (an 8-byte pointer), 8, 16, 24, 32, 40, 48, 52, 56, 72 and 76, giving 80
     * bytes; the 4 bytes of padding after type move cbSize to 16 so the 8-byte long stays
     * 8-aligned.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        STATSTG.ADDRESS$UNKNOWN_SIZE.withName("pwcsName"),
        ValueLayout.JAVA_INT.withName("type"),
        MemoryLayout.paddingLayout(4),
        ValueLayout.JAVA_LONG.withName("cbSize"),
        FILETIME.layout().withName("mtime"),
        FILETIME.layout().withName("ctime"),
        FILETIME.layout().withName("atime"),
        ValueLayout.JAVA_INT.withName("grfMode"),
        ValueLayout.JAVA_INT.withName("grfLocksSupported"),
        Guid.layout().withName("clsid"),
        ValueLayout.JAVA_INT.withName("grfStateBits"),
        ValueLayout.JAVA_INT.withName("reserved")
    );

    public static GroupLayout layout() {
        return $LAYOUT;
    }

    private static final long pwcsName$OFFSET = 0;

    public static long pwcsName$offset() {
        return pwcsName$OFFSET;
    }

    public static MemorySegment pwcsName(MemorySegment struct) {
        return struct.get(ADDRESS$UNKNOWN_SIZE, pwcsName$OFFSET);
    }

    /**
     * Stores only the address of fieldValue, so the memory it points to must stay alive for as
     * long as the record is used.
     */
    public static void pwcsName(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(ADDRESS$UNKNOWN_SIZE, pwcsName$OFFSET, fieldValue);
    }

    private static final long type$OFFSET = 8;

    public static long type$offset() {
        return type$OFFSET;
    }

    public static int type(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, type$OFFSET);
    }

    public static void type(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, type$OFFSET, fieldValue);
    }

    private static final long cbSize$OFFSET = 16;

    public static long cbSize$offset() {
        return cbSize$OFFSET;
    }

    public static long cbSize(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_LONG, cbSize$OFFSET);
    }

    public static void cbSize(MemorySegment struct, long fieldValue) {
        struct.set(ValueLayout.JAVA_LONG, cbSize$OFFSET, fieldValue);
    }

    private static final long mtime$OFFSET = 24;

    public static long mtime$offset() {
        return mtime$OFFSET;
    }

    /**
     * Returns an 8-byte, 4-aligned view of the record rather than a copy, so writes through it
     * change mtime in place; asSlice throws if the record segment is too short or misaligned.
     */
    public static MemorySegment mtime(MemorySegment struct) {
        return struct.asSlice(mtime$OFFSET, 8L, 4L);
    }

    /**
     * Copies the first 8 bytes of fieldValue; a shorter source makes MemorySegment.copy throw
     * IndexOutOfBoundsException.
     */
    public static void mtime(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, mtime$OFFSET, 8L);
    }

    private static final long ctime$OFFSET = 32;

    public static long ctime$offset() {
        return ctime$OFFSET;
    }

    public static MemorySegment ctime(MemorySegment struct) {
        return struct.asSlice(ctime$OFFSET, 8L, 4L);
    }

    public static void ctime(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, ctime$OFFSET, 8L);
    }

    private static final long atime$OFFSET = 40;

    public static long atime$offset() {
        return atime$OFFSET;
    }

    public static MemorySegment atime(MemorySegment struct) {
        return struct.asSlice(atime$OFFSET, 8L, 4L);
    }

    public static void atime(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, atime$OFFSET, 8L);
    }

    private static final long grfMode$OFFSET = 48;

    public static long grfMode$offset() {
        return grfMode$OFFSET;
    }

    public static int grfMode(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, grfMode$OFFSET);
    }

    public static void grfMode(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, grfMode$OFFSET, fieldValue);
    }

    private static final long grfLocksSupported$OFFSET = 52;

    public static long grfLocksSupported$offset() {
        return grfLocksSupported$OFFSET;
    }

    public static int grfLocksSupported(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, grfLocksSupported$OFFSET);
    }

    public static void grfLocksSupported(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, grfLocksSupported$OFFSET, fieldValue);
    }

    private static final long clsid$OFFSET = 56;

    public static long clsid$offset() {
        return clsid$OFFSET;
    }

    /**
     * Same view rule as the time stamps, but 16 bytes long to cover the whole Guid.
     */
    public static MemorySegment clsid(MemorySegment struct) {
        return struct.asSlice(clsid$OFFSET, 16L, 4L);
    }

    public static void clsid(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, clsid$OFFSET, 16L);
    }

    private static final long grfStateBits$OFFSET = 72;

    public static long grfStateBits$offset() {
        return grfStateBits$OFFSET;
    }

    public static int grfStateBits(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, grfStateBits$OFFSET);
    }

    public static void grfStateBits(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, grfStateBits$OFFSET, fieldValue);
    }

    private static final long reserved$OFFSET = 76;

    public static long reserved$offset() {
        return reserved$OFFSET;
    }

    public static int reserved(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, reserved$OFFSET);
    }

    public static void reserved(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, reserved$OFFSET, fieldValue);
    }

    /**
     * Returns 80, the size of the layout; elementAsSlice uses the same value as its stride.
     */
    public static long sizeof() { return $LAYOUT.byteSize(); }

    /**
     * Writes zero into cbSize only; every other field keeps whatever the allocator gave, so an
     * allocator that does not clear memory leaves them unset.
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        MemorySegment ptr = allocator.allocate($LAYOUT);
        STATSTG.cbSize(ptr, 0);
        return ptr;
    }

    /**
     * Reserves len records back to back, len * 80 bytes, and sets no fields.
     */
    public static MemorySegment allocateArray(long len, SegmentAllocator allocator) {
        return allocator.allocate(MemoryLayout.sequenceLayout(len, $LAYOUT));
    }

    /**
     * Index 3 maps to bytes 240 to 319; an index past the array makes asSlice throw
     * IndexOutOfBoundsException.
     */
    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice($LAYOUT.byteSize() * index, $LAYOUT.byteSize());
    }

    /**
     * Private so the class serves only as a holder of static accessors.
     */
    private STATSTG() {
    }
}
