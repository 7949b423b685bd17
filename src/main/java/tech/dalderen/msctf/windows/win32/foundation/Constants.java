/*
 * HRESULT failure codes written as signed ints. Each has its top bit set, so it is negative and
 * WindowsException.checkResult treats it as an error.
 */
package tech.dalderen.msctf.windows.win32.foundation;

public class Constants {
	public static final int  E_FAIL                                            = 0x80004005;
	public static final int  E_NOINTERFACE                                     = 0x80004002;
	public static final int  E_INVALIDARG                                      = 0x80070057;
	public static final int  E_POINTER                                         = 0x80004003;
}
