/*
 * Runs one live update as a queued task. doTask initializes the shared stapler object under its
 * lock, prepares StaplerPatcher and posts startUpdate to the main thread with a fixed settings
 * map. startUpdate fills a queue of LuPatcher instances, here a single StaplerLuPatcher, and
 * runNextPatcher pops them one at a time. Each patcher reports back through onLuProgress and
 * onLuComplete, which either move on to the next patcher or end the run. Overall progress gives
 * each patcher an equal slice of 0 to 100, and the outcome goes to the LiveUpdateEvents observer.
 */
package com.lanretro.symatk;

import android.content.Context;

import com.lanretro.logging.Logger;
import com.lanretro.liveupdate.LiveUpdateClient;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

class DownloadUpdatesTask extends RunnableTask implements LuPatcher.LuCallback {
	private static String TAG = DownloadUpdatesTask.class.getSimpleName();

	/**
	 * Defines callback functions for an observer to be notified when
	 * patching apps signatures completed
	 */
	public interface LiveUpdateEvents {
		/**
		 * Will call When Live Update successfully update the signatures
		 */
		public void onLiveUpdateSucceed();

		/**
		 * Will call When Live Update failed to update the signatures
		 */
		public void onLiveUpdateFailed();

		/**
		 * Will call When Live Update report signatures updating progress
		 *
		 * @param percent percent of signature update progress
		 */
		public void onLiveUpdateProgress(final int percent);

		/**
		 * Will call When Live Update was cancelled
		 */
		public void onLiveUpdateCancled();
	}

	private Context context = null;
	private StaplerWrapper stapler = null;
	private LiveUpdateClient liveUpdater = null;
	private LiveUpdateEvents events = null;

	/**
	 * Holds one of the DownloaderUtils STATE_ values; isRunning compares it with STATE_RUNNING, so
	 * startUpdate refuses a second run while one is in progress.
	 */
	private int state = 0;
	private HashMap<String, String> settings;
	private final Deque<LuPatcher> pendingPatchers = new ArrayDeque<LuPatcher>();
	private LuPatcher currentPatcher;
	/**
	 * progressBase is the share of 100 already earned by finished patchers; totalComponents is the
	 * number of patchers queued by startUpdate and the divisor for each patcher's slice.
	 */
	private int progressBase;
	private int totalComponents;

	public DownloadUpdatesTask(Context context, StaplerWrapper stapler,
			LiveUpdateEvents events) {
		super(TaskCategory.SingleTask);
		this.context = context;
		this.stapler = stapler;
		this.events = events;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void doTask() {
		// Initialize stapler library
		synchronized (stapler) {
			if (!stapler.isInitialized()) {
				stapler.initializeStapler();
			}

			// The lock on stapler is still held while the patcher is prepared and the update is
			// posted, so another task locking the same object cannot initialize it at the same
			// moment.
			StaplerPatcher stPatcher = StaplerPatcher.getInstance();
			stPatcher.init(context, stapler);

			scheduleUpdate();
		}
	}

	@Override
	public void onCancel() {
		super.onCancel();

		// The running client is the current patcher's.
		if (currentPatcher != null) {
			liveUpdater = currentPatcher.currentTask;
		}
		// Cancel is only sent while state is STATE_RUNNING; after a run has succeeded, failed or
		// been reset, nothing is cancelled.
		if (liveUpdater != null && isRunning()) {
			liveUpdater.cancel();
		}
	}

	@Override
	public void onLuProgress(int percent) {
		// Scales the patcher's own percentage into its slice with integer division: with two
		// patchers and progressBase 50, a report of 40 becomes 50 + 40 / 2 = 70.
		events.onLiveUpdateProgress(progressBase + percent / totalComponents);
	}

	// Implementation of LuCallback
	@Override
	public void onLuComplete(String status,
			List<LuPatcher.ComponentInfo> componentInfos) {
		// The base advances by one slice before the status is checked, e.g. 100 / 1 = 100 with a
		// single patcher; when 100 does not divide evenly the slices sum to less, and reset
		// reports 100 on success.
		progressBase += 100 / totalComponents;
		Logger.debug(TAG, "onLuComplete with status:" + status);
		// A complete status moves on to the next patcher, a cancelled status notifies the observer
		// without setting an error state, and any other status sets STATE_ERROR and reports
		// failure.
		if ("lu.observer.status.liveupdate_complete".equals(status)) {
			runNextPatcher();
		} else if ("lu.observer.status.liveupdate_cancelled".equals(status)) {
			events.onLiveUpdateCancled();
			onFinish();
		} else {
			state = DownloaderUtils.STATE_ERROR;
			events.onLiveUpdateFailed();
			onFinish();
		}
	}

	/**
	 * Builds the settings shared by every patcher in this run, then posts startUpdate so the
	 * patchers and their clients start on the main thread rather than the executor thread.
	 */
	private void scheduleUpdate() {
		settings = new HashMap<String, String>();
		settings.put("lu.settings.server_address", DownloaderUtils.getServerAddress());
		settings.put("lu.settings.battery_threshold_level", "0.0f");
		settings.put("lu.settings.enable_roaming", "true");
		settings.put("lu.settings.check_update_only", "false");
		settings.put("lu.settings.wifi_only", "false");

		// Start the update on the main thread
		DownloaderUtils.runOnMainThread(context, new Runnable() {

			@Override
			public void run() {
				startUpdate();
			}
		});
	}

	// Ensure only one instance can run liveupdate at one time
	final void startUpdate() {
		if (isRunning()) {
			Logger.warn(TAG, "liveupdate is already running");
			return;
		}

		state = DownloaderUtils.STATE_RUNNING;

		// The queue is refilled on each start, so totalComponents counts only the patchers of this
		// run.
		pendingPatchers.add(new StaplerLuPatcher(context));
		totalComponents = pendingPatchers.size();
		runNextPatcher();
	}

	private void runNextPatcher() {
		// An empty queue means every patcher completed: the success time is stored, the observer
		// is told and reset clears the run.
		currentPatcher = pendingPatchers.poll();
		if (currentPatcher == null) {
			state = DownloaderUtils.STATE_SUCCESS;
			DownloaderUtils.setLastSuccessDate(context, new Date().getTime());
			events.onLiveUpdateSucceed();
			reset();
		} else {
			currentPatcher.run(settings, this);
		}
	}

	/**
	 * Reports 100 so the observer sees completion even when the integer slices added up to less,
	 * then returns to STATE_NOT_RUNNING so a later startUpdate is accepted.
	 */
	private void reset() {
		events.onLiveUpdateProgress(100);
		state = DownloaderUtils.STATE_NOT_RUNNING;
		pendingPatchers.clear();
		currentPatcher = null;
		progressBase = 0;
	}

	private boolean isRunning() {
		return DownloaderUtils.STATE_RUNNING == state;
	}
}
