/*
 * Defines the abstract contract that a USB camera backend implements: open it from a USB file
 * descriptor and connection, start and stop capture, read frames into buffers and bitmaps, adjust
 * video parameters and take pictures. It also holds the shared capture settings (width, height,
 * frame rate and pixel format) with plain accessors, and the enums used across the app for
 * formats, parameters and lifecycle status. UsbAccess calls open and then start, and reads and
 * sets the status while it connects.
 */
package com.obranex.dashcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDeviceConnection;

import com.obranex.RosettaStone;
import com.obranex.RosettaStone.log_level;

import java.nio.ByteBuffer;

public abstract class Webcam {
	protected int res_index;/* format index */
	protected int m_width, m_height, m_framerate;
	protected pix_format format; 
	public int index = -1; 
	protected Bitmap bmp;
	protected BitmapFactory.Options bitmap_opt;
	protected status_values status;
	protected int filedescriptor;
	protected UsbDeviceConnection dev_conn;
	
	public void setFormat(pix_format format)
	{
		RosettaStone.log(log_level.info,"set format","setting to " + format.name() + ":" + format.ordinal());
		this.format = format;
	}

	public enum result
	{
		OK,
		ERROR
	}
	
	/**
	 * Ordinals follow the listed order, for example MJPEG is 7, and setFormat logs them, so
	 * reordering the constants changes those logged numbers.
	 */
	public enum pix_format
	{
		UVC_FRAME_FORMAT_UNKNOWN,
		UVC_FRAME_FORMAT_UNCOMPRESSED, 
		UVC_FRAME_FORMAT_COMPRESSED,
		UVC_FRAME_FORMAT_YUYV, /* "YUYV" or "YUV2" - Y0 Cb Y1 Cr */
		UVC_FRAME_FORMAT_UYVY, /* "UYVY" - Cb Y0 Cr Y1 */
		UVC_FRAME_FORMAT_RGB, /* "RGB3" or "24BG" - B G R ... */
		UVC_FRAME_FORMAT_BGR,
		UVC_FRAME_FORMAT_MJPEG, /* motion jpeg */
		UVC_FRAME_FORMAT_GRAY8, /* "Y800" - single Y */
		UVC_FRAME_FORMAT_BY8, /* "BY8" - Bayer */
		UVC_FRAME_FORMAT_COUNT /* number of formats */
	}
	
	public enum video_parameter
	{
		CONTRAST,
		GAMMA
	}

	/**
	 * UsbAccess sets INITIALIZING while connecting and UNINITIALIZED on failure, and its
	 * permission receiver acts only in INITIALIZING.
	 */
	public enum status_values {
		UNINITIALIZED,
		PAUSED,
		INITIALIZING,
		DEINITIALIZING,
		READY,
		ERROR
	}
	
	abstract boolean start();
	abstract int stop_webcam();
	abstract int get_video_parameter(video_parameter param);
	abstract int set_video_parameter(video_parameter param,int value);
	abstract Bitmap get_image(ByteBuffer buf);
	public abstract ByteBuffer get_buffer();
	abstract result init_bitmap();
	/**
	 * A true result makes UsbAccess call start and stop looking at further devices.
	 */
	abstract boolean open(int fd, int vid, int pid, String name, UsbDeviceConnection connection);
	abstract void close();

	abstract void take_picture(Context ctxt, String filepath);
	

	public int getM_width() {
		return m_width;
	}


	public void setM_width(int m_width) {
		this.m_width = m_width;
	}


	public int getM_height() {
		return m_height;
	}


	public void setM_height(int m_height) {
		this.m_height = m_height;
	}


	public int getM_framerate() {
		return m_framerate;
	}


	public void setM_framerate(int m_framerate) {
		this.m_framerate = m_framerate;
	}


	public pix_format getFormat() {
		return format;
	}


	/**
	 * Protected, but callable from UsbAccess because both classes share a package.
	 */
	protected abstract void set_status(status_values new_status);


	abstract status_values get_status();
}
