/*
 * Native part of DeviceUtils (library "ed"): the register token of a device id.
 * The token is computed from the id and the app's package name, so the same id
 * gives the same token in this app and another id another token.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

/* FNV-1a over the bytes of text, going on from hash. */
static uint64_t fnv1a(uint64_t hash, const char *text) {
    for (; *text; text++) {
        hash ^= (unsigned char) *text;
        hash *= 1099511628211ULL;
    }
    return hash;
}

JNIEXPORT jstring JNICALL
Java_de_miralor_applike_utils_DeviceUtils_registerToken(JNIEnv *env, jclass type, jobject context, jstring id) {
    jclass contextClass = (*env)->GetObjectClass(env, context);
    jmethodID getPackageName = (*env)->GetMethodID(env, contextClass, "getPackageName", "()Ljava/lang/String;");
    jstring packageName = (jstring) (*env)->CallObjectMethod(env, context, getPackageName);

    const char *packageChars = (*env)->GetStringUTFChars(env, packageName, NULL);
    const char *idChars = (*env)->GetStringUTFChars(env, id, NULL);
    uint64_t first = fnv1a(fnv1a(fnv1a(14695981039346656037ULL, packageChars), ":"), idChars);
    uint64_t second = fnv1a(fnv1a(fnv1a(first, idChars), ":"), packageChars);
    (*env)->ReleaseStringUTFChars(env, id, idChars);
    (*env)->ReleaseStringUTFChars(env, packageName, packageChars);

    char token[33];
    snprintf(token, sizeof token, "%016llx%016llx", (unsigned long long) first, (unsigned long long) second);
    return (*env)->NewStringUTF(env, token);
}
