/*
 * Stand-in for the game's native engine (lib<NativeLibrary.Name>.so); it is not the engine.
 * It exports the natives of Jni and MainTask, logs each call with its arguments through
 * android.util.Log under one tag (all but the per-frame update), returns what lets the Java side
 * run, and keeps the frame loop going until the application exit event.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define LOG_TAG "FuseEngine"
#define CRYPT_KEY 0x5A

static volatile int sEnding = 0;
static unsigned char sMixCount = 0;

static void logCall(JNIEnv *env, const char *fmt, ...)
{
	va_list args;
	va_start(args, fmt);
	int size = vsnprintf(NULL, 0, fmt, args) + 1;
	va_end(args);
	char *text = malloc(size);
	va_start(args, fmt);
	vsnprintf(text, size, fmt, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, LOG_TAG);
	jstring message = (*env)->NewStringUTF(env, text);
	(*env)->CallStaticIntMethod(env, log, info, tag, message);
	(*env)->DeleteLocalRef(env, message);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
	free(text);
}

/* String.valueOf(value) as a C string the caller frees: "null" for null. */
static char *text(JNIEnv *env, jobject value)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jstring s = (jstring)(*env)->CallStaticObjectMethod(env, string, valueOf, value);
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, string);
	return copy;
}

JNIEXPORT jint JNICALL Java_com_lorvibex_fuse_Jni_OnCreate(JNIEnv *env, jclass c, jstring path, jstring encoding)
{
	char *p = text(env, path), *e = text(env, encoding);
	logCall(env, "OnCreate(%s,%s)", p, e);
	free(p);
	free(e);
	sEnding = 0;
	return 1;
}

JNIEXPORT jint JNICALL Java_com_lorvibex_fuse_Jni_OnEvent(JNIEnv *env, jclass c, jint receiver, jint type, jint action, jint param1, jint param2)
{
	if (receiver == 0 && type == 1) {
		struct timespec frame = { 0, 16 * 1000 * 1000 };
		nanosleep(&frame, NULL);
		return sEnding ? 0 : 1;
	}
	logCall(env, "OnEvent(%d,%d,%d,%d,%d)", receiver, type, action, param1, param2);
	if (receiver == 0 && type == 0)
		sEnding = 1;
	return 1;
}

JNIEXPORT jint JNICALL Java_com_lorvibex_fuse_Jni_OnEventMessage(JNIEnv *env, jclass c, jint receiver, jint type, jint action, jint param1, jstring param2)
{
	char *s = text(env, param2);
	logCall(env, "OnEventMessage(%d,%d,%d,%d,%s)", receiver, type, action, param1, s);
	free(s);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_lorvibex_fuse_Jni_OnEventMessage2(JNIEnv *env, jclass c, jint receiver, jint type, jint action, jstring param2, jstring param3)
{
	char *s2 = text(env, param2), *s3 = text(env, param3);
	logCall(env, "OnEventMessage2(%d,%d,%d,%s,%s)", receiver, type, action, s2, s3);
	free(s2);
	free(s3);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_lorvibex_fuse_Jni_OnEventMessage3(JNIEnv *env, jclass c, jint receiver, jint type, jint action, jint flags, jobject param2, jint size)
{
	char *s = text(env, param2);
	logCall(env, "OnEventMessage3(%d,%d,%d,%d,%s,%d)", receiver, type, action, flags, s, size);
	free(s);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_lorvibex_fuse_Jni_OnEventMessage4(JNIEnv *env, jclass c, jint receiver, jint type, jint action, jint flags, jstring param2, jbyteArray buffer)
{
	char *s = text(env, param2);
	int length = buffer != NULL ? (*env)->GetArrayLength(env, buffer) : -1;
	logCall(env, "OnEventMessage4(%d,%d,%d,%d,%s,%d bytes)", receiver, type, action, flags, s, length);
	free(s);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_lorvibex_fuse_Jni_OnDestroy(JNIEnv *env, jclass c)
{
	logCall(env, "OnDestroy()");
	return 0;
}

/* Fills the whole buffer with a pattern that changes from call to call. */
JNIEXPORT void JNICALL Java_com_lorvibex_fuse_Jni_AudioMix(JNIEnv *env, jclass c, jobject buffer, jint frames)
{
	unsigned char *data = (*env)->GetDirectBufferAddress(env, buffer);
	jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
	sMixCount++;
	for (jlong i = 0; i < capacity; i++)
		data[i] = (unsigned char)(sMixCount + i);
	logCall(env, "AudioMix(%d,%d)", frames, sMixCount);
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_Jni_Log(JNIEnv *env, jclass c, jstring value)
{
	char *s = text(env, value);
	logCall(env, "Log(%s)", s);
	free(s);
}

/* UTF-8 bytes of value, each XOR CRYPT_KEY; FuseDecrypt is its inverse. */
JNIEXPORT jbyteArray JNICALL Java_com_lorvibex_fuse_Jni_FuseEncrypt(JNIEnv *env, jclass c, jstring value)
{
	logCall(env, "FuseEncrypt()");
	jclass string = (*env)->GetObjectClass(env, value);
	jmethodID getBytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (jbyteArray)(*env)->CallObjectMethod(env, value, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	jsize length = (*env)->GetArrayLength(env, bytes);
	jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
	for (jsize i = 0; i < length; i++)
		data[i] ^= CRYPT_KEY;
	(*env)->ReleaseByteArrayElements(env, bytes, data, 0);
	return bytes;
}

JNIEXPORT jstring JNICALL Java_com_lorvibex_fuse_Jni_FuseDecrypt(JNIEnv *env, jclass c, jbyteArray value)
{
	logCall(env, "FuseDecrypt()");
	jsize length = (*env)->GetArrayLength(env, value);
	jbyteArray bytes = (*env)->NewByteArray(env, length);
	jbyte *data = malloc(length + 1);
	(*env)->GetByteArrayRegion(env, value, 0, length, data);
	for (jsize i = 0; i < length; i++)
		data[i] ^= CRYPT_KEY;
	(*env)->SetByteArrayRegion(env, bytes, 0, length, data);
	free(data);
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
	return (jstring)(*env)->NewObject(env, string, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnInit(JNIEnv *env, jclass c, jobject context, jobject main, jobject sensor, jobject utils, jobject sound, jobject egl)
{
	jobject objects[] = { context, main, sensor, utils, sound, egl };
	char *s[6];
	for (int i = 0; i < 6; i++)
		s[i] = text(env, objects[i]);
	logCall(env, "FuseOnInit(%s,%s,%s,%s,%s,%s)", s[0], s[1], s[2], s[3], s[4], s[5]);
	for (int i = 0; i < 6; i++)
		free(s[i]);
}

JNIEXPORT jboolean JNICALL Java_com_lorvibex_fuse_MainTask_processTouchpadAsPointer(JNIEnv *env, jclass c, jint instance, jobject root, jboolean join)
{
	char *s = text(env, root);
	logCall(env, "processTouchpadAsPointer(%d,%s,%d)", instance, s, join);
	free(s);
	return JNI_FALSE;
}
