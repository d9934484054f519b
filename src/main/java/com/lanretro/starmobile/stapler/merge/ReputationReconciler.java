/*
 * Pairs each registered file's local scan result with its reputation result, merges the two and
 * reports the outcome through the streaming callback. Either half may arrive first: it is parked
 * in a map keyed by file id until the other half arrives, and then reconcile runs. A file must be
 * registered through addFileInfo before its halves arrive, because any half whose id is not in
 * infosById is dropped as cancelled. Every public method takes the write lock, so pairing, merging
 * and the callbacks run one at a time. shutdown marks the reconciler stopped and clears all
 * pending state.
 */
package com.lanretro.starmobile.stapler.merge;

import android.util.SparseArray;

import com.lanretro.starmobile.stapler.FileInfo;
import com.lanretro.starmobile.stapler.FileReputation;
import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.StreamingFileReputationCallback;
import com.lanretro.starmobile.stapler.core.FileInfoImpl;
import com.lanretro.starmobile.stapler.core.FileReputationImpl;
import com.lanretro.starmobile.stapler.core.StaplerImpl;
import com.lanretro.starmobile.stapler.core.StreamingTaskImpl;
import com.lanretro.starmobile.stapler.core.ThresholdGuard;
import com.lanretro.starmobile.stapler.util.ReputationCache;
import com.lanretro.starmobile.stapler.util.StaplerLogger;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ReputationReconciler {

    /**
     * Keyed by file id, this map holds reputations waiting for their scan result, and
     * callbacksById holds scan results waiting for their reputation. An id is only ever put into
     * one of these two maps when the other has no entry for it.
     */
    private SparseArray<FileReputation> reputationsById;
    private SparseArray<MseResult> callbacksById;
    /**
     * Files registered and not yet reconciled; reconcile or shutdown removes them.
     */
    private SparseArray<FileInfo> infosById;
    private ReputationCache cacheManager;

    private StaplerImpl context;
    private StreamingFileReputationCallback callback;
    private StreamingTaskImpl source;
    private boolean stopped;
    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private Lock readLock = readWriteLock.readLock();
    private Lock writeLock = readWriteLock.writeLock();

    public ReputationReconciler(StreamingTaskImpl source, StreamingFileReputationCallback callback,
            StaplerImpl context) {
        this.context = context;
        this.source = source;
        this.callback = callback;
        cacheManager = new ReputationCache();
        reputationsById = new SparseArray<FileReputation>();
        callbacksById = new SparseArray<MseResult>();
        infosById = new SparseArray<FileInfo>();
        stopped = false;

    }

    public final void onLocalScanDone(FileInfo fileInfo, MseResult mseResult) {
        try {
            writeLock.lock();

            int id = ((FileInfoImpl) fileInfo).getId();
            StaplerLogger.getInstance().debug("Local scanning done ok for file with id " + id);

            // An id that is missing here was either never registered, already reconciled or
            // cleared by shutdown, so a reputation parked for it is discarded instead of being
            // kept forever.
            if (infosById.get(id) == null) {
                StaplerLogger.getInstance()
                        .warn("FileInfo is cancelled with id " + id + ", path: " + fileInfo.get(1));
                reputationsById.remove(id);
                return;
            }

            FileReputation reputation = reputationsById.get(id);
            if (reputation != null) {
                reputationsById.remove(id);
                reconcile(id, mseResult, reputation);
            } else {
                callbacksById.put(id, mseResult);
            }

        } finally {
            writeLock.unlock();
        }
    }

    public final void onReputation(FileReputation reputation, int cookie) {
        try {
            writeLock.lock();
            handleReputation(cookie, reputation);

        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The caller must hold the write lock. The id leaves infosById here, so a later scan
     * or reputation for it is dropped. A non-StaplerException is wrapped with code 1 and reported
     * through onFailure.
     */
    private void reconcile(int cookie, MseResult mseResult, FileReputation reputation) {
        StaplerLogger.getInstance().debug("Starting do reconcile and callback for file with id " + cookie);
        FileInfo fileInfo = infosById.get(cookie);
        StaplerException exception;

        try {
            infosById.remove(cookie);
            FileReputation res = ReputationMerger.mergeResults(mseResult, reputation, context.getScanner(),
                    context.getPerformancePreference());
            res.set(5, fileInfo.get(6));

            // When stopped, a successful merge is neither saved nor reported, but the failure path
            // below still calls onFailure.
            if (!isStopped()) {
                context.getReputationHelper().saveReputation((FileInfoImpl) fileInfo, res);
                callback.onSuccess(source, fileInfo, res);
            }
            return;
        } catch (StaplerException e) {
            exception = e;
            StaplerLogger.getInstance()
                    .logException("StaplerException while reconcile for file with id " + cookie + ": " + e.getMessage(), e);
        } catch (Exception e) {
            StaplerLogger.getInstance()
                    .logException("Exception while reconcile for file with id " + cookie + ": " + e.getMessage(), e);
            exception = new StaplerException(e, 1);
        }

        callback.onFailure(source, fileInfo, exception);

    }

    /**
     * Builds a placeholder reputation with key 1 set to 6 and feeds it through the normal
     * reputation path. If the scan result is already waiting, reconcile runs at once with the
     * placeholder; otherwise the placeholder waits for the scan result.
     */
    public final void cancel(int cookie) {
        try {
            writeLock.lock();

            FileReputation reputation = new FileReputationImpl();

            reputation.set(1, 6);

            handleReputation(cookie, reputation);
        } finally {
            writeLock.unlock();
        }
    }

    public final void shutdown() {
        try {
            writeLock.lock();

            stopped = true;

            // The release count is the number of files still pending, so it has to be taken before
            // the maps are cleared.
            ThresholdGuard.releaseCount(infosById.size());

            // remove all pending entries
            infosById.clear();
            reputationsById.clear();
            callbacksById.clear();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Registering any file clears the stopped flag, so callbacks resume after a shutdown. A
     * duplicate id replaces the earlier info, and the method returns true in every case.
     */
    public final boolean addFileInfo(FileInfoImpl fileInfo) {
        try {
            writeLock.lock();
            stopped = false;
            infosById.put(fileInfo.getId(), fileInfo);
            return true;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The caller must hold the write lock. This mirrors onLocalScanDone with the roles swapped: a
     * waiting scan result triggers reconcile, otherwise the reputation is parked.
     */
    private void handleReputation(int id, FileReputation reputation) {
        if (infosById.get(id) == null) {
            StaplerLogger.getInstance().warn("FileInfo is cancelled with id " + id);
            callbacksById.remove(id);
            return;
        }

        MseResult mseResult = callbacksById.get(id);
        if (mseResult != null) {
            callbacksById.remove(id);
            reconcile(id, mseResult, reputation);
        } else {
            reputationsById.put(id, reputation);
        }
    }

    /**
     * This is called from reconcile while the write lock is held. ReentrantReadWriteLock lets the
     * holder of the write lock also take the read lock, so the call does not block.
     */
    private boolean isStopped() {
        try {
            readLock.lock();
            return stopped;
        } finally {
            readLock.unlock();
        }
    }

}
