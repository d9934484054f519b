/*
 * Runs one update of a single component on a worker thread: run checks battery, network and
 * storage, then hands the component data, server address and a numbered temp folder to a
 * PatchDownloader and turns its result into reports. Every report goes to the StatusHandler as a
 * message, what 1 for status and 2 for progress, each carrying its own map under the key
 * lu.status.report.hashmap. Failed preconditions and each result branch end in a completion
 * report, progress 100 plus a liveupdate_complete status. After that, run posts an
 * UpdateCompletionTask to the same handler so the client learns the session ended.
 */
package com.lanretro.liveupdate;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanretro.liveupdate.util.DirectoryCleaner;
import com.lanretro.util.Logger;
import com.lanretro.util.network.NetworkUtil;

import java.io.File;
import java.util.HashMap;

/**
ComponentUpdater is in charge of LiveUpdate flow management:
1. check ENV & pre-condition before start LiveUpdate component action.
2. configure LiveUpdate component before other operations.
3. start LiveUpdate component run and report progress.
 */
final class ComponentUpdater implements Runnable {

	//Observer to report status
	private LiveUpdateClient.StatusHandler reporter;

	//main context
	private Context context;

	//member variables
	private PatchDownloader downloader;
	private HashMap<String, String> componentData;    //The component to be downloaded.
	private String patchFolder;          //The temporary folder in which component files are put after downloading.
	/**
	 * Built once from the app's files dir and ending in a separator, so createSequencedFolder can
	 * append the sequence digit directly.
	 */
	private final String internalTempDir;
	private HashMap<String , String> extras = new HashMap<String , String>();
	/**
	 * Settings map from the client; a missing key falls back to a default at each place it is
	 * read.
	 */
	private HashMap<String , String> settings;
    /**
     * Package-visible so UpdateCompletionTask can call onWorkerExit on it; configure also hands it
     * to the downloader.
     */
    CancelCheck control;

    ComponentUpdater(Context context, HashMap<String , String> componentData,
                     LiveUpdateClient.StatusHandler observer, CancelCheck control,
                     HashMap<String , String> settings) {
        internalTempDir = context.getFilesDir().getAbsoluteFile() +
                File.separator + "symantec_update_temp" + File.separator;
        configure(context, componentData, observer, control, settings);
	}
	
	/**
	 * Computed anew on each call and compared as text by isPatchOnSdcard and
	 * createSequencedFolder; returns null when the app's external files dir is unavailable.
	 */
	private String externalTempDir() {
		String dir;
		// Before API 8 there is no per-app external files dir, so the path is the external storage
		// root plus the package name.
		if (Build.VERSION.SDK_INT < 8)
			dir = String.format("%s%s%s", Environment.getExternalStorageDirectory().getAbsolutePath(), File.separator, context.getPackageName());
		else {
			File externalFilesDir = context.getExternalFilesDir(null);
			if(externalFilesDir == null) return null;
			dir = externalFilesDir.getAbsolutePath();
		}
		return dir + File.separator + "symantec_update_temp" + File.separator;
	}
	
	@Override
	public void run() {
        // Preconditions come first because checkPreconditions also sets patchFolder, which
        // runUpdateSession passes to the downloader.
        if(checkPreconditions()){
            runUpdateSession();
        }else {
            // A failed precondition has already sent its own error status, so only the completion
            // report remains to send.
            reportComplete(null);
        }
        // Posted after all reports on the same handler, so it runs after the queued status and
        // progress messages; the client then goes back to idle and stops the worker thread.
        reporter.post(new UpdateCompletionTask(this));
    }

	private void configure(Context context, HashMap<String, String> componentData,
                           LiveUpdateClient.StatusHandler handler, CancelCheck control,
                           HashMap<String , String> properties) {
                
		// A missing enable_security setting means security is on; any value other than true,
		// ignoring case, turns it off.
		String enableSec = properties.get("lu.settings.enable_security");
		boolean security = enableSec == null ? true : Boolean.parseBoolean(enableSec);
		this.context = context;
		this.componentData = componentData;
		this.reporter = handler;
		this.settings = properties;
        this.control = control;
		downloader = new PatchDownloader(security);
		downloader.setStatusHandler(reporter);
        downloader.setCancelCheck(control);
	}

	/**
	 * Execute update operation for the component
	 */
	private void runUpdateSession() {
		// One map reused for every report in this session; fillComponentInfo clears it before
		// refilling, and reportStatus sends a copy rather than this map.
		HashMap<String , String> commandData = new HashMap<String , String>();
		try {
			String server = getServerAddress();
			Logger.debug("LiveUpdateWorker", "LiveUpdate session starts, server address:" + server);

			// Base 10 plus weight 80 gives 90, the progress reported below after a successful
			// download; completion then reports 100.
			downloader.setBaseProgress(10);
			downloader.setWeight(80);
			
			String pid = (String) componentData.get("lu.registration.component_product_id");
			
			UpdateResult result;
			// A missing or non-true need_upgrade flag skips the download and reports that no
			// upgrade is needed.
			if(!Boolean.parseBoolean(componentData.get("lu.registration.component_need_upgrade"))){
				fillComponentInfo(commandData);
				reportStatus("lu.observer.status.component_no_need_upgrade", commandData);
				reportComplete(commandData);
			}else {
				result = downloader.performUpdate(componentData, server, patchFolder, settings);
				// Checked only once, after performUpdate returns: a cancel takes precedence over
				// any result, and the patch folder is deleted.
				if (isCancelled()) {
					fillComponentInfo(commandData);
					reportStatus("lu.observer.status.liveupdate_cancelled", commandData);
					reportComplete(commandData);

					DirectoryCleaner.deleteRecursively(patchFolder);
					return;
				}
				
				// Read before the result is examined so OK, HAS_UPDATE and EES_NO_UPDATE can pass
				// it on; String.valueOf turns a null Long into the text null.
				Long sequenceNumber = downloader.getSequenceNumber();
				
				// Results outside the handled set, such as EES_FAIL, EES_DOWNLOAD_ERROR or a null
				// result, get the generic download-exception status instead of their own name.
				if(!isResultHandled(result)){
					Logger.error("LiveUpdateWorker", pid + " Download exception!");
					fillComponentInfo(commandData);
					reportStatus("lu.observer.status.error_download_exception", commandData);					
					reportComplete(commandData);					
					
				}else {
					switch (result) {
					case OK:
						Logger.debug("LiveUpdateWorker", "download component " + 
								(String) componentData.get("lu.registration.component_product_id") + " OK !");

                        fillComponentInfo(commandData);
                        commandData.put("lu.observer.component_patch_folder", patchFolder);
                        commandData.put("lu.observer.component_sequence_number", String.valueOf(sequenceNumber));
                        commandData.put("lu.observer.component_patch_folder_on_sdcard",
                                String.valueOf(isPatchOnSdcard()));

                        reportStatus("lu.observer.status.component_finish_download", commandData);
                        reportProgress(90, "lu.observer.status.component_finish_download");
						break;
					// Reports the connect failure without component info, then sends its own
					// completion and returns, skipping the shared completion after the switch.
					case EES_CONNECT_FAILURE:
						reportStatus("lu.observer.status.error_connect_server_fail");
						Logger.debug("LiveUpdateWorker", "Failed to connect to server.");
                        fillComponentInfo(commandData);
                        reportComplete(commandData);
						return;

					case EES_NO_UPDATE:
						Logger.debug("LiveUpdateWorker", pid + " is already up to date!");
                        fillComponentInfo(commandData);
                        commandData.put("lu.observer.component_sequence_number", String.valueOf(sequenceNumber));
						reportStatus("lu.observer.status.component_already_latest", commandData);
						break;
					case HAS_UPDATE:
						Logger.debug("LiveUpdateWorker", "has new update");						
						
						fillComponentInfo(commandData);
						commandData.put("lu.observer.component_patch_folder", patchFolder);
						commandData.put("lu.observer.component_sequence_number",  String.valueOf(sequenceNumber));
						commandData.put("lu.observer.component_patch_folder_on_sdcard", String.valueOf(isPatchOnSdcard()));
						
						reportStatus("lu.observer.status.component_has_update", commandData);
						reportProgress(90, "lu.observer.status.component_has_update");
						break;
					// Handled results other than OK, HAS_UPDATE, EES_NO_UPDATE and
					// EES_CONNECT_FAILURE, for example EES_UNTRUSTED_PACKAGE, land here and report
					// the enum name as both message and state code.
					default:
						fillComponentInfo(commandData);
						commandData.put("lu.observer.component_error_message", result.toString());
						commandData.put("lu.observer.component_return_state_code", result.toString());
						reportStatus("lu.observer.status.error_component_while_update", commandData);
						Logger.debug("LiveUpdateWorker", "Error while downloading component " + 
								(String) componentData.get("lu.registration.component_product_name"));
						Logger.debug("LiveUpdateWorker", "EXTRA_COMPONENT_ERROR_MESSAGE" + result);
						Logger.debug("LiveUpdateWorker", "EXTRA_STATE_CODE" + result);
						Logger.debug("LiveUpdateWorker", "Error while processing " + pid + ":" + result);
						break;
					}
	                // Clears the per-result keys, so the completion report carries only
	                // description and version.
	                fillComponentInfo(commandData);
	                reportComplete(commandData);
				}
			}
		} catch (Exception e) {
			// Any exception from the session, including one thrown by the downloader, ends in an
			// error_lu_exception status with the exception text, then a completion report.
			Logger.error("LiveUpdateWorker", e.getMessage());			
			Bundle extras = new Bundle();
			extras.putString("lu.observer.component_error_message", e.toString());
            fillComponentInfo(commandData);
            commandData.put("lu.observer.component_error_message", e.toString());
			reportStatus("lu.observer.status.error_lu_exception", commandData);
            fillComponentInfo(commandData);
			reportComplete(commandData);
		}
		
	}

    /**
     * Clears first so keys from an earlier report in this session do not carry over into the next
     * one.
     */
    private void fillComponentInfo(HashMap<String , String> commandData) {
        commandData.clear();
        commandData.put("lu.observer.component_description",
                componentData.get("lu.registration.component_product_description"));
        commandData.put("lu.observer.component_version",
                componentData.get("lu.registration.component_product_version"));
    }

    /**
     * EES_NO_UPDATE counts as handled; UNDEFINED, EES_ABORT, EES_FAIL, EES_DOWNLOAD_ERROR and
     * EES_UNABLE_TO_MOVE_WORKING_FOLDER are the enum values left out.
     */
    private boolean isResultHandled(UpdateResult result) {
		return result == UpdateResult.OK || result == UpdateResult.HAS_UPDATE
                || result == UpdateResult.EES_NO_UPDATE
				|| result == UpdateResult.EES_TRI_FILE_NOT_FOUND
				|| result == UpdateResult.EES_INVALID_TRI_FILE
				|| result == UpdateResult.EES_CONTENT_FILE_NOT_FOUND

				|| result == UpdateResult.EES_UNZIP_READ_FAILURE
				|| result == UpdateResult.EES_UNABLE_TO_UNZIP_TRI_FILE

				|| result == UpdateResult.EES_UNTRUSTED_TRI
				|| result == UpdateResult.EES_UNTRUSTED_GUARD
				|| result == UpdateResult.EES_CONNECT_FAILURE
				|| result == UpdateResult.EES_UNTRUSTED_PACKAGE;
	}

	/**
	 * Returns true if the downloaded component data is in SDCard
	 * @return true if the downloaded component data is in SDCard
	 */
	private boolean isPatchOnSdcard() {		
		// A prefix test against the external temp root; a folder made by the internal fallback, or
		// any folder while external storage is unavailable, gives false.
		String tmp = externalTempDir();
		return this.patchFolder != null && tmp != null && this.patchFolder.startsWith(tmp) ;
	}

	private boolean isCancelled() {
        return control.isCancelled();
    }

	/**
	 * Checks battery, network and temp folder before an update session.
	 * @return true if the update session may start
	 */
	private boolean checkPreconditions() {

		//check battery pct
		if(isBatteryLow()){
			Logger.debug("LiveUpdateWorker", "LU is stopped due to battery is too low");					
			reportStatus("lu.observer.status.error_battery_too_low");			
			return false;
		}

		//check network available
		boolean wifiOnly = (String) this.settings.get("lu.settings.wifi_only") == null ? 
				true : Boolean.parseBoolean((String) this.settings.get("lu.settings.wifi_only"));
		String strroaming = (String) this.settings.get("lu.settings.enable_roaming");
		boolean isRoaming = strroaming == null ? false : Boolean.parseBoolean(strroaming);
		
		// Checks run in order: any connection, then for a non-Wi-Fi network the wifi_only rule
		// (default true), then roaming, blocked unless enable_roaming is true. Example: on mobile
		// data with wifi_only false and enable_roaming missing, a roaming device stops with
		// error_network_roaming.
		if (!NetworkUtil.isNetworkAvailable(context, false)) {
			Logger.debug("LiveUpdateWorker", "LU is stopped due to network not available");
			reportStatus("lu.observer.status.error_network_not_available");						
			return false;
		}else if( NetworkUtil.getNetworkType(context) != ConnectivityManager.TYPE_WIFI){
			if (wifiOnly) {
				Logger.debug("LiveUpdateWorker", "LU is stopped due to wifi off");
				reportStatus("lu.observer.status.error_wifi_off");				
				return false;
			} else if (!isRoaming && NetworkUtil.isRoaming(context)){
				Logger.debug("LiveUpdateWorker", "LU is stopped due to network roaming");
				reportStatus("lu.observer.status.error_network_roaming");						
				return false;
			}			
		}

		//create patch folder
		patchFolder = chooseTempFolder();
		// patchFolder stays on the instance for runUpdateSession and isPatchOnSdcard; null here
		// means neither storage could take a new folder.
		if(patchFolder == null){
			Logger.debug("LiveUpdateWorker", "LU is stopped due to can not create folder");			
			reportStatus("lu.observer.status.error_create_folder");			
			return false;			
		}
		
		return true;
	}

    
    /**
     *This method checks to see if the battery level is too low. The default threshold is 20% unless
     *the settings give one.
     * @return flag signifying whether the battery level is low
     */
    private boolean isBatteryLow(){
    	
    	// Registering a null receiver for the sticky battery broadcast returns its last intent
    	// without subscribing to later ones.
    	IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    	Intent batteryStatus = this.context.registerReceiver(null, ifilter);
    	int batteryStatusInt = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    	// Charging or full exempts the device from the threshold.
    	boolean isCharging = batteryStatusInt == BatteryManager.BATTERY_STATUS_CHARGING || 
    			batteryStatusInt == BatteryManager.BATTERY_STATUS_FULL;
    	
    	float level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    	float scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    	// Level over scale gives a fraction, so the threshold setting must be a fraction too:
    	// level 15 of scale 100 is 0.15, below the default 0.2.
    	float batteryPct = level / scale;
    	Logger.debug("LiveUpdateWorker", "batterypct is: " + batteryPct);
    	float threshold = (float) 0.2;    	
    	String thresholdStr = (String) this.settings.get("lu.settings.battery_threshold_level"); 
    	if(null == thresholdStr){
    		Logger.debug("LiveUpdateWorker", "Battery threshold data is not given. Let's use default value.");
    	}
    	else{
    		try{
    			// A setting such as 0.3 replaces 0.2; an unparsable value keeps the default.
    			threshold = Float.parseFloat(thresholdStr);
    		}
    		catch(NumberFormatException e){
                Logger.error("LiveUpdateWorker",
                        "Error in getting battery threshold value. Let's use default value. " +
						"Exception: " + e.getMessage());
			}
    	}
    	
    	// Low only when not charging and the fraction is strictly below the threshold; a fraction
    	// exactly at the threshold is not low.
    	boolean result = (isCharging || !(batteryPct < threshold)) ? false:true;
    	return result;
    	
    }
    

	/**
	 * Gets and validate the server address.
	 * @return The server address.
	 */
	private String getServerAddress() {
		// A missing or empty server_address falls back to the built-in default; a slash is
		// appended if absent, so host/lu becomes host/lu/.
		String server = this.settings.get("lu.settings.server_address");
		if (server == null || server.length() == 0)
			server = "http://updates.example/";

		if (!server.endsWith("/"))
			server += "/";
		return server;
	}


	private void reportProgress(int percent, String strategy) {
		// What 2 marks a progress report; its map is new for each call, so nothing is shared with
		// the session's map.
		Message msg = reporter.obtainMessage(2);

		HashMap<String , String> commandData = new HashMap<String , String>();
		commandData.put("lu.observer.component_status", strategy);
		commandData.put("lu.observer.component_progress_percent", String.valueOf(percent));
		commandData.put("lu.observer.liveupdate_state_type", "lu.observer.liveupdate_state_type_progress");
		
		Bundle bundle = new Bundle();
		if(commandData != null)
			bundle.putSerializable("lu.status.report.hashmap", commandData);
		msg.setData(bundle);
		reporter.sendMessage(msg);
	}
	
	private void reportStatus(String status){
		reportStatus(status, null);
	}

	private void reportStatus(String status, HashMap<String , String> commandData) {
		// What 1 marks a status report; the status and state type keys are added on top of any
		// given data.
		Message msg = reporter.obtainMessage(1);

		Bundle bundle = new Bundle();
		if(commandData == null){
			commandData = new HashMap<String , String>();
		}else{
            // The copy is what gets sent, so the caller may clear and reuse its map while the
            // message is still queued.
            commandData = new HashMap<String , String>(commandData);
		}
		commandData.put("lu.observer.component_status", status);
		commandData.put("lu.observer.liveupdate_state_type", "lu.observer.liveupdate_state_type_status");
        bundle.putSerializable("lu.status.report.hashmap", commandData);

		msg.setData(bundle);
		reporter.sendMessage(msg);
	}

	/**
	 * External storage is tried first unless internal_storage_only is true; a failed external
	 * attempt falls back to the internal dir, while internal-only mode has no fallback.
	 */
	private String chooseTempFolder() {
		String internalStorage = this.settings.get("lu.settings.internal_storage_only");
		boolean internalOnly = internalStorage == null ? false : Boolean.parseBoolean(internalStorage);
		String tempFolder = null;
		
		if (internalOnly) {// on internal storage only
			tempFolder = createSequencedFolder(internalTempDir);
			if (tempFolder == null) {
				Logger.debug("LiveUpdateWorker", "create private LiveUpdate temp folder on internal storage failed!");
			}
		} else {
			tempFolder = createSequencedFolder(externalTempDir());
			if (tempFolder == null) {
				Logger.debug("LiveUpdateWorker", "create private LiveUpdate temp folder on SDCard failed!" + " try to create on internal storage");
				tempFolder = createSequencedFolder(internalTempDir);
				if (tempFolder == null) {
					Logger.debug("LiveUpdateWorker", "create private LiveUpdate temp folder on external storage failed!");
				}
			}
		}
		
		return tempFolder;
	}
	
	private String createSequencedFolder(String parent) {
		String tempDir = null;
		
		// Both roots need at least 20 MB free; the parent is matched against the two roots to pick
		// which free-space reading applies.
		if(TextUtils.equals(parent, externalTempDir()) && getExternalFreeMb() < 20){
			Logger.warn("LiveUpdate", "External SD-Card not have enough space !");						
		}else if(TextUtils.equals(parent, internalTempDir) && getInternalFreeMb() < 20){
			Logger.warn("LiveUpdate", "Device not have enough internal space !");
		}else{
			// The counter lives in default shared preferences and cycles through 0 to 9: a stored
			// 9 becomes 10 % 10 = 0, giving parent/0/. It is saved before the folder is made, so a
			// failed mkdirs still advances it.
			int sequenceNumber = PreferenceManager.getDefaultSharedPreferences(this.context).getInt("preference_int_value_folder_sequence", 0);
			sequenceNumber = (++sequenceNumber)%10;
			PreferenceManager.getDefaultSharedPreferences(this.context).edit().putInt("preference_int_value_folder_sequence", sequenceNumber).commit();
			tempDir = parent + String.valueOf(sequenceNumber) + File.separator;
			
			File folder = new File(tempDir);
			// A number is reused after ten sessions, so an existing folder with the same number is
			// deleted before mkdirs.
			if (folder.exists()) {
				DirectoryCleaner.deleteRecursively(folder.getAbsolutePath());
			}

			if (folder.mkdirs())
				return tempDir;
			else
				Logger.debug("LiveUpdate", "create LiveUpdate temp folder failed!");
		}
		

		return null;
	}

	private long getInternalFreeMb() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Bytes to MB by two divisions by 1024: 4096-byte blocks times 10240 available blocks
		// gives 40 MB.
		long sdRoomLeft = blockSize * availableBlocks / 1024 / 1024;
		return sdRoomLeft;
	}

	private long getExternalFreeMb() {
		// Stays 0 unless the state is exactly MEDIA_MOUNTED, which makes the 20 MB check in
		// createSequencedFolder fail for the external root.
		long sdRoomLeft = 0;

		String externalStorageState = Environment.getExternalStorageState();
		if (!externalStorageState.equals(Environment.MEDIA_MOUNTED))
			Logger.debug("LiveUpdateWorker", "SD card have not been mounted!");
		else if (externalStorageState.endsWith(Environment.MEDIA_MOUNTED_READ_ONLY))
		    Logger.debug("LiveUpdateWorker", "SD card read only!");
		else {// SDCard mounted and rw
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			sdRoomLeft = blockSize * availableBlocks / 1024 / 1024;
		}

		return sdRoomLeft;
	}	
	
	private void reportComplete(HashMap<String , String> commandData) {
		// Progress 100 goes first, then the liveupdate_complete status, carrying component info
		// only when a map is given.
		reportProgress(100, "lu.observer.status.liveupdate_complete"); 
		if (commandData != null )
			reportStatus("lu.observer.status.liveupdate_complete", commandData);
		else
			reportStatus("lu.observer.status.liveupdate_complete");
	}

    /**
     * Implemented by the client's CancelControl; isCancelled is read after the download, and
     * onWorkerExit is called from UpdateCompletionTask on the handler's thread.
     */
    interface CancelCheck {
        boolean isCancelled();
        void onWorkerExit();
    }
}
