/*
 * Sequential int codes from 0 to 5, one per kind, with MAX one past the last kind.
 */
package tech.dalderen.msctf.windows.win32.system.com;

public class DESCKIND {
    public static final int NONE = 0;
    public static final int FUNCDESC = 1;
    public static final int VARDESC = 2;
    public static final int TYPECOMP = 3;
    public static final int IMPLICITAPPOBJ = 4;
    public static final int MAX = 5;

    private DESCKIND() {
    }
}
