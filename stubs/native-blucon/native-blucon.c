/*
 * Stand-in for libnative-blucon.so, the reader's protocol library (a device driver that is not
 * available here). Written from its callers in service/BluConService.java; it speaks a plain
 * protocol of its own with the reader stand-in (stubs/device):
 *
 * reader -> phone (data characteristic notifications)
 *   cb 01 BB MM NN        wake-up: battery code BB, firmware MM.NN   -> command 81 01 (patch info)
 *   8b d9 <n bytes>       patch info: the bytes are the patch UID, the ASCII patch name follows
 *                         a 00 byte: 8b d9 <uid 8 bytes> 00 <name>     -> command 81 02 (reading)
 *   8b b0 HH LL SS AA AA  reading: glucose HHLL mg/dL, patch status SS (0 active, 1 not yet
 *                         started, 2 starting, 3 ended), sensor age AAAA minutes; an active
 *                         sensor's status is its remaining time of 20880 minutes, as the app
 *                         words it: "Ends In : 9 Days 12 Hrs"       -> command 81 03 (sleep)
 *   8b b1                 no new reading (getXGlucoseJNI gives -2)
 *   8b 1e CC              protocol error code CC (15: patch not found, position warning)
 *   8b 0e.., 8b de.., 8b df..   sensor type, sensor-not-supported and history packets: read by
 *                         the Java side, accepted here without a result. The reader sends the type
 *                         (8b 0e 01 TT TT TT) after the patch info; a 14-day sensor answers 81 02 with
 *                         history blocks 8b df BB NN <NN records: sensor minute 2 bytes, mg/dL 2
 *                         bytes>, newest first, the last block BB = 2a
 *   anything else, or a packet shorter than its kind needs: protocol error 3 (read error)
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int xglucose;
static int protocolError;
static int syncAll;
static char patchName[64] = "";
static char patchStatus[32] = "";
static char fwVersion[16] = "";

static void call_bytes(JNIEnv *env, jobject thiz, const char *name, const unsigned char *b, int n) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "([B)V");
    if (m == NULL) return;
    jbyteArray arr = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *) b);
    (*env)->CallVoidMethod(env, thiz, m, arr);
    (*env)->DeleteLocalRef(env, arr);
}

static void call_value(JNIEnv *env, jobject thiz, const char *name, const char *sig, jvalue v) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m == NULL) return;
    (*env)->CallVoidMethodA(env, thiz, m, &v);
}

static void command(JNIEnv *env, jobject thiz, unsigned char code) {
    unsigned char cmd[2] = {0x81, code};
    call_bytes(env, thiz, "sendResponseToBluConJNICallback", cmd, 2);
}

JNIEXPORT jint JNICALL
Java_com_ralrobex_linkblucon_service_BluConService_handleBLEMessageJNI(JNIEnv *env, jobject thiz, jbyteArray array, jint length) {
    unsigned char b[512];
    int n = length < (int) sizeof(b) ? length : (int) sizeof(b);
    jvalue v;
    (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *) b);
    xglucose = 0;
    protocolError = 0;
    if (n >= 5 && b[0] == 0xcb && b[1] == 0x01) {
        snprintf(fwVersion, sizeof(fwVersion), "%d.%d", b[3], b[4]);
        v.i = b[2];
        call_value(env, thiz, "updateBluConBatteryStatusJNICallback", "(I)V", v);
        command(env, thiz, 0x01);
    } else if (n >= 11 && b[0] == 0x8b && b[1] == 0xd9) {
        int len = n - 11 < (int) sizeof(patchName) - 1 ? n - 11 : (int) sizeof(patchName) - 1;
        memcpy(patchName, b + 11, len);
        patchName[len] = 0;
        call_bytes(env, thiz, "setPatchUidJNICallback", b + 2, 8);
        call_bytes(env, thiz, "setPatchInfoJNICallback", b + 2, 3);
        command(env, thiz, 0x02);
    } else if (n >= 7 && b[0] == 0x8b && b[1] == 0xb0) {
        static const char *status[] = {"ENDED", "NOT YET STARTED", "STARTING", "ENDED"};
        int left = 20880 - ((b[5] << 8) | b[6]);
        xglucose = (b[2] << 8) | b[3];
        if ((b[4] & 3) != 0 || left <= 0)
            strcpy(patchStatus, status[b[4] & 3]);
        else if (left >= 1440)
            snprintf(patchStatus, sizeof(patchStatus), "Ends In : %d Days %d Hrs", left / 1440, left % 1440 / 60);
        else
            snprintf(patchStatus, sizeof(patchStatus), "Ends In : %d Hrs %d Mins", left / 60, left % 60);
        v.z = JNI_FALSE;
        call_value(env, thiz, "sendMessageForDeviceJNICallback", "(Z)V", v);
        command(env, thiz, 0x03);
    } else if (n >= 2 && b[0] == 0x8b && b[1] == 0xb1) {
        xglucose = -2;
    } else if (n >= 3 && b[0] == 0x8b && b[1] == 0x1e) {
        protocolError = b[2];
        if (protocolError == 15) {
            v.z = JNI_TRUE;
            call_value(env, thiz, "sendMessageForDeviceJNICallback", "(Z)V", v);
        }
    } else if (n >= 2 && b[0] == 0x8b && (b[1] == 0x0e || b[1] == 0xde || b[1] == 0xdf)) {
        /* read on the Java side */
    } else {
        protocolError = 3;
    }
    return protocolError;
}

JNIEXPORT jint JNICALL
Java_com_ralrobex_linkblucon_service_BluConService_getXGlucoseJNI(JNIEnv *env, jobject thiz) {
    return xglucose;
}

JNIEXPORT jint JNICALL
Java_com_ralrobex_linkblucon_service_BluConService_getProtocolErrorJNI(JNIEnv *env, jobject thiz) {
    return protocolError;
}

JNIEXPORT jstring JNICALL
Java_com_ralrobex_linkblucon_service_BluConService_getPatchNameJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, patchName);
}

JNIEXPORT jstring JNICALL
Java_com_ralrobex_linkblucon_service_BluConService_getFwVersionJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, fwVersion);
}

JNIEXPORT jstring JNICALL
Java_com_ralrobex_linkblucon_service_BluConService_getPatchStatusJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, patchStatus);
}

JNIEXPORT jboolean JNICALL
Java_com_ralrobex_linkblucon_service_BluConService_setSyncAllJNI(JNIEnv *env, jclass cls, jboolean message) {
    syncAll = message;
    return JNI_TRUE;
}
