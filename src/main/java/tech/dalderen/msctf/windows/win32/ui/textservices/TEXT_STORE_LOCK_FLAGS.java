/*
 * Int lock-flag constants; TS_LF_READWRITE (0x6) also carries the TS_LF_READ bit (0x2).
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

public class TEXT_STORE_LOCK_FLAGS {
    public static final int TS_LF_READ = (0x2);
    public static final int TS_LF_READWRITE = (0x6);

    private TEXT_STORE_LOCK_FLAGS() {
    }
}
