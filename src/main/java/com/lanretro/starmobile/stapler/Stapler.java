/*
 * Reputation entry point: initialize takes a storage folder, and reputations are then asked for
 * synchronously, as an asynchronous chunk task or as a stream fed file by file. Settings and
 * properties are keyed by int id, onLiveUpdate applies a downloaded package, and cancelAllRequests
 * and shutdown end outstanding work.
 */
package com.lanretro.starmobile.stapler;

import java.io.File;

/**
 * The reputation layer: local scan results merged with the reputation service's answers.
 */
public interface Stapler {
    void initialize(File storageDir) throws StaplerException;

    FileReputationResult getFileReputation(FileReputationInput input) throws StaplerException;

    void getFileReputationAsync(FileReputationTask task, FileReputationCallback callback) throws StaplerException;

    StreamingFileReputationTask startStreamingTask(StreamingFileReputationCallback callback) throws StaplerException;

    String getLocalizedString(String locale, String behaviorId);

    Object getProperty(int id);

    Object getSetting(int id);

    void setSetting(int id, Object value);

    void onLiveUpdate(LiveUpdatePackage pkg, File contents) throws StaplerException;

    void cancelAllRequests();

    void shutdown();
}
