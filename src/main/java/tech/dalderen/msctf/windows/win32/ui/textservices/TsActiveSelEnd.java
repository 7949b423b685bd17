package tech.dalderen.msctf.windows.win32.ui.textservices;

public class TsActiveSelEnd {
    /**
     * No active selection
     */
    public static final int TS_AE_NONE = 0;

    /**
     * Active at start anchor
     */
    public static final int TS_AE_START = 1;

    /**
     * Active at end anchor
     */
    public static final int TS_AE_END = 2;

    private TsActiveSelEnd() {
    }
}
