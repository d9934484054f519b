/* Stand-in for the outside engine API (interfaces of the loaded reputation engine): members as the proxies and stapler call them. */
package com.lanretro.starmobile.beryllium;

import java.io.File;

/**
 * Properties: 1 the List of LiveUpdatePackage the engine holds, 2 the engine sequence (Integer).
 * Setting 1 is the reputation server's address.
 */
public interface Beryllium {
    void cancelAllRequests();
    void cancelRequest(FileReputationTask task);
    FileReputationResult getFileReputation(FileReputationInput input);
    void getFileReputationAsync(FileReputationTask task, FileReputationCallback callback);
    Object getProperty(int id);
    Object getSetting(int id);
    void initialize(File storageDirectory) throws BerylliumException;
    void onLiveUpdate(LiveUpdatePackage pkg, File contents) throws BerylliumException;
    void setSetting(int id, Object value);
    void shutdown();
    StreamingFileReputationTask startStreamingTask(StreamingFileReputationCallback callback);
}
