package com.lanretro.symatk;

/**
 * Implemented by callers that asked the scanner monitor to notify them.
 */
public interface ScannerMonitorCallback {
	/**
	 * Notification received from the scanner monitor when it has been previously requested to do so.
	 */
	void onScannerMonitorNotification();
}
