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
#include <openssl/cms.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/pkcs7.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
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

/* A data call or its File twin. The core f gets the key k, the data d (from the file that d names
 * when FROM_FILE) and, for a check, the given value s; what it makes goes to o: an output array,
 * the file that o names when TO_FILE, or nowhere when CHECK, where o is the given value. */
#define FROM_FILE 1
#define TO_FILE   2
#define CHECK     4

typedef int (*core_t)(int id, buf k, buf d, buf s, buf *r);

/* The data d, or the contents of the file that d names. */
static int input(JNIEnv *e, jbyteArray d, int file, buf *b)
{
    if (file)
        return readfile(e, d, b);
    *b = in(e, d);
    return 0;
}

static int output(JNIEnv *e, jbyteArray o, int file, buf r)
{
    return file ? writefile(e, o, r) : out(e, o, r);
}

static int call(JNIEnv *e, core_t f, int id, jbyteArray k, jbyteArray d, jbyteArray o, int mode)
{
    buf K = in(e, k), D = { NULL, 0 }, S = { NULL, 0 }, R = { NULL, 0 };
    int rv = g_dev == NULL ? RV_CLOSED : input(e, d, mode & FROM_FILE, &D);
    if (mode & CHECK)
        S = in(e, o);
    if (rv == 0)
        rv = f(id, K, D, S, &R);
    if (rv == 0 && !(mode & CHECK))
        rv = output(e, o, mode & TO_FILE, R);
    free(K.p);
    free(D.p);
    free(S.p);
    free(R.p);
    return rv;
}

static int same(buf a, buf b)
{
    return a.n == b.n && CRYPTO_memcmp(a.p, b.p, a.n) == 0 ? 0 : RV_CRYPTO;
}

/* The symmetric core: the ids of JI_ALGO_DES_ECB .. JI_ALGO_IDEA_CBC, with or without the _PAD bit. */
#define PAD 0x10000000

static int sym(int id, buf k, buf d, buf *r, int enc)
{
    static const int tab[][3] =
    {
        { 0x00001, GCRY_CIPHER_DES,  GCRY_CIPHER_MODE_ECB }, { 0x00002, GCRY_CIPHER_DES,  GCRY_CIPHER_MODE_CBC },
        { 0x00010, GCRY_CIPHER_3DES, GCRY_CIPHER_MODE_ECB }, { 0x00020, GCRY_CIPHER_3DES, GCRY_CIPHER_MODE_CBC },
        { 0x00100, GCRY_CIPHER_AES,  GCRY_CIPHER_MODE_ECB }, { 0x00200, GCRY_CIPHER_AES,  GCRY_CIPHER_MODE_CBC },
        { 0x10000, GCRY_CIPHER_IDEA, GCRY_CIPHER_MODE_ECB }, { 0x20000, GCRY_CIPHER_IDEA, GCRY_CIPHER_MODE_CBC },
    };
    unsigned char key[32];
    int i = 0, algo, bl, n, pad = (id & PAD) != 0;
    gcry_cipher_hd_t h;
    gcry_error_t err;

    while (i < 8 && tab[i][0] != (id & ~PAD))
        i++;
    if (i == 8 || k.n > 32)
        return RV_ARG;
    algo = tab[i][1];
    memcpy(key, k.p, k.n);
    if (algo == GCRY_CIPHER_3DES && k.n == 16)
    {
        memcpy(key + 16, k.p, 8);                   /* K1K2 used as K1K2K1 */
        k.n = 24;
    }
    if (algo == GCRY_CIPHER_AES)
        algo = k.n == 24 ? GCRY_CIPHER_AES192 : k.n == 32 ? GCRY_CIPHER_AES256 : algo;
    bl = (int)gcry_cipher_get_algo_blklen(algo);
    if ((size_t)k.n != gcry_cipher_get_algo_keylen(algo) || (d.n % bl && !(pad && enc)) || (pad && !enc && d.n == 0))
        return RV_ARG;

    n = pad && enc ? d.n + bl - d.n % bl : d.n;
    r->p = malloc(n + 1);
    memcpy(r->p, d.p, d.n);
    memset(r->p + d.n, n - d.n, n - d.n);           /* PKCS#7 padding */
    if (gcry_cipher_open(&h, algo, tab[i][2], 0))
        return RV_CRYPTO;
    err = gcry_cipher_setkey(h, key, k.n);
    if (gcry_err_code(err) == GPG_ERR_WEAK_KEY)     /* the key is set all the same */
        err = 0;
    if (err == 0)
        err = enc ? gcry_cipher_encrypt(h, r->p, n, NULL, 0) : gcry_cipher_decrypt(h, r->p, n, NULL, 0);
    gcry_cipher_close(h);
    if (err)
        return RV_CRYPTO;
    if (pad && !enc)
    {
        int p = r->p[n - 1];
        if (p < 1 || p > bl)
            return RV_CRYPTO;
        for (i = 1; i <= p; i++)
            if (r->p[n - i] != p)
                return RV_CRYPTO;
        n -= p;
    }
    r->n = n;
    return 0;
}

static int sym_enc(int id, buf k, buf d, buf s, buf *r)
{
    return sym(id, k, d, r, 1);
}

static int sym_dec(int id, buf k, buf d, buf s, buf *r)
{
    return sym(id, k, d, r, 0);
}

/* JI_ALGO_HASH_MD5 and JI_ALGO_HASH_SHA1 */
static const EVP_MD *hash_md(int id)
{
    return id == 1 ? EVP_md5() : id == 2 ? EVP_sha1() : NULL;
}

/* The digest of d, in h (EVP_MAX_MD_SIZE bytes). */
static buf hash(const EVP_MD *md, buf d, unsigned char *h)
{
    unsigned int n = 0;
    buf H = { h, 0 };
    EVP_Digest(d.p, d.n, h, &n, md, NULL);
    H.n = (int)n;
    return H;
}

static int digest(int id, buf k, buf d, buf s, buf *r)
{
    if (hash_md(id) == NULL)
        return RV_ARG;
    *r = hash(hash_md(id), d, malloc(EVP_MAX_MD_SIZE));
    return 0;
}

static int hmac(int id, buf k, buf d, buf s, buf *r)
{
    unsigned int n = 0;
    if (hash_md(id) == NULL)
        return RV_ARG;
    r->p = malloc(EVP_MAX_MD_SIZE);
    if (HMAC(hash_md(id), k.p, k.n, d.p, d.n, r->p, &n) == NULL)
        return RV_CRYPTO;
    r->n = (int)n;
    return 0;
}

/* MAC_MD5 and MAC_SHA1 are HMACs; the CBC-MACs are the last block under the matching _CBC_PAD id. */
static int mac(int id, buf k, buf d, buf s, buf *r)
{
    static const int cbc[][2] = { { 0x04, PAD | 0x2 }, { 0x08, PAD | 0x20 }, { 0x10, PAD | 0x200 }, { 0x40, PAD | 0x20000 } };
    int i = 0, rv, bl = id == 0x10 ? 16 : 8;

    if (id == 1 || id == 2)
        return hmac(id, k, d, s, r);
    while (i < 4 && cbc[i][0] != id)
        i++;
    if (i == 4)
        return RV_ARG;
    rv = sym(cbc[i][1], k, d, r, 1);
    if (rv == 0)
    {
        memmove(r->p, r->p + r->n - bl, bl);
        r->n = bl;
    }
    return rv;
}

static int mac_check(int id, buf k, buf d, buf s, buf *r)
{
    int rv = mac(id, k, d, s, r);
    return rv ? rv : same(*r, s);
}

static int hmac_check(int id, buf k, buf d, buf s, buf *r)
{
    int rv = hmac(id, k, d, s, r);
    return rv ? rv : same(*r, s);
}

NATIVE(SymEncrypt)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray d, jbyteArray o)
{
    return call(e, sym_enc, id, k, d, o, 0);
}

NATIVE(SymDecrypt)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray d, jbyteArray o)
{
    return call(e, sym_dec, id, k, d, o, 0);
}

NATIVE(FileSymEncrypt)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray src, jbyteArray dst)
{
    return call(e, sym_enc, id, k, src, dst, FROM_FILE | TO_FILE);
}

NATIVE(FileSymDecrypt)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray src, jbyteArray dst)
{
    return call(e, sym_dec, id, k, src, dst, FROM_FILE | TO_FILE);
}

NATIVE(MAC)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray d, jbyteArray o)
{
    return call(e, mac, id, k, d, o, 0);
}

NATIVE(MACVerify)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray d, jbyteArray s)
{
    return call(e, mac_check, id, k, d, s, CHECK);
}

NATIVE(FileMAC)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray src, jbyteArray o)
{
    return call(e, mac, id, k, src, o, FROM_FILE);
}

NATIVE(FileMACVerify)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray src, jbyteArray s)
{
    return call(e, mac_check, id, k, src, s, FROM_FILE | CHECK);
}

NATIVE(HMAC)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray d, jbyteArray o)
{
    return call(e, hmac, id, k, d, o, 0);
}

NATIVE(HMACVerify)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray d, jbyteArray s)
{
    return call(e, hmac_check, id, k, d, s, CHECK);
}

NATIVE(FileHMAC)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray src, jbyteArray o)
{
    return call(e, hmac, id, k, src, o, FROM_FILE);
}

NATIVE(FileHMACVerify)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray src, jbyteArray s)
{
    return call(e, hmac_check, id, k, src, s, FROM_FILE | CHECK);
}

NATIVE(Digest)(JNIEnv *e, jclass c, jint id, jbyteArray d, jbyteArray o)
{
    return call(e, digest, id, NULL, d, o, 0);
}

NATIVE(FileDigest)(JNIEnv *e, jclass c, jint id, jbyteArray src, jbyteArray o)
{
    return call(e, digest, id, NULL, src, o, FROM_FILE);
}

static int random_out(JNIEnv *e, jbyteArray o, int n)
{
    buf r = { malloc(n + 1), n };
    int rv = g_dev == NULL ? RV_CLOSED : n > 0 && RAND_bytes(r.p, n) != 1 ? RV_CRYPTO : out(e, o, r);
    free(r.p);
    return rv;
}

NATIVE(GenTrueRandom)(JNIEnv *e, jclass c, jint n, jbyteArray o)
{
    return n < 0 ? RV_ARG : random_out(e, o, n);
}

NATIVE(GenSymKey)(JNIEnv *e, jclass c, jint bits, jbyteArray o)
{
    return bits <= 0 || bits % 8 ? RV_ARG : random_out(e, o, bits / 8);
}

/* Key shares: Shamir's scheme of degree 1 over GF(2^8), f(x) = key + a * x with a random a per byte;
 * a share is its x (1, 2 or 3) in one byte, then f(x) for each key byte. */
static unsigned char gmul(unsigned char a, unsigned char b)
{
    unsigned char p = 0;
    for (; b; b >>= 1)
    {
        if (b & 1)
            p ^= a;
        a = (unsigned char)((a << 1) ^ (a & 0x80 ? 0x1b : 0));
    }
    return p;
}

NATIVE(KeySplit)(JNIEnv *e, jclass c, jbyteArray k, jbyteArray o1, jbyteArray o2, jbyteArray o3)
{
    jbyteArray o[3] = { o1, o2, o3 };
    buf K = in(e, k), A = { malloc(K.n + 1), K.n }, S = { malloc(K.n + 1), K.n + 1 };
    int rv = g_dev == NULL ? RV_CLOSED : RAND_bytes(A.p, A.n) == 1 ? 0 : RV_CRYPTO;
    int x, j;
    for (x = 1; x <= 3 && rv == 0; x++)
    {
        S.p[0] = (unsigned char)x;
        for (j = 0; j < K.n; j++)
            S.p[j + 1] = K.p[j] ^ gmul(A.p[j], (unsigned char)x);
        rv = out(e, o[x - 1], S);
    }
    free(K.p);
    free(A.p);
    free(S.p);
    return rv;
}

/* Lagrange at 0: key = y1 * x2 / (x1 + x2) + y2 * x1 / (x1 + x2), + being XOR in GF(2^8). */
NATIVE(KeyCompose)(JNIEnv *e, jclass c, jbyteArray k1, jbyteArray k2, jbyteArray o)
{
    buf A = in(e, k1), B = in(e, k2), K = { malloc(A.n + 1), A.n - 1 };
    int rv = g_dev == NULL ? RV_CLOSED : A.n != B.n || A.n < 1 || A.p[0] == B.p[0] ? RV_ARG : 0;
    unsigned char inv = 1, l1, l2;
    int j;
    if (rv == 0)
    {
        while (gmul(A.p[0] ^ B.p[0], inv) != 1)
            inv++;
        l1 = gmul(B.p[0], inv);
        l2 = gmul(A.p[0], inv);
        for (j = 0; j < K.n; j++)
            K.p[j] = gmul(A.p[j + 1], l1) ^ gmul(B.p[j + 1], l2);
        rv = out(e, o, K);
    }
    free(A.p);
    free(B.p);
    free(K.p);
    return rv;
}

/* RSA keys: DER PKCS#8 private keys, DER SubjectPublicKeyInfo public keys */
static EVP_PKEY *pri(buf k)
{
    const unsigned char *p = k.p;
    return d2i_AutoPrivateKey(NULL, &p, k.n);
}

static EVP_PKEY *pub(buf k)
{
    const unsigned char *p = k.p;
    return d2i_PUBKEY(NULL, &p, k.n);
}

typedef int (*pkinit_t)(EVP_PKEY_CTX *);
typedef int (*pkop_t)(EVP_PKEY_CTX *, unsigned char *, size_t *, const unsigned char *, size_t);

/* One RSA operation on d with the padding mode pad and, for a signature, its digest md; frees pk. */
static int pkey(EVP_PKEY *pk, pkinit_t init, pkop_t op, const EVP_MD *md, int pad, buf d, buf *r)
{
    EVP_PKEY_CTX *c = pk ? EVP_PKEY_CTX_new(pk, NULL) : NULL;
    size_t n = 0;
    int ok = c && init(c) > 0 && EVP_PKEY_CTX_set_rsa_padding(c, pad) > 0
        && (md == NULL || EVP_PKEY_CTX_set_signature_md(c, md) > 0)
        && op(c, NULL, &n, d.p, d.n) > 0 && (r->p = malloc(n + 1)) != NULL && op(c, r->p, &n, d.p, d.n) > 0;
    r->n = (int)n;
    EVP_PKEY_CTX_free(c);
    EVP_PKEY_free(pk);
    return ok ? 0 : RV_CRYPTO;
}

/* JI_ALGO_RSA_PUBLIC_KEY_ENC_PKCS1 .. JI_ALGO_RSA_PRIVATE_KEY_DEC_PKCS1 */
static int rsa(int id, buf k, buf d, buf s, buf *r)
{
    switch (id)
    {
    case 0x10:
        return pkey(pub(k), EVP_PKEY_encrypt_init, EVP_PKEY_encrypt, NULL, RSA_PKCS1_PADDING, d, r);
    case 0x20:
        return pkey(pub(k), EVP_PKEY_verify_recover_init, EVP_PKEY_verify_recover, NULL, RSA_PKCS1_PADDING, d, r);
    case 0x40:
        return pkey(pri(k), EVP_PKEY_sign_init, EVP_PKEY_sign, NULL, RSA_PKCS1_PADDING, d, r);
    case 0x80:
        return pkey(pri(k), EVP_PKEY_decrypt_init, EVP_PKEY_decrypt, NULL, RSA_PKCS1_PADDING, d, r);
    }
    return RV_ARG;
}

static int sign(EVP_PKEY *pk, const EVP_MD *md, int pad, buf d, buf *r)
{
    unsigned char h[EVP_MAX_MD_SIZE];
    return pkey(pk, EVP_PKEY_sign_init, EVP_PKEY_sign, md, pad, hash(md, d, h), r);
}

/* Recovers the digest that the signature s holds and compares it with d's. */
static int verify(EVP_PKEY *pk, const EVP_MD *md, int pad, buf d, buf s)
{
    unsigned char h[EVP_MAX_MD_SIZE];
    buf R = { NULL, 0 };
    int rv = pkey(pk, EVP_PKEY_verify_recover_init, EVP_PKEY_verify_recover, md, pad, s, &R);
    if (rv == 0)
        rv = same(hash(md, d, h), R);
    free(R.p);
    return rv;
}

static int rsa_sign(int id, buf k, buf d, buf s, buf *r)
{
    const EVP_MD *md = hash_md(id == 0x100 ? 1 : id == 0x200 ? 2 : 0);
    return md ? sign(pri(k), md, RSA_PKCS1_PADDING, d, r) : RV_ARG;
}

static int rsa_check(int id, buf k, buf d, buf s, buf *r)
{
    const EVP_MD *md = hash_md(id == 0x400 ? 1 : id == 0x800 ? 2 : 0);
    return md ? verify(pub(k), md, RSA_PKCS1_PADDING, d, s) : RV_ARG;
}

/* An envelope: the RSA-wrapped AES-128 key, the IV (16 bytes), then the AES-128-CBC ciphertext. */
static int envelop(int id, buf k, buf d, buf s, buf *r)
{
    EVP_PKEY *pk = pub(k);
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int n = pk ? EVP_PKEY_get_size(pk) : 0, m = 0, f = 0;
    unsigned char *ek = r->p = malloc(n + 32 + d.n);
    int ok = pk && c && EVP_SealInit(c, EVP_aes_128_cbc(), &ek, &m, r->p + n, &pk, 1) == 1 && m == n
        && EVP_SealUpdate(c, r->p + n + 16, &m, d.p, d.n) && EVP_SealFinal(c, r->p + n + 16 + m, &f);
    r->n = n + 16 + m + f;
    EVP_CIPHER_CTX_free(c);
    EVP_PKEY_free(pk);
    return ok ? 0 : RV_CRYPTO;
}

static int unenvelop(int id, buf k, buf d, buf s, buf *r)
{
    EVP_PKEY *pk = pri(k);
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int n = pk ? EVP_PKEY_get_size(pk) : 0, m = 0, f = 0;
    int ok = pk && c && d.n >= n + 16 && (r->p = malloc(d.n + 1)) != NULL
        && EVP_OpenInit(c, EVP_aes_128_cbc(), d.p, n, d.p + n, pk) > 0
        && EVP_OpenUpdate(c, r->p, &m, d.p + n + 16, d.n - n - 16) && EVP_OpenFinal(c, r->p + m, &f);
    r->n = m + f;
    EVP_CIPHER_CTX_free(c);
    EVP_PKEY_free(pk);
    return ok ? 0 : RV_CRYPTO;
}

NATIVE(GenRSAKey)(JNIEnv *e, jclass c, jint bits, jbyteArray priv, jbyteArray publ)
{
    EVP_PKEY *pk = g_dev && bits > 0 ? EVP_RSA_gen(bits) : NULL;
    int rv = g_dev == NULL ? RV_CLOSED : pk == NULL ? RV_ARG : keyout(e, priv, pk, 1);
    if (rv == 0)
        rv = keyout(e, publ, pk, 0);
    EVP_PKEY_free(pk);
    return rv;
}

NATIVE(RSAPubKeyEncrypt)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray d, jbyteArray o)
{
    return call(e, rsa, id == 0x10 ? id : 0, k, d, o, 0);
}

NATIVE(RSAPubKeyDecrypt)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray d, jbyteArray o)
{
    return call(e, rsa, id == 0x20 ? id : 0, k, d, o, 0);
}

NATIVE(RSAPriKeyEncrypt)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray d, jbyteArray o)
{
    return call(e, rsa, id == 0x40 ? id : 0, k, d, o, 0);
}

NATIVE(RSAPriKeyDecrypt)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray d, jbyteArray o)
{
    return call(e, rsa, id == 0x80 ? id : 0, k, d, o, 0);
}

NATIVE(RSASign)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray d, jbyteArray o)
{
    return call(e, rsa_sign, id, k, d, o, 0);
}

NATIVE(RSAVerify)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray d, jbyteArray s)
{
    return call(e, rsa_check, id, k, d, s, CHECK);
}

NATIVE(FileRSASign)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray src, jbyteArray o)
{
    return call(e, rsa_sign, id, k, src, o, FROM_FILE);
}

NATIVE(FileRSAVerify)(JNIEnv *e, jclass c, jint id, jbyteArray k, jbyteArray src, jbyteArray s)
{
    return call(e, rsa_check, id, k, src, s, FROM_FILE | CHECK);
}

NATIVE(Envelop)(JNIEnv *e, jclass c, jbyteArray k, jbyteArray d, jbyteArray o)
{
    return call(e, envelop, 0, k, d, o, 0);
}

NATIVE(UnEnvelop)(JNIEnv *e, jclass c, jbyteArray k, jbyteArray d, jbyteArray o)
{
    return call(e, unenvelop, 0, k, d, o, 0);
}

NATIVE(FileEnvelop)(JNIEnv *e, jclass c, jbyteArray k, jbyteArray src, jbyteArray dst)
{
    return call(e, envelop, 0, k, src, dst, FROM_FILE | TO_FILE);
}

NATIVE(FileUnEnvelop)(JNIEnv *e, jclass c, jbyteArray k, jbyteArray src, jbyteArray dst)
{
    return call(e, unenvelop, 0, k, src, dst, FROM_FILE | TO_FILE);
}

/* Sign, then encrypt: the signature over the SHA-1 of the data, with the RSA padding mode pad, and
 * the data under the symmetric id; the File twins take the data from / put it in files. */
static int sign_enc(JNIEnv *e, int id, jbyteArray rk, int pad, jbyteArray sk, jbyteArray d,
                    jbyteArray enc, jbyteArray sig, int file)
{
    buf R = in(e, rk), K = in(e, sk), D = { NULL, 0 }, S = { NULL, 0 }, E = { NULL, 0 };
    int rv = g_dev == NULL ? RV_CLOSED : input(e, d, file, &D);
    if (rv == 0)
        rv = sign(pri(R), EVP_sha1(), pad, D, &S);
    if (rv == 0)
        rv = sym(id, K, D, &E, 1);
    if (rv == 0)
        rv = out(e, sig, S);
    if (rv == 0)
        rv = output(e, enc, file, E);
    free(R.p);
    free(K.p);
    free(D.p);
    free(S.p);
    free(E.p);
    return rv;
}

static int dec_verify(JNIEnv *e, int id, jbyteArray sk, int pad, jbyteArray rk, jbyteArray enc,
                      jbyteArray sig, jbyteArray d, int file)
{
    buf K = in(e, sk), R = in(e, rk), S = in(e, sig), E = { NULL, 0 }, D = { NULL, 0 };
    int rv = g_dev == NULL ? RV_CLOSED : input(e, enc, file, &E);
    if (rv == 0)
        rv = sym(id, K, E, &D, 0);
    if (rv == 0)
        rv = verify(pub(R), EVP_sha1(), pad, D, S);
    if (rv == 0)
        rv = output(e, d, file, D);
    free(K.p);
    free(R.p);
    free(S.p);
    free(E.p);
    free(D.p);
    return rv;
}

NATIVE(RSASignSymEncrypt)(JNIEnv *e, jclass c, jint id, jbyteArray rk, jint pad, jbyteArray sk,
                          jbyteArray d, jbyteArray sig, jbyteArray enc)
{
    return sign_enc(e, id, rk, pad, sk, d, enc, sig, 0);
}

NATIVE(FileRSASignSymEncrypt)(JNIEnv *e, jclass c, jint id, jbyteArray rk, jint pad, jbyteArray sk,
                              jbyteArray src, jbyteArray dst, jbyteArray sig)
{
    return sign_enc(e, id, rk, pad, sk, src, dst, sig, 1);
}

NATIVE(SymDecryptRSAVerify)(JNIEnv *e, jclass c, jint id, jbyteArray sk, jint pad, jbyteArray rk,
                            jbyteArray enc, jbyteArray sig, jbyteArray d)
{
    return dec_verify(e, id, sk, pad, rk, enc, sig, d, 0);
}

NATIVE(FileSymDecryptRSAVerify)(JNIEnv *e, jclass c, jint id, jbyteArray sk, jint pad, jbyteArray rk,
                                jbyteArray src, jbyteArray sig, jbyteArray dst)
{
    return dec_verify(e, id, sk, pad, rk, src, sig, dst, 1);
}

/* PKCS#7 EnvelopedData, DER, for the recipient whose DER X.509 certificate is k. */
static int p7_encode(int id, buf k, buf d, buf s, buf *r)
{
    const unsigned char *p = k.p;
    X509 *x = d2i_X509(NULL, &p, k.n);
    STACK_OF(X509) *certs = sk_X509_new_null();
    BIO *src = BIO_new_mem_buf(d.p, d.n), *b = BIO_new(BIO_s_mem());
    PKCS7 *p7 = x && certs && sk_X509_push(certs, x) ? PKCS7_encrypt(certs, src, EVP_aes_128_cbc(), PKCS7_BINARY) : NULL;
    int rv = take(b, p7 && i2d_PKCS7_bio(b, p7), r);
    PKCS7_free(p7);
    BIO_free(src);
    sk_X509_pop_free(certs, X509_free);
    return rv;
}

/* The content of the envelope d, for the key pk (and its certificate x, when known); frees both.
 * CMS_DEBUG_DECRYPT makes a key that opens no recipient fail, where PKCS7_decrypt without a
 * certificate would go on with a random key. */
static int p7_decode(EVP_PKEY *pk, X509 *x, buf d, buf *r)
{
    const unsigned char *p = d.p;
    CMS_ContentInfo *cms = d2i_CMS_ContentInfo(NULL, &p, d.n);
    BIO *b = BIO_new(BIO_s_mem());
    int rv = take(b, cms && pk && CMS_decrypt(cms, pk, x, NULL, b, CMS_BINARY | CMS_DEBUG_DECRYPT), r);
    CMS_ContentInfo_free(cms);
    EVP_PKEY_free(pk);
    X509_free(x);
    return rv;
}

static int p7_decode_key(int id, buf k, buf d, buf s, buf *r)
{
    return p7_decode(pri(k), NULL, d, r);
}

NATIVE(Encode_1EnvelopedData)(JNIEnv *e, jclass c, jbyteArray cert, jbyteArray d, jbyteArray o)
{
    return call(e, p7_encode, 0, cert, d, o, 0);
}

NATIVE(Decode_1EnvelopedData)(JNIEnv *e, jclass c, jbyteArray k, jbyteArray d, jbyteArray o)
{
    return call(e, p7_decode_key, 0, k, d, o, 0);
}

NATIVE(Decode_1EnvelopedDataPfx)(JNIEnv *e, jclass c, jbyteArray pfx, jbyteArray pin, jbyteArray d, jbyteArray o)
{
    buf F = in(e, pfx), P = in(e, pin), D = in(e, d), R = { NULL, 0 };
    const unsigned char *p = F.p;
    PKCS12 *p12 = d2i_PKCS12(NULL, &p, F.n);
    EVP_PKEY *pk = NULL;
    X509 *x = NULL;
    int rv = g_dev == NULL ? RV_CLOSED
           : p12 && PKCS12_parse(p12, (char *)P.p, &pk, &x, NULL) ? p7_decode(pk, x, D, &R) : RV_CRYPTO;
    if (rv == 0)
        rv = out(e, o, R);
    PKCS12_free(p12);
    free(F.p);
    free(P.p);
    free(D.p);
    free(R.p);
    return rv;
}
