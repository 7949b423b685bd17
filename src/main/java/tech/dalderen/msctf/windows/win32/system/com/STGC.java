/*
 * Flag bits 1, 2, 4 and 8 that can be ORed together, with DEFAULT as the empty set.
 */
package tech.dalderen.msctf.windows.win32.system.com;

public class STGC {
    public static final int DEFAULT = 0;
    public static final int OVERWRITE = 1;
    public static final int ONLYIFCURRENT = 2;
    public static final int DANGEROUSLYCOMMITMERELYTODISKCACHE = 4;
    public static final int CONSOLIDATE = 8;

    private STGC() {
    }
}
