/*
 * Context bit flags as int constants that callers combine with bitwise OR; all but the last two
 * are single bits.
 */
package tech.dalderen.msctf.windows.win32.system.com;

public class CLSCTX {
    public static final int INPROC_SERVER = 0x1;
    public static final int INPROC_HANDLER = 0x2;
    public static final int LOCAL_SERVER = 0x4;
    public static final int INPROC_SERVER16 = 0x8;
    public static final int REMOTE_SERVER = 0x10;
    public static final int INPROC_HANDLER16 = 0x20;
    public static final int RESERVED1 = 0x40;
    public static final int RESERVED2 = 0x80;
    public static final int RESERVED3 = 0x100;
    public static final int RESERVED4 = 0x200;
    public static final int NO_CODE_DOWNLOAD = 0x400;
    public static final int RESERVED5 = 0x800;
    public static final int NO_CUSTOM_MARSHAL = 0x1000;
    public static final int ENABLE_CODE_DOWNLOAD = 0x2000;
    public static final int NO_FAILURE_LOG = 0x4000;
    public static final int DISABLE_AAA = 0x8000;
    public static final int ENABLE_AAA = 0x10000;
    public static final int FROM_DEFAULT_CONTEXT = 0x20000;
    public static final int ACTIVATE_X86_SERVER = 0x40000;
    /**
     * Same bit as ACTIVATE_X86_SERVER, so the two names cannot be told apart in a combined value.
     */
    public static final int ACTIVATE_32_BIT_SERVER = 0x40000;
    public static final int ACTIVATE_64_BIT_SERVER = 0x80000;
    public static final int ENABLE_CLOAKING = 0x100000;
    public static final int APPCONTAINER = 0x400000;
    public static final int ACTIVATE_AAA_AS_IU = 0x800000;
    public static final int RESERVED6 = 0x1000000;
    public static final int ACTIVATE_ARM32_SERVER = 0x02000000;
    public static final int ALLOW_LOWER_TRUST_REGISTRATION = 0x04000000;
    public static final int SERVER_MUST_BE_EQUAL_OR_GREATER_PRIVILEGE = 0x08000000;
    public static final int DO_NOT_ELEVATE_SERVER = 0x10000000;
    /**
     * The literal is the sign bit, so this constant is negative (Integer.MIN_VALUE); test it with
     * & rather than with a relational comparison.
     */
    public static final int PS_DLL = 0x80000000;
    /**
     * 1 | 2 | 4 | 16 is 0x17 (23): INPROC_SERVER, INPROC_HANDLER, LOCAL_SERVER and REMOTE_SERVER.
     */
    public static final int ALL = 1 | 2 | 4 | 16;
    /**
     * 0x15 (21), which is ALL without INPROC_HANDLER.
     */
    public static final int SERVER = 1 | 4 | 16;

    private CLSCTX() {
    }
}
