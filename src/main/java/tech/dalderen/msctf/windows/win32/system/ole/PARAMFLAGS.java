/*
 * Holds parameter flag bits as short constants; NONE is zero and every other constant is a
 * distinct single bit, so flags combine by OR.
 */
package tech.dalderen.msctf.windows.win32.system.ole;

public class PARAMFLAGS {
    /**
     * 标识并不赋予任何有关参数的特定语义信息
     */
    public static final short PARAMFLAG_NONE = 0x0;
    /**
     * 标识该参数是要输入的;也就是说，它包含传递给该函数的信息。就像函数签名中的按值传递参数一样
     */
    public static final short PARAMFLAG_FIN = 0x1;
    /**
     * PARAMFLAG_FIN | PARAMFLAG_FOUT yields the int 3, which needs a (short) cast to store back.
     */
    public static final short PARAMFLAG_FOUT = 0x2;
    public static final short PARAMFLAG_FLCID = 0x4;
    public static final short PARAMFLAG_FRETVAL = 0x8;
    public static final short PARAMFLAG_FOPT = 0x10;
    public static final short PARAMFLAG_FHASDEFAULT = 0x20;
    public static final short PARAMFLAG_FHASCUSTDATA = (short)0x40;

    private PARAMFLAGS(){}

}
