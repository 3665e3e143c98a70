/*
 * Music.c - a stand-in, written in C through JNI, for the app's native
 * library "Music" (loaded by com.dalravik.music4shared.For4Shared).
 *
 * It is NOT the app's library and deliberately does not reproduce its
 * hidden part:
 *   - devSakti (the licence check) always refuses: it returns false;
 *     no key is made and nothing passes it.
 *   - ads, decrypt and sign (the hidden-string calls) decode and sign
 *     nothing: each returns its string argument unchanged (NULL -> NULL).
 *   - oauth does OAuth 1.0a signing for real (RFC 5849, HMAC-SHA1) and
 *     returns the value of an Authorization header:
 *       OAuth oauth_consumer_key="..", oauth_nonce="..", oauth_signature="..",
 *       oauth_signature_method="HMAC-SHA1", oauth_timestamp="..",
 *       oauth_token="..", oauth_version="1.0"
 *
 * HMAC-SHA1, base64 and random bytes come from OpenSSL's libcrypto.
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o target/native/libMusic.so stubs/native/Music.c -lcrypto
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>

#define NONCE_LEN 32

/* ---- growable byte buffer (always NUL-terminated, may hold NULs) ---- */

typedef struct {
    char *p;
    size_t len;
    size_t cap;
    int failed;
} buf;

static int buf_reserve(buf *b, size_t extra)
{
    size_t need, cap;
    char *np;
    if (b->failed)
        return 0;
    need = b->len + extra + 1;
    if (need <= b->cap)
        return 1;
    cap = b->cap ? b->cap : 64;
    while (cap < need)
        cap *= 2;
    np = realloc(b->p, cap);
    if (!np) {
        b->failed = 1;
        return 0;
    }
    b->p = np;
    b->cap = cap;
    return 1;
}

static void buf_add(buf *b, const char *s, size_t n)
{
    if (!buf_reserve(b, n))
        return;
    if (n)
        memcpy(b->p + b->len, s, n);
    b->len += n;
    b->p[b->len] = '\0';
}

static void buf_adds(buf *b, const char *s)
{
    buf_add(b, s, strlen(s));
}

static void buf_free(buf *b)
{
    free(b->p);
    b->p = NULL;
    b->len = b->cap = 0;
}

/* RFC 3986 percent-encoding: unreserved kept, everything else %XX. */
static void buf_add_enc(buf *b, const char *s, size_t n)
{
    static const char hex[] = "0123456789ABCDEF";
    size_t i;
    for (i = 0; i < n; i++) {
        unsigned char c = (unsigned char)s[i];
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ||
            (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~') {
            buf_add(b, (const char *)&c, 1);
        } else {
            char e[3];
            e[0] = '%';
            e[1] = hex[c >> 4];
            e[2] = hex[c & 15];
            buf_add(b, e, 3);
        }
    }
}

/*
 * Java string -> standard UTF-8 (not JNI's modified UTF-8), so that
 * characters outside the BMP and U+0000 encode as the server expects.
 * A NULL jstring yields an empty string. Returns 0 on failure.
 */
static int jstr_utf8(JNIEnv *env, jstring js, buf *out)
{
    const jchar *u;
    jsize n, i;
    memset(out, 0, sizeof(*out));
    buf_add(out, "", 0);
    if (out->failed)
        return 0;
    if (js == NULL)
        return 1;
    n = (*env)->GetStringLength(env, js);
    u = (*env)->GetStringChars(env, js, NULL);
    if (u == NULL)
        return 0;
    for (i = 0; i < n; i++) {
        unsigned long cp = u[i];
        unsigned char o[4];
        size_t k;
        if (cp >= 0xD800 && cp <= 0xDBFF && i + 1 < n &&
            u[i + 1] >= 0xDC00 && u[i + 1] <= 0xDFFF) {
            cp = 0x10000 + ((cp - 0xD800) << 10) + (u[i + 1] - 0xDC00);
            i++;
        } else if (cp >= 0xD800 && cp <= 0xDFFF) {
            cp = '?'; /* lone surrogate: as Java's String.getBytes(UTF_8) does */
        }
        if (cp < 0x80) {
            o[0] = (unsigned char)cp;
            k = 1;
        } else if (cp < 0x800) {
            o[0] = (unsigned char)(0xC0 | (cp >> 6));
            o[1] = (unsigned char)(0x80 | (cp & 0x3F));
            k = 2;
        } else if (cp < 0x10000) {
            o[0] = (unsigned char)(0xE0 | (cp >> 12));
            o[1] = (unsigned char)(0x80 | ((cp >> 6) & 0x3F));
            o[2] = (unsigned char)(0x80 | (cp & 0x3F));
            k = 3;
        } else {
            o[0] = (unsigned char)(0xF0 | (cp >> 18));
            o[1] = (unsigned char)(0x80 | ((cp >> 12) & 0x3F));
            o[2] = (unsigned char)(0x80 | ((cp >> 6) & 0x3F));
            o[3] = (unsigned char)(0x80 | (cp & 0x3F));
            k = 4;
        }
        buf_add(out, (const char *)o, k);
    }
    (*env)->ReleaseStringChars(env, js, u);
    return !out->failed;
}

/* ---- parameter list ---- */

typedef struct {
    char *name;  /* percent-encoded, NUL-terminated, ASCII only */
    char *value; /* percent-encoded, NUL-terminated, ASCII only */
} param;

typedef struct {
    param *v;
    size_t n;
    size_t cap;
    int failed;
} plist;

static char *enc_dup(const char *s, size_t n)
{
    buf b = {0};
    buf_add_enc(&b, s, n);
    buf_add(&b, "", 0);
    if (b.failed) {
        buf_free(&b);
        return NULL;
    }
    return b.p;
}

static void plist_add(plist *l, const char *name, size_t nlen, const char *value, size_t vlen)
{
    char *en, *ev;
    if (l->failed)
        return;
    if (l->n == l->cap) {
        size_t cap = l->cap ? l->cap * 2 : 16;
        param *nv = realloc(l->v, cap * sizeof(param));
        if (!nv) {
            l->failed = 1;
            return;
        }
        l->v = nv;
        l->cap = cap;
    }
    en = enc_dup(name, nlen);
    ev = enc_dup(value, vlen);
    if (!en || !ev) {
        free(en);
        free(ev);
        l->failed = 1;
        return;
    }
    l->v[l->n].name = en;
    l->v[l->n].value = ev;
    l->n++;
}

static void plist_free(plist *l)
{
    size_t i;
    for (i = 0; i < l->n; i++) {
        free(l->v[i].name);
        free(l->v[i].value);
    }
    free(l->v);
    memset(l, 0, sizeof(*l));
}

static int param_cmp(const void *a, const void *b)
{
    const param *x = a, *y = b;
    int c = strcmp(x->name, y->name);
    return c ? c : strcmp(x->value, y->value);
}

/* Query is already decoded: split on '&', then at the first '='. */
static void plist_add_query(plist *l, const char *q, size_t qlen)
{
    size_t start = 0;
    while (start <= qlen) {
        const char *piece = q + start;
        const char *amp = memchr(piece, '&', qlen - start);
        size_t plen = amp ? (size_t)(amp - piece) : qlen - start;
        if (plen > 0) {
            const char *eq = memchr(piece, '=', plen);
            if (eq)
                plist_add(l, piece, (size_t)(eq - piece), eq + 1, plen - (size_t)(eq - piece) - 1);
            else
                plist_add(l, piece, plen, "", 0);
        }
        if (!amp)
            break;
        start += plen + 1;
    }
}

static int make_nonce(char *out, size_t n)
{
    static const char alnum[] =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    size_t got = 0;
    while (got < n) {
        unsigned char r[64];
        size_t i;
        if (RAND_bytes(r, sizeof r) != 1)
            return 0;
        for (i = 0; i < sizeof r && got < n; i++)
            if (r[i] < 248) /* 248 = 4 * 62: no modulo bias */
                out[got++] = alnum[r[i] % 62];
    }
    out[n] = '\0';
    return 1;
}

static void throw_error(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c;
    if ((*env)->ExceptionCheck(env))
        return;
    c = (*env)->FindClass(env, cls);
    if (c)
        (*env)->ThrowNew(env, c, msg);
}

/* ---- JNI entry points ---- */

JNIEXPORT jboolean JNICALL
Java_com_dalravik_music4shared_For4Shared_devSakti(JNIEnv *env, jobject self,
                                                   jobject context, jstring keysakti)
{
    (void)env; (void)self; (void)context; (void)keysakti;
    return JNI_FALSE; /* licence check: always refuses */
}

JNIEXPORT jstring JNICALL
Java_com_dalravik_music4shared_For4Shared_ads(JNIEnv *env, jobject self,
                                              jobject context, jstring value)
{
    (void)env; (void)self; (void)context;
    return value; /* decodes nothing */
}

JNIEXPORT jstring JNICALL
Java_com_dalravik_music4shared_For4Shared_decrypt(JNIEnv *env, jobject self,
                                                  jobject context, jstring keysakti,
                                                  jstring value)
{
    (void)env; (void)self; (void)context; (void)keysakti;
    return value; /* decodes nothing */
}

JNIEXPORT jstring JNICALL
Java_com_dalravik_music4shared_For4Shared_sign(JNIEnv *env, jobject self,
                                               jobject context, jstring value,
                                               jstring key)
{
    (void)env; (void)self; (void)context; (void)key;
    return value; /* signs nothing */
}

JNIEXPORT jstring JNICALL
Java_com_dalravik_music4shared_For4Shared_oauth(JNIEnv *env, jobject self,
                                                jobject context, jstring keysakti,
                                                jstring jurl, jstring jquery,
                                                jstring jconsumerKey, jstring jconsumerSecret,
                                                jstring jtoken, jstring jtokenSecret,
                                                jstring jmethod)
{
    buf url = {0}, query = {0}, ckey = {0}, csecret = {0};
    buf token = {0}, tsecret = {0}, method = {0};
    buf norm = {0}, base = {0}, key = {0}, header = {0};
    plist params = {0};
    char nonce[NONCE_LEN + 1];
    char ts[32];
    unsigned char mac[EVP_MAX_MD_SIZE];
    unsigned int maclen = 0;
    unsigned char b64[4 * ((EVP_MAX_MD_SIZE + 2) / 3) + 1];
    jstring result = NULL;
    size_t i;
    (void)self; (void)context; (void)keysakti;

    if (!jstr_utf8(env, jurl, &url) || !jstr_utf8(env, jquery, &query) ||
        !jstr_utf8(env, jconsumerKey, &ckey) || !jstr_utf8(env, jconsumerSecret, &csecret) ||
        !jstr_utf8(env, jtoken, &token) || !jstr_utf8(env, jtokenSecret, &tsecret) ||
        !jstr_utf8(env, jmethod, &method)) {
        throw_error(env, "java/lang/OutOfMemoryError", "oauth: out of memory");
        goto done;
    }
    if (!make_nonce(nonce, NONCE_LEN)) {
        throw_error(env, "java/lang/IllegalStateException", "oauth: no random bytes");
        goto done;
    }
    snprintf(ts, sizeof ts, "%lld", (long long)time(NULL));

    /* collect and sort the parameters */
    plist_add(&params, "oauth_consumer_key", 18, ckey.p, ckey.len);
    plist_add(&params, "oauth_nonce", 11, nonce, NONCE_LEN);
    plist_add(&params, "oauth_signature_method", 22, "HMAC-SHA1", 9);
    plist_add(&params, "oauth_timestamp", 15, ts, strlen(ts));
    plist_add(&params, "oauth_token", 11, token.p, token.len);
    plist_add(&params, "oauth_version", 13, "1.0", 3);
    plist_add_query(&params, query.p, query.len);
    if (params.failed) {
        throw_error(env, "java/lang/OutOfMemoryError", "oauth: out of memory");
        goto done;
    }
    qsort(params.v, params.n, sizeof(param), param_cmp);

    buf_add(&norm, "", 0);
    for (i = 0; i < params.n; i++) {
        if (i)
            buf_add(&norm, "&", 1);
        buf_adds(&norm, params.v[i].name);
        buf_add(&norm, "=", 1);
        buf_adds(&norm, params.v[i].value);
    }

    /* signature base string */
    for (i = 0; i < method.len; i++)
        if (method.p[i] >= 'a' && method.p[i] <= 'z')
            method.p[i] = (char)(method.p[i] - 'a' + 'A');
    buf_add(&base, method.p, method.len);
    buf_add(&base, "&", 1);
    buf_add_enc(&base, url.p, url.len);
    buf_add(&base, "&", 1);
    buf_add_enc(&base, norm.p, norm.len);

    /* key = enc(consumer secret) & enc(token secret) */
    buf_add(&key, "", 0);
    buf_add_enc(&key, csecret.p, csecret.len);
    buf_add(&key, "&", 1);
    buf_add_enc(&key, tsecret.p, tsecret.len);

    if (norm.failed || base.failed || key.failed) {
        throw_error(env, "java/lang/OutOfMemoryError", "oauth: out of memory");
        goto done;
    }
    if (HMAC(EVP_sha1(), key.p, (int)key.len, (const unsigned char *)base.p, base.len,
             mac, &maclen) == NULL) {
        throw_error(env, "java/lang/IllegalStateException", "oauth: HMAC-SHA1 failed");
        goto done;
    }
    EVP_EncodeBlock(b64, mac, (int)maclen);

    /* header value */
    buf_adds(&header, "OAuth oauth_consumer_key=\"");
    buf_add_enc(&header, ckey.p, ckey.len);
    buf_adds(&header, "\", oauth_nonce=\"");
    buf_add_enc(&header, nonce, NONCE_LEN);
    buf_adds(&header, "\", oauth_signature=\"");
    buf_add_enc(&header, (const char *)b64, strlen((const char *)b64));
    buf_adds(&header, "\", oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\"");
    buf_adds(&header, ts);
    buf_adds(&header, "\", oauth_token=\"");
    buf_add_enc(&header, token.p, token.len);
    buf_adds(&header, "\", oauth_version=\"1.0\"");
    if (header.failed) {
        throw_error(env, "java/lang/OutOfMemoryError", "oauth: out of memory");
        goto done;
    }
    result = (*env)->NewStringUTF(env, header.p); /* ASCII only */

done:
    if (key.p)
        OPENSSL_cleanse(key.p, key.len);
    if (csecret.p)
        OPENSSL_cleanse(csecret.p, csecret.len);
    if (tsecret.p)
        OPENSSL_cleanse(tsecret.p, tsecret.len);
    plist_free(&params);
    buf_free(&url); buf_free(&query); buf_free(&ckey); buf_free(&csecret);
    buf_free(&token); buf_free(&tsecret); buf_free(&method);
    buf_free(&norm); buf_free(&base); buf_free(&key); buf_free(&header);
    return result;
}
