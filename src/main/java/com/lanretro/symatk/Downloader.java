/*
 * Public entry point for signature updates. Constructing a Downloader needs a non-null
 * DownloaderCallback, creates a DownloadUpdatesTask and hands it to a new TaskExecutor at once.
 * Events from the task reach LiveUpdateEventsHandler, which turns failure and progress into
 * Messages for CallbackHandler. Success first asks StaplerPatcher to apply the downloaded patches,
 * and ApplyPatchCallbackHandler stores the succeeded and failed package lists before posting the
 * success message. CallbackHandler is bound to the Looper of the constructing thread, so every
 * DownloaderCallback method runs on that thread.
 */
package com.lanretro.symatk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanretro.logging.Logger;
import com.lanretro.starmobile.stapler.LiveUpdatePackage;
import com.lanretro.symatk.exception.InvalidArgumentException;

import java.util.ArrayList;

public class Downloader {
	private static String TAG = Downloader.class.getSimpleName();

	// -----------------------Member Variables---------------------//
	private Context mAppContext = null;
	private DownloaderCallback mCallback = null;
	private CallbackHandler mCallbackHandler = null;

	/**
	 * Static, so each new Downloader replaces the executor created by the previous one.
	 */
	private static TaskExecutor executor = null;
	private DownloadUpdatesTask downloadUpdateTask = null;

	/**
	 * Both lists stay null until the patch step reports, so the getters return null before a
	 * successful update.
	 */
	private ArrayList<LiveUpdatePackage> mSucceedPatches = null;
	private ArrayList<LiveUpdatePackage> mFailedPatches = null;
	// -------------------end of Member Variables-----------------//

	// Profile bundle keys
	public static class ProfileKeys {
		public static final String LAST_CHECK = "last_check";
		public static final String LAST_DOWNLOAD = "last_download";
		public static final String ENABLE = "enable";
		public static final String PERIOD = "period";
		public static final String OPERATOR = "operator";
		public static final String DATA = "data";
		public static final String POWER = "power";
		public static final String RESERVE = "reserve";

		private ProfileKeys() {
		}
	};

	public Downloader(DownloaderCallback callback) {
		// A Looper is needed here because CallbackHandler below is built on Looper.myLooper(), the
		// loop of the constructing thread.
		SymATK.ensureLooperPresent();
		SymATK.getAppContext();

		if (callback == null) {
			throw new InvalidArgumentException();
		}

		mAppContext = SymATK.getAppContext();

		mCallback = callback;
		executor = new TaskExecutor();
		downloadUpdateTask = new DownloadUpdatesTask(mAppContext,
				SymATK.getStaplerWrapper(), new LiveUpdateEventsHandler());
		mCallbackHandler = new CallbackHandler(Looper.myLooper());
		// The task is queued only after the handler exists, so messages posted by its events
		// always have a target.
		executor.execute(downloadUpdateTask);
	}

	/**
	 * Returns a fresh Bundle of fixed defaults, -1 for both timestamps and 0 or false for the
	 * rest; nothing stored is read.
	 */
	public static Bundle getProfile() {
		SymATK.ensureLooperPresent();
		SymATK.getAppContext();

		Bundle bundle = new Bundle();
		bundle.putLong(ProfileKeys.LAST_CHECK, -1);
		bundle.putLong(ProfileKeys.LAST_DOWNLOAD, -1);
		bundle.putBoolean(ProfileKeys.ENABLE, false);
		bundle.putLong(ProfileKeys.PERIOD, 0);
		bundle.putLong(ProfileKeys.OPERATOR, 0);
		bundle.putLong(ProfileKeys.DATA, 0);
		bundle.putLong(ProfileKeys.POWER, 0);
		bundle.putFloat(ProfileKeys.RESERVE, 0);

		return bundle;
	}

	public static void putProfile(Bundle profile) {
		SymATK.ensureLooperPresent();
		SymATK.getAppContext();

		if (profile == null) {
			throw new InvalidArgumentException();
		}
	}

	/**
	 * Passes the request to the task's onCancel, which only acts while the live update is in the
	 * running state.
	 */
	public void cancel() {
		SymATK.ensureLooperPresent();
		SymATK.getAppContext();

		if(null != downloadUpdateTask)
		{
			downloadUpdateTask.onCancel();
		}
	}

	public ArrayList<LiveUpdatePackage> getSuccessPackages() {
		return mSucceedPatches;
	}

	public ArrayList<LiveUpdatePackage> getFailPackages() {
		return mFailedPatches;
	}

	/**
	 * Define message type with attached object for CallbackHandler
	 */
	class CallbackHandler extends Handler {
		public CallbackHandler(Looper loop) {
			super(loop);

		}

		@Override
		public void handleMessage(Message msg) {
			// Message codes: 0 is success with a patched flag in the data, 3 is progress carried
			// in msg.obj, 2 is failure; any other code goes to the default Handler path.
			switch (msg.what) {
			case 0:
				Bundle data = msg.getData();
				boolean patched = false;
				// patched stays false when the data lacks the key.
				if (data != null && data.containsKey("patched")) {
					patched = data.getBoolean("patched");
				}
				if (mCallback != null) {
					mCallback.onDownloaderSucceeded(Downloader.this, patched);
				}
				Logger.debug(TAG, "Patching for malwares now completed.");
				break;
			case 3:
				if (mCallback != null) {
					// Progress is read from msg.obj, not getData, matching how
					// onLiveUpdateProgress builds the message.
					Bundle result = (Bundle)msg.obj;
					if (result != null && result.containsKey("progress")) {
						int nProgress = result.getInt("progress");
						mCallback.onDownloaderProgress(nProgress);
					}
				}
				break;
			case 2:
				if (mCallback != null) {
					mCallback.onDownloaderFailed(Downloader.this);
				}
				Logger.debug(TAG, "Patching is already done.");
				break;
			default:
				Logger.debug(TAG, "Unsupported message type");
				// Not supported message type
				super.handleMessage(msg);
			}
		}
	}

	/***
	 * Implementation of ApplyPatchSuccessCallback to handle Stapler patch info
	 * records for its success and fail records
	 */
	class ApplyPatchCallbackHandler implements StaplerPatcher.ApplyPatchSuccessCallback {

		@Override
		public void onApplyPatchCallBack(
				int result,
				ArrayList<LiveUpdatePackage> succeededPatches,
				ArrayList<LiveUpdatePackage> failedPatches) {
			// Report patching result
			Bundle bundle = new Bundle();

			// The lists are stored before the message is posted, so the callback can read them
			// through getSuccessPackages and getFailPackages when it runs.
			mSucceedPatches = succeededPatches;
			mFailedPatches = failedPatches;

			// Only a result of 0 counts as patched; any other value still reaches
			// onDownloaderSucceeded, with patched false.
			if (result == 0) {
				bundle.putBoolean("patched", true);
			} else {
				bundle.putBoolean("patched", false);
			}

			// The bundle is set both as obj and as data; case 0 of CallbackHandler reads it
			// through getData.
			Message message = mCallbackHandler
					.obtainMessage(0, bundle);
			message.setData(bundle);
			mCallbackHandler.sendMessage(message);
		}
	}

	/**
	 * Register callback function for LiveUpdate
	 */
	class LiveUpdateEventsHandler implements DownloadUpdatesTask.LiveUpdateEvents {
		@Override
		public void onLiveUpdateSucceed() {
			// Patch apps signatures for downloaded patches
			StaplerPatcher stPatcher = StaplerPatcher.getInstance();
			// Success is not reported here: the patch step runs first, and its callback posts
			// message 0.
			stPatcher.finishAllPatchDownload(new ApplyPatchCallbackHandler());
		}

		@Override
		public void onLiveUpdateFailed() {
			Message msg = mCallbackHandler
					.obtainMessage(2);
			mCallbackHandler.sendMessage(msg);
		}

		@Override
		public void onLiveUpdateProgress(int percent) {
			Bundle result = new Bundle();
			result.putInt("progress", percent);
			Message msg = mCallbackHandler.obtainMessage(
					3, result);
			mCallbackHandler.sendMessage(msg);
		}

		@Override
		public void onLiveUpdateCancled() {
			// Cancellation posts no message, so the DownloaderCallback gets neither success nor
			// failure for a cancelled run.
			Logger.debug(TAG, "LIVE UPDATE CANCELLED");
		}
	}
}
