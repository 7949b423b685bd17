/*
 * Single-bit masks for a 16-bit flags word such as VARDESC's wVarFlags; combine them with | and
 * test one with (flags & mask) != 0. Each value is a distinct power of two from 0x0001 to 0x1000,
 * so no two overlap and all stay positive as shorts.
 */
package tech.dalderen.msctf.windows.win32.system.com;

public class VARFLAGS {
    private VARFLAGS() {}
    public static final short VARFLAG_FREADONLY = (short)0x0001;
    public static final short VARFLAG_FSOURCE = (short)0x0002;
    public static final short VARFLAG_FBINDABLE = (short)0x0004;
    public static final short VARFLAG_FREQUESTEDIT = (short)0x0008;
    public static final short VARFLAG_FDISPLAYBIND = (short)0x0010;
    public static final short VARFLAG_FDEFAULTBIND = (short)0x0020;
    public static final short VARFLAG_FHIDDEN = (short)0x0040;
    public static final short VARFLAG_FRESTRICTED = (short)0x0080;
    public static final short VARFLAG_FDEFAULTCOLLELEM = (short)0x0100;
    public static final short VARFLAG_FUIDEFAULT = (short)0x0200;
    public static final short VARFLAG_FNONBROWSABLE = (short)0x0400;
    public static final short VARFLAG_FREPLACEABLE = (short)0x0800;
    public static final short VARFLAG_FIMMEDIATEBIND = (short)0x1000;
}
