/* Stand-in for the outside engine API (interfaces of the loaded reputation engine): members as the proxies and stapler call them. */
package com.lanretro.starmobile.beryllium;

public interface BerylliumFactory {
    Beryllium createBeryllium();
    FileInfo createFileInfo();
    FileReputation createFileReputation();
    FileReputationInput createFileReputationInput();
    FileReputationResult createFileReputationResult();
    FileReputationTask createFileReputationTask();
    LiveUpdatePackage createLiveUpdatePackage();
    BerylliumScanState createScanState(BerylliumScanState state);
}
