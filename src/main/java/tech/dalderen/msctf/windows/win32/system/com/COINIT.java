/*
 * Init flags as int constants; MULTITHREADED is zero, so choosing it just means leaving
 * APARTMENTTHREADED's bit clear.
 */
package tech.dalderen.msctf.windows.win32.system.com;

public class COINIT {
    public static final int APARTMENTTHREADED = 0x2;
    public static final int MULTITHREADED = 0x0;
    public static final int DISABLE_OLE1DDE = 0x4;
    public static final int SPEED_OVER_MEMORY = 0x8;

    private COINIT() {
    }
}
