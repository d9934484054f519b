package com.lanretro.symatk;

/**
 * Implemented by callers that need to know when scanner initialization has finished.
 */
public interface ScannerInitializeCallback {
	/**
	 * Notification of completion of a scanner initialization.
	 */
	void onScannerInitializeCompleted();
}
