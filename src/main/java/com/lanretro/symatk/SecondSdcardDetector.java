/*
 * Finds extra SD card mount points by reading /proc/mounts one line at a time and keeping the
 * mount point of each line whose device is a vold or svold device. The asec mount, /mnt/sdcard and
 * the primary external storage path are left out. Results build up in mountPaths across calls to
 * getSdcardPath.
 */
package com.lanretro.symatk;

import android.os.Environment;

import com.lanretro.logging.SymantecLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class SecondSdcardDetector{
	public final String FILE_NAME  = "/proc/mounts";
	private String currentLine = "";
	private String logTag = "SecondSdcardDetector";
	private List<String> mountPaths = null;

	public SecondSdcardDetector() {
		mountPaths = new ArrayList<String>();
	}

	public void onError(String message, Throwable error) {
		SymantecLogger.error(logTag, message);
	}

	/**
	 * Splits on single spaces, so field 0 is the device and field 1 the mount point. For example,
	 * "/dev/block/vold/x /storage/ext vfat rw" yields "/storage/ext".
	 */
	public String getTag(String line) {
		String[] temp = line.split(" ");

		if (temp != null) {
			if (temp.length >= 2) { // device,  mount point, file system...
				if ((temp[0].contains("/vold") || temp[0].contains("/svold"))
						&& !temp[1].equalsIgnoreCase("/mnt/secure/asec")
						&& !temp[1].equalsIgnoreCase("/mnt/sdcard")
						&& !temp[1].equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath())) {
					return temp[1];
				}
			}
		}

		return null;
	}

	public List<String> getSdcardPath() {
		BufferedReader br = null;
		FileReader fr = null;
		String line = null;

		try {
			File file = new File(FILE_NAME);
			fr = new FileReader (file);
			br = new BufferedReader (fr);

			currentLine = br.readLine();
			while (currentLine != null) {
				line = getTag(currentLine);
				if (line != null) {
					mountPaths.add(line);
				}
				currentLine = br.readLine();
			}
		} catch (Exception e) {
			// Any failure, including a missing file, is only logged, and the paths gathered up to
			// that point are still returned.
			onError("Can't read file " + FILE_NAME, e);
		} finally {
			try {
				if (br != null) {
					br.close();
					fr.close();
				}
			} catch(IOException e) {
			}
		}

		return mountPaths;
	}
}
