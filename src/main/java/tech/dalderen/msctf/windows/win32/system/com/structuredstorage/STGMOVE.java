/*
 * Holds the int codes 0, 1 and 2 for move, copy and shallow copy.
 */
package tech.dalderen.msctf.windows.win32.system.com.structuredstorage;

public class STGMOVE {

    /**
     * Private because the class only carries constants.
     */
    private STGMOVE() {
        // 禁止外部实例化
    }

    public static final int MOVE = 0;

    public static final int COPY = 1;

    public static final int SHALLOWCOPY = 2;
}
