/*
 * Reads one key=value setting from a fixed text file at the external storage root, and changes a
 * file's permissions by running chmod in a child process.
 */
package com.lanretro.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class SystemFileUtils {
	
	public static String readConfigValue(String key, String defaultValue) {
		// defaultValue is returned when the file is absent, cannot be read, or has no matching
		// line.
		String val = defaultValue;
		final String DIR_NAME = Environment.getExternalStorageDirectory().getAbsolutePath();
		final String FILE_NAME = "symantecnmsaddress.txt";
		
		File file = new File(DIR_NAME, FILE_NAME);
		if (file.exists() && file.isFile()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(file));
				
				String eachLine = null;
				while ((eachLine = br.readLine()) != null) {
					String KEY_WITH_EQ_SIGN = key + "=";
					// The first matching line wins and only the value is trimmed, so key port with
					// the line "port= 8080 " yields "8080".
					if (eachLine.startsWith(KEY_WITH_EQ_SIGN)) {
						val = eachLine.substring(KEY_WITH_EQ_SIGN.length()).trim();
						break;
					}
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return val;
	}
	
	public static int changePermission(String filePath, String perm) {
		int exitValue = -1;
		try {
			Process p = Runtime.getRuntime().exec("chmod " + perm + " " + filePath);
			// waitFor blocks until chmod exits, so the result is chmod's exit code, or -1 if
			// starting or waiting threw.
			exitValue = p.waitFor();
			Log.v("SymUtil","chmod exit code - " + exitValue);
		} catch(Exception e) {
			Log.e("SymUtil", "Failed to change path permission", e);
		}
		return exitValue;
	}
}
