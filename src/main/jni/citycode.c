/* libcitycode: reads phone_city.bin (format 1.0.0) through CityNumService.ReadByte. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define LINE_MAX_LEN 512

static int data_version[3];
static jmethodID read_byte;

/* Reads the line at pos into out, CR LF cut off; returns its length with CR LF, 0 at the end or on error. */
static int read_line(JNIEnv *env, jobject thiz, jbyteArray buf, int pos, char *out)
{
	jint len;
	if (read_byte == NULL)
		read_byte = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz),
				"ReadByte", "([BILjava/lang/String;)I");
	len = (*env)->CallIntMethod(env, thiz, read_byte, buf, pos, NULL);
	if ((*env)->ExceptionCheck(env) || len < 2)
		return 0;
	(*env)->GetByteArrayRegion(env, buf, 0, len - 2, (jbyte *) out);
	out[len - 2] = '\0';
	return len;
}

JNIEXPORT jboolean JNICALL Java_com_lenovo_citynum_CityNumService_init(JNIEnv *env, jobject thiz)
{
	char line[LINE_MAX_LEN];
	int format[3];
	jbyteArray buf = (*env)->NewByteArray(env, LINE_MAX_LEN);
	memset(data_version, 0, sizeof(data_version));
	if (!read_line(env, thiz, buf, 0, line)
			|| sscanf(line, "%d.%d.%d %d.%d.%d", &format[0], &format[1], &format[2],
				&data_version[0], &data_version[1], &data_version[2]) != 6)
		return JNI_FALSE;
	return format[0] == 1 && format[1] == 0 && format[2] == 0;
}

JNIEXPORT jint JNICALL Java_com_lenovo_citynum_CityNumService_getDataVersion(JNIEnv *env, jobject thiz, jint k)
{
	return data_version[k];
}

JNIEXPORT jstring JNICALL Java_com_lenovo_citynum_CityNumService_getLocName(JNIEnv *env, jobject thiz, jstring number)
{
	char line[LINE_MAX_LEN];
	const char *num, *space;
	jstring name = NULL;
	jbyteArray buf;
	int pos, len;

	if (number == NULL) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "number");
		return NULL;
	}
	buf = (*env)->NewByteArray(env, LINE_MAX_LEN);
	num = (*env)->GetStringUTFChars(env, number, NULL);
	pos = read_line(env, thiz, buf, 0, line);
	while (pos > 0 && (len = read_line(env, thiz, buf, pos, line)) > 0) {
		pos += len;
		space = strchr(line, ' ');
		if (space != NULL && strncmp(num, line, space - line) == 0) {
			name = (*env)->NewStringUTF(env, space + 1);
			break;
		}
	}
	(*env)->ReleaseStringUTFChars(env, number, num);
	return name;
}
