package tech.dalderen.msctf.windows.win32.ui.textservices;

public class TEXT_STORE_TEXT_CHANGE_FLAGS {
    /**
     * A plain text change; not a correction
     */
    public static final int TS_ST_NONE = 0;

    /**
     * The text change is a correction
     */
    public static final int TS_ST_CORRECTION = 1;

    private TEXT_STORE_TEXT_CHANGE_FLAGS() {
    }
}
