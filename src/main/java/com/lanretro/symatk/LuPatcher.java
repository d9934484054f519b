/*
 * Abstract driver for one live update pass over a queue of components. run stores the settings and
 * a LuCallback, asks the subclass for the queue through buildComponentQueue and starts a
 * LiveUpdateClient for the first component with this object as its observer. Reports arrive in
 * onLiveUpdateReport: a finish-download status records sequence number, patch folder and version
 * on the current ComponentInfo, and a complete status hands the component to the subclass's
 * downloadComponent, whose callback moves on to the next component or stops on a fatal error.
 * finish reports the final status and the finished components to the LuCallback and clears all
 * state of the run.
 */
package com.lanretro.symatk;

import android.content.Context;
import android.text.TextUtils;

import com.lanretro.liveupdate.LiveUpdateClient;
import com.lanretro.liveupdate.LiveUpdateObserver;
import com.lanretro.logging.Logger;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

/**
 * Base class of patcher tasks in liveupdate process
 */
abstract class LuPatcher implements LiveUpdateObserver {
	public static interface LuCallback {
		/**
		 * All components of liveupdate done
		 *
		 * @param status
		 *            Liveupdate final state
		 * @param finishedComponents
		 *            Finished components in components queue
		 */
		public void onLuComplete(String status, List<ComponentInfo> finishedComponents);

		/**
		 * liveupdate progress
		 *
		 * @param percent
		 *            Liveupdate process percentage
		 */
		public void onLuProgress(int percent);
	}

	/**
	 * Record of one component, built from its queued attribute map; status starts as the complete
	 * status and is overwritten from observer reports.
	 */
	public static class ComponentInfo {
		// Liveupdate component attributes
		HashMap<String, String> attributes;

		// liveupdate component final state
		String status;

		// liveupdate component sequence number
		long sequenceNumber;

		// liveupdate component patch folder
		String patchFolder;

		// Index of this component in the liveupdate process queue
		int index;

		// Version of the downloaded component
		String version;

		ComponentInfo(HashMap<String, String> attributes, int index) {
			this.attributes = attributes;
			status = "lu.observer.status.liveupdate_complete";
			sequenceNumber = 0;
			patchFolder = "";
			this.index = index;
			version = "";
		}

		boolean isCancelled() {
			return "lu.observer.status.liveupdate_cancelled".equals(status);
		}

		boolean isAlreadyLatest() {
			return "lu.observer.status.component_already_latest".equals(status);
		}

		// Check if the component has downloaded an additional patch
		public boolean hasPatch() {
			// A patch counts only when both a positive sequence number and a non-empty folder were
			// reported.
			return sequenceNumber > 0 && !TextUtils.isEmpty(patchFolder);
		}

		public long getSquenceNumber() {
			return sequenceNumber;
		}

		public String getPatchFolder() {
			return patchFolder;
		}

		// Return the component product name
		public String getProductName() {
			return attributes.get("lu.registration.component_product_name");
		}

		// return the Version of the downloaded component
		public String getVersion () {
			String rtn = version;
			return rtn;
		}

		// Return the Language of the product of the downloaded component
		public String getLanguage() {
			String rtn = attributes.get("lu.registration.component_product_language");
			return rtn;
		}
	}

	protected static interface DownloadCompleteCallback {
		public void onComplete(String status);
	}

	protected Context context;
	/**
	 * Set when a component's client starts and cleared in finish; isRunning depends on it, and
	 * DownloadUpdatesTask reads it to cancel the active client.
	 */
	LiveUpdateClient currentTask;
	private HashMap<String, String> settings;
	private LuCallback callback;
	private Deque<HashMap<String, String>> pendingComponents;
	protected int componentCount;
	/**
	 * baseProgress is the share of 100 earned by finished components; componentCount is the queue
	 * size at the start of the run and the divisor for each component's share.
	 */
	int baseProgress;
	ComponentInfo currentComponent;
	/**
	 * Grows during the run and is cleared in finish right after onLuComplete returns; the list
	 * passed to the callback is this same object, so it is empty once the callback is done.
	 */
	private List<ComponentInfo> finishedComponents = new ArrayList<ComponentInfo>();

	public LuPatcher(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * A fatal error occurred during liveupdate and the following downloads
	 * cannot succeed either
	 */
	final boolean isFatalError() {
		// Any error_ status is fatal except the two listed, which affect only the current
		// component; error_download_exception, for example, lets the next component start. It
		// reads currentComponent, so it needs a component to be set.
		return currentComponent.status.startsWith("lu.observer.status.error_") &&
				!"lu.observer.status.error_component_while_update".equals(currentComponent.status) &&
				!"lu.observer.status.error_download_exception".equals(currentComponent.status);
	}

	/**
	 * Check if the liveupdate process is running
	 *
	 * @return true, running
	 */
	public boolean isRunning() {
		return null != currentTask;
	}

	/**
	 * Run the liveupdate process
	 *
	 * @param settings
	 *            The global liveupdate settings
	 * @param callback
	 *            The liveupdate finish callback
	 */
	public void run(HashMap<String, String> settings, LuCallback callback) {
		// A second run while a client is active is logged and ignored, leaving the first run's
		// settings and callback in place.
		if (isRunning()) {
			Logger.warn("LuPatcher", "liveupdate is already running");
			return;
		}

		this.settings = settings;
		this.callback = callback;
		pendingComponents = buildComponentQueue();
		// componentCount is fixed here, before any component is taken; startNextComponent derives
		// each index from it.
		componentCount = pendingComponents.size();
		baseProgress = 0;
		startNextComponent();
	}

	// Implementation of LiveUpdateObserver
	@Override
	public void onLiveUpdateReport(HashMap<String, String> map) {
		String stateType = map.get("lu.observer.liveupdate_state_type");
		String status = map.get("lu.observer.component_status");

		Logger.debug("LuPatcher", "stateType=" + stateType + " status=" + status);
		if ("lu.observer.liveupdate_state_type_progress".equals(stateType)) {
			// Scales the component's percent into its share: with 4 components and baseProgress
			// 25, a report of 60 gives 60 / 4 + 25 = 40.
			int percent = Integer.valueOf(map.get("lu.observer.component_progress_percent"));
			callback.onLuProgress(percent / componentCount + baseProgress);
		} else if ("lu.observer.liveupdate_state_type_status".equals(stateType)) {
			if ("lu.observer.status.liveupdate_complete".equals(status)) {
				// A cancelled status recorded earlier ends the run at once instead of downloading
				// this component's changes.
				if (!currentComponent.isCancelled()) {
					downloadComponent(currentComponent, new DownloadCompleteCallback() {
						@Override
						public void onComplete(String status) {
							// The share is added even when the component failed, so progress keeps
							// rising for the components that follow.
							baseProgress += 100 / componentCount;
							// isFatalError looks at the status recorded from observer reports; the
							// status passed to onComplete is stored only afterwards, on the
							// non-fatal path.
							if (isFatalError()) {
								finish();
							} else {
								if (currentComponent.isAlreadyLatest())
									Logger.debug("LuPatcher", currentComponent.getProductName() + "Already Latest");

								currentComponent.status = status;
								startNextComponent();
							}
						}
					});
				} else {
					finish();
				}
			} else {
				// Every other status report overwrites the current component's status, which
				// finish later reports as the result of the run.
				currentComponent.status = status;
				if ("lu.observer.status.component_finish_download".equals(status)) {
					currentComponent.sequenceNumber = Long.parseLong(map
							.get("lu.observer.component_sequence_number"));
					String patchFolder = map.get("lu.observer.component_patch_folder");
					// Adds a trailing slash, so a folder "a/b" is stored as "a/b/"; an empty or
					// null folder is stored unchanged and hasPatch then returns false.
					if (!TextUtils.isEmpty(patchFolder)
							&& !patchFolder.endsWith("/")) // Ensure a trailing path separator
						patchFolder += "/";
					currentComponent.patchFolder = patchFolder;
					currentComponent.version = map.get("lu.observer.component_version");
				}
			}
		}
	}

	/**
	 * Build liveupdate components queue
	 *
	 * @return the liveupdate components to process
	 */
	protected abstract Deque<HashMap<String, String>> buildComponentQueue();

	/**
	 * Download components changes after it has been updated with
	 * liveupdate client
	 *
	 * @param component
	 *            the information of the finished component
	 * @param callback
	 *            the change downloading finish callback
	 */
	protected abstract void downloadComponent(ComponentInfo component, DownloadCompleteCallback callback);

	final void startNextComponent() {
		// The component just handled joins finishedComponents before the next one replaces it; on
		// the first call there is none to add.
		if (currentComponent != null)
			finishedComponents.add(currentComponent);

		if (pendingComponents.peek() == null) {
			finish();
		} else {
			// index counts the components already taken: with 3 queued and 2 still pending, the
			// next one gets index 1.
			int index = componentCount - pendingComponents.size();
			currentComponent = new ComponentInfo(pendingComponents.poll(), index);
			currentTask = new LiveUpdateClient(context, currentComponent.attributes, settings);
			// Each component gets its own client, built from its attributes and the shared
			// settings.
			currentTask.startUpdate(this);
		}
	}

	final void finish() {
		// With no current component, as with an empty queue, the run reports complete; otherwise
		// the last component's status is the result.
		String state = "lu.observer.status.liveupdate_complete";
		if (currentComponent != null)
			state = currentComponent.status;

		// The callback runs before the fields are cleared, so isRunning still returns true while
		// it runs.
		callback.onLuComplete(state, finishedComponents);
		currentTask = null;

		settings = null;
		callback = null;
		pendingComponents = null;
		componentCount = 0;
		baseProgress = 0;
		currentComponent = null;
		finishedComponents.clear();
	}
}
