package tech.dalderen.msctf.windows.win32.ui.textservices;

public class TfGravity {
    /**
     * Move left toward start
     */
    public static final int TF_GRAVITY_BACKWARD = 0;
    /**
     * Move right toward end
     */
    public static final int TF_GRAVITY_FORWARD = 1;

    private TfGravity() {
    }
}
