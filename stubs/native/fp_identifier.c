/*
 * Stand-in for the fingerprint matcher SDK behind
 * com.mellelor.biosmartserver.protocol.fingerprint.FP_Identifier: only the members the project
 * calls. Templates are 384 bytes (the identification request's 392-byte minimum less its 8-byte
 * header) and match by equal data (template_match.h).
 */
#include "template_match.h"

#define FP_TEMPLATE_SIZE 384

static int initialised = 0;

JNIEXPORT void JNICALL
Java_com_mellelor_biosmartserver_protocol_fingerprint_FP_1Identifier_fp_1init_1sdk(JNIEnv *env, jclass cls)
{
    initialised = 1;
}

JNIEXPORT jint JNICALL
Java_com_mellelor_biosmartserver_protocol_fingerprint_FP_1Identifier_fp_1identify(JNIEnv *env, jclass cls,
        jobject input, jobjectArray saved)
{
    return identify(env, initialised, input, saved);
}

JNIEXPORT jint JNICALL
Java_com_mellelor_biosmartserver_protocol_fingerprint_FP_1Identifier_getTemplateSize(JNIEnv *env, jclass cls)
{
    return FP_TEMPLATE_SIZE;
}
