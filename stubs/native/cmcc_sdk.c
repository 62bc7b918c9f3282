/*
 * Stand-in for the CMCC SDK's native library (libcmcc_sdk), which can't be had: only the natives
 * that the app's CMCC jobs reach through NavSdk and CallBackObj (JNI links a native on its first
 * call). StartSdk connects to the NTRIP caster stand-in, whose host:port for port selector 0 the
 * system property cmcc.caster gives (127.0.0.1:2101 by default; selector n is that port plus n),
 * on the mount of the source node set (NODE1 and so on). It signs in with the account set, or
 * with the device id and an empty password when no user is set. SendGGA passes each sentence on;
 * each chunk received goes to a CallBackObj's rtcm(buffer, length, 2001). A login that the caster
 * refuses goes to rtcm with no data and status 1103. GetRtcmStatus is 1 while connected; stopSdk
 * closes.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define STATUS_DATA 2001
#define STATUS_REFUSED 1103

enum { USER, PWD, DEVICE_ID, SLOTS };

static char *slots[SLOTS];
static int server_port, source_node = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;
static jobject callback_obj;
static jmethodID rtcm_method, log_method;
static int sock = -1, connected;
static long recv_count;

static void keep(JNIEnv *env, int slot, jstring value) {
    const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    pthread_mutex_lock(&lock);
    free(slots[slot]);
    slots[slot] = text ? strdup(text) : NULL;
    pthread_mutex_unlock(&lock);
    if (text) (*env)->ReleaseStringUTFChars(env, value, text);
}

#define J(name) Java_com_cmcc_sy_hap_nav_NativeJni_native_1##name
#define ACCOUNT_SET(name) JNIEXPORT jint JNICALL J(name)(JNIEnv *e, jclass c, jstring x, jstring y, jstring z) { \
    keep(e, USER, x); keep(e, PWD, y); keep(e, DEVICE_ID, z); return 0; }

/* The environment and the phone model: the caster stand-in asks for neither. */
JNIEXPORT void JNICALL J(setEvn)(JNIEnv *e, jclass c, jint v) {}
JNIEXPORT void JNICALL J(setMP)(JNIEnv *e, jclass c, jstring s) {}
ACCOUNT_SET(SetEtprUserInfo)
ACCOUNT_SET(SetTimeUserInfo)

JNIEXPORT jint JNICALL J(SetServerPort)(JNIEnv *e, jclass c, jint v) { server_port = v; return 0; }
JNIEXPORT jint JNICALL J(SetSourceNode)(JNIEnv *e, jclass c, jint v) { source_node = v; return 0; }
JNIEXPORT jint JNICALL J(GetRtcmStatus)(JNIEnv *e, jclass c) { return connected; }

JNIEXPORT jint JNICALL J(SetRtcmUserInfo)(JNIEnv *e, jclass c, jstring x, jstring y) {
    keep(e, USER, x);
    keep(e, PWD, y);
    return 0;
}

/* A device id sign-in takes the place of the account set before. */
JNIEXPORT jint JNICALL J(SetDeviceID)(JNIEnv *e, jclass c, jstring d) {
    keep(e, USER, NULL);
    keep(e, PWD, NULL);
    keep(e, DEVICE_ID, d);
    return 0;
}

/* Hands a line on the session to CallBackObj.offerLog, once StartSdk has made the object. */
JNIEXPORT void JNICALL Java_com_cmcc_sy_hap_nav_CallBackObj_printLog(JNIEnv *e, jclass c) {
    if (!callback_obj) return;
    char line[128];
    int n = snprintf(line, sizeof(line), "NODE%d %s, %ld bytes received\n", source_node,
                     connected ? "connected" : "not connected", recv_count);
    jbyteArray data = (*e)->NewByteArray(e, n);
    (*e)->SetByteArrayRegion(e, data, 0, n, (const jbyte *) line);
    (*e)->CallVoidMethod(e, callback_obj, log_method, data, n);
    (*e)->DeleteLocalRef(e, data);
}

static void base64(const char *in, char *out) {
    static const char *abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t n = strlen(in), o = 0;
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = (unsigned char) in[i] << 16 | (i + 1 < n ? (unsigned char) in[i + 1] << 8 : 0) |
                     (i + 2 < n ? (unsigned char) in[i + 2] : 0);
        out[o++] = abc[v >> 18 & 63];
        out[o++] = abc[v >> 12 & 63];
        out[o++] = i + 1 < n ? abc[v >> 6 & 63] : '=';
        out[o++] = i + 2 < n ? abc[v & 63] : '=';
    }
    out[o] = 0;
}

static void deliver(JNIEnv *env, const unsigned char *buf, int len, int status) {
    jbyteArray data = NULL;
    if (buf) {
        data = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, data, 0, len, (const jbyte *) buf);
    }
    (*env)->CallVoidMethod(env, callback_obj, rtcm_method, data, len, status);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (data) (*env)->DeleteLocalRef(env, data);
}

struct session { int fd; char request[512]; };

static void *run(void *arg) {
    struct session *s = arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    unsigned char buf[4096];
    char line[128];
    int n = 0;
    send(s->fd, s->request, strlen(s->request), 0);
    while (n < (int) sizeof(line) - 1 && recv(s->fd, line + n, 1, 0) == 1 && line[n] != '\n') n++;
    line[n] = 0;
    if (strncmp(line, "ICY 200 OK", 10) != 0) {
        deliver(env, NULL, 0, STATUS_REFUSED);
    } else {
        connected = 1;
        int len;
        while ((len = recv(s->fd, buf, sizeof(buf), 0)) > 0) {
            recv_count += len;
            deliver(env, buf, len, STATUS_DATA);
        }
    }
    pthread_mutex_lock(&lock);
    if (sock == s->fd) {
        sock = -1;
        connected = 0;
    }
    pthread_mutex_unlock(&lock);
    close(s->fd);
    free(s);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL J(stopSdk)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&lock);
    if (sock >= 0) shutdown(sock, SHUT_RDWR);
    sock = -1;
    connected = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL J(StartSdk)(JNIEnv *e, jclass c, jboolean debug) {
    J(stopSdk)(e, c);
    (*e)->GetJavaVM(e, &jvm);
    if (!callback_obj) {
        jclass cls = (*e)->FindClass(e, "com/cmcc/sy/hap/nav/CallBackObj");
        if (!cls) return -1;
        rtcm_method = (*e)->GetMethodID(e, cls, "rtcm", "([BII)V");
        log_method = (*e)->GetMethodID(e, cls, "offerLog", "([BI)V");
        callback_obj = (*e)->NewGlobalRef(e, (*e)->NewObject(e, cls, (*e)->GetMethodID(e, cls, "<init>", "()V")));
    }
    char address[256] = "127.0.0.1:2101";
    jclass system = (*e)->FindClass(e, "java/lang/System");
    jstring value = (*e)->CallStaticObjectMethod(e, system,
        (*e)->GetStaticMethodID(e, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
        (*e)->NewStringUTF(e, "cmcc.caster"));
    if (value) {
        const char *text = (*e)->GetStringUTFChars(e, value, NULL);
        snprintf(address, sizeof(address), "%s", text);
        (*e)->ReleaseStringUTFChars(e, value, text);
    }
    char *colon = strrchr(address, ':');
    if (!colon) return -1;
    *colon = 0;
    char port[16];
    snprintf(port, sizeof(port), "%d", atoi(colon + 1) + server_port);
    struct addrinfo hints = {0}, *res;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(address, port, &hints, &res) != 0) return -1;
    int fd = socket(res->ai_family, SOCK_STREAM, 0);
    int ok = fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen) == 0;
    freeaddrinfo(res);
    if (!ok) {
        if (fd >= 0) close(fd);
        return -1;
    }
    struct session *s = malloc(sizeof(*s));
    char account[256], auth[360];
    pthread_mutex_lock(&lock);
    int by_device = !slots[USER] || !*slots[USER];
    const char *user = by_device ? slots[DEVICE_ID] : slots[USER], *pwd = by_device ? NULL : slots[PWD];
    snprintf(account, sizeof(account), "%s:%s", user ? user : "", pwd ? pwd : "");
    base64(account, auth);
    snprintf(s->request, sizeof(s->request),
             "GET /NODE%d HTTP/1.0\r\nUser-Agent: NTRIP CmccStandIn\r\nAuthorization: Basic %s\r\n\r\n",
             source_node, auth);
    s->fd = sock = fd;
    pthread_mutex_unlock(&lock);
    pthread_t thread;
    pthread_create(&thread, NULL, run, s);
    pthread_detach(thread);
    return 0;
}

JNIEXPORT jint JNICALL J(SendGGA)(JNIEnv *e, jclass c, jstring gga) {
    const char *text = (*e)->GetStringUTFChars(e, gga, NULL);
    pthread_mutex_lock(&lock);
    int sent = connected && sock >= 0 ? (int) send(sock, text, strlen(text), MSG_NOSIGNAL) : -1;
    pthread_mutex_unlock(&lock);
    (*e)->ReleaseStringUTFChars(e, gga, text);
    return sent < 0 ? -1 : 0;
}
