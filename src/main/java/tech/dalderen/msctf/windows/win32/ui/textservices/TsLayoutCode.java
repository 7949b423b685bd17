/*
 * Int layout-code constants, numbered consecutively from TS_LC_CREATE (0) to TS_LC_DESTROY (2).
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

public class TsLayoutCode {
    public static final int TS_LC_CREATE = 0;
    public static final int TS_LC_CHANGE = 1;
    public static final int TS_LC_DESTROY = 2;

    private TsLayoutCode() {
    }
}
