/*
 * libanalytics_native: hands the analytics sheet id, service-account e-mail and PEM private key to
 * AnalyticsSecretsNative. The values are compiled in from analytics_config.h, which build.sh writes
 * from the build settings (empty by default).
 */
#include <jni.h>

#include "analytics_config.h"

JNIEXPORT jstring JNICALL
Java_com_torlanex_trusttunnel_vpn_1plugin_AnalyticsSecretsNative_getClientEmail(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, ANALYTICS_CLIENT_EMAIL);
}

JNIEXPORT jstring JNICALL
Java_com_torlanex_trusttunnel_vpn_1plugin_AnalyticsSecretsNative_getPrivateKeyPem(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, ANALYTICS_PRIVATE_KEY_PEM);
}

JNIEXPORT jstring JNICALL
Java_com_torlanex_trusttunnel_vpn_1plugin_AnalyticsSecretsNative_getSheetId(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, ANALYTICS_SHEET_ID);
}

/* True only when all three values are set. */
JNIEXPORT jboolean JNICALL
Java_com_torlanex_trusttunnel_vpn_1plugin_AnalyticsSecretsNative_isConfigured(JNIEnv *env, jobject self) {
    return ANALYTICS_SHEET_ID[0] != '\0' && ANALYTICS_CLIENT_EMAIL[0] != '\0' && ANALYTICS_PRIVATE_KEY_PEM[0] != '\0';
}
