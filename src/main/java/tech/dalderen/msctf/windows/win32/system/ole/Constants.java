/*
 * Holds three error-code constants; each hex literal exceeds Integer.MAX_VALUE, so its int value
 * is negative.
 */
package tech.dalderen.msctf.windows.win32.system.ole;

/**
 * 常数与枚举Wrapper
 */
public class Constants {
    public static final int CONNECT_E_NOCONNECTION = 0x80040200;
    public static final int CONNECT_E_ADVISELIMIT = 0x80040201;
    public static final int CONNECT_E_CANNOTCONNECT = 0x80040202;
}
