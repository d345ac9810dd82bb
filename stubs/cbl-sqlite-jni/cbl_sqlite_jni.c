/*
 * Stand-in for the JNI part of couchbase-lite-java-sqlite-custom 1.4.1, which has no Linux Arm build: own code over
 * the system SQLite (Debian libsqlite3).
 *
 * It implements the native methods that Couchbase Lite 1.4.1's Java classes declare (SQLiteConnection,
 * SQLiteQueryCursor, SQLiteDatabase.nativeSupportEncryption, SQLiteJsonCollator/SQLiteRevCollator.nativeRegister),
 * as their Java callers use them: a connection handle is a pointer to a conn_t, a statement handle a sqlite3_stmt
 * pointer; SQLite errors become the exceptions under com.couchbase.lite.internal.database.sqlite.exception. No
 * encryption. The collations: JSON (by value, strings letters-after-digits-after-symbols, case-insensitive first,
 * then lower case first), JSON_RAW and JSON_ASCII (by value, strings in code point order) and REVID ("N-hash":
 * generation, then hash). Built by the pom's cbl-own-jni profile into target/native/libcbljavasqlitecustom.so.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <locale.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sqlite3.h>

#define EXC "com/couchbase/lite/internal/database/sqlite/exception/"

typedef struct {
    sqlite3 *db;
    volatile int canceled;
} conn_t;

#define CONN(p) ((conn_t *)(intptr_t)(p))
#define STMT(p) ((sqlite3_stmt *)(intptr_t)(p))

/* ---- errors ---- */

static void throw_class(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

static void throw_code(JNIEnv *env, int code, const char *msg)
{
    const char *cls;
    switch (code & 0xff) {
    case SQLITE_IOERR: cls = EXC "SQLiteDiskIOException"; break;
    case SQLITE_CORRUPT: case SQLITE_NOTADB: cls = EXC "SQLiteDatabaseCorruptException"; break;
    case SQLITE_CONSTRAINT: cls = EXC "SQLiteConstraintException"; break;
    case SQLITE_ABORT: cls = EXC "SQLiteAbortException"; break;
    case SQLITE_DONE: cls = EXC "SQLiteDoneException"; break;
    case SQLITE_FULL: cls = EXC "SQLiteFullException"; break;
    case SQLITE_MISUSE: cls = EXC "SQLiteMisuseException"; break;
    case SQLITE_PERM: cls = EXC "SQLiteAccessPermException"; break;
    case SQLITE_BUSY: cls = EXC "SQLiteDatabaseLockedException"; break;
    case SQLITE_LOCKED: cls = EXC "SQLiteTableLockedException"; break;
    case SQLITE_READONLY: cls = EXC "SQLiteReadOnlyDatabaseException"; break;
    case SQLITE_CANTOPEN: cls = EXC "SQLiteCantOpenDatabaseException"; break;
    case SQLITE_TOOBIG: cls = EXC "SQLiteBlobTooBigException"; break;
    case SQLITE_RANGE: cls = EXC "SQLiteBindOrColumnIndexOutOfRangeException"; break;
    case SQLITE_NOMEM: cls = EXC "SQLiteOutOfMemoryException"; break;
    case SQLITE_MISMATCH: cls = EXC "SQLiteDatatypeMismatchException"; break;
    case SQLITE_INTERRUPT: cls = "com/couchbase/lite/internal/database/OperationCanceledException"; break;
    default: cls = EXC "SQLiteException"; break;
    }
    throw_class(env, cls, msg);
}

/* Throws for code, with the database's message when it has one, and what (e.g. the SQL) after it. */
static void throw_db(JNIEnv *env, sqlite3 *db, int code, const char *what)
{
    char *msg = sqlite3_mprintf("%s (code %d)%s%s", db != NULL ? sqlite3_errmsg(db) : sqlite3_errstr(code),
                                db != NULL ? sqlite3_extended_errcode(db) : code, what ? ": " : "", what ? what : "");
    throw_code(env, code, msg != NULL ? msg : "SQLite error");
    sqlite3_free(msg);
}

/* Steps once: SQLITE_ROW or SQLITE_DONE, or throws and returns the error. An empty statement (NULL) is done. */
static int step(JNIEnv *env, sqlite3_stmt *stmt)
{
    int rc;
    if (stmt == NULL)
        return SQLITE_DONE;
    rc = sqlite3_step(stmt);
    if (rc != SQLITE_ROW && rc != SQLITE_DONE)
        throw_db(env, sqlite3_db_handle(stmt), rc, NULL);
    return rc;
}

/* Steps to the end, passing over any rows; returns 0 after throwing. */
static int step_all(JNIEnv *env, sqlite3_stmt *stmt)
{
    int rc;
    while ((rc = step(env, stmt)) == SQLITE_ROW)
        ;
    return rc == SQLITE_DONE;
}

/* Steps to the first row; throws SQLiteDoneException when there is none. */
static int step_row(JNIEnv *env, sqlite3_stmt *stmt)
{
    int rc = step(env, stmt);
    if (rc == SQLITE_DONE)
        throw_code(env, SQLITE_DONE, "the query returned no row");
    return rc == SQLITE_ROW;
}

static jstring utf16_string(JNIEnv *env, const void *text, int bytes)
{
    return text != NULL ? (*env)->NewString(env, (const jchar *)text, bytes / 2) : NULL;
}

/* ---- collations ---- */

enum { MODE_UNICODE, MODE_CODEPOINT };
enum { K_NULL, K_FALSE, K_TRUE, K_NUMBER, K_STRING, K_ARRAY, K_OBJECT, K_OTHER };

static int cmp_bytes(const char *a, int na, const char *b, int nb)
{
    int r = memcmp(a, b, na < nb ? na : nb);
    if (r != 0)
        return r < 0 ? -1 : 1;
    return na < nb ? -1 : na > nb;
}

/* Skips white space and the separators ',' and ':' (an object is compared as its keys and values in turn). */
static void skip_sep(const char **p, const char *end)
{
    while (*p < end && strchr(" \t\r\n,:", **p) != NULL && **p != '\0')
        (*p)++;
}

static int kind(const char *p, const char *end)
{
    if (p >= end)
        return K_OTHER;
    switch (*p) {
    case 'n': return K_NULL;
    case 'f': return K_FALSE;
    case 't': return K_TRUE;
    case '"': return K_STRING;
    case '[': return K_ARRAY;
    case '{': return K_OBJECT;
    default: return (*p == '-' || (*p >= '0' && *p <= '9')) ? K_NUMBER : K_OTHER;
    }
}

static double read_number(const char **p, const char *end)
{
    static locale_t c_locale;
    char buf[64];
    int n = 0;
    while (*p < end && strchr("+-0123456789.eE", **p) != NULL && **p != '\0') {
        if (n < (int)sizeof buf - 1)
            buf[n++] = **p;
        (*p)++;
    }
    buf[n] = '\0';
    if (c_locale == (locale_t)0)
        c_locale = newlocale(LC_ALL_MASK, "C", (locale_t)0);
    return strtod_l(buf, NULL, c_locale);
}

static int hex4(const unsigned char *p, const unsigned char *end)
{
    int v = 0, i;
    if (end - p < 4)
        return -1;
    for (i = 0; i < 4; i++) {
        int c = p[i];
        v <<= 4;
        if (c >= '0' && c <= '9') v |= c - '0';
        else if (c >= 'a' && c <= 'f') v |= c - 'a' + 10;
        else if (c >= 'A' && c <= 'F') v |= c - 'A' + 10;
        else return -1;
    }
    return v;
}

/* The next code point of a JSON string's text at *pp, escapes decoded; -1 (not advancing) at its closing quote. */
static int next_cp(const char **pp, const char *endc)
{
    const unsigned char *p = (const unsigned char *)*pp, *end = (const unsigned char *)endc;
    int c;
    if (p >= end || *p == '"')
        return -1;
    if (*p == '\\' && p + 1 < end) {
        p += 2;
        switch (p[-1]) {
        case 'b': c = '\b'; break;
        case 'f': c = '\f'; break;
        case 'n': c = '\n'; break;
        case 'r': c = '\r'; break;
        case 't': c = '\t'; break;
        case 'u':
            c = hex4(p, end);
            if (c < 0) {
                c = 'u';
                break;
            }
            p += 4;
            if (c >= 0xD800 && c <= 0xDBFF && end - p >= 6 && p[0] == '\\' && p[1] == 'u') {
                int lo = hex4(p + 2, end);
                if (lo >= 0xDC00 && lo <= 0xDFFF) {
                    c = 0x10000 + ((c - 0xD800) << 10) + (lo - 0xDC00);
                    p += 6;
                }
            }
            break;
        default: c = p[-1]; break;
        }
    } else if (*p < 0x80) {
        c = *p++;
    } else {
        int n = *p >= 0xF0 ? 3 : *p >= 0xE0 ? 2 : *p >= 0xC0 ? 1 : 0;
        c = *p++ & (0x3F >> n);
        while (n-- > 0 && p < end && (*p & 0xC0) == 0x80)
            c = (c << 6) | (*p++ & 0x3F);
    }
    *pp = (const char *)p;
    return c;
}

static int is_upper(int c)
{
    return (c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0xDE && c != 0xD7);
}

/* What a pass compares: 0 letters after digits after the rest, case folded; 1 lower case first; 2 code point. */
static int string_key(int c, int pass)
{
    if (pass == 0) {
        int folded = is_upper(c) ? c + 32 : c;
        int cls = (c >= '0' && c <= '9') ? 1 : ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c >= 0x80) ? 2 : 0;
        return (cls << 24) | folded;
    }
    return pass == 1 ? is_upper(c) : c;
}

static int cmp_strings(const char **a, const char *ae, const char **b, const char *be, int mode)
{
    const char *pa = *a, *pb = *b;
    int pass;
    for (pass = mode == MODE_UNICODE ? 0 : 2; pass < 3; pass++) {
        pa = *a + 1;
        pb = *b + 1;
        for (;;) {
            int ca = next_cp(&pa, ae), cb = next_cp(&pb, be);
            int ka, kb;
            if (ca < 0 || cb < 0) {
                if (ca >= 0 || cb >= 0)
                    return ca < 0 ? -1 : 1;
                break;
            }
            ka = string_key(ca, pass);
            kb = string_key(cb, pass);
            if (ka != kb)
                return ka < kb ? -1 : 1;
        }
    }
    *a = pa < ae ? pa + 1 : pa;
    *b = pb < be ? pb + 1 : pb;
    return 0;
}

static void skip_literal(const char **p, const char *end, int n)
{
    *p = end - *p > n ? *p + n : end;
}

static int cmp_json(const char **a, const char *ae, const char **b, const char *be, int mode)
{
    int ka, kb;
    skip_sep(a, ae);
    skip_sep(b, be);
    ka = kind(*a, ae);
    kb = kind(*b, be);
    if (ka != kb)
        return ka < kb ? -1 : 1;
    switch (ka) {
    case K_NULL: case K_FALSE: case K_TRUE:
        skip_literal(a, ae, ka == K_FALSE ? 5 : 4);
        skip_literal(b, be, ka == K_FALSE ? 5 : 4);
        return 0;
    case K_NUMBER: {
        double x = read_number(a, ae), y = read_number(b, be);
        return x < y ? -1 : x > y;
    }
    case K_STRING:
        return cmp_strings(a, ae, b, be, mode);
    case K_ARRAY: case K_OBJECT: {
        char close = ka == K_ARRAY ? ']' : '}';
        (*a)++;
        (*b)++;
        for (;;) {
            int enda, endb, r;
            skip_sep(a, ae);
            skip_sep(b, be);
            enda = *a >= ae || **a == close;
            endb = *b >= be || **b == close;
            if (enda || endb) {
                if (!enda || !endb)
                    return enda ? -1 : 1;
                skip_literal(a, ae, 1);
                skip_literal(b, be, 1);
                return 0;
            }
            r = cmp_json(a, ae, b, be, mode);
            if (r != 0)
                return r;
        }
    }
    default: {
        int r = cmp_bytes(*a, (int)(ae - *a), *b, (int)(be - *b));
        *a = ae;
        *b = be;
        return r;
    }
    }
}

static int collate_json(void *mode, int na, const void *va, int nb, const void *vb)
{
    const char *a = va, *b = vb;
    return cmp_json(&a, a + na, &b, b + nb, (int)(intptr_t)mode);
}

/* The generation of a revision id "N-hash" and where its hash starts; 0 when it is not of that form. */
static int rev_generation(const char *s, int n, long *gen, int *hash)
{
    int i = 0;
    *gen = 0;
    while (i < n && s[i] >= '0' && s[i] <= '9' && *gen < 100000000L)
        *gen = *gen * 10 + (s[i++] - '0');
    if (i == 0 || i >= n || s[i] != '-')
        return 0;
    *hash = i + 1;
    return 1;
}

static int collate_revid(void *unused, int na, const void *va, int nb, const void *vb)
{
    const char *a = va, *b = vb;
    long ga, gb;
    int ha, hb;
    (void)unused;
    if (!rev_generation(a, na, &ga, &ha) || !rev_generation(b, nb, &gb, &hb))
        return cmp_bytes(a, na, b, nb);
    if (ga != gb)
        return ga < gb ? -1 : 1;
    return cmp_bytes(a + ha, na - ha, b + hb, nb - hb);
}

static void create_collation(JNIEnv *env, sqlite3 *db, const char *name, void *arg,
                             int (*cmp)(void *, int, const void *, int, const void *))
{
    int rc = sqlite3_create_collation(db, name, SQLITE_UTF8, arg, cmp);
    if (rc != SQLITE_OK && !(*env)->ExceptionCheck(env))
        throw_db(env, db, rc, name);
}

JNIEXPORT void JNICALL Java_com_couchbase_lite_storage_SQLiteJsonCollator_nativeRegister(
        JNIEnv *env, jclass cls, jlong conn, jstring locale, jstring icuDataDir)
{
    (void)cls; (void)locale; (void)icuDataDir;
    create_collation(env, CONN(conn)->db, "JSON", (void *)(intptr_t)MODE_UNICODE, collate_json);
    create_collation(env, CONN(conn)->db, "JSON_RAW", (void *)(intptr_t)MODE_CODEPOINT, collate_json);
    create_collation(env, CONN(conn)->db, "JSON_ASCII", (void *)(intptr_t)MODE_CODEPOINT, collate_json);
}

JNIEXPORT void JNICALL Java_com_couchbase_lite_storage_SQLiteRevCollator_nativeRegister(
        JNIEnv *env, jclass cls, jlong conn)
{
    (void)cls;
    create_collation(env, CONN(conn)->db, "REVID", NULL, collate_revid);
}

/* ---- SQLiteDatabase ---- */

JNIEXPORT jboolean JNICALL Java_com_couchbase_lite_internal_database_sqlite_SQLiteDatabase_nativeSupportEncryption(
        JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return JNI_FALSE;
}

/* ---- SQLiteConnection ---- */

#define CONN_FN(name) Java_com_couchbase_lite_internal_database_sqlite_SQLiteConnection_##name

/* SQLiteDatabase's open flags */
#define OPEN_READONLY 0x00000001
#define CREATE_IF_NECESSARY 0x10000000

JNIEXPORT jlong JNICALL CONN_FN(nativeOpen)(JNIEnv *env, jclass cls, jstring path, jint openFlags, jstring label,
                                            jboolean trace, jboolean profile)
{
    int flags, rc;
    const char *cpath;
    sqlite3 *db = NULL;
    conn_t *conn;
    (void)cls; (void)label; (void)trace; (void)profile;
    if (openFlags & CREATE_IF_NECESSARY)
        flags = SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE;
    else if (openFlags & OPEN_READONLY)
        flags = SQLITE_OPEN_READONLY;
    else
        flags = SQLITE_OPEN_READWRITE;
    cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL)
        return 0;
    rc = sqlite3_open_v2(cpath, &db, flags, NULL);
    if (rc != SQLITE_OK) {
        throw_db(env, db, rc, cpath);
        (*env)->ReleaseStringUTFChars(env, path, cpath);
        sqlite3_close(db);
        return 0;
    }
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    /* a writer briefly holding the lock is waited for; past this the callers see SQLiteDatabaseLockedException */
    sqlite3_busy_timeout(db, 2500);
    conn = calloc(1, sizeof *conn);
    if (conn == NULL) {
        sqlite3_close(db);
        throw_code(env, SQLITE_NOMEM, "out of memory");
        return 0;
    }
    conn->db = db;
    return (jlong)(intptr_t)conn;
}

JNIEXPORT void JNICALL CONN_FN(nativeClose)(JNIEnv *env, jclass cls, jlong connPtr)
{
    conn_t *conn = CONN(connPtr);
    (void)env; (void)cls;
    if (conn == NULL)
        return;
    sqlite3_close_v2(conn->db);
    free(conn);
}

JNIEXPORT jlong JNICALL CONN_FN(nativePrepareStatement)(JNIEnv *env, jclass cls, jlong connPtr, jstring sql)
{
    sqlite3 *db = CONN(connPtr)->db;
    sqlite3_stmt *stmt = NULL;
    const jchar *chars = (*env)->GetStringChars(env, sql, NULL);
    jsize len = (*env)->GetStringLength(env, sql);
    int rc;
    (void)cls;
    if (chars == NULL)
        return 0;
    rc = sqlite3_prepare16_v2(db, chars, len * 2, &stmt, NULL);
    (*env)->ReleaseStringChars(env, sql, chars);
    if (rc != SQLITE_OK) {
        const char *text = (*env)->GetStringUTFChars(env, sql, NULL);
        throw_db(env, db, rc, text);
        if (text != NULL)
            (*env)->ReleaseStringUTFChars(env, sql, text);
        return 0;
    }
    return (jlong)(intptr_t)stmt;
}

JNIEXPORT void JNICALL CONN_FN(nativeFinalizeStatement)(JNIEnv *env, jclass cls, jlong connPtr, jlong stmtPtr)
{
    (void)env; (void)cls; (void)connPtr;
    sqlite3_finalize(STMT(stmtPtr));
}

JNIEXPORT jint JNICALL CONN_FN(nativeGetParameterCount)(JNIEnv *env, jclass cls, jlong connPtr, jlong stmtPtr)
{
    (void)env; (void)cls; (void)connPtr;
    return sqlite3_bind_parameter_count(STMT(stmtPtr));
}

JNIEXPORT jboolean JNICALL CONN_FN(nativeIsReadOnly)(JNIEnv *env, jclass cls, jlong connPtr, jlong stmtPtr)
{
    (void)env; (void)cls; (void)connPtr;
    return sqlite3_stmt_readonly(STMT(stmtPtr)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL CONN_FN(nativeGetColumnCount)(JNIEnv *env, jclass cls, jlong connPtr, jlong stmtPtr)
{
    (void)env; (void)cls; (void)connPtr;
    return sqlite3_column_count(STMT(stmtPtr));
}

JNIEXPORT jstring JNICALL CONN_FN(nativeGetColumnName)(JNIEnv *env, jclass cls, jlong connPtr, jlong stmtPtr,
                                                       jint index)
{
    const jchar *name = sqlite3_column_name16(STMT(stmtPtr), index);
    jsize len = 0;
    (void)cls; (void)connPtr;
    if (name == NULL)
        return NULL;
    while (name[len] != 0)
        len++;
    return (*env)->NewString(env, name, len);
}

static void check_bind(JNIEnv *env, sqlite3_stmt *stmt, int rc)
{
    if (rc != SQLITE_OK)
        throw_db(env, sqlite3_db_handle(stmt), rc, NULL);
}

JNIEXPORT void JNICALL CONN_FN(nativeBindNull)(JNIEnv *env, jclass cls, jlong connPtr, jlong stmtPtr, jint index)
{
    (void)cls; (void)connPtr;
    check_bind(env, STMT(stmtPtr), sqlite3_bind_null(STMT(stmtPtr), index));
}

JNIEXPORT void JNICALL CONN_FN(nativeBindLong)(JNIEnv *env, jclass cls, jlong connPtr, jlong stmtPtr, jint index,
                                               jlong value)
{
    (void)cls; (void)connPtr;
    check_bind(env, STMT(stmtPtr), sqlite3_bind_int64(STMT(stmtPtr), index, value));
}

JNIEXPORT void JNICALL CONN_FN(nativeBindDouble)(JNIEnv *env, jclass cls, jlong connPtr, jlong stmtPtr, jint index,
                                                 jdouble value)
{
    (void)cls; (void)connPtr;
    check_bind(env, STMT(stmtPtr), sqlite3_bind_double(STMT(stmtPtr), index, value));
}

JNIEXPORT void JNICALL CONN_FN(nativeBindString)(JNIEnv *env, jclass cls, jlong connPtr, jlong stmtPtr, jint index,
                                                 jstring value)
{
    const jchar *chars = (*env)->GetStringChars(env, value, NULL);
    jsize len = (*env)->GetStringLength(env, value);
    int rc;
    (void)cls; (void)connPtr;
    if (chars == NULL)
        return;
    rc = sqlite3_bind_text16(STMT(stmtPtr), index, chars, len * 2, SQLITE_TRANSIENT);
    (*env)->ReleaseStringChars(env, value, chars);
    check_bind(env, STMT(stmtPtr), rc);
}

JNIEXPORT void JNICALL CONN_FN(nativeBindBlob)(JNIEnv *env, jclass cls, jlong connPtr, jlong stmtPtr, jint index,
                                               jbyteArray value)
{
    jsize len = (*env)->GetArrayLength(env, value);
    jbyte *bytes;
    int rc;
    (void)cls; (void)connPtr;
    if (len == 0) {
        check_bind(env, STMT(stmtPtr), sqlite3_bind_zeroblob(STMT(stmtPtr), index, 0));
        return;
    }
    bytes = (*env)->GetByteArrayElements(env, value, NULL);
    if (bytes == NULL)
        return;
    rc = sqlite3_bind_blob(STMT(stmtPtr), index, bytes, len, SQLITE_TRANSIENT);
    (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
    check_bind(env, STMT(stmtPtr), rc);
}

JNIEXPORT void JNICALL CONN_FN(nativeResetStatementAndClearBindings)(JNIEnv *env, jclass cls, jlong connPtr,
                                                                    jlong stmtPtr)
{
    (void)env; (void)cls; (void)connPtr;
    /* sqlite3_reset repeats the last step's error, which that step already threw */
    sqlite3_reset(STMT(stmtPtr));
    sqlite3_clear_bindings(STMT(stmtPtr));
}

JNIEXPORT void JNICALL CONN_FN(nativeExecute)(JNIEnv *env, jclass cls, jlong connPtr, jlong stmtPtr)
{
    (void)cls; (void)connPtr;
    step_all(env, STMT(stmtPtr));
}

JNIEXPORT jlong JNICALL CONN_FN(nativeExecuteForLong)(JNIEnv *env, jclass cls, jlong connPtr, jlong stmtPtr)
{
    (void)cls; (void)connPtr;
    if (!step_row(env, STMT(stmtPtr)))
        return -1;
    return sqlite3_column_count(STMT(stmtPtr)) > 0 ? sqlite3_column_int64(STMT(stmtPtr), 0) : -1;
}

JNIEXPORT jstring JNICALL CONN_FN(nativeExecuteForString)(JNIEnv *env, jclass cls, jlong connPtr, jlong stmtPtr)
{
    sqlite3_stmt *stmt = STMT(stmtPtr);
    const void *text;
    (void)cls; (void)connPtr;
    if (!step_row(env, stmt) || sqlite3_column_count(stmt) < 1)
        return NULL;
    text = sqlite3_column_text16(stmt, 0);
    return utf16_string(env, text, sqlite3_column_bytes16(stmt, 0));
}

JNIEXPORT jint JNICALL CONN_FN(nativeExecuteForChangedRowCount)(JNIEnv *env, jclass cls, jlong connPtr,
                                                               jlong stmtPtr)
{
    (void)cls;
    if (!step_all(env, STMT(stmtPtr)))
        return -1;
    return sqlite3_changes(CONN(connPtr)->db);
}

JNIEXPORT jlong JNICALL CONN_FN(nativeExecuteForLastInsertedRowId)(JNIEnv *env, jclass cls, jlong connPtr,
                                                                  jlong stmtPtr)
{
    sqlite3 *db = CONN(connPtr)->db;
    (void)cls;
    if (!step_all(env, STMT(stmtPtr)))
        return -1;
    /* nothing inserted (e.g. INSERT OR IGNORE) is -1, not an older row's id */
    return sqlite3_changes(db) > 0 ? sqlite3_last_insert_rowid(db) : -1;
}

JNIEXPORT jint JNICALL CONN_FN(nativeGetDbLookaside)(JNIEnv *env, jclass cls, jlong connPtr)
{
    int cur = 0, high = 0;
    (void)env; (void)cls;
    sqlite3_db_status(CONN(connPtr)->db, SQLITE_DBSTATUS_LOOKASIDE_USED, &cur, &high, 0);
    return cur;
}

static int progress_canceled(void *conn)
{
    return ((conn_t *)conn)->canceled;
}

JNIEXPORT void JNICALL CONN_FN(nativeCancel)(JNIEnv *env, jclass cls, jlong connPtr)
{
    (void)env; (void)cls;
    CONN(connPtr)->canceled = 1;
}

JNIEXPORT void JNICALL CONN_FN(nativeResetCancel)(JNIEnv *env, jclass cls, jlong connPtr, jboolean cancelable)
{
    conn_t *conn = CONN(connPtr);
    (void)env; (void)cls;
    conn->canceled = 0;
    if (cancelable)
        sqlite3_progress_handler(conn->db, 4, progress_canceled, conn);
    else
        sqlite3_progress_handler(conn->db, 0, NULL, NULL);
}

/* ---- SQLiteQueryCursor (statement handle only; column indexes from 0) ---- */

#define CURSOR_FN(name) Java_com_couchbase_lite_internal_database_sqlite_SQLiteQueryCursor_##name

JNIEXPORT jboolean JNICALL CURSOR_FN(nativeMoveToNext)(JNIEnv *env, jclass cls, jlong stmtPtr)
{
    (void)cls;
    return step(env, STMT(stmtPtr)) == SQLITE_ROW ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL CURSOR_FN(nativeIsAfterLast)(JNIEnv *env, jclass cls, jlong stmtPtr)
{
    (void)env; (void)cls;
    /* no current row */
    return sqlite3_data_count(STMT(stmtPtr)) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL CURSOR_FN(nativeGetString)(JNIEnv *env, jclass cls, jlong stmtPtr, jint index)
{
    const void *text = sqlite3_column_text16(STMT(stmtPtr), index);
    (void)cls;
    return utf16_string(env, text, sqlite3_column_bytes16(STMT(stmtPtr), index));
}

JNIEXPORT jint JNICALL CURSOR_FN(nativeGetInt)(JNIEnv *env, jclass cls, jlong stmtPtr, jint index)
{
    (void)env; (void)cls;
    return sqlite3_column_int(STMT(stmtPtr), index);
}

JNIEXPORT jlong JNICALL CURSOR_FN(nativeGetLong)(JNIEnv *env, jclass cls, jlong stmtPtr, jint index)
{
    (void)env; (void)cls;
    return sqlite3_column_int64(STMT(stmtPtr), index);
}

JNIEXPORT jdouble JNICALL CURSOR_FN(nativeGetDouble)(JNIEnv *env, jclass cls, jlong stmtPtr, jint index)
{
    (void)env; (void)cls;
    return sqlite3_column_double(STMT(stmtPtr), index);
}

JNIEXPORT jbyteArray JNICALL CURSOR_FN(nativeGetBlob)(JNIEnv *env, jclass cls, jlong stmtPtr, jint index)
{
    sqlite3_stmt *stmt = STMT(stmtPtr);
    const void *data;
    int len;
    jbyteArray array;
    (void)cls;
    if (sqlite3_column_type(stmt, index) == SQLITE_NULL)
        return NULL;
    data = sqlite3_column_blob(stmt, index);
    len = sqlite3_column_bytes(stmt, index);
    array = (*env)->NewByteArray(env, len);
    if (array != NULL && len > 0)
        (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *)data);
    return array;
}

JNIEXPORT jboolean JNICALL CURSOR_FN(nativeIsNull)(JNIEnv *env, jclass cls, jlong stmtPtr, jint index)
{
    (void)env; (void)cls;
    return sqlite3_column_type(STMT(stmtPtr), index) == SQLITE_NULL ? JNI_TRUE : JNI_FALSE;
}
