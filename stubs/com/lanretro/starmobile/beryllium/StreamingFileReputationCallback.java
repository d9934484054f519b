/* Stand-in for the outside engine API (interfaces of the loaded reputation engine): members as the proxies and stapler call them. */
package com.lanretro.starmobile.beryllium;

public interface StreamingFileReputationCallback {
    void onSuccess(StreamingFileReputationTask task, FileInfo info, FileReputation reputation);
    void onFailure(StreamingFileReputationTask task, FileInfo info, BerylliumException failure);
}
