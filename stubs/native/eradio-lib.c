// Stand-in for the app's native eradio-lib: Lp's values come from an environment variable or a Java system property, else an empty string.
#include <jni.h>
#include <stdlib.h>

/*
 * Returns the environment variable env_name when it is set and not empty, else the Java system
 * property prop_name when set, else "".
 */
static jstring read_setting(JNIEnv *env, const char *env_name, const char *prop_name)
{
    const char *value = getenv(env_name);
    if (value != NULL && value[0] != '\0') {
        return (*env)->NewStringUTF(env, value);
    }

    jclass system_class = (*env)->FindClass(env, "java/lang/System");
    if (system_class != NULL) {
        jmethodID get_property = (*env)->GetStaticMethodID(env, system_class, "getProperty",
                "(Ljava/lang/String;)Ljava/lang/String;");
        if (get_property != NULL) {
            jstring key = (*env)->NewStringUTF(env, prop_name);
            if (key != NULL) {
                jobject result = (*env)->CallStaticObjectMethod(env, system_class, get_property, key);
                (*env)->DeleteLocalRef(env, key);
                if ((*env)->ExceptionCheck(env)) {
                    (*env)->ExceptionClear(env);
                } else if (result != NULL) {
                    (*env)->DeleteLocalRef(env, system_class);
                    return (jstring) result;
                }
            }
        }
        (*env)->DeleteLocalRef(env, system_class);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_privera_khmereradio_utility_Lp_aa(JNIEnv *env, jobject self)
{
    (void) self;
    return read_setting(env, "ERADIO_API_BASE", "eradio.api.base");
}

JNIEXPORT jstring JNICALL
Java_com_privera_khmereradio_utility_Lp_bb(JNIEnv *env, jobject self)
{
    (void) self;
    return read_setting(env, "ERADIO_SECOND_VALUE", "eradio.second.value");
}
