package com.obranex;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {
	
	
	/**
	 * Returns the location specified by the {@link android.os.Environment#getExternalStorageDirectory()} Environment
	 * parameter. The parameter currently makes no difference.
	 * @param prefer_removable_media
	 * @return absolute path of the external storage directory
	 */
	public static String getExternalLocation(boolean prefer_removable_media) {
		String ret = null;
		File extdir = Environment.getExternalStorageDirectory();
		if (prefer_removable_media) {
			ret = extdir.getAbsolutePath();
		}
		else {
			ret = extdir.getAbsolutePath();
		}
		return ret;
	}
	
	
	/*
	 * Returns true if getenforce reports SELinux as enforcing.
	 */
	public static boolean isSecurityEnforce(){
		boolean ret = false;
		
		String[] cmd = new String[1];
				
		cmd[0] = "getenforce";
	
		Process process;		

		try {
			process = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
			return ret;
		}
		InputStream is = process.getInputStream();
       	InputStreamReader bis = new InputStreamReader(is);
       	
       	
        try {
            if (process.waitFor() == 0 ) {
            	char buffer[] = new char[1024];
     	       	bis.read(buffer);
            	 // Reads at most 1024 characters. Unfilled slots hold '\0', which trim removes.
            	 String strg = String.copyValueOf(buffer);
     			 strg = strg.trim().toLowerCase();
            	RosettaStone.log(RosettaStone.log_level.debug," isSecurityEnforce",strg);
            	 // The output is trimmed and lowercased first, so "Enforcing" matches.
            	 // "permissive" never does.
            	 if (strg.contains("enforcing")){
            		ret = true;
            	}
            } 
        } catch (InterruptedException e) {
            e.printStackTrace();
            ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		process.destroy();
       
		return ret;
	}
}
