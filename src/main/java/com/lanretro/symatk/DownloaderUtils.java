/*
 * Shared helpers for the update flow: the state codes DownloadUpdatesTask keeps, the server
 * address lookup, storage of the last success time and posting work to the main thread.
 */
package com.lanretro.symatk;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.lanretro.logging.Logger;
import com.lanretro.util.PreferenceStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Helper functions working for Download
 */
class DownloaderUtils {
	// Download process states
	public static final int STATE_NOT_RUNNING = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_SUCCESS = 2;
	public static final int STATE_ERROR = 3;

	/**
	 * Starts from a built-in default and overrides it only when a specific text file exists at the
	 * root of external storage; the first line starting with liveupdate= supplies the text after
	 * that prefix, trimmed, so "liveupdate= host " yields "host". With no such line, or a read
	 * error that is only logged, the value found so far is kept.
	 */
	public static String getServerAddress() {
		String rtn = "http://updates.example/";
		File sdcardDir = Environment.getExternalStorageDirectory();
		File checkLiveURL = new File(sdcardDir.getAbsolutePath(), "symantecnmsaddress.txt");

		if(checkLiveURL.exists() && checkLiveURL.isFile())
		{
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(checkLiveURL));
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("liveupdate=")) {
						rtn = line.substring("liveupdate=".length());
						rtn = rtn.trim(); // Cut off the whitespaces
						break;
					}
				}
			} catch (IOException e) {
				Logger.error("LiveUpdateUtils", e.getLocalizedMessage());
			} finally {
				// Closing in finally releases the reader whether the loop breaks, ends or throws.
				try {
					if (reader != null) {
						reader.close();
						reader = null;
					}
				} catch (IOException e) {
					Logger.error("LiveUpdateUtils", e.getLocalizedMessage());
				}
			}
		}
		return rtn;
	}

	public static void setLastSuccessDate(Context context, long time)
	{
		PreferenceStore.saveLong(context, "last_lu_success_time", time);
	}

	public static void runOnMainThread(Context context, Runnable task) {
		// The task is queued on the main Looper of the context and runs later, never inside this
		// call.
		Handler handler = new Handler(context.getMainLooper());
		handler.post(task);
	}
}
