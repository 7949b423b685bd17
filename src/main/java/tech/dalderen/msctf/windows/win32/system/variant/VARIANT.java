package tech.dalderen.msctf.windows.win32.system.variant;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

import tech.dalderen.msctf.windows.win32.foundation.DECIMAL;
import tech.dalderen.msctf.windows.win32.system.com.CY;

/**
 * <pre>
 * {@code
 * typedef struct tagVARIANT VARIANT;
 * }
 * </pre>
 */
public class VARIANT {

    private static final AddressLayout ADDRESS$ADDRESS = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);

    private static final AddressLayout ADDRESS$UNKNOWN_SIZE = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));

    private static final AddressLayout ADDRESS$STRUCT_8_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(8, ValueLayout.JAVA_BYTE).withByteAlignment(8));

    private static final AddressLayout ADDRESS$STRUCT_16_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(8));

    private static final AddressLayout ADDRESS$STRUCT_24_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(24, ValueLayout.JAVA_BYTE).withByteAlignment(8));

    private static final AddressLayout ADDRESS$STRUCT_32_8 = ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(32, ValueLayout.JAVA_BYTE).withByteAlignment(8));

    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        MemoryLayout.unionLayout(
            MemoryLayout.structLayout(
                ValueLayout.JAVA_SHORT.withName("vt"),
                ValueLayout.JAVA_SHORT.withName("wReserved1"),
                ValueLayout.JAVA_SHORT.withName("wReserved2"),
                ValueLayout.JAVA_SHORT.withName("wReserved3"),
                MemoryLayout.unionLayout(
                    ValueLayout.JAVA_LONG.withName("llVal"),
                    ValueLayout.JAVA_INT.withName("lVal"),
                    ValueLayout.JAVA_BYTE.withName("bVal"),
                    ValueLayout.JAVA_SHORT.withName("iVal"),
                    ValueLayout.JAVA_FLOAT.withName("fltVal"),
                    ValueLayout.JAVA_DOUBLE.withName("dblVal"),
                    ValueLayout.JAVA_SHORT.withName("boolVal"),
                    ValueLayout.JAVA_SHORT.withName("__OBSOLETE__VARIANT_BOOL"),
                    ValueLayout.JAVA_INT.withName("scode"),
                    CY.layout().withName("cyVal"),
                    ValueLayout.JAVA_DOUBLE.withName("date"),
                    ADDRESS$UNKNOWN_SIZE.withName("bstrVal"), // Pointer can be declared to any type
                    ValueLayout.ADDRESS.withName("punkVal"), // Pointer can be declared to any type
                    ValueLayout.ADDRESS.withName("pdispVal"), // Pointer can be declared to any type
                    ADDRESS$STRUCT_32_8.withName("parray"),
                    ADDRESS$UNKNOWN_SIZE.withName("pbVal"), // Pointer can be declared to any type
                    ADDRESS$UNKNOWN_SIZE.withName("piVal"), // Pointer can be declared to any type
                    ADDRESS$UNKNOWN_SIZE.withName("plVal"), // Pointer can be declared to any type
                    ADDRESS$UNKNOWN_SIZE.withName("pllVal"), // Pointer can be declared to any type
                    ADDRESS$UNKNOWN_SIZE.withName("pfltVal"), // Pointer can be declared to any type
                    ADDRESS$UNKNOWN_SIZE.withName("pdblVal"), // Pointer can be declared to any type
                    ADDRESS$UNKNOWN_SIZE.withName("pboolVal"), // Pointer can be declared to any type
                    ADDRESS$UNKNOWN_SIZE.withName("__OBSOLETE__VARIANT_PBOOL"), // Pointer can be declared to any type
                    ADDRESS$UNKNOWN_SIZE.withName("pscode"), // Pointer can be declared to any type
                    ADDRESS$STRUCT_8_8.withName("pcyVal"),
                    ADDRESS$UNKNOWN_SIZE.withName("pdate"), // Pointer can be declared to any type
                    ADDRESS$ADDRESS.withName("pbstrVal"), // Pointer can be declared to any type
                    ADDRESS$ADDRESS.withName("ppunkVal"), // Pointer can be declared to any type
                    ADDRESS$ADDRESS.withName("ppdispVal"), // Pointer can be declared to any type
                    ADDRESS$ADDRESS.withName("pparray"), // Pointer can be declared to any type
                    ADDRESS$STRUCT_24_8.withName("pvarVal"),
                    ValueLayout.ADDRESS.withName("byref"), // Pointer can be declared to any type
                    ValueLayout.JAVA_BYTE.withName("cVal"),
                    ValueLayout.JAVA_SHORT.withName("uiVal"),
                    ValueLayout.JAVA_INT.withName("ulVal"),
                    ValueLayout.JAVA_LONG.withName("ullVal"),
                    ValueLayout.JAVA_INT.withName("intVal"),
                    ValueLayout.JAVA_INT.withName("uintVal"),
                    ADDRESS$STRUCT_16_8.withName("pdecVal"),
                    ADDRESS$UNKNOWN_SIZE.withName("pcVal"), // Pointer can be declared to any type
                    ADDRESS$UNKNOWN_SIZE.withName("puiVal"), // Pointer can be declared to any type
                    ADDRESS$UNKNOWN_SIZE.withName("pulVal"), // Pointer can be declared to any type
                    ADDRESS$UNKNOWN_SIZE.withName("pullVal"), // Pointer can be declared to any type
                    ADDRESS$UNKNOWN_SIZE.withName("pintVal"), // Pointer can be declared to any type
                    ADDRESS$UNKNOWN_SIZE.withName("puintVal"), // Pointer can be declared to any type
                    MemoryLayout.structLayout(
                        ValueLayout.ADDRESS.withName("pvRecord"),
                        ValueLayout.ADDRESS.withName("pRecInfo")
                    )
                )
            ),
            DECIMAL.layout().withName("decVal")
        )
    );
    /**
     * The layout of this struct
     */
    public static GroupLayout layout() {
        return $LAYOUT;
    }
    /**
     * {@snippet lang=c :
     * VARTYPE vt
     * }
     */
    public static long vt$offset() {
        return 0;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * VARTYPE vt
     * }
     */
    public static short vt(MemorySegment struct) {
        return struct.get(
            ValueLayout.JAVA_SHORT,
            0
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * VARTYPE vt
     * }
     */
    public static void vt(MemorySegment struct, short fieldValue) {
        struct.set(
            ValueLayout.JAVA_SHORT,
            0,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * WORD wReserved1
     * }
     */
    public static long wReserved1$offset() {
        return 2;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * WORD wReserved1
     * }
     */
    public static short wReserved1(MemorySegment struct) {
        return struct.get(
            ValueLayout.JAVA_SHORT,
            2
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * WORD wReserved1
     * }
     */
    public static void wReserved1(MemorySegment struct, short fieldValue) {
        struct.set(
            ValueLayout.JAVA_SHORT,
            2,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * WORD wReserved2
     * }
     */
    public static long wReserved2$offset() {
        return 4;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * WORD wReserved2
     * }
     */
    public static short wReserved2(MemorySegment struct) {
        return struct.get(
            ValueLayout.JAVA_SHORT,
            4
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * WORD wReserved2
     * }
     */
    public static void wReserved2(MemorySegment struct, short fieldValue) {
        struct.set(
            ValueLayout.JAVA_SHORT,
            4,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * WORD wReserved3
     * }
     */
    public static long wReserved3$offset() {
        return 6;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * WORD wReserved3
     * }
     */
    public static short wReserved3(MemorySegment struct) {
        return struct.get(
            ValueLayout.JAVA_SHORT,
            6
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * WORD wReserved3
     * }
     */
    public static void wReserved3(MemorySegment struct, short fieldValue) {
        struct.set(
            ValueLayout.JAVA_SHORT,
            6,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * LONGLONG llVal
     * }
     */
    public static long llVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * LONGLONG llVal
     * }
     */
    public static long llVal(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_LONG,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * LONGLONG llVal
     * }
     */
    public static void llVal(MemorySegment union, long fieldValue) {
        union.set(
            ValueLayout.JAVA_LONG,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * LONG lVal
     * }
     */
    public static long lVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * LONG lVal
     * }
     */
    public static int lVal(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_INT,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * LONG lVal
     * }
     */
    public static void lVal(MemorySegment union, int fieldValue) {
        union.set(
            ValueLayout.JAVA_INT,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * BYTE bVal
     * }
     */
    public static long bVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * BYTE bVal
     * }
     */
    public static byte bVal(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_BYTE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * BYTE bVal
     * }
     */
    public static void bVal(MemorySegment union, byte fieldValue) {
        union.set(
            ValueLayout.JAVA_BYTE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * SHORT iVal
     * }
     */
    public static long iVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * SHORT iVal
     * }
     */
    public static short iVal(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_SHORT,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * SHORT iVal
     * }
     */
    public static void iVal(MemorySegment union, short fieldValue) {
        union.set(
            ValueLayout.JAVA_SHORT,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * FLOAT fltVal
     * }
     */
    public static long fltVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * FLOAT fltVal
     * }
     */
    public static float fltVal(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_FLOAT,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * FLOAT fltVal
     * }
     */
    public static void fltVal(MemorySegment union, float fieldValue) {
        union.set(
            ValueLayout.JAVA_FLOAT,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * DOUBLE dblVal
     * }
     */
    public static long dblVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * DOUBLE dblVal
     * }
     */
    public static double dblVal(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_DOUBLE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * DOUBLE dblVal
     * }
     */
    public static void dblVal(MemorySegment union, double fieldValue) {
        union.set(
            ValueLayout.JAVA_DOUBLE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * VARIANT_BOOL boolVal
     * }
     */
    public static long boolVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * VARIANT_BOOL boolVal
     * }
     */
    public static short boolVal(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_SHORT,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * VARIANT_BOOL boolVal
     * }
     */
    public static void boolVal(MemorySegment union, short fieldValue) {
        union.set(
            ValueLayout.JAVA_SHORT,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * VARIANT_BOOL __OBSOLETE__VARIANT_BOOL
     * }
     */
    public static long __OBSOLETE__VARIANT_BOOL$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * VARIANT_BOOL __OBSOLETE__VARIANT_BOOL
     * }
     */
    public static short __OBSOLETE__VARIANT_BOOL(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_SHORT,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * VARIANT_BOOL __OBSOLETE__VARIANT_BOOL
     * }
     */
    public static void __OBSOLETE__VARIANT_BOOL(MemorySegment union, short fieldValue) {
        union.set(
            ValueLayout.JAVA_SHORT,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * SCODE scode
     * }
     */
    public static long scode$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * SCODE scode
     * }
     */
    public static int scode(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_INT,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * SCODE scode
     * }
     */
    public static void scode(MemorySegment union, int fieldValue) {
        union.set(
            ValueLayout.JAVA_INT,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * CY cyVal
     * }
     */
    public static long cyVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * CY cyVal
     * }
     */
    public static MemorySegment cyVal(MemorySegment union) {
        return union.asSlice(8, 8, 8);
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * CY cyVal
     * }
     */
    public static void cyVal(MemorySegment union, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0, union, 8, 8);
    }
    /**
     * {@snippet lang=c :
     * DATE date
     * }
     */
    public static long date$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * DATE date
     * }
     */
    public static double date(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_DOUBLE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * DATE date
     * }
     */
    public static void date(MemorySegment union, double fieldValue) {
        union.set(
            ValueLayout.JAVA_DOUBLE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * BSTR bstrVal
     * }
     */
    public static long bstrVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * BSTR bstrVal
     * }
     */
    public static MemorySegment bstrVal(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * BSTR bstrVal
     * }
     */
    public static void bstrVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * IUnknown *punkVal
     * }
     */
    public static long punkVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * IUnknown *punkVal
     * }
     */
    public static MemorySegment punkVal(MemorySegment union) {
        return union.get(
            ADDRESS$ADDRESS,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * IUnknown *punkVal
     * }
     */
    public static void punkVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$ADDRESS,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * IDispatch *pdispVal
     * }
     */
    public static long pdispVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * IDispatch *pdispVal
     * }
     */
    public static MemorySegment pdispVal(MemorySegment union) {
        return union.get(
            ADDRESS$ADDRESS,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * IDispatch *pdispVal
     * }
     */
    public static void pdispVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$ADDRESS,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * SAFEARRAY *parray
     * }
     */
    public static long parray$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * SAFEARRAY *parray
     * }
     */
    public static MemorySegment parray(MemorySegment union) {
        return union.get(
            ADDRESS$STRUCT_32_8,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * SAFEARRAY *parray
     * }
     */
    public static void parray(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$STRUCT_32_8,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * BYTE *pbVal
     * }
     */
    public static long pbVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * BYTE *pbVal
     * }
     */
    public static MemorySegment pbVal(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * BYTE *pbVal
     * }
     */
    public static void pbVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * SHORT *piVal
     * }
     */
    public static long piVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * SHORT *piVal
     * }
     */
    public static MemorySegment piVal(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * SHORT *piVal
     * }
     */
    public static void piVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * LONG *plVal
     * }
     */
    public static long plVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * LONG *plVal
     * }
     */
    public static MemorySegment plVal(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * LONG *plVal
     * }
     */
    public static void plVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * LONGLONG *pllVal
     * }
     */
    public static long pllVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * LONGLONG *pllVal
     * }
     */
    public static MemorySegment pllVal(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * LONGLONG *pllVal
     * }
     */
    public static void pllVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * FLOAT *pfltVal
     * }
     */
    public static long pfltVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * FLOAT *pfltVal
     * }
     */
    public static MemorySegment pfltVal(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * FLOAT *pfltVal
     * }
     */
    public static void pfltVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * DOUBLE *pdblVal
     * }
     */
    public static long pdblVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * DOUBLE *pdblVal
     * }
     */
    public static MemorySegment pdblVal(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * DOUBLE *pdblVal
     * }
     */
    public static void pdblVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * VARIANT_BOOL *pboolVal
     * }
     */
    public static long pboolVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * VARIANT_BOOL *pboolVal
     * }
     */
    public static MemorySegment pboolVal(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * VARIANT_BOOL *pboolVal
     * }
     */
    public static void pboolVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * VARIANT_BOOL *__OBSOLETE__VARIANT_PBOOL
     * }
     */
    public static long __OBSOLETE__VARIANT_PBOOL$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * VARIANT_BOOL *__OBSOLETE__VARIANT_PBOOL
     * }
     */
    public static MemorySegment __OBSOLETE__VARIANT_PBOOL(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * VARIANT_BOOL *__OBSOLETE__VARIANT_PBOOL
     * }
     */
    public static void __OBSOLETE__VARIANT_PBOOL(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * SCODE *pscode
     * }
     */
    public static long pscode$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * SCODE *pscode
     * }
     */
    public static MemorySegment pscode(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * SCODE *pscode
     * }
     */
    public static void pscode(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * CY *pcyVal
     * }
     */
    public static long pcyVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * CY *pcyVal
     * }
     */
    public static MemorySegment pcyVal(MemorySegment union) {
        return union.get(
            ADDRESS$STRUCT_8_8,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * CY *pcyVal
     * }
     */
    public static void pcyVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$STRUCT_8_8,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * DATE *pdate
     * }
     */
    public static long pdate$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * DATE *pdate
     * }
     */
    public static MemorySegment pdate(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * DATE *pdate
     * }
     */
    public static void pdate(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * BSTR *pbstrVal
     * }
     */
    public static long pbstrVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * BSTR *pbstrVal
     * }
     */
    public static MemorySegment pbstrVal(MemorySegment union) {
        return union.get(
            ADDRESS$ADDRESS,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * BSTR *pbstrVal
     * }
     */
    public static void pbstrVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$ADDRESS,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * IUnknown **ppunkVal
     * }
     */
    public static long ppunkVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * IUnknown **ppunkVal
     * }
     */
    public static MemorySegment ppunkVal(MemorySegment union) {
        return union.get(
            ADDRESS$ADDRESS,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * IUnknown **ppunkVal
     * }
     */
    public static void ppunkVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$ADDRESS,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * IDispatch **ppdispVal
     * }
     */
    public static long ppdispVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * IDispatch **ppdispVal
     * }
     */
    public static MemorySegment ppdispVal(MemorySegment union) {
        return union.get(
            ADDRESS$ADDRESS,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * IDispatch **ppdispVal
     * }
     */
    public static void ppdispVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$ADDRESS,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * SAFEARRAY **pparray
     * }
     */
    public static long pparray$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * SAFEARRAY **pparray
     * }
     */
    public static MemorySegment pparray(MemorySegment union) {
        return union.get(
            ADDRESS$ADDRESS,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * SAFEARRAY **pparray
     * }
     */
    public static void pparray(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$ADDRESS,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * VARIANT *pvarVal
     * }
     */
    public static long pvarVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * VARIANT *pvarVal
     * }
     */
    public static MemorySegment pvarVal(MemorySegment union) {
        return union.get(
            ADDRESS$STRUCT_24_8,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * VARIANT *pvarVal
     * }
     */
    public static void pvarVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$STRUCT_24_8,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * PVOID byref
     * }
     */
    public static long byref$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * PVOID byref
     * }
     */
    public static MemorySegment byref(MemorySegment union) {
        return union.get(
            ValueLayout.ADDRESS,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * PVOID byref
     * }
     */
    public static void byref(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ValueLayout.ADDRESS,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * CHAR cVal
     * }
     */
    public static long cVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * CHAR cVal
     * }
     */
    public static byte cVal(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_BYTE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * CHAR cVal
     * }
     */
    public static void cVal(MemorySegment union, byte fieldValue) {
        union.set(
            ValueLayout.JAVA_BYTE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * USHORT uiVal
     * }
     */
    public static long uiVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * USHORT uiVal
     * }
     */
    public static short uiVal(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_SHORT,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * USHORT uiVal
     * }
     */
    public static void uiVal(MemorySegment union, short fieldValue) {
        union.set(
            ValueLayout.JAVA_SHORT,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * ULONG ulVal
     * }
     */
    public static long ulVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * ULONG ulVal
     * }
     */
    public static int ulVal(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_INT,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * ULONG ulVal
     * }
     */
    public static void ulVal(MemorySegment union, int fieldValue) {
        union.set(
            ValueLayout.JAVA_INT,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * ULONGLONG ullVal
     * }
     */
    public static long ullVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * ULONGLONG ullVal
     * }
     */
    public static long ullVal(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_LONG,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * ULONGLONG ullVal
     * }
     */
    public static void ullVal(MemorySegment union, long fieldValue) {
        union.set(
            ValueLayout.JAVA_LONG,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * INT intVal
     * }
     */
    public static long intVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * INT intVal
     * }
     */
    public static int intVal(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_INT,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * INT intVal
     * }
     */
    public static void intVal(MemorySegment union, int fieldValue) {
        union.set(
            ValueLayout.JAVA_INT,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * UINT uintVal
     * }
     */
    public static long uintVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * UINT uintVal
     * }
     */
    public static int uintVal(MemorySegment union) {
        return union.get(
            ValueLayout.JAVA_INT,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * UINT uintVal
     * }
     */
    public static void uintVal(MemorySegment union, int fieldValue) {
        union.set(
            ValueLayout.JAVA_INT,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * DECIMAL *pdecVal
     * }
     */
    public static long pdecVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * DECIMAL *pdecVal
     * }
     */
    public static MemorySegment pdecVal(MemorySegment union) {
        return union.get(
            ADDRESS$STRUCT_16_8,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * DECIMAL *pdecVal
     * }
     */
    public static void pdecVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$STRUCT_16_8,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * CHAR *pcVal
     * }
     */
    public static long pcVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * CHAR *pcVal
     * }
     */
    public static MemorySegment pcVal(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * CHAR *pcVal
     * }
     */
    public static void pcVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * USHORT *puiVal
     * }
     */
    public static long puiVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * USHORT *puiVal
     * }
     */
    public static MemorySegment puiVal(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * USHORT *puiVal
     * }
     */
    public static void puiVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * ULONG *pulVal
     * }
     */
    public static long pulVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * ULONG *pulVal
     * }
     */
    public static MemorySegment pulVal(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * ULONG *pulVal
     * }
     */
    public static void pulVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * ULONGLONG *pullVal
     * }
     */
    public static long pullVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * ULONGLONG *pullVal
     * }
     */
    public static MemorySegment pullVal(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * ULONGLONG *pullVal
     * }
     */
    public static void pullVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * INT *pintVal
     * }
     */
    public static long pintVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * INT *pintVal
     * }
     */
    public static MemorySegment pintVal(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * INT *pintVal
     * }
     */
    public static void pintVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * UINT *puintVal
     * }
     */
    public static long puintVal$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * UINT *puintVal
     * }
     */
    public static MemorySegment puintVal(MemorySegment union) {
        return union.get(
            ADDRESS$UNKNOWN_SIZE,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * UINT *puintVal
     * }
     */
    public static void puintVal(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ADDRESS$UNKNOWN_SIZE,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * PVOID pvRecord
     * }
     */
    public static long pvRecord$offset() {
        return 8;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * PVOID pvRecord
     * }
     */
    public static MemorySegment pvRecord(MemorySegment union) {
        return union.get(
            ValueLayout.ADDRESS,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * PVOID pvRecord
     * }
     */
    public static void pvRecord(MemorySegment union, MemorySegment fieldValue) {
        union.set(
            ValueLayout.ADDRESS,
            8,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * IRecordInfo *pRecInfo
     * }
     */
    public static long pRecInfo$offset() {
        return 16;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * IRecordInfo *pRecInfo
     * }
     */
    public static MemorySegment pRecInfo(MemorySegment struct) {
        return struct.get(
            ADDRESS$ADDRESS,
            16
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * IRecordInfo *pRecInfo
     * }
     */
    public static void pRecInfo(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(
            ADDRESS$ADDRESS,
            16,
            fieldValue
        );
    }
    /**
     * {@snippet lang=c :
     * DECIMAL decVal
     * }
     */
    public static long decVal$offset() {
        return 0;
    }
    /**
     * Getter for field:
     * {@snippet lang=c :
     * DECIMAL decVal
     * }
     */
    public static MemorySegment decVal(MemorySegment union) {
        return union.asSlice(0,
            16,
            8
        );
    }
    /**
     * Setter for field:
     * {@snippet lang=c :
     * DECIMAL decVal
     * }
     */
    public static void decVal(MemorySegment union, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0, union, 0, 16);
    }
    /**
     * Obtains a slice of {@code array} which selects the array element at {@code index}.
     * The returned segment has address {@code array.address() + index * 24} and size 24.
     */
    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        return array.asSlice(24L * index, 24L);
    }
    /**
     * The size (in bytes) of this struct
     */
    public static long sizeof() { return 24L; }
    /**
     * Allocate a segment of 24 bytes, aligned to 8 bytes, using {@code allocator}
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(24L, 8L);
    }
    /**
     * Allocate an array of size {@code elementCount} using {@code allocator}.
     * The returned segment has size {@code elementCount * 24}.
     */
    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(24L * elementCount, 8L);
    }
    private VARIANT() {
        // Should not be called directly
    }
}
