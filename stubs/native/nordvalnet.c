/* Stand-in for the native packet core (libnordvalnet behind NativeBridge): a table of sessions, no packet engine. */
#include <jni.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_SESSIONS 16
#define MAX_NAMESPACES 16
#define MAX_CONFIG (384 * 1024)
#define PACKET 32
#define FN(name) JNICALL Java_com_torsanex_app_transport_nativecore_NativeBridge_##name

/* NativeBridge's constants. */
enum { EGRESS_AWG = 1, EGRESS_NAIVE = 2 };
enum { RESTORE_WAIT = 0, RESTORE_COMMITTED = 1, RESTORE_STALE = 2, RESTORE_FAILED = -1 };
#define DEMAND_IDLE (-1LL)
#define DEMAND_UNAVAILABLE (-2LL)
#define START_ERROR_INVALID_ARGUMENT (-1LL)
#define START_ERROR_INVALID_CONFIG (-2LL)
#define START_ERROR_PROTECTOR (-3LL)
#define START_ERROR_ENGINE (-4LL)
#define START_ERROR_REGISTRY (-7LL)

/* The session id that statsV2 reports is the handle; the epoch grows with every egress change. */
typedef struct {
    jlong handle, handshake, rx, tx, epoch, revision, rules, naivePolls;
    int egress, naiveOnly, naiveBound;
} Session;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Session sessions[MAX_SESSIONS];
static jlong namespaces[MAX_NAMESPACES];
static jlong lastHandle, lastNamespace;
/* The AWG server (stub.nativecore.AwgPeer): silent since this monotonic millisecond, or -1 while it answers. */
static jlong silentSince = -1;

static jlong monotonicMillis(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

JNIEXPORT void JNICALL Java_stub_nativecore_AwgPeer_silentFor(JNIEnv *env, jclass type, jlong millis) {
    pthread_mutex_lock(&lock);
    silentSince = millis < 0 ? -1 : monotonicMillis() - millis;
    pthread_mutex_unlock(&lock);
}

static Session *find(jlong handle) {
    for (int i = 0; handle > 0 && i < MAX_SESSIONS; i++)
        if (sessions[i].handle == handle) return &sessions[i];
    return NULL;
}

static jlong *findNamespace(jlong id) {
    for (int i = 0; i < MAX_NAMESPACES; i++)
        if (namespaces[i] == id) return &namespaces[i];
    return NULL;
}

/* Copies a byte[] into a NUL-terminated buffer; NULL when missing, empty or too long. */
static char *copyBytes(JNIEnv *env, jbyteArray array, jsize *length) {
    if (array == NULL) return NULL;
    *length = (*env)->GetArrayLength(env, array);
    if (*length <= 0 || *length > MAX_CONFIG) return NULL;
    char *text = calloc(1, *length + 1);
    if (text) (*env)->GetByteArrayRegion(env, array, 0, *length, (jbyte *) text);
    return text;
}

/* The documents hold keys and credentials, so every copy is zeroed before it is freed. */
static void wipe(char *text, jsize length) {
    if (!text) return;
    memset(text, 0, length);
    free(text);
}

static long number(const char *text, const char *key) {
    const char *at = strstr(text, key);
    return at ? strtol(at + strlen(key), NULL, 10) : -1;
}

/* The address family of the "endpoint=host:port" line in awg_uapi, or -1 when there is none. */
static int endpointFamily(const char *text) {
    const char *uapi = strstr(text, "\"awg_uapi\":\"");
    const char *at = uapi ? strstr(uapi, "endpoint=") : NULL;
    if (!at) return -1;
    at += strlen("endpoint=");
    const char *end = *at == '[' ? strchr(++at, ']') : strchr(at, ':');
    char host[64] = {0};
    unsigned char address[16];
    if (!end || end - at >= (long) sizeof host) return -1;
    memcpy(host, at, end - at);
    long port = strtol(end + (*end == ']' ? 2 : 1), NULL, 10);
    if (port < 1 || port > 65535) return -1;
    if (inet_pton(AF_INET, host, address) == 1) return AF_INET;
    return inet_pton(AF_INET6, host, address) == 1 ? AF_INET6 : -1;
}

/* The number of route rules (one per escaped newline in "route_rules"); 0 in full mode. */
static jlong ruleCount(const char *text) {
    const char *at = strstr(text, "\"route_rules\":\"");
    jlong count = 0;
    for (at = at ? at + 15 : NULL; at && *at && *at != '"'; at++)
        if (*at == '\\') count += *++at == 'n';
    return count;
}

/* Opens the UDP socket the core would send AWG on, has the protector protect it, and closes it. */
static jlong protectSocket(JNIEnv *env, jobject protector, int family) {
    int fd = socket(family, SOCK_DGRAM, 0);
    if (fd < 0) return START_ERROR_ENGINE;
    jmethodID protect = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, protector), "protect", "(I)Z");
    jboolean ok = protect && (*env)->CallBooleanMethod(env, protector, protect, fd);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        ok = JNI_FALSE;
    }
    close(fd);
    return ok ? 0 : START_ERROR_PROTECTOR;
}

/* pathRegistry is 0 or an open DNS namespace. */
JNIEXPORT jlong FN(start)(JNIEnv *env, jclass type, jint egress, jbyteArray config, jobject protector,
                          jlong pathRegistry) {
    jsize length = 0;
    if (protector == NULL || (egress != EGRESS_AWG && egress != EGRESS_NAIVE)) return START_ERROR_INVALID_ARGUMENT;
    char *text = copyBytes(env, config, &length);
    if (!text) return START_ERROR_INVALID_ARGUMENT;
    long mtu = number(text, "\"mtu\":");
    int family = endpointFamily(text);
    int naiveOnly = strstr(text, "\"naive_only\":true") != NULL;
    int naiveBound = strstr(text, "\"naive_socks\":{") != NULL;
    jlong rules = ruleCount(text);
    int readable = strncmp(text, "{\"version\":1,", 13) == 0 && mtu >= 1280 && mtu <= 9000 && family > 0
            && (egress == EGRESS_AWG ? !naiveOnly : naiveBound);
    wipe(text, length);
    if (!readable) return START_ERROR_INVALID_CONFIG;
    pthread_mutex_lock(&lock);
    int registered = pathRegistry == 0 || (pathRegistry > 0 && findNamespace(pathRegistry));
    pthread_mutex_unlock(&lock);
    if (!registered) return START_ERROR_REGISTRY;
    jlong protectedResult = naiveOnly ? 0 : protectSocket(env, protector, family);
    if (protectedResult != 0) return protectedResult;
    pthread_mutex_lock(&lock);
    Session *session = NULL;
    for (int i = 0; i < MAX_SESSIONS && !session; i++)
        if (sessions[i].handle == 0) session = &sessions[i];
    jlong handle = START_ERROR_ENGINE;
    if (session) {
        memset(session, 0, sizeof *session);
        handle = session->handle = ++lastHandle;
        session->egress = egress;
        session->epoch = 1;
        session->naiveOnly = naiveOnly;
        session->naiveBound = naiveBound;
        session->rules = rules;
        session->handshake = egress == EGRESS_AWG ? time(NULL) : 0;
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT jboolean FN(stop)(JNIEnv *env, jclass type, jlong handle) {
    pthread_mutex_lock(&lock);
    Session *session = find(handle);
    if (session) memset(session, 0, sizeof *session);
    pthread_mutex_unlock(&lock);
    return session != NULL;
}

/* NAIVE needs a SOCKS binding, AWG a config that is not naive-only. */
JNIEXPORT jboolean FN(selectEgress)(JNIEnv *env, jclass type, jlong handle, jint egress) {
    pthread_mutex_lock(&lock);
    Session *session = find(handle);
    int ok = session && (egress == EGRESS_AWG ? !session->naiveOnly : egress == EGRESS_NAIVE && session->naiveBound);
    if (ok && session->egress != egress) {
        session->egress = egress;
        session->epoch++;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

/* Takes a policy update ({"version":1,"revision":N,...}) unless it is older than the applied one. */
JNIEXPORT jboolean FN(updatePolicy)(JNIEnv *env, jclass type, jlong handle, jbyteArray policy) {
    jsize length = 0;
    char *text = copyBytes(env, policy, &length);
    long revision = text && strncmp(text, "{\"version\":1,", 13) == 0 ? number(text, "\"revision\":") : -1;
    jlong rules = text ? ruleCount(text) : 0;
    wipe(text, length);
    pthread_mutex_lock(&lock);
    Session *session = find(handle);
    int ok = session && revision >= session->revision;
    if (ok) {
        session->revision = revision;
        session->rules = rules;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jstring FN(version)(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, "stand-in 1");
}

/* One poll counts as one keepalive each way; an AWG egress renews its handshake while the server answers. */
static void poll(jlong handle, jlong out[7]) {
    memset(out, 0, 7 * sizeof out[0]);
    pthread_mutex_lock(&lock);
    Session *session = find(handle);
    if (session) {
        int silent = session->egress == EGRESS_AWG && silentSince >= 0;
        session->rx += silent ? 0 : PACKET;
        session->tx += PACKET;
        if (session->egress == EGRESS_AWG && !silent) session->handshake = time(NULL);
        else if (session->egress != EGRESS_AWG) session->naivePolls++;
        jlong values[7] = {1, session->handshake, session->rx, session->tx, session->egress, session->epoch,
                           session->handle};
        memcpy(out, values, sizeof values);
    }
    pthread_mutex_unlock(&lock);
}

static jlongArray longs(JNIEnv *env, const jlong *values, jsize count) {
    jlongArray array = (*env)->NewLongArray(env, count);
    if (array) (*env)->SetLongArrayRegion(env, array, 0, count, values);
    return array;
}

JNIEXPORT jlongArray FN(stats)(JNIEnv *env, jclass type, jlong handle) {
    jlong values[7];
    poll(handle, values);
    return longs(env, values, 4);
}

JNIEXPORT jlongArray FN(statsV2)(JNIEnv *env, jclass type, jlong handle) {
    jlong values[7];
    poll(handle, values);
    return longs(env, values, 7);
}

/* slot is the epoch the caller saw; a restore from any other epoch, or with AWG already on, is stale;
   while the AWG server is silent it waits. */
JNIEXPORT jint FN(restoreAWG)(JNIEnv *env, jclass type, jlong handle, jlong slot) {
    pthread_mutex_lock(&lock);
    Session *session = find(handle);
    int result = !session || session->naiveOnly ? RESTORE_FAILED
            : slot != session->epoch || session->egress == EGRESS_AWG ? RESTORE_STALE
            : silentSince >= 0 ? RESTORE_WAIT : RESTORE_COMMITTED;
    if (result == RESTORE_COMMITTED) {
        session->egress = EGRESS_AWG;
        session->epoch++;
        session->handshake = time(NULL);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* Takes {"version":1,"port":N,"username":...,"password":...} from NativeConfigEncoder.encodeNaiveBinding. */
JNIEXPORT jboolean FN(bindNaive)(JNIEnv *env, jclass type, jlong handle, jbyteArray endpoint) {
    jsize length = 0;
    char *text = copyBytes(env, endpoint, &length);
    long port = text && strncmp(text, "{\"version\":1,", 13) == 0 ? number(text, "\"port\":") : -1;
    wipe(text, length);
    pthread_mutex_lock(&lock);
    Session *session = find(handle);
    int ok = session && port >= 1024 && port <= 65535;
    if (ok) session->naiveBound = 1;
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean FN(unbindNaive)(JNIEnv *env, jclass type, jlong handle) {
    pthread_mutex_lock(&lock);
    Session *session = find(handle);
    int ok = session && session->naiveBound;
    if (ok) session->naiveBound = 0;
    pthread_mutex_unlock(&lock);
    return ok;
}

/* An answering server answers every AWG packet at once; a silent one leaves demand waiting since it fell silent. */
JNIEXPORT jlong FN(awgDemandMillis)(JNIEnv *env, jclass type, jlong handle, jlong nowMillis) {
    pthread_mutex_lock(&lock);
    Session *session = find(handle);
    jlong demand = !session || session->egress != EGRESS_AWG ? DEMAND_UNAVAILABLE
            : silentSince < 0 ? DEMAND_IDLE : monotonicMillis() - silentSince;
    pthread_mutex_unlock(&lock);
    return demand;
}

/* PathDiagnostics' layout: schema 1, egress NAIVE, epoch, session, then 26 counters; path is the epoch. */
JNIEXPORT jlongArray FN(pathStats)(JNIEnv *env, jclass type, jlong handle, jlong path) {
    jlong values[30] = {1, EGRESS_NAIVE, path, handle};
    pthread_mutex_lock(&lock);
    Session *session = find(handle);
    int ok = session && session->egress == EGRESS_NAIVE && session->epoch == path;
    if (ok) {
        jlong polls = session->naivePolls;
        values[4 + 0] = polls;               /* pathTunRead */
        values[4 + 2] = polls;               /* pathTunWritten */
        values[4 + 5] = 1;                   /* pathTcp4Attempt: the SOCKS connection */
        values[4 + 7] = 1;                   /* pathTcp4Ok */
        values[4 + 12] = polls * PACKET;     /* pathTcpRx */
        values[4 + 13] = polls * PACKET;     /* pathTcpTx */
        values[4 + 21] = polls * PACKET * 2; /* pathTunBytes */
    }
    pthread_mutex_unlock(&lock);
    return ok ? longs(env, values, 30) : NULL;
}

/* Returns a namespace id > 0, or 0 when all are in use. */
JNIEXPORT jlong FN(createDnsNamespace)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jlong *slot = findNamespace(0);
    jlong id = slot ? (*slot = ++lastNamespace) : 0;
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT jboolean FN(closeDnsNamespace)(JNIEnv *env, jclass type, jlong id) {
    pthread_mutex_lock(&lock);
    jlong *open = id > 0 ? findNamespace(id) : NULL;
    if (open) *open = 0;
    pthread_mutex_unlock(&lock);
    return open != NULL;
}

/* Sessions that route by a catalogue add " policy=<revision>/<rules>"; full mode adds nothing. */
JNIEXPORT jstring FN(debugSnapshot)(JNIEnv *env, jclass type) {
    char text[64 + MAX_SESSIONS * 48];
    int count = 0, open = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_SESSIONS; i++) count += sessions[i].handle != 0;
    for (int i = 0; i < MAX_NAMESPACES; i++) open += namespaces[i] != 0;
    int used = snprintf(text, sizeof text, "sessions=%d dnsNamespaces=%d", count, open);
    for (int i = 0; i < MAX_SESSIONS; i++)
        if (sessions[i].handle != 0 && (sessions[i].rules > 0 || sessions[i].revision > 0))
            used += snprintf(text + used, sizeof text - used, " policy=%lld/%lld",
                             (long long) sessions[i].revision, (long long) sessions[i].rules);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}
