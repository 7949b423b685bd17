/*
 * Int direction constants: TF_SD_BACKWARD is 0 and TF_SD_FORWARD is 1.
 */
package tech.dalderen.msctf.windows.win32.ui.textservices;

public class TfShiftDir {
    public static final int TF_SD_BACKWARD = 0;
    public static final int TF_SD_FORWARD = 1;

    private TfShiftDir() {
    }
}
