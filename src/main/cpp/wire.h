/*
 * Byte writer and reader of the message format shared by lib_larkcore and lib_sr (each library's
 * message table stands at the top of its C source). A message is its type number, then its
 * fields, each one written as a format letter says:
 *   i  int or enum value, 4 bytes big-endian      l  long, 8 bytes big-endian
 *   b  boolean, 1 byte (0 or 1)                    f  float, its 4 IEEE bytes big-endian
 *   s  String, 4-byte length + UTF-8 bytes         y  byte[], 4-byte length + the bytes
 *   t  like s, but the text is cut at a UTF-8 character boundary to fit the output array
 * Writers never go past the output array: a message that does not fit gives -1. Readers stay
 * within dataLen and the array; a short or malformed message, or one with bytes left over, fails.
 */
#ifndef WIRE_H
#define WIRE_H

#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/** Output being built: bytes in buf, up to cap (the Java array's length). */
typedef struct {
    JNIEnv *env;
    uint8_t *buf;
    int cap;
    int pos;
    int err;
} Writer;

/** Input being read: a copy of the first len bytes of the Java array. */
typedef struct {
    JNIEnv *env;
    uint8_t *buf;
    int len;
    int pos;
    int err;
} Reader;

/** Writes n raw bytes, or marks the writer failed when they do not fit. */
static void w_raw(Writer *w, const void *p, int n)
{
    if (w->err || n < 0 || n > w->cap - w->pos) {
        w->err = 1;
        return;
    }
    memcpy(w->buf + w->pos, p, n);
    w->pos += n;
}

/** Writes the low n bytes of v, most significant first. */
static void w_be(Writer *w, uint64_t v, int n)
{
    uint8_t b[8];
    for (int i = 0; i < n; i++) {
        b[i] = (uint8_t) (v >> (8 * (n - 1 - i)));
    }
    w_raw(w, b, n);
}

/** Writes a float as its IEEE bits. */
static void w_float(Writer *w, float f)
{
    uint32_t bits;
    memcpy(&bits, &f, 4);
    w_be(w, bits, 4);
}

/** Writes a length and n bytes; with cut set, first shortens them to fit at a UTF-8 boundary. */
static void w_bytes(Writer *w, const jbyte *p, int n, int cut)
{
    if (cut && n > w->cap - w->pos - 4) {
        n = w->cap - w->pos - 4;
        while (n > 0 && ((uint8_t) p[n] & 0xC0) == 0x80) {
            n--;
        }
    }
    w_be(w, (uint32_t) n, 4);
    w_raw(w, p, n);
}

/** Writes n bytes of a Java byte array as a length and the bytes. */
static void w_array(Writer *w, jbyteArray a, int n, int cut)
{
    JNIEnv *env = w->env;
    if (a == NULL || n < 0 || n > (*env)->GetArrayLength(env, a)) {
        w->err = 1;
        return;
    }
    jbyte *p = (*env)->GetByteArrayElements(env, a, NULL);
    w_bytes(w, p, n, cut);
    (*env)->ReleaseByteArrayElements(env, a, p, JNI_ABORT);
}

/** Writes a Java String as its UTF-8 bytes (String.getBytes("UTF-8")); null fails. */
static void w_string(Writer *w, jstring s, int cut)
{
    JNIEnv *env = w->env;
    if (s == NULL) {
        w->err = 1;
        return;
    }
    jclass c = (*env)->FindClass(env, "java/lang/String");
    jmethodID m = (*env)->GetMethodID(env, c, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray a = (*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "UTF-8"));
    if (a == NULL) {
        w->err = 1;
        return;
    }
    w_array(w, a, (*env)->GetArrayLength(env, a), cut);
}

/** Writes fields as fmt says; an int count follows each y array. */
static void w_fields(Writer *w, const char *fmt, va_list ap)
{
    for (; *fmt; fmt++) {
        switch (*fmt) {
            case 'i': w_be(w, (uint32_t) va_arg(ap, jint), 4); break;
            case 'l': w_be(w, (uint64_t) va_arg(ap, jlong), 8); break;
            case 'b': w_be(w, va_arg(ap, int) ? 1 : 0, 1); break;
            case 'f': w_float(w, (float) va_arg(ap, double)); break;
            case 's': w_string(w, va_arg(ap, jstring), 0); break;
            case 't': w_string(w, va_arg(ap, jstring), 1); break;
            case 'y': {
                jbyteArray a = va_arg(ap, jbyteArray);
                w_array(w, a, va_arg(ap, jint), 0);
                break;
            }
        }
    }
}

/** Starts a message of the given type in a scratch buffer as long as the output array. */
static void w_open(Writer *w, JNIEnv *env, jbyteArray out, int32_t type)
{
    w->env = env;
    w->cap = out == NULL ? 0 : (*env)->GetArrayLength(env, out);
    w->buf = malloc(w->cap > 0 ? w->cap : 1);
    w->pos = 0;
    w->err = w->buf == NULL;
    w_be(w, (uint32_t) type, 4);
}

/** Copies the message into the output array; returns its length, or -1 if it failed. */
static jint w_close(Writer *w, jbyteArray out)
{
    JNIEnv *env = w->env;
    jint n = w->err || (*env)->ExceptionCheck(env) ? -1 : w->pos;
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) w->buf);
    }
    free(w->buf);
    return n;
}

/** Encodes one message of the given type and fields into out; returns its length or -1. */
static jint encode(JNIEnv *env, jbyteArray out, int32_t type, const char *fmt, ...)
{
    Writer w;
    va_list ap;
    w_open(&w, env, out, type);
    va_start(ap, fmt);
    w_fields(&w, fmt, ap);
    va_end(ap);
    return w_close(&w, out);
}

/** Reads n bytes as an unsigned big-endian number, or marks the reader failed. */
static uint64_t r_be(Reader *r, int n)
{
    uint64_t v = 0;
    if (r->err || n > r->len - r->pos) {
        r->err = 1;
        return 0;
    }
    for (int i = 0; i < n; i++) {
        v = (v << 8) | r->buf[r->pos++];
    }
    return v;
}

/** Reads a 4-byte length and checks that many bytes remain; returns the length. */
static int r_length(Reader *r)
{
    int32_t n = (int32_t) r_be(r, 4);
    if (n < 0 || n > r->len - r->pos) {
        r->err = 1;
        return 0;
    }
    return n;
}

/** Reads fields as fmt says into the pointers given (jint*, jlong*, jboolean*, jfloat*,
 *  jstring*, jbyteArray*). */
static void r_fieldsv(Reader *r, const char *fmt, va_list ap)
{
    JNIEnv *env = r->env;
    for (; *fmt && !r->err; fmt++) {
        switch (*fmt) {
            case 'i': *va_arg(ap, jint *) = (jint) (int32_t) r_be(r, 4); break;
            case 'l': *va_arg(ap, jlong *) = (jlong) r_be(r, 8); break;
            case 'b': {
                uint64_t v = r_be(r, 1);
                r->err |= v > 1;
                *va_arg(ap, jboolean *) = (jboolean) v;
                break;
            }
            case 'f': {
                uint32_t bits = (uint32_t) r_be(r, 4);
                memcpy(va_arg(ap, jfloat *), &bits, 4);
                break;
            }
            case 's':
            case 'y': {
                int n = r_length(r);
                jbyteArray a = r->err ? NULL : (*env)->NewByteArray(env, n);
                if (a == NULL) {
                    r->err = 1;
                    break;
                }
                (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) r->buf + r->pos);
                r->pos += n;
                if (*fmt == 'y') {
                    *va_arg(ap, jbyteArray *) = a;
                } else {
                    jclass c = (*env)->FindClass(env, "java/lang/String");
                    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V");
                    *va_arg(ap, jstring *) = (*env)->NewObject(env, c, m, a, (*env)->NewStringUTF(env, "UTF-8"));
                }
                break;
            }
        }
    }
}

/** Reads fields as fmt says, see r_fieldsv. */
static void r_fields(Reader *r, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    r_fieldsv(r, fmt, ap);
    va_end(ap);
}

/** Opens data (up to dataLen bytes, within the array) and reads its type number; 0 if short. */
static int32_t r_open(Reader *r, JNIEnv *env, jbyteArray data, jint dataLen)
{
    int n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    r->env = env;
    r->len = dataLen < 0 ? 0 : (dataLen < n ? dataLen : n);
    r->buf = malloc(r->len > 0 ? r->len : 1);
    r->pos = 0;
    r->err = r->buf == NULL;
    if (!r->err && r->len > 0) {
        (*env)->GetByteArrayRegion(env, data, 0, r->len, (jbyte *) r->buf);
    }
    int32_t type = (int32_t) r_be(r, 4);
    return r->err ? 0 : type;
}

/** Frees the reader; returns 1 when every byte was read and nothing failed. */
static int r_close(Reader *r)
{
    int ok = !r->err && r->pos == r->len && !(*r->env)->ExceptionCheck(r->env);
    free(r->buf);
    return ok;
}

/** Reads a whole message of the given type into the pointers given; returns 1 on success. */
static int decode(JNIEnv *env, jbyteArray data, jint dataLen, int32_t type, const char *fmt, ...)
{
    Reader r;
    va_list ap;
    int32_t found = r_open(&r, env, data, dataLen);
    r.err |= found != type;
    va_start(ap, fmt);
    r_fieldsv(&r, fmt, ap);
    va_end(ap);
    return r_close(&r);
}

/** Reads just the type number: 0 when short or not one of the known types (a 0-ended list). */
static jint read_type(JNIEnv *env, jbyteArray data, jint dataLen, const int *known)
{
    Reader r;
    int32_t type = r_open(&r, env, data, dataLen);
    free(r.buf);
    for (; *known; known++) {
        if (*known == type) {
            return type;
        }
    }
    return 0;
}

/** Builds a Java object with the constructor of the given signature. */
static jobject make(JNIEnv *env, const char *cls, const char *sig, ...)
{
    va_list ap;
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = c == NULL ? NULL : (*env)->GetMethodID(env, c, "<init>", sig);
    if (m == NULL) {
        return NULL;
    }
    va_start(ap, sig);
    jobject o = (*env)->NewObjectV(env, c, m, ap);
    va_end(ap);
    return o;
}

#endif
