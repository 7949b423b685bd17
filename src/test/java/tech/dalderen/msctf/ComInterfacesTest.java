/*
 * Checks the generated COM interface bindings against expected values. For each listed type, its
 * IID must format to the expected GUID string, and the thread manager class id must match its
 * string. Every instance method must carry its arguments and return value intact on a round trip
 * through native code. For that, a dynamic proxy records the name and arguments of each call.
 * create turns the proxy into a native COM object, wrap turns that object back into a caller, and
 * each method is invoked through the wrapper. A further test checks that a native deferred fill-in
 * function pointer built from a lambda receives the EXCEPINFO address and returns the lambda's
 * value.
 */
package tech.dalderen.msctf;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import tech.dalderen.msctf.windows.win32.system.com.*;
import tech.dalderen.msctf.windows.win32.system.com.structuredstorage.*;
import tech.dalderen.msctf.windows.win32.ui.textservices.*;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.params.provider.Arguments.arguments;

class ComInterfacesTest {
	/**
	 * Each row pairs an interface with its IID as uppercase hyphenated text, the form
	 * Guid.toString produces. Both parameterized tests run once per row, so each type listed needs
	 * static iid, create(type, Arena) and wrap(MemorySegment) methods.
	 */
	static Stream<Arguments> interfaces() {
		return Stream.of(
				arguments(IUnknown.class, "00000000-0000-0000-C000-000000000046"),
				arguments(IPersist.class, "0000010C-0000-0000-C000-000000000046"),
				arguments(IPersistStream.class, "00000109-0000-0000-C000-000000000046"),
				arguments(IMoniker.class, "0000000F-0000-0000-C000-000000000046"),
				arguments(IBindCtx.class, "0000000E-0000-0000-C000-000000000046"),
				arguments(IRunningObjectTable.class, "00000010-0000-0000-C000-000000000046"),
				arguments(IEnumMoniker.class, "00000102-0000-0000-C000-000000000046"),
				arguments(IEnumString.class, "00000101-0000-0000-C000-000000000046"),
				arguments(IEnumGUID.class, "0002E000-0000-0000-C000-000000000046"),
				arguments(IDataObject.class, "0000010E-0000-0000-C000-000000000046"),
				arguments(IEnumFORMATETC.class, "00000103-0000-0000-C000-000000000046"),
				arguments(IAdviseSink.class, "0000010F-0000-0000-C000-000000000046"),
				arguments(IEnumSTATDATA.class, "00000105-0000-0000-C000-000000000046"),
				arguments(IDispatch.class, "00020400-0000-0000-C000-000000000046"),
				arguments(ITypeComp.class, "00020403-0000-0000-C000-000000000046"),
				arguments(IStorage.class, "0000000B-0000-0000-C000-000000000046"),
				arguments(IEnumSTATSTG.class, "0000000D-0000-0000-C000-000000000046"),
				arguments(ITextStoreACP2.class, "F86AD89F-5FE4-4B8D-BB9F-EF3797A84F1F"),
				arguments(ITextStoreACPSink.class, "22D44C94-A419-4542-A272-AE26093ECECF"),
				arguments(ITfContext.class, "AA80E7FD-2021-11D2-93E0-0060B067B86E"),
				arguments(ITfContextView.class, "2433BF8E-0F9B-435C-BA2C-180611978C30"),
				arguments(ITfContextOwnerCompositionSink.class, "5F20AA40-B57A-4F34-96AB-3576F377CC79"),
				arguments(ITfCompositionView.class, "D7540241-F9A1-4364-BEFC-DBCD2C4395B7"),
				arguments(ITfDocumentMgr.class, "AA80E7F4-2021-11D2-93E0-0060B067B86E"),
				arguments(ITfEditSession.class, "AA80E803-2021-11D2-93E0-0060B067B86E"),
				arguments(ITfRange.class, "AA80E7FF-2021-11D2-93E0-0060B067B86E"),
				arguments(ITfRangeBackup.class, "463A506D-6992-49D2-9B88-93D55E70BB16"),
				arguments(ITfProperty.class, "E2449660-9542-11D2-BF46-00105A2799B5"),
				arguments(ITfReadOnlyProperty.class, "17D49A3D-F8B8-4B2F-B254-52319DD64C53"),
				arguments(ITfPropertyStore.class, "6834B120-88CB-11D2-BF45-00105A2799B5"),
				arguments(ITfCompartment.class, "BB08F7A9-607A-4384-8623-056892B64371"),
				arguments(ITfCompartmentMgr.class, "7DCF57AC-18AD-438B-824D-979BFFB74B7C"),
				arguments(ITfSource.class, "4EA48A35-60AE-446F-8FD6-E6A8D82459F7"),
				arguments(ITfFunctionProvider.class, "101D6610-0990-11D3-8DF0-00105A2799B5"),
				arguments(ITfUIElement.class, "EA1EA137-19DF-11D7-A6D2-00065B84435C"),
				arguments(ITfUIElementMgr.class, "EA1EA135-19DF-11D7-A6D2-00065B84435C"),
				arguments(ITfUIElementSink.class, "EA1EA136-19DF-11D7-A6D2-00065B84435C"),
				arguments(ITfCandidateListUIElement.class, "EA1EA138-19DF-11D7-A6D2-00065B84435C"),
				arguments(IEnumTfContexts.class, "8F1A7EA6-1654-4502-A86E-B2902344D507"),
				arguments(IEnumTfContextViews.class, "F0C0F8DD-CF38-44E1-BB0F-68CF0D551C78"),
				arguments(IEnumTfDocumentMgrs.class, "AA80E808-2021-11D2-93E0-0060B067B86E"),
				arguments(IEnumTfFunctionProviders.class, "E4B24DB0-0990-11D3-8DF0-00105A2799B5"),
				arguments(IEnumTfProperties.class, "19188CB0-ACA9-11D2-AFC5-00105A2799B5"),
				arguments(IEnumTfRanges.class, "F99D3F40-8E32-11D2-BF46-00105A2799B5"),
				arguments(IEnumTfUIElements.class, "887AA91E-ACBA-4931-84DA-3C5208CF543F"));
	}

	@ParameterizedTest
	@MethodSource("interfaces")
	void iidIsTheWindowsValue(Class<?> type, String iid) throws Exception {
		// iid is static, so it is invoked with a null receiver.
		assertEquals(iid, Guid.toString((MemorySegment) type.getMethod("iid").invoke(null)));
	}

	@Test
	void threadManagerClassIdIsTheWindowsValue() {
		assertEquals("529A9E6B-6587-4F23-AB9E-9C7D683E3C50", Guid.toString(Constants.CLSID_TF_ThreadMgr()));
	}

	@ParameterizedTest
	@MethodSource("interfaces")
	void everyMethodCrossesFromNativeToJava(Class<?> type, String iid) throws Exception {
		List<Object> received = new ArrayList<>();
		// Object methods are answered here and not recorded: equals compares by identity, hashCode
		// is 0 and toString is "impl".
		var impl = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class)
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "impl";
			received.add(method.getName());
			// args is null for methods without parameters. Segments are recorded by address,
			// because the segment that arrives from native code is not the instance that was
			// passed in.
			for (var arg : args == null ? new Object[0] : args)
				received.add(arg instanceof MemorySegment segment ? segment.address() : arg);
			// Int methods return the hash code of their name, so the result check below proves the
			// return value also crosses back; other return types get null.
			return method.getReturnType() == int.class ? method.getName().hashCode() : null;
		});
		try (var arena = Arena.ofConfined()) {
			var comObject = (MemorySegment) type.getMethod("create", type, Arena.class).invoke(null, impl, arena);
			var wrapped = type.getMethod("wrap", MemorySegment.class).invoke(null, comObject);
			// next keeps counting across all methods, so each argument in a run gets its own value
			// and a dropped or shifted argument shows up as a mismatch. For example, with next at
			// 3, an int becomes 3007, a short becomes 3 and a pointer becomes address 0x3000.
			int next = 1;
			for (Method method : type.getMethods()) {
				// Static members such as iid, create and wrap are skipped, so only instance
				// methods are sent through the native object.
				if (Modifier.isStatic(method.getModifiers()))
					continue;
				var parameters = method.getParameterTypes();
				var args = new Object[parameters.length];
				List<Object> expected = new ArrayList<>(List.of(method.getName()));
				for (int i = 0; i < args.length; i++, next++) {
					// Any type other than int or short is sent as a pointer; multiplying by 0x1000
					// keeps every address non-zero and distinct.
					args[i] = parameters[i] == int.class ? (Object) (next * 1000 + 7)
							: parameters[i] == short.class ? (Object) (short) next
							: MemorySegment.ofAddress(next * 0x1000L);
					expected.add(args[i] instanceof MemorySegment segment ? segment.address() : args[i]);
				}
				// Cleared before each call so received holds only the records of this one call.
				received.clear();
				var result = method.invoke(wrapped, args);
				assertEquals(expected, received, method.toString());
				// Only int-returning methods are checked, matching the handler that returns the
				// name's hash code just for them.
				if (method.getReturnType() == int.class)
					assertEquals(method.getName().hashCode(), result, method.toString());
			}
		}
	}

	@Test
	void deferredFillInCallbackSeesTheExceptionInfo() {
		try (var arena = Arena.ofConfined()) {
			var excepInfo = EXCEPINFO.allocate(arena);
			List<Long> seen = new ArrayList<>();
			// The lambda becomes a native function pointer stored in the arena; its return value
			// is the HRESULT handed back to the native caller.
			var callback = LPEXCEPFINO_DEFERRED_FILLIN.allocate(arena, pExcepInfo -> {
				seen.add(pExcepInfo.address());
				return 0x80020009;
			});
			// invoke calls through the function pointer as native code would, so the lambda's
			// HRESULT must come back unchanged.
			assertEquals(0x80020009, LPEXCEPFINO_DEFERRED_FILLIN.invoke(callback, excepInfo));
			// Exactly one call was made, and it saw the very address of excepInfo.
			assertEquals(List.of(excepInfo.address()), seen);
		}
	}
}
