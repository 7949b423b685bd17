/*
 * Stat flags where DEFAULT, zero, means no bits set, and NONAME and NOOPEN are separate combinable
 * bits.
 */
package tech.dalderen.msctf.windows.win32.system.com;

public class STATFLAG {

    public static final int DEFAULT = 0x0;

    public static final int NONAME = 0x1;

    public static final int NOOPEN = 0x2;

    private STATFLAG() {
    }
}
