/*
 * Registration flags as separate bits 1 and 2, combinable with bitwise OR; the class cannot be
 * instantiated.
 */
package tech.dalderen.msctf.windows.win32.system.com;

public class ROT_FLAGS {

    public static final int ROTFLAGS_REGISTRATIONKEEPSALIVE = 0x1;

    public static final int ROTFLAGS_ALLOWANYCLIENT = 0x2;

    private ROT_FLAGS() {
    }
}
