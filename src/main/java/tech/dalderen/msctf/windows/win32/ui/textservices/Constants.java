/*
 * Holds the text services constants used by the bindings: a GUID kept in native memory plus int
 * flags, selection values and status codes. The GUID is built once when the class loads and is
 * shared by every caller of its accessor.
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public class Constants {

    /**
     * An automatic arena frees its memory only once it becomes unreachable, and the static field
     * keeps it reachable for as long as the class is loaded.
     */
    private static final Arena ARENA = Arena.ofAuto();

    /**
     * Allocates 16 bytes aligned to 8 and writes first at offset 0 and second at offset 8, in
     * native byte order.
     */
    private static MemorySegment createGuid(long first, long second) {
        MemorySegment seg = ARENA.allocate(16, 8L);
        seg.set(ValueLayout.JAVA_LONG, 0L, first);
        seg.set(ValueLayout.JAVA_LONG, Long.BYTES, second);
        return seg;
    }

    private static final MemorySegment CLSID_TF_ThreadMgr$SEG = createGuid(5702513185062035051L, 5781564640141811371L);
    /**
     * Returns the same segment on every call, so a write through it changes the value every other
     * caller sees.
     */
    public static MemorySegment CLSID_TF_ThreadMgr() { return CLSID_TF_ThreadMgr$SEG; }
    public static final int TS_SS_NOHIDDENTEXT = 0x8; 
    public static final int TS_SS_DISJOINTSEL = 0x1; 
    public static final int TS_SD_LOADING = 0x2; 
    public static final int TS_SS_TKBPREDICTIONENABLE = 0x20; 
    public static final int TS_SS_TRANSITORY = 0x4; 
    public static final int TS_LF_SYNC = 0x1; 
    /**
     * Literals with the top bit set, such as 0x80040208, are negative Java ints, while TS_S_ASYNC
     * is positive.
     */
    public static final int TS_E_SYNCHRONOUS = 0x80040208; 
    public static final int TF_TF_IGNOREEND = 0x2; 
    public static final int TS_E_NOLAYOUT = 0x80040206; 
    public static final int TS_E_READONLY = 0x80040209; 
    public static final int TS_SD_READONLY = 0x1; 
    public static final int TS_SS_TKBAUTOCORRECTENABLE = 0x10; 
    public static final int TF_DEFAULT_SELECTION = -1; 
    public static final int TS_SS_REGIONS = 0x2; 
    public static final int TS_E_INVALIDPOS = 0x80040200; 
    public static final int TS_E_INVALIDPOINT = 0x80040207; 
    public static final int TF_TMAE_UIELEMENTENABLEDONLY = 0x4; 
    public static final int TS_E_NOLOCK = 0x80040201; 
    public static final int TS_S_ASYNC = 0x00040300; 
    public static final int TF_POPF_ALL = 0x1;
}
