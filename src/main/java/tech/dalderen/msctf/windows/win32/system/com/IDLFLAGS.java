/*
 * Flag constants for the 16-bit wIDLFlags field of IDLDESC; the nonzero values are distinct bits,
 * so they combine with bitwise OR.
 */
package tech.dalderen.msctf.windows.win32.system.com;

public class IDLFLAGS {
    public static final short IDLFLAG_NONE = 0;
    public static final short IDLFLAG_FIN = 1;
    public static final short IDLFLAG_FOUT = 2;
    public static final short IDLFLAG_FLCID = 4;
    public static final short IDLFLAG_FRETVAL = 8;

    private IDLFLAGS() {}
}
