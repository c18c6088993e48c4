/*
 * Stand-in for Adobe's native library nypl_adobe, which no registry serves. The device's
 * decryption is not rebuilt: nativeDecrypt always refuses with CONTENT_DECRYPT_ERROR (151).
 */
#include <jni.h>

JNIEXPORT jobject JNICALL
Java_org_readium_adobe_sdk_Adobe_nativeDecrypt(JNIEnv *env, jobject self, jstring root, jstring link,
                                               jstring encryption, jstring rights, jbyteArray data)
{
    jclass result = (*env)->FindClass(env, "org/readium/adobe/sdk/AdobeResult");
    jmethodID init = (*env)->GetMethodID(env, result, "<init>", "(ILjava/lang/Object;)V");
    return (*env)->NewObject(env, result, init, (jint) 151, NULL);
}
