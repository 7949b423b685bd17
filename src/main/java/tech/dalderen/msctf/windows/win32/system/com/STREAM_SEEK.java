/*
 * Seek-origin codes 0 to 2, passed singly rather than combined as flags.
 */
package tech.dalderen.msctf.windows.win32.system.com;

public class STREAM_SEEK {
    public static final int SET = 0;
    public static final int CUR = 1;
    public static final int END = 2;

    private STREAM_SEEK() {
    }
}
