/*
 * Scans one entry, either an installed package or a file path, under the StaplerWrapper lock and
 * reports the outcome through ScannerCallback. A result is classified, and its target and threat
 * fields are packed into a Bundle. Malware triggers onScannerMalwareFound before
 * onScannerCompleted. A null scan result ends the task with onScannerItemNotFound only.
 */
package com.lanretro.symatk;

import android.content.Context;
import android.os.Bundle;

import com.lanretro.logging.SymantecLogger;

class SingleScanTask extends RunnableTask {
	private static final String TAG = SingleScanTask.class.getName();
	
	private ScannerEntry entry = null;
	private ScannerCallback callback = null;
	private Scanner scanner = null;
	private StaplerWrapper stapler = null;
		
	/**
	 * Constructor for a single scan task which encompasses both package and file scans.
	 * @param context application context.
	 * @param entry scan entry representing the attributes of what to scan.
	 */
	public SingleScanTask(Context context, StaplerWrapper stapler, Scanner scanner, ScannerEntry entry, ScannerCallback callback) {
		super(TaskCategory.SingleTask);
		this.stapler = stapler;
		this.entry = entry;
		this.callback = callback;
		this.scanner = scanner;
	}
	
	@Override
	protected void doTask() {
		SymantecLogger.debug(TAG, String.format("scanning single file/apk") + entry.getPackageOrPath());
		// Holding the StaplerWrapper's monitor makes this scan wait for other code that locks the
		// same object, such as StaplerPatcher.applyPatch.
		synchronized (stapler) {
			ThreatInfo threatInfo;
			// entry type 1 is a package, anything else a file path
			if (entry.getEntryType() == 1) {
				threatInfo = stapler.scanByPackageName(entry.getPackageOrPath());
			} else {
				threatInfo = stapler.scanByFilePath(entry.getPackageOrPath());
			}

			// No result means the target was not found, so onScannerCompleted is not sent for this
			// entry.
			if (null == threatInfo) {
				callback.onScannerItemNotFound(scanner, entry.getPackageOrPath());
				return;
			}

			SymantecLogger.debug(TAG, String.format("single scan finish"));

			Classifier.AppInfo appInfo = new Classifier(threatInfo).classify();
			ThreatInfo.ThreatType appType = appInfo.category;
			Bundle threatDetails = new Bundle();

			// Installed apps get a "package" key and non-installed files a "file" key; any other
			// category gets neither.
			if (appType == ThreatInfo.ThreatType.InstalledNonSystemApp
					|| appType == ThreatInfo.ThreatType.InstalledSystemApp) {
				threatDetails.putString("package", appInfo.packageOrPath);
			} else if (appType == ThreatInfo.ThreatType.NonInstalledFile) {
				threatDetails.putString("file", appInfo.packageOrPath);
			}

			// Each threat overwrites the previous one, so only the last threat's details remain.
			for (ThreatInfo.MalwareThreat malwareThreat : threatInfo.mMalwareInfo.threats) {
				threatDetails.putString("name", malwareThreat.threatName);
				threatDetails.putString("type", malwareThreat.threatType);
				threatDetails.putInt("vid", malwareThreat.virusId);
			}

			String malwareMessage;
			// Only Malicious results reach the callback as malware; Risky and safe results are
			// only logged.
			switch (appInfo.type) {
				case Malicious:	{
					malwareMessage = " malware is installed";
					callback.onScannerMalwareFound(scanner, appInfo.packageOrPath, threatDetails);
					break;
				}
				case Risky: {
					malwareMessage = " risk app is installed";
					break;
				}
				default: {
					malwareMessage = " installed app is safe";
				}
			}
			SymantecLogger.debug(TAG, entry.getPackageOrPath() + " -> " + malwareMessage);

			// Completion is reported for every classified result, after any malware notification.
			if ( callback != null ) {
				callback.onScannerCompleted(scanner);
			}
		}
	}

}
