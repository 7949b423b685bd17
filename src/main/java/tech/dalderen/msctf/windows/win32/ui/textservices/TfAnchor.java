/*
 * Int constants TF_ANCHOR_START (0) and TF_ANCHOR_END (1), used as plain ints.
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

public class TfAnchor {
    public static final int TF_ANCHOR_START = 0;
    public static final int TF_ANCHOR_END = 1;

    private TfAnchor() {
    }
}
