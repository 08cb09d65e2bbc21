/* Stand-in for the MFS100 scanner and its native library: no device, no real templates or WSQ.
 * Connected while MFS100_FINGER names the finger on the sensor: 316 x 354 raw 8-bit gray pixels. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define W 316
#define H 354
#define N (W * H)
#define T (4 + 20 * 23)
#define F(name) Java_MFS100_MFS100API_MFS100##name
#define ARGS JNIEnv *env, jclass c

// MFS100API's status codes.
enum { E_SUCCESS = 0, E_NO_DEVICE = -1307, E_INVALIDPARAM = -1101, E_NOT_INITIALIZED = -1309,
    E_TIMEOUT = -1140, E_BLANKIMAGE = -1114, E_BAD_TEMPLATE = -1135, E_LATENT_FINGER = -1320,
    E_INVALID_KEY = -1322, E_UNHANDLEDEXCEPTION = -1000 };

static int initialized, rotation;
static unsigned char img[N], buf[N + 1078];

// Writes v little-endian into p[0..3].
static void le(unsigned char *p, int v)
{
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static void get(JNIEnv *env, jbyteArray from, unsigned char *to, int n)
{
    (*env)->GetByteArrayRegion(env, from, 0, n, (jbyte *)to);
}

static int put(JNIEnv *env, jbyteArray to, const unsigned char *from, int n)
{
    (*env)->SetByteArrayRegion(env, to, 0, n, (const jbyte *)from);
    return n;
}

static void putInt(JNIEnv *env, jintArray to, jint v)
{
    (*env)->SetIntArrayRegion(env, to, 0, 1, &v);
}

// A frame into img: white with E_BLANKIMAGE when the finger file is missing or short.
static int frame(void)
{
    const char *path = getenv("MFS100_FINGER");
    FILE *f = path ? fopen(path, "rb") : NULL;
    size_t got = f ? fread(img, 1, N, f) : 0;
    if (f)
        fclose(f);
    if (got < N)
    {
        memset(img, 255, N);
        return E_BLANKIMAGE;
    }
    for (int i = 0; rotation == 180 && i < N / 2; i++)
    {
        unsigned char t = img[i]; img[i] = img[N - 1 - i]; img[N - 1 - i] = t;
    }
    return E_SUCCESS;
}

// Contrast on 0..100: the mean absolute deviation from the mean gray, scaled.
static int quality(void)
{
    long sum = 0, dev = 0;
    for (int i = 0; i < N; i++)
        sum += img[i];
    for (int i = 0; i < N; i++)
        dev += labs(img[i] - sum / N);
    return dev * 100 / (N * 128L);
}

// A stand-in template, T bytes: a mark, then the gray of every 16th pixel of every 16th row.
static int template(unsigned char *t)
{
    int n = 4;
    memcpy(t, "MFST", 4);
    for (int y = 0; y < H; y += 16)
        for (int x = 0; x < W; x += 16)
            t[n++] = img[y * W + x];
    return n;
}

// Not real WSQ: a mark, then every ratio-th pixel.
static int wsq(unsigned char *out, long ratio)
{
    int len = 2;
    memcpy(out, "WQ", 2);
    for (long i = 0; i < N; i += ratio)
        out[len++] = img[i];
    return len;
}

jint F(DeviceConnected)(ARGS) { return getenv("MFS100_FINGER") ? E_SUCCESS : E_NO_DEVICE; }

jint F(Init)(ARGS, jbyteArray hist)
{
    if (F(DeviceConnected)(env, c) != E_SUCCESS)
        return E_NO_DEVICE;
    initialized = 1;
    return E_SUCCESS;
}

// The key check stays in force: no key passes it.
jint F(InitWithKey)(ARGS, jbyteArray hist, jbyteArray key) { return E_INVALID_KEY; }

jint F(Uninit)(ARGS)
{
    if (!initialized)
        return E_NOT_INITIALIZED;
    initialized = 0;
    return E_SUCCESS;
}

jint F(StartXcan)(ARGS) { return initialized ? E_SUCCESS : E_NOT_INITIALIZED; }
jint F(StopXcan)(ARGS) { return initialized ? E_SUCCESS : E_NOT_INITIALIZED; }
jint F(GetWidth)(ARGS) { return W; }
jint F(GetHeight)(ARGS) { return H; }
jint F(GetSDKVersion)(ARGS) { return 1; }
jstring F(GetMake)(ARGS) { return (*env)->NewStringUTF(env, "MFS100 stand-in"); }
jstring F(GetModel)(ARGS) { return (*env)->NewStringUTF(env, "MFS100"); }

jint F(GetFrame)(ARGS, jbyteArray out)
{
    if (!initialized)
        return E_NOT_INITIALIZED;
    int status = frame();
    put(env, out, img, N);
    return status;
}

jint F(RotateImage)(ARGS, jint degree)
{
    if (degree != 0 && degree != 180)
        return E_INVALIDPARAM;
    rotation = degree;
    return E_SUCCESS;
}

jint F(GetQuality)(ARGS, jbyteArray in, jintArray q)
{
    get(env, in, img, N);
    putInt(env, q, quality());
    return E_SUCCESS;
}

// 1 (best) to 5 (worst), from the quality.
jint F(GetNFIQ)(ARGS, jbyteArray in, jintArray nfiq)
{
    get(env, in, img, N);
    putInt(env, nfiq, 5 - quality() * 5 / 101);
    return E_SUCCESS;
}

// Hands a frame to MFS100AutoCaptureCallBack about every 100 ms, until one reaches threshold.
jint F(AutoCapture)(ARGS, jint timeOut, jint threshold, jbyteArray raw, jbyteArray iso,
        jbyteArray ansi, jintArray templateLen, jbyteArray wsqImg, jintArray wsqLen,
        jintArray bestImgSelFlag, jintArray q)
{
    if (!initialized)
        return E_NOT_INITIALIZED;
    jmethodID callBack = (*env)->GetStaticMethodID(env, c, "MFS100AutoCaptureCallBack", "([B)V");
    struct timespec pause = {0, 100000000};
    for (long ms = 0; ms <= timeOut * 1000L; ms += 100)
    {
        int status = frame(), score = quality();
        jbyteArray preview = (*env)->NewByteArray(env, N);
        put(env, preview, img, N);
        (*env)->CallStaticVoidMethod(env, c, callBack, preview);
        (*env)->DeleteLocalRef(env, preview);
        if ((*env)->ExceptionCheck(env))
            return E_UNHANDLEDEXCEPTION;
        if (status == E_SUCCESS && score >= threshold)
        {
            put(env, raw, img, N);
            putInt(env, templateLen, put(env, iso, buf, template(buf)));
            put(env, ansi, buf, T);
            putInt(env, wsqLen, put(env, wsqImg, buf, wsq(buf, 10)));
            putInt(env, q, score);
            return E_SUCCESS;
        }
        nanosleep(&pause, NULL);
    }
    return E_TIMEOUT;
}

jint F(IsLive)(ARGS, jlong timeOut, jbyteArray out, jint threshold)
{
    int status = F(GetFrame)(env, c, out);
    if (status != E_SUCCESS)
        return status;
    return quality() >= threshold ? E_SUCCESS : E_LATENT_FINGER;
}

// An 8-bit gray BMP file: header, 256-gray palette, rows bottom-up, each padded to 4 bytes.
jint F(ConvertRawToBmp)(ARGS, jbyteArray raw, jbyteArray bmp, jint w, jint h)
{
    int stride = (w + 3) & ~3, len = 1078 + stride * h;
    unsigned char *out = calloc(len, 1);
    out[0] = 'B'; out[1] = 'M'; le(out + 2, len); le(out + 10, 1078);
    le(out + 14, 40); le(out + 18, w); le(out + 22, h); out[26] = 1; out[28] = 8;
    le(out + 34, stride * h); le(out + 46, 256);
    for (int i = 0; i < 256; i++)
        out[54 + i * 4] = out[55 + i * 4] = out[56 + i * 4] = i;
    for (int y = 0; y < h; y++)
        (*env)->GetByteArrayRegion(env, raw, y * w, w, (jbyte *)out + 1078 + (h - 1 - y) * stride);
    put(env, bmp, out, len);
    free(out);
    return len;
}

jint F(ExtractISOTemplate)(ARGS, jbyteArray in, jbyteArray t)
{
    get(env, in, img, N);
    return put(env, t, buf, template(buf));
}

jint F(ExtractANSITemplate)(ARGS, jbyteArray in, jbyteArray t) { return F(ExtractISOTemplate)(env, c, in, t); }

// A short header (mark, width, height, bits), then the pixels.
jint F(ExtractISOImage)(ARGS, jbyteArray in, jbyteArray out, jbyte bits)
{
    memcpy(buf, "MFSI", 4); le(buf + 4, W); le(buf + 8, H); buf[12] = bits;
    get(env, in, buf + 13, N);
    return put(env, out, buf, 13 + N);
}

jint F(ExtractWSQImage)(ARGS, jbyteArray in, jbyteArray out, jlong ratio)
{
    if (ratio < 1)
        return E_INVALIDPARAM;
    get(env, in, img, N);
    return put(env, out, buf, wsq(buf, ratio));
}

// 100 less the mean absolute difference of the two templates' grays, in percent.
jint F(MatchISO)(ARGS, jbyteArray a, jbyteArray b, jint bits)
{
    unsigned char t1[T], t2[T];
    get(env, a, t1, T);
    get(env, b, t2, T);
    if (memcmp(t1, "MFST", 4) || memcmp(t2, "MFST", 4))
        return E_BAD_TEMPLATE;
    long diff = 0;
    for (int i = 4; i < T; i++)
        diff += abs(t1[i] - t2[i]);
    return 100 - diff * 100 / ((T - 4) * 255L);
}

jint F(MatchANSI)(ARGS, jbyteArray a, jbyteArray b, jint tsc) { return F(MatchISO)(env, c, a, b, 0); }
