/*
 * Starts and stops video capture to a timestamped file, choosing the file extension from the pixel
 * format and handing the encoding to native methods. start_recording takes the output directory
 * from the stored "file_directory" setting, falling back to DCIM/dashcam, then builds the file
 * name, initialises MJPEG recording natively and enables it. YUYV gets a file name but no native
 * setup. The record and valid flags gate add and close_file, so after a failed start frames are
 * ignored and the native close is not called.
 */
package com.obranex.dashcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Toast;

import com.obranex.RosettaStone;
import com.obranex.RosettaStone.log_level;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public class VideoRecorder {
	private Context ctxt;
	private boolean record = false;
	private Webcam.pix_format video_format;
	private int width = -1, height = -1;
	private boolean valid;
	private String filename;
	public VideoRecorder(Context cx)
	{
		ctxt = cx;
	}
	
	public boolean is_recording()
	{
		return record;
	}
	
	public boolean start_recording(Webcam.pix_format format, int framerate, int width,int height, Bitmap bitmap)
	{
		Date date = new Date();
		
		// Reads through get, which returns only stored values, so a file_directory that exists
		// only in the asset defaults is not seen here.
		PropertieAccess props = new PropertieAccess(ctxt, "default.properties");
		
		File dir = null;
		String dir_string = props.get("file_directory");
		if(dir_string == null)
		{
			dir = new File(Environment.getExternalStoragePublicDirectory(
	                Environment.DIRECTORY_DCIM) + File.separator + "dashcam");
			dir.mkdirs();
		}
		else
		{
			dir = new File(dir_string);
		}
		
		// Also covers a stored path that does not exist or names a regular file, and falls back to
		// DCIM/dashcam.
		if(!dir.isDirectory())
		{
			dir = new File(Environment.getExternalStoragePublicDirectory(
	                Environment.DIRECTORY_DCIM) + File.separator + "dashcam");
			dir.mkdirs();			
		}


		// The fields are not zero-padded, so 9:07:03 appears as "9h7m3s"; Calendar.MONTH is
		// zero-based, hence the +1.
		java.util.Calendar cal = java.util.Calendar.getInstance();
		

		// Name the file after the current date and time
		String video_file = dir.getAbsoluteFile() + File.separator + cal.get(java.util.Calendar.YEAR) + "-"
		+ (cal.get(java.util.Calendar.MONTH) + 1)
		+ "-" +cal.get(java.util.Calendar.DAY_OF_MONTH)
		+"-"+cal.get(java.util.Calendar.HOUR_OF_DAY)
		+"h"+cal.get(java.util.Calendar.MINUTE)
		+"m"+cal.get(java.util.Calendar.SECOND) +"s";

		
		video_format = format;
		
		int ret = -1;
		
	    switch (video_format)
	    {
		    case UVC_FRAME_FORMAT_YUYV:
				Toast.makeText(ctxt,"Video Recording in RAW mode not supported",Toast.LENGTH_SHORT).show();
				filename = video_file + ".mp4";
		    break;
		    case UVC_FRAME_FORMAT_MJPEG:
		    	filename = video_file + ".avi";
		    	ret = initMJPEG(filename,framerate);

		    break;
		    default:
		    	RosettaStone.log(log_level.error,"VideoRecorder","format unrecognized");
	    }
    	
	    

	    // YUYV and unrecognised formats leave ret at -1, so they always end up here with valid set
	    // to false.
	    if(ret < 0)
		{
			Toast.makeText(ctxt,"Could not initialize video recording",Toast.LENGTH_SHORT).show();
			RosettaStone.log(log_level.info,"VideoRecorder","could not initialize video");
			valid = false;
		}
		else
		{
			Toast.makeText(ctxt,"Recording video to" + filename,Toast.LENGTH_LONG).show();
			valid = true;
		    switch (video_format)
		    {
			    case UVC_FRAME_FORMAT_YUYV:
			    	
			    break;
			    case UVC_FRAME_FORMAT_MJPEG:
			    	enablevideo();
			    break;

		    }
		}
		// record becomes true even when valid is false; add and close_file still return early or
		// do nothing because of valid.
		record = true;
		return valid;
	}
	
	
	/**
	 * disablevideo runs whether or not start_recording succeeded, while close_file calls the
	 * native close only when valid is true.
	 */
	public void stop_recording()
	{
		record = false;
		disablevideo();
		close_file();
	}
	

	
	private void addframeraw(ByteBuffer buf)
	{
		
	}
	
	public void add(ByteBuffer buf)
	{
		// A frame is written only when a recording was started and its native setup succeeded.
		if(!record)
			return;
		if(!valid)
			return;
		
		RosettaStone.log(log_level.debug,"VideoRecorder","add");
		switch (video_format)
	    {
	    	case UVC_FRAME_FORMAT_YUYV:
	    		addframeraw(buf);
		    break;
	    	case UVC_FRAME_FORMAT_MJPEG:
			    break;
	    	default:
	    		RosettaStone.log(log_level.error,"VideoRecorder","format unrecognized");
	    }
	}
	
	public void close_file() 
	{
		RosettaStone.log(log_level.info,"VideoRecorder","close_file");

		if(!valid)
		{
			
		}
		else
		{
			close();
			switch (video_format)
			{
		    	case UVC_FRAME_FORMAT_YUYV:
			    break;
		    	case UVC_FRAME_FORMAT_MJPEG:
			    break;
			}
		}
	}
	/**
	 * start_recording treats a negative return from initMJPEG as failure.
	 */
	private native int initMJPEG(String s, int framerate);
	private native void enablevideo();
	private native void disablevideo();
	private native void close();
}
