/*
 * Minimal MJPEG AVI writer: RIFF 'AVI ' with one video stream, frames as
 * '00dc' chunks in LIST 'movi', an idx1 index and the counts patched in on
 * close. One file at a time; all calls are serialised by avi_lock because
 * frames arrive on the camera streaming thread.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "avi.h"

#define HEADER_SIZE 224 /* everything up to the first movi chunk */
/* offsets of fields patched on close */
#define OFF_RIFF_SIZE 4
#define OFF_MAX_BYTES 36
#define OFF_TOTAL_FRAMES 48
#define OFF_AVIH_BUFSIZE 60
#define OFF_STRH_LENGTH 140
#define OFF_STRH_BUFSIZE 144
#define OFF_MOVI_SIZE 216
#define OFF_MOVI 220

static pthread_mutex_t avi_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *avi_fp;
static int avi_on, avi_fps;
static uint64_t avi_pos; /* current end of the file */
static uint32_t avi_frames, avi_max_chunk;
static uint32_t *avi_index; /* offset, size pairs */
static uint32_t avi_index_cap;

static void put16(uint8_t *p, uint32_t v)
{
	p[0] = v;
	p[1] = v >> 8;
}

static void put32(uint8_t *p, uint32_t v)
{
	p[0] = v;
	p[1] = v >> 8;
	p[2] = v >> 16;
	p[3] = v >> 24;
}

static void fourcc(uint8_t *p, const char *s)
{
	memcpy(p, s, 4);
}

static void write_header(uint8_t *h, int w, int ht, int fps)
{
	memset(h, 0, HEADER_SIZE);
	fourcc(h, "RIFF");
	fourcc(h + 8, "AVI ");
	fourcc(h + 12, "LIST");
	put32(h + 16, 192);
	fourcc(h + 20, "hdrl");

	/* MainAVIHeader */
	fourcc(h + 24, "avih");
	put32(h + 28, 56);
	put32(h + 32, 1000000 / fps);	/* dwMicroSecPerFrame */
	put32(h + 44, 0x10);		/* dwFlags: AVIF_HASINDEX */
	put32(h + 56, 1);		/* dwStreams */
	put32(h + 64, w);
	put32(h + 68, ht);

	fourcc(h + 88, "LIST");
	put32(h + 92, 116);
	fourcc(h + 96, "strl");

	/* AVISTREAMHEADER */
	fourcc(h + 100, "strh");
	put32(h + 104, 56);
	fourcc(h + 108, "vids");
	fourcc(h + 112, "MJPG");
	put32(h + 128, 1);		/* dwScale */
	put32(h + 132, fps);		/* dwRate */
	put32(h + 148, 0xffffffff);	/* dwQuality: default */
	put16(h + 160, w);		/* rcFrame right, bottom */
	put16(h + 162, ht);

	/* BITMAPINFOHEADER */
	fourcc(h + 164, "strf");
	put32(h + 168, 40);
	put32(h + 172, 40);
	put32(h + 176, w);
	put32(h + 180, ht);
	put16(h + 184, 1);		/* biPlanes */
	put16(h + 186, 24);		/* biBitCount */
	fourcc(h + 188, "MJPG");
	put32(h + 192, w * ht * 3);	/* biSizeImage */

	fourcc(h + 212, "LIST");
	fourcc(h + 220, "movi");
}

static void patch32(long off, uint32_t v)
{
	uint8_t b[4];

	put32(b, v);
	fseek(avi_fp, off, SEEK_SET);
	fwrite(b, 1, 4, avi_fp);
}

static void close_locked(void)
{
	uint8_t b[16];
	uint32_t movi_end = avi_pos, i;

	fourcc(b, "idx1");
	put32(b + 4, avi_frames * 16);
	fwrite(b, 1, 8, avi_fp);
	for (i = 0; i < avi_frames; i++) {
		fourcc(b, "00dc");
		put32(b + 4, 0x10);	/* AVIIF_KEYFRAME */
		put32(b + 8, avi_index[2 * i]);
		put32(b + 12, avi_index[2 * i + 1]);
		fwrite(b, 1, 16, avi_fp);
	}
	avi_pos += 8 + avi_frames * 16;

	patch32(OFF_RIFF_SIZE, avi_pos - 8);
	patch32(OFF_MAX_BYTES, avi_max_chunk * avi_fps);
	patch32(OFF_TOTAL_FRAMES, avi_frames);
	patch32(OFF_AVIH_BUFSIZE, avi_max_chunk);
	patch32(OFF_STRH_LENGTH, avi_frames);
	patch32(OFF_STRH_BUFSIZE, avi_max_chunk);
	patch32(OFF_MOVI_SIZE, movi_end - OFF_MOVI);
	fclose(avi_fp);

	avi_fp = NULL;
	avi_on = 0;
	free(avi_index);
	avi_index = NULL;
	avi_index_cap = 0;
}

/* returns 0, or -1 when the file can't be created */
int avi_open(const char *path, int width, int height, int fps)
{
	uint8_t h[HEADER_SIZE];
	int ret = 0;

	if (fps <= 0)
		return -1;
	pthread_mutex_lock(&avi_lock);
	if (avi_fp)
		close_locked();
	avi_fp = fopen(path, "wb");
	if (!avi_fp) {
		ret = -1;
	} else {
		write_header(h, width, height, fps);
		if (fwrite(h, 1, HEADER_SIZE, avi_fp) != HEADER_SIZE) {
			fclose(avi_fp);
			avi_fp = NULL;
			ret = -1;
		}
	}
	avi_pos = HEADER_SIZE;
	avi_fps = fps;
	avi_frames = 0;
	avi_max_chunk = 0;
	avi_on = 0;
	pthread_mutex_unlock(&avi_lock);
	return ret;
}

void avi_enable(int on)
{
	pthread_mutex_lock(&avi_lock);
	avi_on = on;
	pthread_mutex_unlock(&avi_lock);
}

void avi_add_frame(const void *data, size_t len)
{
	static const uint8_t zero;
	uint8_t b[8];
	size_t pad = len & 1;

	pthread_mutex_lock(&avi_lock);
	if (!avi_fp || !avi_on)
		goto out;
	/* AVI sizes are 32 bit: stop adding before the file reaches 4 GB */
	if (avi_pos + 8 + len + pad + 16ull * (avi_frames + 1) + 8 > 0xffffffffull)
		goto out;
	if (avi_frames == avi_index_cap) {
		uint32_t cap = avi_index_cap ? avi_index_cap * 2 : 1024;
		uint32_t *n = realloc(avi_index, cap * 2 * sizeof(*n));

		if (!n)
			goto out;
		avi_index = n;
		avi_index_cap = cap;
	}

	fourcc(b, "00dc");
	put32(b + 4, len);
	if (fwrite(b, 1, 8, avi_fp) != 8 || fwrite(data, 1, len, avi_fp) != len ||
	    (pad && fwrite(&zero, 1, 1, avi_fp) != 1)) {
		avi_on = 0; /* write error: keep what was written so far */
		fseek(avi_fp, avi_pos, SEEK_SET);
		goto out;
	}
	/* idx1 offsets count from the 'movi' fourcc */
	avi_index[2 * avi_frames] = avi_pos - OFF_MOVI;
	avi_index[2 * avi_frames + 1] = len;
	avi_frames++;
	if (len > avi_max_chunk)
		avi_max_chunk = len;
	avi_pos += 8 + len + pad;
out:
	pthread_mutex_unlock(&avi_lock);
}

/* writes the index, patches the header and closes; no-op without a file */
void avi_close(void)
{
	pthread_mutex_lock(&avi_lock);
	if (avi_fp)
		close_locked();
	pthread_mutex_unlock(&avi_lock);
}
