/* Stand-in for the proprietary log detector (liblogdetection.so): the natives of
 * ee.almemex.jni.JniLogDetection worked from their inputs. It finds no log by itself; a log asked
 * for at a point is a circle there with the scan radius; refining returns the logs it is given;
 * progress ends at 100. */
#include <jni.h>

static int progress;

#define FN(ret, name) JNIEXPORT ret JNICALL Java_ee_almemex_jni_JniLogDetection_##name

FN(jboolean, setLogImageBuffer)(JNIEnv *env, jobject self, jint w, jint h) {
    progress = 0;
    return JNI_TRUE;
}

FN(jint, detectLogs)(JNIEnv *env, jobject self, jint segments, jlong image, jobject logs) {
    progress = 100;
    return 0;
}

FN(jobject, detectLogAt)(JNIEnv *env, jobject self, jlong image, jint x, jint y, jdouble radius,
                         jdouble theta, jdouble psi) {
    jclass c = (*env)->FindClass(env, "ee/almemex/models/Circle");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(DDD)V");
    return (*env)->NewObject(env, c, init, (jdouble) x, (jdouble) y, radius);
}

FN(jint, getLogProgressAndSetSuspended)(JNIEnv *env, jobject self, jboolean suspend, jboolean reset) {
    if (reset) progress = 0;
    return progress;
}

FN(void, cancelLogDetect)(JNIEnv *env, jobject self) {}

FN(void, cleanLogs)(JNIEnv *env, jobject self) {}

FN(jobject, postRefineIncircle)(JNIEnv *env, jobject self, jlong image, jobject logs) {
    jclass c = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(Ljava/util/Collection;)V");
    return (*env)->NewObject(env, c, init, logs);
}

FN(jint, getLogDetectProgress)(JNIEnv *env, jobject self, jboolean endAfter) {
    return progress;
}
