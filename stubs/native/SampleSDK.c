/*
 * Stand-in for the SDK's native library libSampleSDK.so (bound to the external functions of
 * `object com.pridavo.sdk.AdInitializer`). It uses one plain encoding, shared with the server
 * stand-in: a(context, s) is the standard Base64 (no line breaks) of the UTF-8 bytes of s, b(s)
 * is the reverse and throws IllegalArgumentException on bad input. e() returns 0: the stand-in
 * checked nothing. c, d, f and g are never called and throw UnsupportedOperationException.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

/* The UTF-8 bytes of s, via String.getBytes("UTF-8"). */
static jbyteArray utf8Bytes(JNIEnv *env, jstring s) {
    jclass strCls = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, strCls, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    return (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, charset);
}

/* new String(bytes, "UTF-8") */
static jstring utf8String(JNIEnv *env, const unsigned char *buf, jsize len) {
    jclass strCls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, strCls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray arr = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) buf);
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    return (jstring) (*env)->NewObject(env, strCls, ctor, arr, charset);
}

static int b64Value(char ch) {
    const char *p = strchr(B64, ch);
    return (ch != '\0' && p != NULL) ? (int) (p - B64) : -1;
}

JNIEXPORT jstring JNICALL
Java_com_pridavo_sdk_AdInitializer_a(JNIEnv *env, jobject thiz, jobject context, jstring s) {
    if (s == NULL) {
        throwNew(env, "java/lang/NullPointerException", "s");
        return NULL;
    }
    jbyteArray arr = utf8Bytes(env, s);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, arr);
    jbyte *in = (*env)->GetByteArrayElements(env, arr, NULL);
    size_t outLen = 4 * (((size_t) n + 2) / 3);
    char *out = malloc(outLen + 1);
    size_t o = 0;
    for (jsize i = 0; i < n; i += 3) {
        unsigned int v = (unsigned char) in[i] << 16;
        if (i + 1 < n) v |= (unsigned char) in[i + 1] << 8;
        if (i + 2 < n) v |= (unsigned char) in[i + 2];
        out[o++] = B64[(v >> 18) & 63];
        out[o++] = B64[(v >> 12) & 63];
        out[o++] = i + 1 < n ? B64[(v >> 6) & 63] : '=';
        out[o++] = i + 2 < n ? B64[v & 63] : '=';
    }
    out[o] = '\0';
    (*env)->ReleaseByteArrayElements(env, arr, in, JNI_ABORT);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_pridavo_sdk_AdInitializer_b(JNIEnv *env, jobject thiz, jstring s) {
    if (s == NULL) {
        throwNew(env, "java/lang/NullPointerException", "s");
        return NULL;
    }
    const char *in = (*env)->GetStringUTFChars(env, s, NULL);
    size_t n = strlen(in);
    /* '=' may only close the text, at most twice; a lone trailing character is not valid. */
    size_t pad = 0;
    while (pad < 2 && n > pad && in[n - 1 - pad] == '=') pad++;
    size_t body = n - pad;
    int bad = (pad > 0 && n % 4 != 0) || body % 4 == 1;
    unsigned char *out = malloc(body * 3 / 4 + 3);
    size_t o = 0;
    unsigned int acc = 0;
    int bits = 0;
    for (size_t i = 0; i < body && !bad; i++) {
        int v = b64Value(in[i]);
        if (v < 0) {
            bad = 1;
            break;
        }
        acc = (acc << 6) | (unsigned int) v;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[o++] = (unsigned char) ((acc >> bits) & 0xFF);
        }
    }
    (*env)->ReleaseStringUTFChars(env, s, in);
    if (bad) {
        free(out);
        throwNew(env, "java/lang/IllegalArgumentException", "bad Base64 input");
        return NULL;
    }
    jstring result = utf8String(env, out, (jsize) o);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_pridavo_sdk_AdInitializer_c(JNIEnv *env, jobject thiz, jstring data, jstring tmpPath) {
    throwNew(env, "java/lang/UnsupportedOperationException", "c is not in the stand-in");
    return NULL;
}

JNIEXPORT jobjectArray JNICALL
Java_com_pridavo_sdk_AdInitializer_d(JNIEnv *env, jobject thiz, jstring tmpPath) {
    throwNew(env, "java/lang/UnsupportedOperationException", "d is not in the stand-in");
    return NULL;
}

JNIEXPORT jint JNICALL
Java_com_pridavo_sdk_AdInitializer_e(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jstring JNICALL
Java_com_pridavo_sdk_AdInitializer_f(JNIEnv *env, jobject thiz, jstring key) {
    throwNew(env, "java/lang/UnsupportedOperationException", "f is not in the stand-in");
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_pridavo_sdk_AdInitializer_g(JNIEnv *env, jobject thiz, jbyteArray bytes) {
    throwNew(env, "java/lang/UnsupportedOperationException", "g is not in the stand-in");
}
