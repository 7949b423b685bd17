/*
 * Lock-type flags as distinct bits 1, 2 and 4, so they can be OR-combined; the class cannot be
 * instantiated.
 */
package tech.dalderen.msctf.windows.win32.system.com;

public class LOCKTYPE {

    public static final int LOCK_WRITE = 0x1;

    public static final int LOCK_EXCLUSIVE = 0x2;

    public static final int LOCK_ONLYONCE = 0x4;

    private LOCKTYPE() {
    }
}
