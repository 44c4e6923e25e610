/*
 * A log callback that appends each delivered message as one line to a text file in a subfolder of
 * external storage. Each message rechecks the file and creates it if missing. The PrintWriter is
 * opened once and reused for the life of the instance.
 */
package com.obranex;

import java.io.File;
import java.io.PrintWriter;

public class RosettaStoneFileLog implements RosettaStone.log_callback {
	// variables for file logging
	public static final String callback_name = "FileLog";
	public static String subfolder = "/Download/";
	public static String filename = "com.obranex.log.txt";

	private PrintWriter pw = null;
	
	@Override
	public String get_callback_name() {
		return callback_name;
	}


	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		pw.flush();
		pw.close();
	}
	
	@Override
	public void write_message(RosettaStone.log_level level,
			String message, String Tag) {
		// The location is the external storage path followed by subfolder, which begins and ends
		// with a slash.
		boolean ret = create_open_file(Utils.getExternalLocation(true)+subfolder, filename);
		
		if (ret) {
			if (pw != null) {
				long time = System.currentTimeMillis();
				
				// One line per message: epoch milliseconds, level name, tag, message, separated by
				// " | ". Flushing at once keeps lines on disk if the process dies.
				pw.printf("%d | %s | %s | %s \n",time,level.name(),Tag,message);
				pw.flush();
				}
		}
		return;
	}
	
	
	private boolean create_open_file(String location, String filename) {
		boolean ret = true;
		File file =  new File(location, filename);
		
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				return false;
			}
		}
		
		if (!file.canWrite()) {
			ret = false;
		} else {
			try {
		    	if (pw == null) {
	    			// PrintWriter(File) truncates an existing file, so the log restarts once per
	    			// instance, on the first message.
	    			pw = new PrintWriter(file);
		    	}
	    	} catch (Exception e) {
	    		ret = false;
	    	}
		}
		return ret;
	}
}
