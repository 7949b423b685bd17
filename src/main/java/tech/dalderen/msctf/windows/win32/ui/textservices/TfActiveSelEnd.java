package tech.dalderen.msctf.windows.win32.ui.textservices;

public class TfActiveSelEnd {
    /**
     * No active selection
     */
    public static final int TF_AE_NONE = 0;

    /**
     * Active at start anchor
     */
    public static final int TF_AE_START = 1;

    /**
     * Active at end anchor
     */
    public static final int TF_AE_END = 2;

    private TfActiveSelEnd() {
    }
}
