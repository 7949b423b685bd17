/*
 * Mode values are combined with bitwise OR; DIRECT, READ and FAILIFTHERE are all 0, so an AND test
 * can never detect them.
 */
package tech.dalderen.msctf.windows.win32.system.com;

public class STGM {
    public static final int DIRECT = 0x00000000;
    public static final int TRANSACTED = 0x00010000;
    public static final int SIMPLE = 0x08000000;
    public static final int READ = 0x00000000;
    public static final int WRITE = 0x00000001;
    public static final int READWRITE = 0x00000002;
    /**
     * The share values 0x10 to 0x40 overlap in bits: SHARE_DENY_READ 0x30 contains
     * SHARE_DENY_WRITE 0x20, so compare them as whole values.
     */
    public static final int SHARE_DENY_NONE = 0x00000040;
    public static final int SHARE_DENY_READ = 0x00000030;
    public static final int SHARE_DENY_WRITE = 0x00000020;
    public static final int SHARE_EXCLUSIVE = 0x00000010;
    public static final int PRIORITY = 0x00040000;
    public static final int DELETEONRELEASE = 0x04000000;
    public static final int NOSCRATCH = 0x00100000;
    public static final int CREATE = 0x00001000;
    public static final int CONVERT = 0x00020000;
    public static final int FAILIFTHERE = 0x00000000;
    public static final int NOSNAPSHOT = 0x00200000;
    public static final int DIRECT_SWMR = 0x00400000;

    private STGM() {
    }
}
