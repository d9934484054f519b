/*
 * Implements the chunk query for StaplerImpl. queryReputationSync starts the reputation engine's
 * asynchronous query on a converted input, scans every file locally on the calling thread
 * meanwhile, and lets a ReputationCollector merge both sides. queryReputationAsync runs that same
 * synchronous path as a Callable on the query manager and sends the outcome through a
 * CallbackWrapper, checking cancellation only once the work has ended. The small helpers build the
 * scanner's request, refuse a file info already held by a stream, and release finished tasks.
 */
package com.lanretro.starmobile.stapler.core;

import com.lanretro.starmobile.beryllium.BerylliumException;
import com.lanretro.starmobile.beryllium.BerylliumFactory;
import com.lanretro.starmobile.engine.MobileSecurityEngineException;
import com.lanretro.starmobile.stapler.FileReputationCallback;
import com.lanretro.starmobile.stapler.FileReputationResult;
import com.lanretro.starmobile.stapler.FileReputationTask;
import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.merge.ReputationCollector;
import com.lanretro.starmobile.stapler.util.ReputationConverter;
import com.lanretro.starmobile.stapler.util.StaplerLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Chunk queries: the reputation engine answers the whole list while the files are scanned
 * locally in input order; the collector pairs the two by index.
 */
final class ReputationQuery {
    private ReputationQuery() {
    }

    /** Drops a finished task from the owner's query manager. */
    static void releaseTask(StaplerImpl stapler, FileReputationTask task) {
        try {
            // A failed release is only logged, so callers of this helper never see an exception.
            stapler.getQueryManager().finishTask(task);
        } catch (StaplerException e) {
            StaplerLogger.getInstance().warn("Cannot release the task: " + e.getMessage());
        }
    }

    /** The scanner's request: file info keys 1 to 5 as they are set (1 is the path). */
    static Map toRequestMap(FileInfoImpl file) {
        Map request = new HashMap();
        for (int key = 1; key <= 5; key++) {
            // Unset keys are left out rather than mapped to null: a file with only keys 1 and 3
            // set yields a two-entry map.
            if (file.get(key) != null) {
                request.put(key, file.get(key));
            }
        }
        return request;
    }

    /** A file info can be in one streaming task at a time. */
    static void ensureNotInUse(FileInfoImpl file) throws StaplerException {
        // A file info that already has an id is refused with code 1.
        if (file.hasId()) {
            throw new StaplerException("The file info is already in a stream, id " + file.getId(), 1);
        }
    }

    static FileReputationResult queryReputationSync(FileReputationInputImpl input, StaplerImpl stapler)
            throws StaplerException {
        final ReputationCollector collector = new ReputationCollector(input, stapler);
        // The collector is attached before the engine query starts, so it is in place before
        // either side produces results.
        input.setListener(collector);

        BerylliumFactory factory = stapler.getBerylliumFactory();
        com.lanretro.starmobile.beryllium.FileReputationTask task = factory.createFileReputationTask();
        task.setFileReputationInput(ReputationConverter.toBerylliumInput(input, factory));
        // Storing the engine task on the input gives the input a handle to the running engine
        // query.
        input.setTask(task);
        // The engine query runs while the loop below scans locally; its callbacks may come on
        // another thread and hand the results or the error to the collector.
        stapler.getBeryllium().getFileReputationAsync(task, new com.lanretro.starmobile.beryllium.FileReputationCallback() {
            @Override
            public void onSuccess(com.lanretro.starmobile.beryllium.FileReputationTask task,
                    com.lanretro.starmobile.beryllium.FileReputationResult result) {
                // Each engine reputation is converted to the stapler form in the engine's order,
                // so indexes still line up with the local entries.
                List reputations = new ArrayList();
                for (Object reputation : result.getFileReputations()) {
                    reputations.add(ReputationConverter.fromBerylliumReputation(
                            (com.lanretro.starmobile.beryllium.FileReputation) reputation));
                }
                collector.setBerylliumResults(reputations);
            }

            @Override
            public void onFailure(com.lanretro.starmobile.beryllium.FileReputationTask task, BerylliumException failure) {
                collector.setBerylliumError(failure);
            }
        });

        // Files are scanned one at a time in input order, and each scan adds one entry, either a
        // result or an error code.
        for (Object info : input.getFileInfos()) {
            FileInfoImpl file = (FileInfoImpl) info;
            try {
                collector.addListEntry(stapler.getScanner().malwareScanFile(toRequestMap(file)), file.get(6));
            } catch (MobileSecurityEngineException e) {
                StaplerLogger.getInstance().warn("Local scan failed for " + file.get(1) + ": " + e.getMessage());
                // A failed scan still adds an entry holding the engine's error code, so one bad
                // file does not shift the pairing.
                collector.addCodedEntry(e.getErrorCode(), file.get(6));
            }
        }
        // Reached only after every local entry is added; the merged result, or its failure, comes
        // from the collector.
        return collector.awaitResult();
    }

    /** Runs the chunk query on the query manager's pool; a cancelled query calls nobody back. */
    static void queryReputationAsync(final FileReputationTaskImpl task, FileReputationCallback callback,
            final StaplerImpl stapler) throws StaplerException {
        final FileReputationInputImpl input = (FileReputationInputImpl) task.getFileReputationInput();
        // The wrapper is built on the calling thread, before the work is submitted.
        final CallbackWrapper wrapper = new CallbackWrapper(stapler, callback);
        // The task goes to the query manager along with the Callable; releaseTask later finishes
        // it there.
        stapler.getQueryManager().submitTask(new Callable() {
            @Override
            public Object call() {
                FileReputationResult result = null;
                StaplerException failure = null;
                try {
                    result = queryReputationSync(input, stapler);
                } catch (StaplerException e) {
                    failure = e;
                } catch (RuntimeException e) {
                    // Runtime errors are wrapped as code 1, so the callback gets a
                    // StaplerException for every failure.
                    failure = new StaplerException(e, 1);
                }
                // Cancellation is checked only after queryReputationSync has returned; a cancelled
                // task is then only released, and neither callback method runs.
                if (input.isCancelled()) {
                    releaseTask(stapler, task);
                } else if (failure == null) {
                    wrapper.onSuccess(task, result);
                } else {
                    wrapper.onFailure(task, failure);
                }
                return null;
            }
        }, task);
    }
}
