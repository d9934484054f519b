/*
 * Implements the engine's streaming callback for the one ReputationReconciler given at
 * construction. Both outcomes go to that reconciler, and nothing is passed back to the engine.
 */
package com.lanretro.starmobile.stapler.core;

import com.lanretro.starmobile.beryllium.BerylliumException;
import com.lanretro.starmobile.beryllium.FileInfo;
import com.lanretro.starmobile.beryllium.FileReputation;
import com.lanretro.starmobile.beryllium.StreamingFileReputationCallback;
import com.lanretro.starmobile.beryllium.StreamingFileReputationTask;
import com.lanretro.starmobile.stapler.merge.ReputationReconciler;
import com.lanretro.starmobile.stapler.util.ReputationConverter;
import com.lanretro.starmobile.stapler.util.StaplerLogger;

/**
 * Hands the reputation engine's streaming answers to the reconciler, keyed by the stapler id that
 * the engine's file info carries under key 6. A failed file is fed in as cancelled, so its local
 * scan result is still delivered.
 */
final class StreamingReputationCallback implements StreamingFileReputationCallback {
    private final ReputationReconciler dispatcher;

    StreamingReputationCallback(ReputationReconciler dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onSuccess(StreamingFileReputationTask task, FileInfo info, FileReputation reputation) {
        // Key 6 must be an Integer, and a missing id passes through as null. The engine's
        // reputation is converted before the reconciler sees it.
        dispatcher.onReputation(ReputationConverter.fromBerylliumReputation(reputation), (Integer) info.get(6));
    }

    @Override
    public void onFailure(StreamingFileReputationTask task, FileInfo info, BerylliumException failure) {
        StaplerLogger.getInstance().warn("Reputation query failed for file id " + info.get(6) + ": " + failure.getMessage());
        // The failure's cause only reaches the log; the reconciler gets just the id.
        dispatcher.cancel((Integer) info.get(6));
    }
}
