/*
 * Stand-in for the native back end, which is not in this repository. Like it, this program embeds a
 * JVM, registers the five native callbacks of JDBCDataSource and drives one statement through the
 * bridge; the callbacks print one line each with what they receive.
 *
 * Usage: host CONFIG DSN USER PASSWORD TYPE START MAX SQL [JDBCTYPE:BINDTYPE:VALUE ...]
 * JDBCTYPE is a java.sql.Types number, BINDTYPE 0 input, 1 output, 2 both. The JVM's class path is
 * taken from the CLASSPATH environment variable.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static JNIEnv *env;

static void printString(FILE *out, jstring s)
{
    const char *c;
    if (s == NULL)
        return;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    fputs(c, out);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void printBytes(jbyteArray bytes)
{
    jbyte *b;
    if (bytes != NULL) {
        b = (*env)->GetByteArrayElements(env, bytes, NULL);
        fwrite(b, 1, (*env)->GetArrayLength(env, bytes), stdout);
        (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    }
    printf("\n");
}

static void check(void)
{
    jthrowable t = (*env)->ExceptionOccurred(env);
    jmethodID toString;
    if (t == NULL)
        return;
    (*env)->ExceptionClear(env);
    toString = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "toString", "()Ljava/lang/String;");
    printString(stderr, (jstring)(*env)->CallObjectMethod(env, t, toString));
    fprintf(stderr, "\n");
    exit(1);
}

static jstring str(const char *s)
{
    return (*env)->NewStringUTF(env, s);
}

static void JNICALL setColumnName(JNIEnv *e, jobject self, jlong ds, jint index, jstring name)
{
    printf("column %d: ", index);
    printString(stdout, name);
    printf("\n");
}

static void JNICALL setColumnValue(JNIEnv *e, jobject self, jlong ds, jint row, jint column, jint type, jstring value)
{
    printf("row %d column %d type %d: ", row, column, type);
    printString(stdout, value);
    printf("\n");
}

static void JNICALL setColumnBinValue(JNIEnv *e, jobject self, jlong ds, jint row, jint column, jint type, jbyteArray value)
{
    printf("row %d column %d type %d: ", row, column, type);
    printBytes(value);
}

static void JNICALL setNewParameterValue(JNIEnv *e, jobject self, jlong ds, jint index, jstring value)
{
    printf("parameter %d: ", index);
    printString(stdout, value);
    printf("\n");
}

static void JNICALL setNewParameterBinValue(JNIEnv *e, jobject self, jlong ds, jint index, jbyteArray value)
{
    printf("parameter %d: ", index);
    printBytes(value);
}

int main(int argc, char **argv)
{
    static char dataSource[1];
    static char classPath[8192];
    JNINativeMethod natives[] = {
        {"setColumnName", "(JILjava/lang/String;)V", (void *)setColumnName},
        {"setColumnValue", "(JIIILjava/lang/String;)V", (void *)setColumnValue},
        {"setColumnBinValue", "(JIII[B)V", (void *)setColumnBinValue},
        {"setNewParameterValue", "(JILjava/lang/String;)V", (void *)setNewParameterValue},
        {"setNewParameterBinValue", "(JI[B)V", (void *)setNewParameterBinValue}
    };
    JavaVM *jvm;
    JavaVMOption option;
    JavaVMInitArgs vmArgs;
    jclass cls, paramsClass;
    jobject ds, params;
    jmethodID addText, addBytes;
    jint type, result;
    int i;

    if (argc < 9) {
        fprintf(stderr, "usage: host CONFIG DSN USER PASSWORD TYPE START MAX SQL [JDBCTYPE:BINDTYPE:VALUE ...]\n");
        return 2;
    }
    setvbuf(stdout, NULL, _IOLBF, 0);
    snprintf(classPath, sizeof classPath, "-Djava.class.path=%s", getenv("CLASSPATH") ? getenv("CLASSPATH") : ".");
    option.optionString = classPath;
    vmArgs.version = JNI_VERSION_1_8;
    vmArgs.nOptions = 1;
    vmArgs.options = &option;
    vmArgs.ignoreUnrecognized = JNI_FALSE;
    if (JNI_CreateJavaVM(&jvm, (void **)&env, &vmArgs) != JNI_OK) {
        fprintf(stderr, "the JVM did not start\n");
        return 1;
    }

    cls = (*env)->FindClass(env, "JDBCDataSource");
    check();
    (*env)->RegisterNatives(env, cls, natives, 5);
    check();

    if (!(*env)->CallStaticBooleanMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "initJDBCEnvironment", "(Ljava/lang/String;)Z"), str(argv[1]))) {
        check();
        printString(stderr, (jstring)(*env)->CallStaticObjectMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "getInitErrorMessage", "()Ljava/lang/String;")));
        fprintf(stderr, "\n");
        return 1;
    }

    ds = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"), (jlong)(intptr_t)dataSource);
    check();
    (*env)->CallVoidMethod(env, ds, (*env)->GetMethodID(env, cls, "doConnect",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"), str(argv[2]), str(argv[3]), str(argv[4]));
    check();
    printf("DBMS: ");
    printString(stdout, (jstring)(*env)->CallObjectMethod(env, ds, (*env)->GetMethodID(env, cls, "getDBMSName", "()Ljava/lang/String;")));
    printf(" ");
    printString(stdout, (jstring)(*env)->CallObjectMethod(env, ds, (*env)->GetMethodID(env, cls, "getDBMSVersion", "()Ljava/lang/String;")));
    printf("\n");

    /* the parameters go into the object's paramsArray field, as the native back end puts them */
    params = (*env)->GetObjectField(env, ds, (*env)->GetFieldID(env, cls, "paramsArray", "LBoundParamArray;"));
    paramsClass = (*env)->FindClass(env, "BoundParamArray");
    addText = (*env)->GetMethodID(env, paramsClass, "addBoundParam", "(ZLjava/lang/String;IIIIZ)I");
    addBytes = (*env)->GetMethodID(env, paramsClass, "addBoundParam", "(Z[BIIIIZ)I");
    for (i = 9; i < argc; i++) {
        char *bind = strchr(argv[i], ':');
        char *value = bind ? strchr(bind + 1, ':') : NULL;
        jbyteArray bytes;
        if (value == NULL) {
            fprintf(stderr, "%s is not JDBCTYPE:BINDTYPE:VALUE\n", argv[i]);
            return 2;
        }
        value++;
        type = atoi(argv[i]);
        switch (type) {
        case -7: case 4: case 8: case 91: case 92: case 93: /* BIT, INTEGER, DOUBLE, DATE, TIME, TIMESTAMP */
            (*env)->CallIntMethod(env, params, addText, JNI_FALSE, str(value), type, atoi(bind + 1), 0, 0, JNI_FALSE);
            break;
        default:
            bytes = (*env)->NewByteArray(env, strlen(value));
            (*env)->SetByteArrayRegion(env, bytes, 0, strlen(value), (jbyte *)value);
            (*env)->CallIntMethod(env, params, addBytes, JNI_FALSE, bytes, type, atoi(bind + 1), 0, 0, JNI_FALSE);
        }
        check();
    }

    type = atoi(argv[5]);
    result = (*env)->CallIntMethod(env, ds, (*env)->GetMethodID(env, cls, "doExecute", "(Ljava/lang/String;III)I"),
        str(argv[8]), atoi(argv[6]), atoi(argv[7]), type);
    check();
    printf("result: %d\n", result);
    if (type == 0 || type == 4) {
        (*env)->CallVoidMethod(env, ds, (*env)->GetMethodID(env, cls, "doFetchAllRows", "()V"));
        check();
    }
    (*env)->CallVoidMethod(env, ds, (*env)->GetMethodID(env, cls, "doCommit", "()V"));
    check();
    (*env)->CallVoidMethod(env, ds, (*env)->GetMethodID(env, cls, "doDisConnect", "()V"));
    check();
    return 0;
}
