package com.obranex;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ByteOperations {	
	/**
	 * Prints size bytes as hex, from buffer[offset] through buffer[offset + size - 1], so offset +
	 * size must not exceed the buffer length. A negative byte prints unsigned, for example -1
	 * prints as FF.
	 */
	public static void dump_bytes(byte[] buffer, int size, int offset){
		for (int i = 0; i < size; i++){
			System.out.printf("%X ", buffer[offset + i]); 
			// Flushes at i = 0, 10, 20 and so on, not after the last byte.
			if (i % 10 == 0){
				System.out.flush();
			}
		}
		return;
	}

	/**
	 * Writes the whole buffer and closes the file. A file that can't be opened returns false at
	 * once; a failed write makes the result false, but the file is still closed.
	 */
	public static boolean write_to_file(byte[] buffer, String filename) {
		boolean ret = true;
	    
		FileOutputStream fos = null;
		try {
			 fos = new FileOutputStream(filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

	    BufferedOutputStream bfs = new BufferedOutputStream(fos);
	    
	    try {
			bfs.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
	    
	    try {
			bfs.close();
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}	
		
		return ret;
	}
	
	/**
	 * The caller owns the returned stream and must finish with close_file. Returns null when the
	 * file can't be opened.
	 */
	public static BufferedOutputStream open_file(String filename){
		FileOutputStream fos = null;
		try {
			 fos = new FileOutputStream(filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		return new BufferedOutputStream(fos);
	}
	
	/**
	 * Writes only the first length bytes and leaves the stream open.
	 */
	public static boolean write_to_file(byte[] buffer, int length, BufferedOutputStream bos){
		boolean ret =true;
		try {
			bos.write(buffer,0,length);
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
	
	public static boolean write_to_file(byte[] buffer, BufferedOutputStream bos){
		boolean ret =true;
		try {
			bos.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Flush comes before close so buffered bytes reach the file.
	 */
	public static boolean close_file(BufferedOutputStream bos){
		boolean ret =true;
		try {
			 bos.flush();
			 bos.close();
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

}
