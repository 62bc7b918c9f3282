/*
 * Stand-in for the CMCC SDK's native library (libcmcc_sdk), which can't be had: the natives that
 * NavSdk and CallBackObj reach. Setters keep their values and getters return them. StartSdk
 * connects to the NTRIP caster stand-in, whose host:port the system property cmcc.caster gives
 * (127.0.0.1:2101 by default), on the mount of the source node set (NODE1 and so on) with the
 * account set; SendGGA passes each sentence on; each chunk received goes to a CallBackObj's
 * rtcm(buffer, length, 2001). A login that the caster refuses goes to rtcm with no data and
 * status 1103. GetRtcmStatus is 1 while connected; stopSdk closes.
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

enum { FREQ, MOUNT, SERVER_IP, STR_EVN, USER, PWD, DEVICE_ID, EPOCH_USER, EPOCH_PWD, AKAS_ID, AKAS_KEY,
       AKAS_PRODUCT, AUTO_ID, FAC_DEVICE_ID, MF, MP, BRD, PRD_NAME, SLOTS };

static char *slots[SLOTS];
static int server_port, evn, rtcm_freq, grid_net_mode, coor_tran, eph_proto, source_node = 1, incremental,
    log_threshold, default_user;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;
static jobject callback_obj;
static jmethodID rtcm_method;
static int sock = -1, connected;
static long recv_count;
static unsigned char last_buf[4096];
static int last_len;

static void keep(JNIEnv *env, int slot, jstring value) {
    const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    pthread_mutex_lock(&lock);
    free(slots[slot]);
    slots[slot] = text ? strdup(text) : NULL;
    pthread_mutex_unlock(&lock);
    if (text) (*env)->ReleaseStringUTFChars(env, value, text);
}

static jstring give(JNIEnv *env, int slot) {
    return (*env)->NewStringUTF(env, slots[slot] ? slots[slot] : "");
}

#define J(name) Java_com_cmcc_sy_hap_nav_NativeJni_native_1##name
#define STR_GET(name, slot) JNIEXPORT jstring JNICALL J(name)(JNIEnv *e, jclass c) { return give(e, slot); }
#define INT_GET(name, var) JNIEXPORT jint JNICALL J(name)(JNIEnv *e, jclass c) { return var; }
#define STR_SET(name, slot) JNIEXPORT jint JNICALL J(name)(JNIEnv *e, jclass c, jstring s) { keep(e, slot, s); return 0; }
#define STR_SET_V(name, slot) JNIEXPORT void JNICALL J(name)(JNIEnv *e, jclass c, jstring s) { keep(e, slot, s); }
#define INT_SET(name, var) JNIEXPORT jint JNICALL J(name)(JNIEnv *e, jclass c, jint v) { var = v; return 0; }
#define INT_SET_V(name, var) JNIEXPORT void JNICALL J(name)(JNIEnv *e, jclass c, jint v) { var = v; }
#define PAIR_SET(name, a, b) JNIEXPORT jint JNICALL J(name)(JNIEnv *e, jclass c, jstring x, jstring y) { \
    keep(e, a, x); keep(e, b, y); return 0; }
#define TRIPLE_SET(name, a, b, d) JNIEXPORT jint JNICALL J(name)(JNIEnv *e, jclass c, jstring x, jstring y, jstring z) { \
    keep(e, a, x); keep(e, b, y); keep(e, d, z); return 0; }

STR_GET(GetFrequency, FREQ)
STR_GET(GetMountPoint, MOUNT)
STR_GET(GetServerIP, SERVER_IP)
STR_GET(GetUID, USER)
INT_GET(GetServerPort, server_port)
INT_GET(GetEvn, evn)
INT_GET(GetRtcmStatus, connected)
INT_GET(GetRtcmLength, last_len)
STR_SET_V(SetStrEvn, STR_EVN)
INT_SET_V(SetRtcmFreq, rtcm_freq)
INT_SET(SetGridNetMode, grid_net_mode)
INT_SET(SetCoorTran, coor_tran)
STR_SET(SetMountPoint, MOUNT)
PAIR_SET(SetRtcmUserEpoch, EPOCH_USER, EPOCH_PWD)
STR_SET(SetServerIP, SERVER_IP)
INT_SET(SetServerPort, server_port)
PAIR_SET(SetRtcmUserInfo, USER, PWD)
STR_SET(SetDeviceID, DEVICE_ID)
INT_SET(SetEphProto, eph_proto)
INT_SET(SetSourceNode, source_node)
TRIPLE_SET(SetAKASInfo, AKAS_ID, AKAS_KEY, AKAS_PRODUCT)
STR_SET(SetAutoID, AUTO_ID)
STR_SET_V(setFacDeviceID, FAC_DEVICE_ID)
TRIPLE_SET(SetEtprUserInfo, USER, PWD, DEVICE_ID)
INT_SET_V(setEvn, evn)
STR_SET_V(setMF, MF)
STR_SET_V(setMP, MP)
STR_SET_V(setBrd, BRD)
INT_SET_V(SetIncrementalService, incremental)
TRIPLE_SET(SetTimeUserInfo, USER, PWD, DEVICE_ID)
STR_SET_V(SetPrdName, PRD_NAME)
INT_SET_V(SetLogThreshold, log_threshold)

JNIEXPORT void JNICALL J(IsDefaultUser)(JNIEnv *e, jclass c, jboolean v) { default_user = v; }
JNIEXPORT void JNICALL J(SetEphCallback)(JNIEnv *e, jclass c, jobject cb) {}
JNIEXPORT jint JNICALL J(SendEphReq)(JNIEnv *e, jclass c, jstring s) { return 0; }
JNIEXPORT jint JNICALL J(SendEphRequest)(JNIEnv *e, jclass c, jint a, jint b) { return 0; }
JNIEXPORT jint JNICALL J(sendIonoRquest)(JNIEnv *e, jclass c, jstring s) { return 0; }
JNIEXPORT jstring JNICALL J(GetExpireDate)(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, ""); }
JNIEXPORT jstring JNICALL J(getSdkVersion)(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, "stand-in"); }
JNIEXPORT jlong JNICALL J(GetRecvCnt)(JNIEnv *e, jclass c) { return recv_count; }
JNIEXPORT void JNICALL Java_com_cmcc_sy_hap_nav_CallBackObj_printLog(JNIEnv *e, jclass c) {}

JNIEXPORT void JNICALL J(ClearAccount)(JNIEnv *e, jclass c) {
    for (int s = USER; s <= DEVICE_ID; s++) keep(e, s, NULL);
}

JNIEXPORT jbyteArray JNICALL J(GetAnsBuf)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&lock);
    jbyteArray out = (*e)->NewByteArray(e, last_len);
    (*e)->SetByteArrayRegion(e, out, 0, last_len, (jbyte *) last_buf);
    pthread_mutex_unlock(&lock);
    return out;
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
            pthread_mutex_lock(&lock);
            memcpy(last_buf, buf, len);
            last_len = len;
            recv_count += len;
            pthread_mutex_unlock(&lock);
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
    struct addrinfo hints = {0}, *res;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(address, colon + 1, &hints, &res) != 0) return -1;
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
    snprintf(account, sizeof(account), "%s:%s", slots[USER] ? slots[USER] : "", slots[PWD] ? slots[PWD] : "");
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
