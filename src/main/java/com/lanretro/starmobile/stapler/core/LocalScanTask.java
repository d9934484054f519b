/*
 * Runs the local engine malware scan for one streamed file and reports the outcome to the
 * ReputationReconciler as an MseResult. A successful scan reports status 1 with the scanner's
 * result list. Any exception instead reports a status derived from an error code, with no results.
 * Whatever happens, the task removes itself from the owning StreamingTaskImpl's pendingScans map
 * so that a later cancel does not try to withdraw it.
 */
package com.lanretro.starmobile.stapler.core;

import com.lanretro.starmobile.engine.MobileSecurityEngineException;
import com.lanretro.starmobile.engine.MobileSecurityScanner;
import com.lanretro.starmobile.stapler.merge.MseResult;
import com.lanretro.starmobile.stapler.merge.ReputationReconciler;
import com.lanretro.starmobile.stapler.util.ReputationConverter;
import com.lanretro.starmobile.stapler.util.StaplerLogger;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Task to scan a file locally
 */
final class LocalScanTask implements Callable<Object> {

    /**
     * The owner is used only to reach its pendingScans map, where StreamingTaskImpl.takeFile
     * stores this task as the key.
     */
    final StreamingTaskImpl owner;
    final FileInfoImpl file;
    final ReputationReconciler dispatcher;
    final MobileSecurityScanner scanner;

    LocalScanTask(StreamingTaskImpl owner, FileInfoImpl fii, ReputationReconciler dispatcher,
                  MobileSecurityScanner scanner) {
        this.owner = owner;
        this.file = fii;
        this.dispatcher = dispatcher;
        this.scanner = scanner;
    }

    @Override
    public Object call() {

        try {

            // The argument is a Linux nice value, and positive values mean lower scheduling
            // priority, so local scans yield to the app's other threads.
            android.os.Process.setThreadPriority(11);

            // The value is used only to label log messages.
            String path = (String) file.get(1);
            // The default code is kept for non-engine exceptions; only a
            // MobileSecurityEngineException replaces it with its own code.
            int dispatchErrorCode = 5;
            MseResult forwardData;

            try {
                // The scanner receives the request map that ReputationQuery builds from the file
                // info; the raw list it returns is forwarded unchanged.
                List results = scanner
                        .malwareScanFile(ReputationQuery.toRequestMap(file));
                forwardData = new MseResult(1,
                        results, file.get(6));

                // On success the method returns here, so the failure report below is sent only
                // when an exception was caught.
                dispatcher.onLocalScanDone(file, forwardData);
                return null;
            } catch (MobileSecurityEngineException e) {
                StaplerLogger.getInstance().warn(
                        "Exception while Local scanning: " + path + ": " + e.getMessage());
                dispatchErrorCode = e.getErrorCode();
            } catch (IllegalArgumentException e) {
                StaplerLogger.getInstance().warn(
                        "Exception while locale scanning: " + path + ": " + e.getMessage());
            } catch (IllegalStateException e) {
                StaplerLogger.getInstance().warn(
                        "Exception while locale scanning: " + path + ": " + e.getMessage());
            } catch (Exception e) {
                StaplerLogger.getInstance().warn(
                        "Exception while locale scanning: " + path + ": " + e.getMessage());
            }

            // ReputationConverter.mapStatus turns the error code into the MseResult status; the
            // results are null because the scan produced none.
            forwardData = new MseResult(
                    ReputationConverter
                            .mapStatus(dispatchErrorCode),
                    null, file.get(6));
            dispatcher.onLocalScanDone(file, forwardData);
            return  null;
        }
        finally {
            // Removal happens on every path, so the map only ever holds scans that have not
            // finished yet.
            owner.pendingScans.remove(this);
        }
    }

}
