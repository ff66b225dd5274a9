/*
 * Stand-in for the vendor's jnicsspci library and the crypto device behind it, neither of which can
 * be had here. It gives jaldenor.CSSPCipher the JNI_* natives it loads and does their work for real:
 * OpenSSL for RSA, digests, HMAC, random, PKCS#7 and PKCS#12, libgcrypt for DES, 3DES, AES and IDEA.
 * The "device" is an open/closed state and an RSA-2048 key pair kept in memory while it is open.
 * Every native returns 0 on success; output arrays get a 4-byte little-endian length, then the data.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <gcrypt.h>
#include <openssl/bio.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/x509.h>
#include "jaldenor_CSSPCipher.h"

#define RV_ARG     1    /* bad argument or id */
#define RV_CRYPTO  2    /* crypto failure or mismatch */
#define RV_LONG    3    /* output does not fit the array given */
#define RV_FILE    4    /* file cannot be read or written */
#define RV_CLOSED  5    /* device not open */

#define NATIVE(name) JNIEXPORT jint JNICALL Java_jaldenor_CSSPCipher_JNI_1##name

typedef struct { unsigned char *p; int n; } buf;

/* the device's key pair; NULL while the device is closed */
static EVP_PKEY *g_dev = NULL;

/* A copy of a Java array, NUL-terminated so that it can serve as a file name or PIN; null gives empty. */
static buf in(JNIEnv *e, jbyteArray a)
{
    buf b;
    b.n = a ? (*e)->GetArrayLength(e, a) : 0;
    b.p = calloc(b.n + 1, 1);
    if (a)
        (*e)->GetByteArrayRegion(e, a, 0, b.n, (jbyte *)b.p);
    return b;
}

/* Writes r into a as the wrappers read it: the length in bytes 0..3, little-endian, then the data. */
static int out(JNIEnv *e, jbyteArray a, buf r)
{
    jbyte h[4] = { r.n, r.n >> 8, r.n >> 16, r.n >> 24 };
    if (a == NULL || (*e)->GetArrayLength(e, a) - 4 < r.n)
        return RV_LONG;
    (*e)->SetByteArrayRegion(e, a, 0, 4, h);
    (*e)->SetByteArrayRegion(e, a, 4, r.n, (jbyte *)r.p);
    return 0;
}

static int readfile(JNIEnv *e, jbyteArray name, buf *b)
{
    buf f = in(e, name);
    FILE *fp = fopen((char *)f.p, "rb");
    long n = fp && fseek(fp, 0, SEEK_END) == 0 ? ftell(fp) : -1;
    free(f.p);
    if (n >= 0 && fseek(fp, 0, SEEK_SET) == 0 && (b->p = malloc(n + 1)) != NULL)
        b->n = (int)fread(b->p, 1, n, fp);
    if (fp)
        fclose(fp);
    return n >= 0 && b->p && b->n == n ? 0 : RV_FILE;
}

static int writefile(JNIEnv *e, jbyteArray name, buf b)
{
    buf f = in(e, name);
    FILE *fp = fopen((char *)f.p, "wb");
    int ok = fp && fwrite(b.p, 1, b.n, fp) == (size_t)b.n;
    if (fp && fclose(fp) != 0)
        ok = 0;
    free(f.p);
    return ok ? 0 : RV_FILE;
}

/* Moves what was written to the memory BIO b into r when ok, and frees b. */
static int take(BIO *b, int ok, buf *r)
{
    char *p = NULL;
    long n = b ? BIO_get_mem_data(b, &p) : 0;
    if (ok > 0 && n >= 0 && (r->p = malloc(n + 1)) != NULL)
    {
        memcpy(r->p, p, n);
        r->n = (int)n;
    }
    BIO_free(b);
    return ok > 0 && r->p ? 0 : RV_CRYPTO;
}

/* Writes pk into a: DER PKCS#8 when priv, else DER SubjectPublicKeyInfo. */
static int keyout(JNIEnv *e, jbyteArray a, EVP_PKEY *pk, int priv)
{
    BIO *b = BIO_new(BIO_s_mem());
    buf r = { NULL, 0 };
    int rv = take(b, b && (priv ? i2d_PKCS8PrivateKey_bio(b, pk, NULL, NULL, 0, NULL, NULL)
                                : i2d_PUBKEY_bio(b, pk)), &r);
    if (rv == 0)
        rv = out(e, a, r);
    free(r.p);
    return rv;
}

NATIVE(DeviceInit)(JNIEnv *e, jclass c)
{
    if (g_dev == NULL && gcry_check_version(NULL) != NULL)
    {
        gcry_control(GCRYCTL_INITIALIZATION_FINISHED, 0);
        g_dev = EVP_RSA_gen(2048);
    }
    return g_dev ? 0 : RV_CRYPTO;
}

NATIVE(DeviceFinal)(JNIEnv *e, jclass c)
{
    if (g_dev == NULL)
        return RV_CLOSED;
    EVP_PKEY_free(g_dev);
    g_dev = NULL;
    return 0;
}

NATIVE(GetPublicKey)(JNIEnv *e, jclass c, jbyteArray o)
{
    return g_dev ? keyout(e, o, g_dev, 0) : RV_CLOSED;
}
