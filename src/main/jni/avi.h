/* Minimal MJPEG AVI writer used by the VideoRecorder natives. */
#ifndef AVI_H
#define AVI_H

#include <stddef.h>

int avi_open(const char *path, int width, int height, int fps);
void avi_enable(int on);
void avi_add_frame(const void *data, size_t len);
void avi_close(void);

#endif
