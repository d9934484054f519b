/*
 * Gets a chunk task's result or failure; a cancelled query calls neither.
 */
package com.lanretro.starmobile.stapler;

public interface FileReputationCallback {
    void onSuccess(FileReputationTask task, FileReputationResult result);

    void onFailure(FileReputationTask task, StaplerException failure);
}
