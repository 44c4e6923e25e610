/*
 * libDashcam: JNI glue between the Java classes WebcamUvcLib and
 * VideoRecorder and libuvc. One camera (index 0) and one recording at a time,
 * so all state is static here.
 */
#include <jni.h>
#include <libuvc/libuvc.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include "avi.h"

static uvc_context_t *ctx;
static uvc_device_t *dev;
static uvc_device_handle_t *devh;

/* the running stream; streaming is guarded by frame_lock */
static int streaming, stream_width, stream_height;
static enum uvc_frame_format stream_format;

/* copy of the newest frame, written on libuvc's streaming thread */
static pthread_mutex_t frame_lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char *frame_data;
static size_t frame_len, frame_cap;

/* byte[] behind the two Java jpeg ByteBuffers, filled alternately */
static jbyteArray jpeg_arrays[2];
static int next_array;

static void frame_callback(uvc_frame_t *frame, void *user)
{
	pthread_mutex_lock(&frame_lock);
	if (frame->data_bytes > frame_cap) {
		unsigned char *p = realloc(frame_data, frame->data_bytes);

		if (p) {
			frame_data = p;
			frame_cap = frame->data_bytes;
		}
	}
	if (frame->data_bytes <= frame_cap) {
		memcpy(frame_data, frame->data, frame->data_bytes);
		frame_len = frame->data_bytes;
	}
	pthread_mutex_unlock(&frame_lock);

	if (frame->frame_format == UVC_FRAME_FORMAT_MJPEG)
		avi_add_frame(frame->data, frame->data_bytes);
}

static uvc_device_handle_t *handle(jint index)
{
	return index == 0 ? devh : NULL;
}

static void set_streaming(int on)
{
	pthread_mutex_lock(&frame_lock);
	streaming = on;
	if (!on)
		frame_len = 0;
	pthread_mutex_unlock(&frame_lock);
}

static void stop_stream(void)
{
	if (!streaming)
		return;
	set_streaming(0);
	uvc_stop_streaming(devh);
}

static void release_arrays(JNIEnv *env)
{
	int i;

	for (i = 0; i < 2; i++) {
		if (jpeg_arrays[i])
			(*env)->DeleteGlobalRef(env, jpeg_arrays[i]);
		jpeg_arrays[i] = NULL;
	}
}

/* byte[] of a heap ByteBuffer, or NULL (exception cleared) */
static jbyteArray buffer_array(JNIEnv *env, jobject buf)
{
	jclass cls;
	jmethodID array;
	jobject arr;

	if (!buf)
		return NULL;
	cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
	array = (*env)->GetMethodID(env, cls, "array", "()[B");
	arr = (*env)->CallObjectMethod(env, buf, array);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	return arr;
}

static enum uvc_frame_format frame_format_of(const uvc_format_desc_t *f)
{
	if (f->bDescriptorSubtype == UVC_VS_FORMAT_MJPEG)
		return UVC_FRAME_FORMAT_MJPEG;
	if (f->bDescriptorSubtype == UVC_VS_FORMAT_UNCOMPRESSED &&
	    !memcmp(f->guidFormat, "YUY2", 4))
		return UVC_FRAME_FORMAT_YUYV;
	return UVC_FRAME_FORMAT_UNKNOWN;
}

static void close_camera(JNIEnv *env)
{
	stop_stream();
	avi_close();
	uvc_close(devh);
	uvc_unref_device(dev);
	devh = NULL;
	dev = NULL;
	release_arrays(env);
}

JNIEXPORT jint JNICALL
Java_com_obranex_dashcam_WebcamUvcLib_libuvcinit(JNIEnv *env, jobject obj)
{
	int ret;

	if (ctx)
		return 0;
	ret = uvc_init(&ctx, NULL);
	if (ret < 0)
		ctx = NULL;
	return ret;
}

JNIEXPORT jint JNICALL
Java_com_obranex_dashcam_WebcamUvcLib_libuvcopen(JNIEnv *env, jobject obj,
		jint fd, jint vid, jint pid, jstring usbfs)
{
	int ret;

	if (!ctx && Java_com_obranex_dashcam_WebcamUvcLib_libuvcinit(env, obj) < 0)
		return UVC_ERROR_OTHER;
	if (devh)
		close_camera(env);
	ret = uvc_find_device(ctx, &dev, vid, pid, NULL);
	if (ret < 0) {
		dev = NULL;
		return ret;
	}
	ret = uvc_open(dev, &devh);
	if (ret < 0) {
		uvc_unref_device(dev);
		dev = NULL;
		devh = NULL;
		return ret;
	}
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_obranex_dashcam_WebcamUvcLib_libuvcclose(JNIEnv *env, jobject obj,
		jint index)
{
	if (!handle(index))
		return UVC_ERROR_INVALID_PARAM;
	close_camera(env);
	return 0;
}

/* rows of {width, height, default frame interval (100 ns), frame format} */
JNIEXPORT jobjectArray JNICALL
Java_com_obranex_dashcam_WebcamUvcLib_getsupporteformats(JNIEnv *env,
		jobject obj, jint index)
{
	uvc_device_handle_t *h = handle(index);
	const uvc_format_desc_t *f;
	const uvc_frame_desc_t *fr;
	jobjectArray rows;
	int n = 0;

	if (!h)
		return NULL;
	for (f = uvc_get_format_descs(h); f; f = f->next)
		for (fr = f->frame_descs; fr; fr = fr->next)
			n++;
	rows = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[I"), NULL);
	if (!rows)
		return NULL;
	n = 0;
	for (f = uvc_get_format_descs(h); f; f = f->next) {
		for (fr = f->frame_descs; fr; fr = fr->next) {
			jint v[4] = { fr->wWidth, fr->wHeight,
				      fr->dwDefaultFrameInterval, frame_format_of(f) };
			jintArray row = (*env)->NewIntArray(env, 4);

			if (!row)
				return NULL;
			(*env)->SetIntArrayRegion(env, row, 0, 4, v);
			(*env)->SetObjectArrayElement(env, rows, n++, row);
			(*env)->DeleteLocalRef(env, row);
		}
	}
	return rows;
}

JNIEXPORT jint JNICALL
Java_com_obranex_dashcam_WebcamUvcLib_libuvcstart(JNIEnv *env, jobject obj,
		jint index, jint width, jint height, jint fps, jint format)
{
	uvc_stream_ctrl_t ctrl;
	int ret;

	if (!handle(index))
		return UVC_ERROR_INVALID_PARAM;
	stop_stream();
	ret = uvc_get_stream_ctrl_format_size(devh, &ctrl, format, width, height, fps);
	if (ret < 0)
		return ret;
	stream_width = width;
	stream_height = height;
	stream_format = format;
	ret = uvc_start_streaming(devh, &ctrl, frame_callback, NULL, 0);
	if (ret < 0)
		return ret;
	set_streaming(1);
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_obranex_dashcam_WebcamUvcLib_setjpegbuffer(JNIEnv *env, jobject obj,
		jint index, jobject b1, jobject b2)
{
	jbyteArray a1, a2;

	release_arrays(env);
	a1 = buffer_array(env, b1);
	a2 = buffer_array(env, b2);
	if (!a1 || !a2)
		return -1;
	jpeg_arrays[0] = (*env)->NewGlobalRef(env, a1);
	jpeg_arrays[1] = (*env)->NewGlobalRef(env, a2);
	return 0;
}

/* copies the newest frame into array 1 or 2 and returns {which, length} */
JNIEXPORT jintArray JNICALL
Java_com_obranex_dashcam_WebcamUvcLib_lockgetcurrentjpegbuffer(JNIEnv *env,
		jobject obj, jint index)
{
	jint res[2] = { next_array + 1, 0 };
	jbyteArray arr = jpeg_arrays[next_array];
	jintArray out;

	if (!handle(index))
		return NULL;
	pthread_mutex_lock(&frame_lock);
	if (!streaming) {
		pthread_mutex_unlock(&frame_lock);
		return NULL;
	}
	if (arr && frame_len) {
		jsize n = (*env)->GetArrayLength(env, arr);

		if ((size_t)n > frame_len)
			n = frame_len;
		(*env)->SetByteArrayRegion(env, arr, 0, n, (jbyte *)frame_data);
		res[1] = n;
	}
	pthread_mutex_unlock(&frame_lock);
	next_array ^= 1;

	out = (*env)->NewIntArray(env, 2);
	if (out)
		(*env)->SetIntArrayRegion(env, out, 0, 2, res);
	return out;
}

JNIEXPORT jint JNICALL
Java_com_obranex_dashcam_WebcamUvcLib_unlockcurrentjpegbuffer(JNIEnv *env,
		jobject obj, jint index, jint which)
{
	return 0;
}

static int clamp(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* BT.601 limited range YUV to opaque ARGB */
static jint yuv_to_argb(int y, int u, int v)
{
	int c = 298 * (y - 16) + 128, d = u - 128, e = v - 128;
	int r = clamp((c + 409 * e) >> 8);
	int g = clamp((c - 100 * d - 208 * e) >> 8);
	int b = clamp((c + 516 * d) >> 8);

	return (jint)(0xff000000u | r << 16 | g << 8 | b);
}

/* YUYV (Y0 U Y1 V) from a heap ByteBuffer into bitmap via setPixels() */
JNIEXPORT jint JNICALL
Java_com_obranex_dashcam_WebcamUvcLib_yuv422rgb8888(JNIEnv *env, jobject obj,
		jobject buffer, jint length, jobject bitmap, jint width, jint height)
{
	jbyteArray arr;
	jbyte *yuv;
	jint *px;
	jintArray pixels;
	jmethodID set_pixels;
	int i, n, count, total;

	if (!bitmap || width <= 0 || height <= 0 || width > 16384 || height > 16384)
		return -1;
	arr = buffer_array(env, buffer);
	if (!arr)
		return -1;
	n = (*env)->GetArrayLength(env, arr);
	if (length < n)
		n = length;
	total = width * height;
	count = n > 0 ? n / 4 * 2 : 0;	/* whole Y0 U Y1 V groups only */
	if (count > total)
		count = total;

	px = malloc(total * sizeof(*px));
	if (!px)
		return -1;
	yuv = (*env)->GetByteArrayElements(env, arr, NULL);
	if (!yuv) {
		free(px);
		return -1;
	}
	for (i = 0; i < count; i++) {
		const unsigned char *q = (unsigned char *)yuv + (i & ~1) * 2;

		px[i] = yuv_to_argb(((unsigned char *)yuv)[i * 2], q[1], q[3]);
	}
	for (; i < total; i++)
		px[i] = (jint)0xff000000u;
	(*env)->ReleaseByteArrayElements(env, arr, yuv, JNI_ABORT);

	pixels = (*env)->NewIntArray(env, total);
	if (!pixels) {
		free(px);
		return -1;
	}
	(*env)->SetIntArrayRegion(env, pixels, 0, total, px);
	free(px);

	set_pixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap),
					 "setPixels", "([IIIIIII)V");
	if (set_pixels)
		(*env)->CallVoidMethod(env, bitmap, set_pixels, pixels, 0, width,
				       0, 0, width, height);
	(*env)->DeleteLocalRef(env, pixels);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_obranex_dashcam_WebcamUvcLib_getcontrast(JNIEnv *env, jobject obj,
		jint index)
{
	uint16_t v;
	int ret;

	if (!handle(index))
		return UVC_ERROR_INVALID_PARAM;
	ret = uvc_get_contrast(devh, &v, UVC_GET_CUR);
	return ret < 0 ? ret : v;
}

JNIEXPORT jint JNICALL
Java_com_obranex_dashcam_WebcamUvcLib_setcontrast(JNIEnv *env, jobject obj,
		jint index, jint value)
{
	if (!handle(index))
		return UVC_ERROR_INVALID_PARAM;
	return uvc_set_contrast(devh, value);
}

JNIEXPORT jint JNICALL
Java_com_obranex_dashcam_WebcamUvcLib_getsaturation(JNIEnv *env, jobject obj,
		jint index)
{
	uint16_t v;
	int ret;

	if (!handle(index))
		return UVC_ERROR_INVALID_PARAM;
	ret = uvc_get_saturation(devh, &v, UVC_GET_CUR);
	return ret < 0 ? ret : v;
}

JNIEXPORT jint JNICALL
Java_com_obranex_dashcam_WebcamUvcLib_setsaturation(JNIEnv *env, jobject obj,
		jint index, jint value)
{
	if (!handle(index))
		return UVC_ERROR_INVALID_PARAM;
	return uvc_set_saturation(devh, value);
}

/* VideoRecorder: MJPEG frames of the running stream into an AVI file */

JNIEXPORT jint JNICALL
Java_com_obranex_dashcam_VideoRecorder_initMJPEG(JNIEnv *env, jobject obj,
		jstring path, jint framerate)
{
	const char *p;
	int ret;

	if (!path || !streaming || stream_format != UVC_FRAME_FORMAT_MJPEG)
		return -1;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	if (!p)
		return -1;
	ret = avi_open(p, stream_width, stream_height, framerate);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return ret < 0 ? -2 : 0;
}

JNIEXPORT void JNICALL
Java_com_obranex_dashcam_VideoRecorder_enablevideo(JNIEnv *env, jobject obj)
{
	avi_enable(1);
}

JNIEXPORT void JNICALL
Java_com_obranex_dashcam_VideoRecorder_disablevideo(JNIEnv *env, jobject obj)
{
	avi_enable(0);
}

JNIEXPORT void JNICALL
Java_com_obranex_dashcam_VideoRecorder_close(JNIEnv *env, jobject obj)
{
	avi_close();
}
