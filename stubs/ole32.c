/*
 * A plain stand-in for Windows' OLE32, so that system.com.Apis can run off Windows. It is not a
 * Text Services Framework: it holds only CoInitializeEx, CoUninitialize and CoCreateInstance, and
 * the one class it creates, CLSID_TF_ThreadMgr, is a bare IUnknown with nothing of TSF behind it.
 * The build compiles it into target/ under the name that Apis loads from %WINDIR%\SYSTEM32.
 */
#include <stdlib.h>
#include <string.h>

typedef struct { unsigned Data1; unsigned short Data2, Data3; unsigned char Data4[8]; } GUID;

#define S_OK 0
#define S_FALSE 1
#define E_NOINTERFACE ((int) 0x80004002)
#define RPC_E_CHANGED_MODE ((int) 0x80010106)
#define CO_E_NOTINITIALIZED ((int) 0x800401F0)
#define REGDB_E_CLASSNOTREG ((int) 0x80040154)
#define COINIT_APARTMENTTHREADED 0x2

static const GUID CLSID_TF_ThreadMgr = {0x529A9E6B, 0x6587, 0x4F23, {0xAB, 0x9E, 0x9C, 0x7D, 0x68, 0x3E, 0x3C, 0x50}};
static const GUID IID_IUnknown = {0x00000000, 0x0000, 0x0000, {0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46}};

static __thread unsigned initCount;
static __thread unsigned apartment;

typedef struct Object Object;

typedef struct {
	int (*QueryInterface)(Object *self, const GUID *riid, void **ppvObject);
	unsigned (*AddRef)(Object *self);
	unsigned (*Release)(Object *self);
} IUnknownVtbl;

struct Object {
	const IUnknownVtbl *vtbl;
	unsigned refs;
};

static unsigned AddRef(Object *self) {
	return ++self->refs;
}

static unsigned Release(Object *self) {
	unsigned refs = --self->refs;
	if (refs == 0)
		free(self);
	return refs;
}

static int QueryInterface(Object *self, const GUID *riid, void **ppvObject) {
	if (memcmp(riid, &IID_IUnknown, sizeof(GUID)) != 0) {
		*ppvObject = NULL;
		return E_NOINTERFACE;
	}
	AddRef(self);
	*ppvObject = self;
	return S_OK;
}

static const IUnknownVtbl UNKNOWN_VTBL = {QueryInterface, AddRef, Release};

int CoInitializeEx(void *pvReserved, unsigned dwCoInit) {
	unsigned model = dwCoInit & COINIT_APARTMENTTHREADED;
	if (initCount > 0 && model != apartment)
		return RPC_E_CHANGED_MODE;
	apartment = model;
	return initCount++ == 0 ? S_OK : S_FALSE;
}

void CoUninitialize(void) {
	if (initCount > 0)
		initCount--;
}

int CoCreateInstance(const GUID *rclsid, void *pUnkOuter, unsigned dwClsContext, const GUID *riid, void **ppv) {
	*ppv = NULL;
	if (initCount == 0)
		return CO_E_NOTINITIALIZED;
	if (memcmp(rclsid, &CLSID_TF_ThreadMgr, sizeof(GUID)) != 0)
		return REGDB_E_CLASSNOTREG;
	if (memcmp(riid, &IID_IUnknown, sizeof(GUID)) != 0)
		return E_NOINTERFACE;
	Object *object = malloc(sizeof(Object));
	object->vtbl = &UNKNOWN_VTBL;
	object->refs = 1;
	*ppv = object;
	return S_OK;
}
