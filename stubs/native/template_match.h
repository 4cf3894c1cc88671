/*
 * Stand-in for the template matching of the readers' matcher SDKs (shared by fp_identifier.c and
 * pv_identifier.c). It matches a template by its bytes: a stored template matches when its data
 * equals the input's data. It works on the project's BioTemplate objects through JNI.
 */
#ifndef TEMPLATE_MATCH_H
#define TEMPLATE_MATCH_H

#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define NO_MATCH (-1)
#define NOT_INITIALISED (-2)

/* Returns the template's data as a new C buffer, or NULL; *length receives its size. */
static jbyte *template_data(JNIEnv *env, jobject template, jsize *length)
{
    jclass cls = (*env)->GetObjectClass(env, template);
    jmethodID get_data = (*env)->GetMethodID(env, cls, "getData", "()[B");
    jbyteArray data = (jbyteArray) (*env)->CallObjectMethod(env, template, get_data);
    (*env)->DeleteLocalRef(env, cls);
    if (data == NULL) {
        return NULL;
    }
    *length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *copy = (jbyte *) malloc(*length > 0 ? *length : 1);
    memcpy(copy, bytes, *length);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    (*env)->DeleteLocalRef(env, data);
    return copy;
}

/* Returns the user id of the first stored template whose data equals the input's, or NO_MATCH. */
static jint identify(JNIEnv *env, int initialised, jobject input, jobjectArray saved)
{
    if (!initialised) {
        return NOT_INITIALISED;
    }
    if (input == NULL || saved == NULL) {
        return NO_MATCH;
    }
    jsize input_length = 0;
    jbyte *input_data = template_data(env, input, &input_length);
    if (input_data == NULL) {
        return NO_MATCH;
    }
    jint result = NO_MATCH;
    jsize count = (*env)->GetArrayLength(env, saved);
    for (jsize i = 0; i < count && result == NO_MATCH; i++) {
        jobject template = (*env)->GetObjectArrayElement(env, saved, i);
        if (template == NULL) {
            continue;
        }
        jsize length = 0;
        jbyte *data = template_data(env, template, &length);
        if (data != NULL && length == input_length && memcmp(data, input_data, length) == 0) {
            jclass cls = (*env)->GetObjectClass(env, template);
            result = (*env)->CallIntMethod(env, template, (*env)->GetMethodID(env, cls, "getUserId", "()I"));
            (*env)->DeleteLocalRef(env, cls);
        }
        free(data);
        (*env)->DeleteLocalRef(env, template);
    }
    free(input_data);
    return result;
}

#endif
