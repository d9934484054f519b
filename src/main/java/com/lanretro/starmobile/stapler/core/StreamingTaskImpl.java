/*
 * Runs one streaming reputation session that pairs a Beryllium streaming task with local MSE
 * scans. Each file passes through the ThresholdGuard and an in-use check, then gets an id and is
 * registered with a ReputationReconciler before going to Beryllium. Once Beryllium accepts a file,
 * a LocalScanTask for it runs on the shared executor. Both result paths go through the reconciler,
 * which reports through a StreamingCallbackWrapper that frees the file's id and slot. The public
 * methods are synchronized, so takeFile, flush and cancel never interleave for one stream.
 */
package com.lanretro.starmobile.stapler.core;

import com.lanretro.starmobile.beryllium.BerylliumException;
import com.lanretro.starmobile.stapler.FileInfo;
import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.StreamingFileReputationCallback;
import com.lanretro.starmobile.stapler.StreamingFileReputationTask;
import com.lanretro.starmobile.stapler.merge.ReputationReconciler;
import com.lanretro.starmobile.stapler.util.ReputationConverter;
import com.lanretro.starmobile.stapler.util.StaplerLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

/**
 * Task for asynchronized streaming reputation query.
 */
public final class StreamingTaskImpl implements StreamingFileReputationTask {

    private com.lanretro.starmobile.beryllium.StreamingFileReputationTask berylliumTask;
    private ReputationReconciler dispatcher;
    private StaplerImpl owner;
    /**
     * Each entry maps a queued LocalScanTask to its FutureTask. The task removes its own entry
     * when it finishes, and cancel hands the remaining futures to the executor.
     */
    ConcurrentHashMap pendingScans;

    public StreamingTaskImpl(StreamingFileReputationCallback callback, StaplerImpl stapler) {

        this.owner = stapler;

        // The reconciler reports only through this wrapper, so every result for this stream frees
        // the file's id and its threshold slot.
        StreamingCallbackWrapper wrapper = new StreamingCallbackWrapper(stapler, callback);
        dispatcher = new ReputationReconciler(this, wrapper, stapler);
        // The Beryllium stream starts at construction, and its callback feeds the same reconciler
        // that receives the local scan results.
        berylliumTask = stapler.getBeryllium().startStreamingTask(
                new StreamingReputationCallback(dispatcher)
        );

        pendingScans = new ConcurrentHashMap();
    }

    /**
     * This returns Beryllium's own accept decision. A BerylliumException is rethrown as a
     * StaplerException with code 1.
     */
    private boolean submitToBeryllium(FileInfoImpl fii) throws StaplerException {
        try {
            com.lanretro.starmobile.beryllium.FileInfo bfi = ReputationConverter.toBerylliumFileInfo(fii, owner.getBerylliumFactory());
            return berylliumTask.takeFile(bfi);
        } catch (BerylliumException e) {
            throw new StaplerException("Exception while start the Beryllium streaming task", e, 1);
        }
    }

    @Override
    public synchronized void cancel() {

        // The reconciler is shut down before Beryllium is cancelled and before queued local scans
        // are withdrawn.
        dispatcher.shutdown();

        if (berylliumTask != null) {
            StaplerLogger.getInstance().debug("Forward stream cancel to Beryllium");
            berylliumTask.cancel();
        }

        // Only scans still in pendingScans are withdrawn; finished ones have already removed
        // themselves.
        owner.getStreamManager().removeTasks(pendingScans.values());
        pendingScans.clear();
    }

    @Override
    public synchronized void flush() {
        if (berylliumTask != null) {
            StaplerLogger.getInstance().debug("Forward stream flush to Beryllium");
            berylliumTask.flush();
        }
    }

    @Override
    public synchronized boolean takeFile(FileInfo input) throws StaplerException {

        // When no slot is free the method returns false without touching the file, so the caller
        // may try again later.
        if (!ThresholdGuard.acquire()) {
            return false;
        }

        boolean berylliumTaken = false;
        FileInfoImpl fii = (FileInfoImpl) input;
        try {
            // A file still in use is rejected before an id is assigned, so only the slot has to be
            // returned.
            ReputationQuery.ensureNotInUse(fii);
        } catch (StaplerException e) {
            ThresholdGuard.release();
            throw e;
        }

        try {
            // The file gets its id before it is registered with the reconciler and sent to
            // Beryllium.
            fii.assignId();

            dispatcher.addFileInfo(fii);

            if (submitToBeryllium(fii)) {
                StaplerLogger.getInstance().debug("Beryllium takeFile ok for file " + fii.get(1) + ", cookie = " + fii.get(6));
                LocalScanTask localScan = new LocalScanTask(
                        this, fii,
                        dispatcher,
                        owner.getScanner());
                FutureTask ft = new FutureTask(localScan);
                // The entry is stored before the future is submitted, so even a scan that finishes
                // at once finds its own entry to remove.
                pendingScans.put(localScan, ft);
                owner.getStreamManager().submit(ft);
                berylliumTaken = true;
            }
        } finally {

            // Both a refusal from Beryllium and an exception after the id was assigned end up
            // here, which frees the id and the slot since no callback will.
            if (!berylliumTaken) {
                StaplerLogger.getInstance().warn("take file failure and will delete scan state with id " + fii.getId());

                fii.clearId();
                ThresholdGuard.release();
            }
        }
        return berylliumTaken;
    }


}
