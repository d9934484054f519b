/*
 * Wraps the caller's streaming callback so that every result for a file first clears the file's
 * assigned id and returns one ThresholdGuard slot, and only then forwards the call unchanged. The
 * id and slot are the ones StreamingTaskImpl.takeFile assigned and acquired for that file. Because
 * they are freed before the caller is called, the caller can submit the same FileInfo again from
 * inside the callback.
 */
package com.lanretro.starmobile.stapler.core;

import com.lanretro.starmobile.stapler.FileInfo;
import com.lanretro.starmobile.stapler.FileReputation;
import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.StreamingFileReputationCallback;
import com.lanretro.starmobile.stapler.StreamingFileReputationTask;
import com.lanretro.starmobile.stapler.util.StaplerLogger;

/**
 * Wrap the callback so that the file's id and its threshold slot are released
 * before the result is forwarded
 */
public final class StreamingCallbackWrapper implements StreamingFileReputationCallback {

    private StreamingFileReputationCallback callback;
    private StaplerImpl owner;

    public StreamingCallbackWrapper(StaplerImpl owner, StreamingFileReputationCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onSuccess(StreamingFileReputationTask streamTask, FileInfo info, FileReputation reputation) {

        // The cast assumes every FileInfo reaching this wrapper is the impl type that takeFile
        // accepted.
        FileInfoImpl fii = (FileInfoImpl) info;
        StaplerLogger.getInstance().verbose("callback wrapper success for file id " + fii.getId());

        // The id is logged before it is cleared. Clearing it and releasing the slot before
        // forwarding lets ReputationQuery.ensureNotInUse accept the file again.
        fii.clearId();
        ThresholdGuard.release();

        callback.onSuccess(streamTask, info, reputation);
    }

    @Override
    public void onFailure(StreamingFileReputationTask streamTask, FileInfo info, StaplerException exception) {

        FileInfoImpl fii = (FileInfoImpl) info;
        StaplerLogger.getInstance().verbose("callback wrapper for file id " + fii.getId() + " " + exception.toString());

        // The failure path frees the id and the slot in the same order as the success path, so no
        // result leaves a slot held.
        fii.clearId();
        ThresholdGuard.release();

        callback.onFailure(streamTask, info, exception);
    }
}
