/*
 * Callbacks through which a scan reports to the application: malware found for an item with a
 * details Bundle, progress as a total count and the remaining items, APK insight data as
 * ThreatInfo, entries that could not be found and the end of the scan. Every method except
 * onScannerProgress receives the Scanner it belongs to, so one callback object can tell several
 * scanners apart.
 */
package com.lanretro.symatk;

import android.os.Bundle;

public interface ScannerCallback {

    /**
     * Callback to notify scanning of certain malware related item has been completed
     *
     * @param scanner Scanner object that is associated with this callback
     * @param item Item that is just being scanned and found some malware items
     * @param details Details for this malware
     */
    void onScannerMalwareFound(final Scanner scanner, final String item, final Bundle details);

    /**
     * Callback to notify scanning progress.
     *
     * @param total Total items to be scanned
     * @param remaining Remaining items to be scanned
     */
    void onScannerProgress(final int total, final String remaining);

    /**
     * Callback to return APK insight data.
     *
     * @param scanner Scanner object that is associated with this callback
     * @param threatInfo Information about aspects (Behavioral traits) of the APK
     */
    void onScannerAPKInsightData(final Scanner scanner, final ThreatInfo threatInfo);

    /**
     * Callback to notify SymATK's scanning thread finished.
     *
     * @param scanner Scanner object that is associated with this callback
     */
    void onScannerCompleted(final Scanner scanner);

    /**
     * Callback to notify an item entry passed to the Scanner
     * doesn't exist.
     *
     * @param scanner Scanner object that is associated with this callback
     * @param item Entry string passed that is not found
     */
    void onScannerItemNotFound(final Scanner scanner, final String item);
}
