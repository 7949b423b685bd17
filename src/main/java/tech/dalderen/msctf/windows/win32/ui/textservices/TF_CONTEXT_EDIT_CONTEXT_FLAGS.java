/*
 * Int edit-context flag constants. TF_ES_READWRITE (0x06) also carries the TF_ES_READ bit (0x02),
 * and TF_ES_ASYNCDONTCARE is zero, so no mask test can detect it.
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

public class TF_CONTEXT_EDIT_CONTEXT_FLAGS {
    public static final int TF_ES_ASYNCDONTCARE = 0x00;
    public static final int TF_ES_SYNC = 0x01;
    public static final int TF_ES_READ = 0x02;
    public static final int TF_ES_READWRITE = 0x06;
    public static final int TF_ES_ASYNC = 0x08;

    private TF_CONTEXT_EDIT_CONTEXT_FLAGS() {
    }
}
