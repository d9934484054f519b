/*
 * Outcomes arrive per file, not per batch, each naming the task and the file it concerns.
 */
package com.lanretro.starmobile.stapler;

/**
 * Gets one call per file taken by a streaming task.
 */
public interface StreamingFileReputationCallback {
    void onSuccess(StreamingFileReputationTask task, FileInfo file, FileReputation reputation);

    void onFailure(StreamingFileReputationTask task, FileInfo file, StaplerException failure);
}
