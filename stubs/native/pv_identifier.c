/*
 * Stand-in for the palm-vein matcher SDK behind
 * com.mellelor.biosmartserver.protocol.palmvein.PV_Identifier: only the members the project calls.
 * Templates are 1024 bytes, unlike fingerprint ones, and match by equal data (template_match.h).
 */
#include "template_match.h"

#define PV_TEMPLATE_SIZE 1024

static int initialised = 0;

JNIEXPORT void JNICALL
Java_com_mellelor_biosmartserver_protocol_palmvein_PV_1Identifier_pv_1init_1sdk(JNIEnv *env, jclass cls)
{
    initialised = 1;
}

JNIEXPORT jint JNICALL
Java_com_mellelor_biosmartserver_protocol_palmvein_PV_1Identifier_pv_1identify(JNIEnv *env, jclass cls,
        jobject input, jobjectArray saved)
{
    return identify(env, initialised, input, saved);
}

JNIEXPORT jint JNICALL
Java_com_mellelor_biosmartserver_protocol_palmvein_PV_1Identifier_getTemplateSize(JNIEnv *env, jclass cls)
{
    return PV_TEMPLATE_SIZE;
}
