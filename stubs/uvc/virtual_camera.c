/*
 * Stand-in: a virtual USB camera (vendor 0x1209, product 0x0001) together
 * with the bit of libuvc that drives it. It implements only the libuvc calls
 * libDashcam makes; not libuvc. It is compiled against Debian's libuvc.h and
 * built as libuvc.so so libDashcam links and runs without a real webcam.
 *
 * Modes: MJPEG 640x480 and 320x240, YUYV 320x240, all at 30 fps.
 * The picture is 8 colour bars with a white band that moves down each frame.
 * MJPEG frames are encoded in memory with libjpeg, YUYV frames are packed.
 */
#include <libuvc/libuvc.h>
#include <jpeglib.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define CAM_VID 0x1209
#define CAM_PID 0x0001
#define INTERVAL 333333 /* 100 ns units, 30 fps */
#define DEF_CONTRAST 50
#define DEF_SATURATION 2600

/* opaque in libuvc.h, so defined here */
struct uvc_context {
	int unused;
};

struct uvc_device {
	int refs;
};

struct uvc_device_handle {
	uvc_device_t *dev;
	uint16_t contrast, saturation;
	/* stream */
	int streaming;
	atomic_int stop;
	pthread_t thread;
	uvc_frame_callback_t *cb;
	void *user;
	const uvc_frame_desc_t *frame;
	enum uvc_frame_format format;
};

/* descriptors: one MJPEG format with two frames, one YUYV format with one */
static uint32_t intervals[] = { INTERVAL, 0 };
static uvc_format_desc_t formats[2];
static uvc_frame_desc_t frames[3];

#define FRAME(fmt, sub, idx, w, h, bpl, prv, nxt) { \
	.parent = fmt, .prev = prv, .next = nxt, \
	.bDescriptorSubtype = sub, .bFrameIndex = idx, \
	.wWidth = w, .wHeight = h, \
	.dwMinBitRate = w * h * 16 * 30, .dwMaxBitRate = w * h * 16 * 30, \
	.dwMaxVideoFrameBufferSize = w * h * 2, \
	.dwDefaultFrameInterval = INTERVAL, \
	.dwMinFrameInterval = INTERVAL, .dwMaxFrameInterval = INTERVAL, \
	.bFrameIntervalType = 1, .dwBytesPerLine = bpl, \
	.intervals = intervals }

static uvc_frame_desc_t frames[3] = {
	FRAME(&formats[0], UVC_VS_FRAME_MJPEG, 1, 640, 480, 0, NULL, &frames[1]),
	FRAME(&formats[0], UVC_VS_FRAME_MJPEG, 2, 320, 240, 0, &frames[0], NULL),
	FRAME(&formats[1], UVC_VS_FRAME_UNCOMPRESSED, 1, 320, 240, 640, NULL, NULL),
};

static uvc_format_desc_t formats[2] = {
	{ .next = &formats[1], .bDescriptorSubtype = UVC_VS_FORMAT_MJPEG,
	  .bFormatIndex = 1, .bNumFrameDescriptors = 2,
	  .fourccFormat = { 'M', 'J', 'P', 'G' },
	  .bDefaultFrameIndex = 1, .frame_descs = &frames[0] },
	{ .prev = &formats[0], .bDescriptorSubtype = UVC_VS_FORMAT_UNCOMPRESSED,
	  .bFormatIndex = 2, .bNumFrameDescriptors = 1,
	  .guidFormat = { 'Y', 'U', 'Y', '2', 0x00, 0x00, 0x10, 0x00,
			  0x80, 0x00, 0x00, 0xaa, 0x00, 0x38, 0x9b, 0x71 },
	  .bBitsPerPixel = 16, .bDefaultFrameIndex = 1,
	  .frame_descs = &frames[2] },
};

static enum uvc_frame_format frame_format_of(const uvc_format_desc_t *f)
{
	if (f->bDescriptorSubtype == UVC_VS_FORMAT_MJPEG)
		return UVC_FRAME_FORMAT_MJPEG;
	if (f->bDescriptorSubtype == UVC_VS_FORMAT_UNCOMPRESSED &&
	    !memcmp(f->guidFormat, "YUY2", 4))
		return UVC_FRAME_FORMAT_YUYV;
	return UVC_FRAME_FORMAT_UNKNOWN;
}

uvc_error_t uvc_init(uvc_context_t **ctx, struct libusb_context *usb_ctx)
{
	*ctx = calloc(1, sizeof(**ctx));
	return *ctx ? UVC_SUCCESS : UVC_ERROR_NO_MEM;
}

void uvc_exit(uvc_context_t *ctx)
{
	free(ctx);
}

uvc_error_t uvc_find_device(uvc_context_t *ctx, uvc_device_t **dev,
			    int vid, int pid, const char *sn)
{
	if ((vid && vid != CAM_VID) || (pid && pid != CAM_PID))
		return UVC_ERROR_NO_DEVICE;
	*dev = calloc(1, sizeof(**dev));
	if (!*dev)
		return UVC_ERROR_NO_MEM;
	(*dev)->refs = 1;
	return UVC_SUCCESS;
}

void uvc_unref_device(uvc_device_t *dev)
{
	if (dev && --dev->refs == 0)
		free(dev);
}

uvc_error_t uvc_open(uvc_device_t *dev, uvc_device_handle_t **devh)
{
	uvc_device_handle_t *h = calloc(1, sizeof(*h));

	if (!h)
		return UVC_ERROR_NO_MEM;
	h->dev = dev;
	dev->refs++;
	h->contrast = DEF_CONTRAST;
	h->saturation = DEF_SATURATION;
	*devh = h;
	return UVC_SUCCESS;
}

void uvc_close(uvc_device_handle_t *devh)
{
	uvc_stop_streaming(devh);
	uvc_unref_device(devh->dev);
	free(devh);
}

const uvc_format_desc_t *uvc_get_format_descs(uvc_device_handle_t *devh)
{
	return formats;
}

uvc_error_t uvc_get_stream_ctrl_format_size(uvc_device_handle_t *devh,
		uvc_stream_ctrl_t *ctrl, enum uvc_frame_format format,
		int width, int height, int fps)
{
	const uvc_format_desc_t *f;
	const uvc_frame_desc_t *fr;
	const uint32_t *i;

	for (f = formats; f; f = f->next) {
		if (frame_format_of(f) != format)
			continue;
		for (fr = f->frame_descs; fr; fr = fr->next) {
			if (fr->wWidth != width || fr->wHeight != height)
				continue;
			for (i = fr->intervals; *i; i++) {
				if ((int)(10000000 / *i) != fps)
					continue;
				memset(ctrl, 0, sizeof(*ctrl));
				ctrl->bmHint = 1;
				ctrl->bFormatIndex = f->bFormatIndex;
				ctrl->bFrameIndex = fr->bFrameIndex;
				ctrl->dwFrameInterval = *i;
				ctrl->dwMaxVideoFrameSize = fr->dwMaxVideoFrameBufferSize;
				ctrl->dwMaxPayloadTransferSize = 3072;
				ctrl->dwClockFrequency = 48000000;
				ctrl->bInterfaceNumber = 1;
				return UVC_SUCCESS;
			}
		}
	}
	return UVC_ERROR_INVALID_MODE;
}

/* one RGB row of the test picture: 75% colour bars, white moving band */
static void picture_row(uint8_t *rgb, int w, int h, int y, uint32_t seq)
{
	static const uint8_t bars[8][3] = {
		{ 191, 191, 191 }, { 191, 191, 0 }, { 0, 191, 191 }, { 0, 191, 0 },
		{ 191, 0, 191 }, { 191, 0, 0 }, { 0, 0, 191 }, { 0, 0, 0 },
	};
	int band = h / 16, top = (seq * 4) % h;
	int x;

	if ((y - top + h) % h < band) {
		memset(rgb, 255, w * 3);
		return;
	}
	for (x = 0; x < w; x++)
		memcpy(rgb + x * 3, bars[x * 8 / w], 3);
}

static uint8_t *make_yuyv(int w, int h, uint32_t seq, size_t *len)
{
	uint8_t *out = malloc((size_t)w * h * 2), *rgb = malloc(w * 3), *p = out;
	int x, y;

	for (y = 0; y < h; y++) {
		picture_row(rgb, w, h, y, seq);
		for (x = 0; x < w; x += 2) {
			uint8_t *a = rgb + x * 3, *b = a + 3;
			int r = (a[0] + b[0]) / 2, g = (a[1] + b[1]) / 2;
			int bl = (a[2] + b[2]) / 2;

			/* BT.601 limited range */
			*p++ = ((66 * a[0] + 129 * a[1] + 25 * a[2] + 128) >> 8) + 16;
			*p++ = ((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128;
			*p++ = ((66 * b[0] + 129 * b[1] + 25 * b[2] + 128) >> 8) + 16;
			*p++ = ((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128;
		}
	}
	free(rgb);
	*len = (size_t)w * h * 2;
	return out;
}

static uint8_t *make_mjpeg(int w, int h, uint32_t seq, size_t *len)
{
	struct jpeg_compress_struct c;
	struct jpeg_error_mgr err;
	unsigned char *out = NULL;
	unsigned long size = 0;
	uint8_t *rgb = malloc(w * 3);
	int y;

	c.err = jpeg_std_error(&err);
	jpeg_create_compress(&c);
	jpeg_mem_dest(&c, &out, &size);
	c.image_width = w;
	c.image_height = h;
	c.input_components = 3;
	c.in_color_space = JCS_RGB;
	jpeg_set_defaults(&c);
	jpeg_set_quality(&c, 80, TRUE);
	jpeg_start_compress(&c, TRUE);
	for (y = 0; y < h; y++) {
		JSAMPROW row = rgb;

		picture_row(rgb, w, h, y, seq);
		jpeg_write_scanlines(&c, &row, 1);
	}
	jpeg_finish_compress(&c);
	jpeg_destroy_compress(&c);
	free(rgb);
	*len = size;
	return out;
}

static void *stream_thread(void *arg)
{
	uvc_device_handle_t *devh = arg;
	int w = devh->frame->wWidth, h = devh->frame->wHeight;
	long step_ns = (long)devh->frame->dwDefaultFrameInterval * 100;
	struct timespec next;
	uint32_t seq = 0;

	clock_gettime(CLOCK_MONOTONIC, &next);
	while (!atomic_load(&devh->stop)) {
		uvc_frame_t f;

		memset(&f, 0, sizeof(f));
		if (devh->format == UVC_FRAME_FORMAT_MJPEG) {
			f.data = make_mjpeg(w, h, seq, &f.data_bytes);
		} else {
			f.data = make_yuyv(w, h, seq, &f.data_bytes);
			f.step = w * 2;
		}
		f.width = w;
		f.height = h;
		f.frame_format = devh->format;
		f.sequence = seq++;
		gettimeofday(&f.capture_time, NULL);
		f.source = devh;
		f.library_owns_data = 1;
		devh->cb(&f, devh->user);
		free(f.data);

		next.tv_nsec += step_ns;
		while (next.tv_nsec >= 1000000000) {
			next.tv_nsec -= 1000000000;
			next.tv_sec++;
		}
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
	}
	return NULL;
}

uvc_error_t uvc_start_streaming(uvc_device_handle_t *devh,
		uvc_stream_ctrl_t *ctrl, uvc_frame_callback_t *cb,
		void *user_ptr, uint8_t flags)
{
	const uvc_format_desc_t *f;
	const uvc_frame_desc_t *fr = NULL;

	if (devh->streaming)
		return UVC_ERROR_BUSY;
	if (!cb)
		return UVC_ERROR_INVALID_PARAM;
	for (f = formats; f; f = f->next)
		if (f->bFormatIndex == ctrl->bFormatIndex)
			break;
	if (f)
		for (fr = f->frame_descs; fr; fr = fr->next)
			if (fr->bFrameIndex == ctrl->bFrameIndex)
				break;
	if (!fr)
		return UVC_ERROR_INVALID_MODE;

	devh->frame = fr;
	devh->format = frame_format_of(f);
	devh->cb = cb;
	devh->user = user_ptr;
	atomic_store(&devh->stop, 0);
	if (pthread_create(&devh->thread, NULL, stream_thread, devh))
		return UVC_ERROR_OTHER;
	devh->streaming = 1;
	return UVC_SUCCESS;
}

void uvc_stop_streaming(uvc_device_handle_t *devh)
{
	if (!devh->streaming)
		return;
	atomic_store(&devh->stop, 1);
	pthread_join(devh->thread, NULL);
	devh->streaming = 0;
}

/* controls: only the current and default values are reported */
static uvc_error_t get_ctrl(uint16_t cur, uint16_t def, uint16_t *v,
			    enum uvc_req_code req)
{
	if (req == UVC_GET_CUR)
		*v = cur;
	else if (req == UVC_GET_DEF)
		*v = def;
	else
		return UVC_ERROR_NOT_SUPPORTED;
	return UVC_SUCCESS;
}

uvc_error_t uvc_get_contrast(uvc_device_handle_t *devh, uint16_t *contrast,
			     enum uvc_req_code req_code)
{
	return get_ctrl(devh->contrast, DEF_CONTRAST, contrast, req_code);
}

uvc_error_t uvc_set_contrast(uvc_device_handle_t *devh, uint16_t contrast)
{
	devh->contrast = contrast;
	return UVC_SUCCESS;
}

uvc_error_t uvc_get_saturation(uvc_device_handle_t *devh, uint16_t *saturation,
			       enum uvc_req_code req_code)
{
	return get_ctrl(devh->saturation, DEF_SATURATION, saturation, req_code);
}

uvc_error_t uvc_set_saturation(uvc_device_handle_t *devh, uint16_t saturation)
{
	devh->saturation = saturation;
	return UVC_SUCCESS;
}
