/*
 * Extracts a zip archive stored as a raw app resource into a directory on disk. The constructor
 * writes its target into the static NATIVE_LIB_FOLDER, so each new instance changes where every
 * later unzip call writes. unzip walks the entries in order, creates parent folders, copies each
 * file's bytes through transfer and then sets permissions.
 */
package com.obranex;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NativeLibHandler{
	Context ctxt;
	String target_dir = null;
	private static int BUFFER_SIZE_BYTE = 8192;
	public static String  NATIVE_LIB_FOLDER = "/";
	
	public NativeLibHandler(Context context, String target_directory){
		this.ctxt = context;
		this.target_dir = target_directory;
		NATIVE_LIB_FOLDER = target_directory;
	}
	
	public void unzip(int resource_id) throws IOException{
		
		InputStream is = ctxt.getResources().openRawResource(resource_id);
		ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(is));          
		    ZipEntry ze;
		    while ((ze = zis.getNextEntry()) != null) {
		        String filename = ze.getName();          
		        // The entry name is appended to the folder unchanged, so the entry lib/x.so under
		        // folder d becomes d/lib/x.so.
		        File file = new File(NATIVE_LIB_FOLDER+"/"+filename);
		        if (ze.isDirectory()) { file.mkdirs(); continue; }
		        File path = file.getParentFile();
		        // mkdirs also returns false when the folder already exists, so the error is logged
		        // in that case too and extraction goes on.
		        boolean ret = path.mkdirs();
		    	if (!ret){
		    		RosettaStone.log(RosettaStone.log_level.error,"unzip","Could not create folder"+path.getAbsolutePath());
		    		
		    	}
		    	OutputStream os = new FileOutputStream(file);
		    	transfer(zis,os);
		    	os.close();
		    	// Readable by all users, writable by the owner only.
		    	file.setReadable(true,false);
		    	file.setWritable(true,true);
		    };
		    zis.close();
	}
	 /**
    * Transfer bytes from inputStream to outputStream (uses BUFFER_SIZE_BYTE)
    * 
    * @param zis
    * @param os
    * @throws IOException
    */
	private void transfer(ZipInputStream zis, OutputStream os) throws IOException{
	   byte buffer[] = new byte[BUFFER_SIZE_BYTE];
       int size = 0;
       int offset = 0;
	   // Reads only the current entry. read returns -1 at the entry's end, and that also stops the
	   // loop; each chunk is up to BUFFER_SIZE_BYTE bytes.
	   while (zis.available() > 0) {
           size = zis.read(buffer);
           if (size < 0) {
               break;
           }
           os.write(buffer, offset, size);
       }
	   
	   
	}
}
