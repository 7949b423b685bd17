/*
 * Bit flags as 16-bit short constants, each a single bit except the last, which callers combine
 * with bitwise OR.
 */
package tech.dalderen.msctf.windows.win32.system.com;

public class ADVANCED_FEATURE_FLAGS {
    public static final short FADF_AUTO = (short) 0x0001;
    public static final short FADF_STATIC = (short) 0x0002;
    public static final short FADF_EMBEDDED = (short) 0x0004;
    public static final short FADF_FIXEDSIZE = (short) 0x0010;
    public static final short FADF_RECORD = (short) 0x0020;
    public static final short FADF_HAVEIID = (short) 0x0040;
    public static final short FADF_HAVEVARTYPE = (short) 0x0080;
    public static final short FADF_BSTR = (short) 0x0100;
    public static final short FADF_UNKNOWN = (short) 0x0200;
    public static final short FADF_DISPATCH = (short) 0x0400;
    public static final short FADF_VARIANT = (short) 0x0800;
    /**
     * Covers bit 0x0008 and bits 0xF000; the cast makes this short negative (-4088), so widen it
     * with & 0xFFFF before comparing it as an int.
     */
    public static final short FADF_RESERVED = (short) 0xF008;

    private ADVANCED_FEATURE_FLAGS() {
    }
}
