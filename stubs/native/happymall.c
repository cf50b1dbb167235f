/*
 * Stand-in for libhappymall, the game core (C++), which is not in this repository and is not rebuilt.
 * It exports every native method of com.obsavik.util.NativeMain. Getters answer this stand-in's
 * settings below; VerifyPurchase and ConsumePurchase hand on to GooglePlayBillingManager; every other
 * call is recorded through android.util.Log under the tag "HappyMallCore" with its arguments
 * (arrays as their length), so a run or a test sees what reached the game core.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define TAG "HappyMallCore"
#define FN(name) JNICALL Java_com_obsavik_util_NativeMain_##name
#define ARGS JNIEnv *env, jclass cls

/* settings: the local parse-server is started with these (stubs/parse-server/server.js) */
static const char *PARSE_APP_ID = "happymall-local";
static const char *PARSE_CLIENT_KEY = "happymall-client-key";
/* billing key: X.509 RSA public key; its private half exists only as test data */
static const char *BILLING_KEY =
	"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArE1IXhVLPWA/Tucj8JSJhBzpPQ7K00J+"
	"SI17swEQsXvZDnwnobUFE76vrKnI2cv0wCRZHjIgMsFGKpnz7y5QZKXmYigfSzhF1H1yiTBkVDcl"
	"F+YbaEeBzdjhX2LC+O5d6EmMXVwadeAgQ4eZxsEHGEns7Vypsn4q6p5M9nh7lZ7EN3AjI2YY8eDV"
	"h97Q0SKTmUdTZHyBxEGDLVAfUhcNJBBprA6D+VTcq1f4JbHN3ZRqCX5gj0abLsXcUHf0b0qHhaw4"
	"ynbq/u/lKdTXyNDi8TqJ+Hp2oyh+sAzuo6Hbsv5FBWOZLLmKiCDYsJDSnvMb0SGYynjOIg1ngGe4"
	"EABeWQIDAQAB";
static const char *PRODUCTS[] = { "diamonds_100", "diamonds_550" };
static const char *STORE_URL = "market://details?id=com.obsavik.happymall";
static const char *LOW_BATTERY = "Battery low";
static const char *SOUNDS[] = { "sounds/se0.wav", "sounds/se1.wav" };

/* Appends one argument: i int, f float, z boolean, s string, a array (its length) */
static void Record(JNIEnv *env, const char *szName, const char *szTypes, ...)
{
	char buf[4096];
	size_t n = snprintf(buf, sizeof buf, "%s(", szName);
	va_list ap;
	va_start(ap, szTypes);
	for (const char *t = szTypes; *t && n < sizeof buf; ++t) {
		const char *sep = (t == szTypes) ? "" : ", ";
		switch (*t) {
		case 'i': n += snprintf(buf + n, sizeof buf - n, "%s%d", sep, va_arg(ap, int)); break;
		case 'f': n += snprintf(buf + n, sizeof buf - n, "%s%.1f", sep, va_arg(ap, double)); break;
		case 'z': n += snprintf(buf + n, sizeof buf - n, "%s%s", sep, va_arg(ap, int) ? "true" : "false"); break;
		case 'a': {
			jarray arr = va_arg(ap, jarray);
			if (arr) n += snprintf(buf + n, sizeof buf - n, "%s[%d]", sep, (int)(*env)->GetArrayLength(env, arr));
			else n += snprintf(buf + n, sizeof buf - n, "%snull", sep);
			break;
		}
		case 's': {
			jstring str = va_arg(ap, jstring);
			const char *c = str ? (*env)->GetStringUTFChars(env, str, NULL) : NULL;
			n += snprintf(buf + n, sizeof buf - n, "%s%s", sep, c ? c : "null");
			if (c) (*env)->ReleaseStringUTFChars(env, str, c);
			break;
		}
		}
	}
	va_end(ap);
	if (n < sizeof buf - 1) strcat(buf, ")");
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, TAG), (*env)->NewStringUTF(env, buf));
}

static jstring Str(JNIEnv *env, const char *sz) { return (*env)->NewStringUTF(env, sz); }

JNIEXPORT void FN(Initialize)(ARGS) { Record(env, "Initialize", ""); }
JNIEXPORT void FN(Release)(ARGS) { Record(env, "Release", ""); }
JNIEXPORT jstring FN(GetParseAppID)(ARGS) { return Str(env, PARSE_APP_ID); }
JNIEXPORT jstring FN(GetParseClientKey)(ARGS) { return Str(env, PARSE_CLIENT_KEY); }
JNIEXPORT jstring FN(GetGooglePlayPublicKey)(ARGS) { return Str(env, BILLING_KEY); }
JNIEXPORT jint FN(GetGooglePlayItemNum)(ARGS) { return 2; }
JNIEXPORT jstring FN(GetGooglePlayItemString)(ARGS, jint n) { return (0 <= n && 2 > n) ? Str(env, PRODUCTS[n]) : NULL; }
JNIEXPORT void FN(OnBackPressed)(ARGS) { Record(env, "OnBackPressed", ""); }
JNIEXPORT void FN(InitRenderMain)(ARGS) { Record(env, "InitRenderMain", ""); }
JNIEXPORT void FN(SetScreenResolution)(ARGS, jint w, jint h) { Record(env, "SetScreenResolution", "ii", w, h); }
JNIEXPORT void FN(RenderGame)(ARGS) { Record(env, "RenderGame", ""); }
JNIEXPORT void FN(SetInternalStoragePath)(ARGS, jstring s) { Record(env, "SetInternalStoragePath", "s", s); }
JNIEXPORT jstring FN(GetAppStoreURL)(ARGS) { return Str(env, STORE_URL); }
JNIEXPORT void FN(OnPause)(ARGS) { Record(env, "OnPause", ""); }
JNIEXPORT void FN(OnResume)(ARGS) { Record(env, "OnResume", ""); }
JNIEXPORT jboolean FN(IsDebug)(ARGS) { return JNI_FALSE; }
JNIEXPORT jstring FN(GetLowBatteryWarning)(ARGS) { return Str(env, LOW_BATTERY); }
JNIEXPORT void FN(OnFetchFile)(ARGS, jboolean b, jbyteArray a) { Record(env, "OnFetchFile", "za", b, a); }
JNIEXPORT void FN(OnFetchSelfServerData)(ARGS, jboolean b, jbyteArray a) { Record(env, "OnFetchSelfServerData", "za", b, a); }
JNIEXPORT void FN(OnTouchBegin)(ARGS, jint n, jfloat x, jfloat y) { Record(env, "OnTouchBegin", "iff", n, x, y); }
JNIEXPORT void FN(OnTouchMove)(ARGS, jint n, jfloat x, jfloat y) { Record(env, "OnTouchMove", "iff", n, x, y); }
JNIEXPORT void FN(OnTouchEnd)(ARGS, jint n, jfloat x, jfloat y) { Record(env, "OnTouchEnd", "iff", n, x, y); }
JNIEXPORT void FN(OnTouchCancel)(ARGS) { Record(env, "OnTouchCancel", ""); }
JNIEXPORT jint FN(GetNumSE)(ARGS) { return 2; }
JNIEXPORT jstring FN(GetSEPath)(ARGS, jint n) { return (0 <= n && 2 > n) ? Str(env, SOUNDS[n]) : NULL; }

JNIEXPORT jboolean FN(VerifyPurchase)(ARGS, jstring json, jstring sig)
{
	jclass c = (*env)->FindClass(env, "com/obsavik/util/GooglePlayBillingManager");
	jmethodID m = (*env)->GetStaticMethodID(env, c, "Verify", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
	jboolean b = (*env)->CallStaticBooleanMethod(env, c, m, json, sig, Str(env, BILLING_KEY));
	if ((*env)->ExceptionCheck(env))
		return JNI_FALSE;
	Record(env, "VerifyPurchase", "z", b);
	return b;
}

JNIEXPORT void FN(ConsumePurchase)(ARGS, jstring json, jstring sig)
{
	jclass c = (*env)->FindClass(env, "com/obsavik/util/GooglePlayBillingManager");
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetProductID", "(Ljava/lang/String;)Ljava/lang/String;");
	jobject id = (*env)->CallStaticObjectMethod(env, c, m, json);
	if (!(*env)->ExceptionCheck(env))
		Record(env, "ConsumePurchase", "s", id);
}

JNIEXPORT void FN(SendTourRequestCallback)(ARGS, jstring s) { Record(env, "SendTourRequestCallback", "s", s); }
JNIEXPORT void FN(OnReceiveRewardParam)(ARGS, jstring id, jstring t, jint v, jint ad, jbyteArray map) { Record(env, "OnReceiveRewardParam", "ssiia", id, t, v, ad, map); }
JNIEXPORT void FN(OnReceiveNativeAd)(ARGS, jint net, jint i, jintArray px, jint w, jint h, jstring t, jstring d, jstring imp, jstring click)
{
	Record(env, "OnReceiveNativeAd", "iiaiissss", net, i, px, w, h, t, d, imp, click);
}
JNIEXPORT void FN(OnReceiveNativeAdAdditionalParams)(ARGS, jint net, jint i, jstring s) { Record(env, "OnReceiveNativeAdAdditionalParams", "iis", net, i, s); }
JNIEXPORT jboolean FN(IsAdsRemoved)(ARGS, jint n) { return JNI_FALSE; }
JNIEXPORT void FN(OnUserInput)(ARGS, jboolean b, jstring s) { Record(env, "OnUserInput", "zs", b, s); }
JNIEXPORT void FN(OnSearchCallback)(ARGS, jboolean b, jstring name, jstring id, jint lvl, jint av) { Record(env, "OnSearchCallback", "zssii", b, name, id, lvl, av); }
JNIEXPORT void FN(Receive4G1KPromotion)(ARGS, jint n) { Record(env, "Receive4G1KPromotion", "i", n); }
JNIEXPORT void FN(ShowCloseUI)(ARGS) { Record(env, "ShowCloseUI", ""); }
