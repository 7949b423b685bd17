/*
 * Initializes COM on this thread as a single-threaded apartment and creates the TSF thread manager
 * in process by its class id. It then asks the thread manager for ITfSource and prints the
 * HRESULT. Next it builds a native COM object around a Java ITfEditSession in a confined arena and
 * calls DoEditSession through that native pointer with the cookie from the command line. Because
 * checkResult throws before the try is entered, CoUninitialize only runs after CoInitializeEx has
 * succeeded.
 */
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import tech.dalderen.msctf.Guid;
import tech.dalderen.msctf.WindowsException;
import tech.dalderen.msctf.windows.win32.system.com.Apis;
import tech.dalderen.msctf.windows.win32.system.com.CLSCTX;
import tech.dalderen.msctf.windows.win32.system.com.COINIT;
import tech.dalderen.msctf.windows.win32.system.com.IUnknown;
import tech.dalderen.msctf.windows.win32.ui.textservices.Constants;
import tech.dalderen.msctf.windows.win32.ui.textservices.ITfEditSession;
import tech.dalderen.msctf.windows.win32.ui.textservices.ITfSource;

import static java.lang.foreign.ValueLayout.ADDRESS;

/**
 * Starts COM, creates the thread manager and runs a Java edit session the way TSF calls one.
 * Usage: java --enable-native-access=ALL-UNNAMED -cp target/classes examples/TextServicesExample.java [cookie]
 */
public class TextServicesExample {
	public static void main(String[] args) {
		// With no argument the cookie is 1; a non-numeric argument throws NumberFormatException
		// before COM is touched.
		int cookie = args.length > 0 ? Integer.parseInt(args[0]) : 1;
		WindowsException.checkResult(Apis.CoInitializeEx(MemorySegment.NULL, COINIT.APARTMENTTHREADED));
		try (var arena = Arena.ofConfined()) {
			// One pointer-sized out slot is reused by CoCreateInstance and then by QueryInterface,
			// so its first result must be read before it is reused.
			var ppv = arena.allocate(ADDRESS);
			WindowsException.checkResult(Apis.CoCreateInstance(Constants.CLSID_TF_ThreadMgr(), MemorySegment.NULL,
					CLSCTX.INPROC_SERVER, IUnknown.iid(), ppv));
			var threadMgr = IUnknown.wrap(ppv.get(ADDRESS, 0));
			System.out.println("Thread manager " + Guid.toString(Constants.CLSID_TF_ThreadMgr()));

			// A negative HRESULT means failure, so ppv holds a new reference only when hr is
			// non-negative, and only then is that reference released.
			int hr = threadMgr.QueryInterface(ITfSource.iid(), ppv);
			System.out.printf("QueryInterface(ITfSource) = 0x%08X%n", hr);
			if (hr >= 0)
				ITfSource.wrap(ppv.get(ADDRESS, 0)).Release();

			// create returns a native object whose vtable calls into this Java instance; its
			// memory belongs to the arena and is gone once the try block ends.
			var session = ITfEditSession.create(new ITfEditSession() {
				public int DoEditSession(int ec) {
					System.out.println("DoEditSession with edit cookie " + ec);
					return 0;
				}

				// Every interface request is refused, including IUnknown, because the session is
				// only called directly here.
				public int QueryInterface(MemorySegment riid, MemorySegment ppvObject) {
					return tech.dalderen.msctf.windows.win32.foundation.Constants.E_NOINTERFACE;
				}

				// AddRef and Release return a fixed count and free nothing; the object's lifetime
				// follows the arena, not a reference count.
				public int AddRef() {
					return 1;
				}

				public int Release() {
					return 1;
				}
			}, arena);
			// wrap turns the native pointer into a callable object, so this call goes through the
			// native vtable back into the Java DoEditSession above.
			ITfEditSession.wrap(session).DoEditSession(cookie);
			threadMgr.Release();
		} finally {
			Apis.CoUninitialize();
		}
	}
}
