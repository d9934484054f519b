/* Stand-in for the outside engine API (interfaces of the loaded reputation engine): members as the proxies and stapler call them. */
package com.lanretro.starmobile.beryllium;

public interface FileReputationCallback {
    void onSuccess(FileReputationTask task, FileReputationResult result);
    void onFailure(FileReputationTask task, BerylliumException failure);
}
