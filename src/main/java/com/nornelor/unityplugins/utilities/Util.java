package com.nornelor.unityplugins.utilities;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Utility functions for reading files and streams.
 */
public class Util {
	
	/**
	 * Reads file from Android External Storage to String
	 * @param filePath Relative path from the External Storage
	 * @return the file contents, or null if it could not be read
	 */
	public static String readFileFromExternalStorage(String filePath) {
		String str = null;
		if (isExternalStorageReadable()) {
			File file = new File(Environment.getExternalStorageDirectory(), filePath);
			File parent = file.getParentFile();
			// A parent that exists and is a directory, or a file at the storage root with no
			// parent, falls through to the read. Only a failed directory creation skips it.
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
				Log.e("RGAndroidUtils", "Directory Not Created for :" + filePath);
			} else {
				FileInputStream fis;
				try {
					fis = new FileInputStream(file);
					// readDataFromInputStream closes fis in every case, so this method holds no
					// stream open after the call.
					str = readDataFromInputStream(fis);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return str;
	}
	
	/**
	 * Reads a file from the app's external files directory into a string.
	 * @param context
	 * @param pathFromFilesDir sub folder of the external files directory
	 * @param filename
	 * @return the file contents, or null if it could not be read
	 */
	public static String readFileFromExternalStorage(Context context, String pathFromFilesDir, String filename){
		String data = null;
		if(isExternalStorageReadable()){
			File file = new File(context.getExternalFilesDir(pathFromFilesDir), filename);
			File parent = file.getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
				Log.e("RGAndroidUtils", "Directory Not Created for :" + filename);
			} else {
				FileInputStream fis;
				try {
					fis = new FileInputStream(file);
					data = readDataFromInputStream(fis);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		return data;
	}
	
	/**
	 * Checks if we can actually read from the external storage.
	 */
	public static boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    // A read-only mount still counts as readable. Any other state makes both read methods
	    // return null.
	    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Loads a data string from an input stream; line breaks are dropped.
	 * @param is
	 * @return the data, or null if a read fails
	 */
	public static String readDataFromInputStream(InputStream is){
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		StringBuilder sb = new StringBuilder();
		
		try {
			// readLine strips the line terminators and the lines are joined without a separator,
			// so "a\nb" comes back as "ab".
			while((line = br.readLine())!= null){
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally{
			// Both the raw stream and the reader wrapping it are closed. This runs even after an
			// IOException.
			closeStream(is);
			closeStream(br);
		}
		return sb.toString();
	}
	
	/**
	 * Closes an input or output stream
	 * @param ioStream
	 */
	public static void closeStream(Object ioStream){
		// A null argument, or an object that is neither an InputStream nor an OutputStream, is
		// ignored without error.
		if(ioStream != null){
			if(ioStream instanceof InputStream){
				InputStream is = (InputStream) ioStream;
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else if(ioStream instanceof OutputStream){
				OutputStream os = (OutputStream) ioStream;
				try {
					// Flushing before closing pushes buffered bytes out first. An exception from
					// flush skips close.
					os.flush();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
}
