/*
 * Stand-in for libappupdate, the maker's native patcher, which no registry serves: it applies no
 * patch and returns non-zero (failure), so Patcher's failure path runs (the delta update is marked
 * failed and the next check takes the full one).
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_melsavio_appupdate_Patcher_patch(JNIEnv *env, jclass cls,
        jstring oldFilePath, jstring newFilePath, jstring patchFilePath)
{
    return -1;
}
