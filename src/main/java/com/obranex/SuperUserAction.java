/*
 * Runs chmod 666 on a path through su, making the file readable and writable by all users. Up to
 * 1024 characters of output are logged at debug level after a zero exit status. The result is
 * false only when the process can't be started or waiting or reading throws.
 */
package com.obranex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SuperUserAction {
	public static boolean make_file_all_rw(String file){
		boolean ret = true;
		
		String[] cmd = new String[3];
				
		cmd[0] = "su";
		cmd[1] = "-c";
		// quote the path so the shell treats it as a single argument
		cmd[2] = "chmod 666 '"+file.replace("'", "'\\''")+"'";
	
		Process process;		

		try {
			process = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		InputStream is = process.getInputStream();
       	InputStreamReader bis = new InputStreamReader(is);
       	
       	
        try {
            if (process.waitFor() == 0 ) {
            	char buffer[] = new char[1024];
     	       	bis.read(buffer);
            	 String strg = String.copyValueOf(buffer);
     			 strg = strg.trim().toLowerCase();
            	RosettaStone.log(RosettaStone.log_level.debug,"su",strg);
            } 
        } catch (InterruptedException e) {
            e.printStackTrace();
            ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		// Ends the child process whatever the outcome.
		process.destroy();
       
		return ret;
	}
}
