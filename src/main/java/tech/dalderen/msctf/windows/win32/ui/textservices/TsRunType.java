/*
 * Int run-type constants numbered 0 to 2: TS_RT_PLAIN, TS_RT_HIDDEN and TS_RT_OPAQUE.
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

public class TsRunType {
    public static final int TS_RT_PLAIN = 0;
    public static final int TS_RT_HIDDEN = 1;
    public static final int TS_RT_OPAQUE = 2;

    private TsRunType() {
    }
}
