/*
 * Scans files and installed apps as one batch through a streaming reputation task, and relays the
 * results to a ScannerCallback on the creating thread. The worker thread in doTask submits entries
 * one at a time. When takeFile refuses an entry, the worker waits for a result callback to signal
 * it. Results arrive through onSuccess and onFailure, which update the shared atomic counters.
 * Once submission has finished and no taken file is outstanding, updateProgress releases the latch
 * that doTask waits on. Every callback is turned into a Handler message with a code: 0 completed,
 * 1 malware found, 2 item failed, 3 progress, 4 threat data.
 */
package com.lanretro.symatk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanretro.logging.DebugLog;
import com.lanretro.starmobile.stapler.FileInfo;
import com.lanretro.starmobile.stapler.FileReputation;
import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.StreamingFileReputationCallback;
import com.lanretro.starmobile.stapler.StreamingFileReputationTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class BatchScanTask extends RunnableTask implements StreamingFileReputationCallback {

    private static final String TAG = BatchScanTask.class.getSimpleName();

    private Context context = null;
    private Collection<String> paths = null;

    /**
     * This callback handler is registered to run on the same thread as the
     * caller.
     */
    private CallbackHandler callbackHandler = null;

    private Scanner scanner;
    private StaplerWrapper wrapper;
    private Lock lock;
    private Condition condition;
    private StreamingFileReputationTask streamingTask;
    /**
     * totalCount counts entries offered to takeFile. scannedCount counts results received.
     * takenCount counts files accepted but not yet answered.
     */
    private AtomicInteger totalCount;
    private AtomicInteger scannedCount;
    private AtomicInteger takenCount;
    private AtomicInteger maxProgress;
    private AtomicBoolean finishedSubmitting;
    /**
     * Counted down once, in updateProgress, when the last outstanding result arrives after
     * submission ends.
     */
    private CountDownLatch finishedLatch;

    private ScannerCallback scannerCallback;

    public BatchScanTask(Context context, StaplerWrapper wrapper, Scanner scanner,
                         ScannerCallback callback, Collection<String> paths) {

        super(TaskCategory.BatchTask);
        setPriority(8);

        this.context = context;
        this.scanner = scanner;
        this.wrapper = wrapper;
        this.scannerCallback = callback;

        lock = new ReentrantLock();
        condition = lock.newCondition();
        totalCount = new AtomicInteger(0);
        scannedCount = new AtomicInteger(0);
        takenCount = new AtomicInteger(0);
        maxProgress = new AtomicInteger(0);
        finishedSubmitting = new AtomicBoolean(false);
        finishedLatch = new CountDownLatch(1);

        this.paths = paths;
        // Binds the handler to the looper of the thread that builds the task, so scanner callbacks
        // run there, not on the worker or the result threads.
        callbackHandler = new CallbackHandler(Looper.myLooper());
    }

    @Override
    public void onStart() {
        // The streaming task must exist before doTask runs; if it is null, doTask reports
        // completion without scanning.
        streamingTask = wrapper.startStreamingFileReputationTask(this);

        super.onStart();
    }

    @Override
    public void onFinish() {
        super.onFinish();
    }

    @Override
    public void doTask() {
        // Step 1: Collect all the entries.
        ArrayList<ScannerEntry> entries = new ArrayList<ScannerEntry>();
        for (String path : paths) {
            entries.addAll(ScannerIterator.getEntries(path, context));
        }

        // With no entries, the completion message is sent at once and the streaming task is never
        // used.
        if (entries == null || entries.size() == 0) {
            Message msg = callbackHandler.obtainMessage(0);
            callbackHandler.sendMessage(msg);
            return;
        }

        finishedSubmitting.set(false);

        // Step 2: Submit the entries one by one.
        if (streamingTask != null) {
            for (ScannerEntry entry : entries) {
                // Type 1 entries are installed packages and type 0 entries are file paths; any
                // other type is skipped.
                if (entry.getEntryType() == 1) {
                    scanInstalledApp(entry);
                } else if (entry.getEntryType() == 0) {
                    scanFile(entry);
                }

                // Cancellation is checked only between entries, so an entry already being
                // submitted still finishes its own retry loop.
                if (scanner.mCancel.get()) {
                    break;
                }
            }

            // Step 3: flush the task explicitly.
            streamingTask.flush();
            // This flag must be set before the takenCount check, because updateProgress counts the
            // latch down only when it is true.
            finishedSubmitting.set(true);

            // Step 4: wait until finished.
            if (takenCount.get() != 0) {
                try {
                    finishedLatch.await();
                } catch (InterruptedException e) {
                    DebugLog.debug(TAG, e.getMessage());
                } finally {
                    DebugLog.debug(TAG, "batch scan task finish!");
                }
            }
            Message msg = callbackHandler.obtainMessage(0);
            callbackHandler.sendMessage(msg);
        } else {
            DebugLog.debug(TAG, "failed to create stapler task");
            finishedSubmitting.set(true);
            Message msg = callbackHandler.obtainMessage(0);
            callbackHandler.sendMessage(msg);
        }
    }

    /**
     * Wakes a submitter waiting in awaitSignal after a result has freed room in the streaming
     * task.
     */
    private void lockAndSignal() {
        lock.lock();
        condition.signal();
        lock.unlock();
    }

    /**
     * Blocks the submitting thread until a result callback signals, at most 100 ms since a signal
     * sent before the wait begins is lost. An interrupt simply returns, so the caller retries
     * takeFile.
     */
    private void awaitSignal() {
        try {
            lock.lock();
            condition.await(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            DebugLog.debug(TAG, e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    class CallbackHandler extends Handler {

        public CallbackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // After cancellation every message is dropped, including the completion message.
            if(scanner.mCancel.get()) {
                return;
            }
            switch (message.what) {
                case 0:
                    if (scannerCallback != null) {
                        scannerCallback.onScannerCompleted(scanner);
                    }

                    break;

                case 1:
                    ScannerEntry entry = (ScannerEntry) message.obj;
                    Bundle extras = new Bundle();
                    // The entry type selects the key under which the package name or file path
                    // goes in the extras bundle.
                    if (entry.getEntryType() == 1) {
                        extras.putString("package", entry.getPackageOrPath());
                    } else if (entry.getEntryType() == 0) {
                        extras.putString("file", entry.getPackageOrPath());
                    }

                    if (entry.getVersion() != null) {
                        extras.putString("version", entry.getVersion());
                    }

                    if (entry.getName() != null) {
                        extras.putString("name", entry.getName());
                    }

                    if (entry.getType() != null) {
                        extras.putString("type", entry.getType());
                    }

                    // vid is added only when it is positive, since zero means no virus id was set.
                    if (entry.getVid() > 0) {
                        extras.putInt("vid", entry.getVid());
                    }

                    if (scannerCallback != null) {
                        scannerCallback.onScannerMalwareFound(scanner, entry.getPackageOrPath(), extras);
                    }

                    break;

                case 2:
                    String path = (String) message.obj;
                    if (scannerCallback != null) {
                        scannerCallback.onScannerItemNotFound(scanner, path);
                    }
                    break;

                case 3:
                    if (scannerCallback != null) {
                        Bundle bundle = (Bundle) message.obj;
                        // A progress bundle is reported only when it carries both the "file" and
                        // "progress" keys.
                        if (bundle != null && bundle.containsKey("file")) {
                            String file = bundle.getString("file");
                            if (bundle.containsKey("progress")) {
                                int progress = bundle.getInt("progress", 0);
                                scannerCallback.onScannerProgress(progress, file);
                            }
                        }
                    }
                    break;

                case 4:
                    ThreatInfo threatInfo = (ThreatInfo) message.obj;
                    if (scannerCallback != null) {
                        scannerCallback.onScannerAPKInsightData(scanner, threatInfo);
                    }
                    break;

                default:
                    DebugLog.debug(TAG, "Unsupported message type");
                    super.handleMessage(message);
                    break;
            }
        }
    }

    /**
     * Computes the percentage of results received out of entries offered. Example: 3 scanned out
     * of 4 gives 300 / 4 = 75. The value is kept only as the running maximum in maxProgress, and
     * that happens only when a callback is set. totalCount is incremented before each takeFile, so
     * it is at least 1 whenever a result calls this method.
     */
    private synchronized void updateProgress(int increment) {

        DebugLog.debug(TAG, "mTotalScannedCount: " + scannedCount
                + " -> mTotalTakenCount: " + takenCount + " -> mTotalCount: "
                + totalCount);
        int percent = (scannedCount.get() * 100) / totalCount.get();

        if (scannerCallback!= null) {
            if (percent > maxProgress.get()) {
                maxProgress.set(percent);
            }
        }
        if (finishedSubmitting.get() && takenCount.get() == 0) {
            finishedLatch.countDown();
        }
    }

    private void scanInstalledApp(ScannerEntry entry) {
        DebugLog.debug(TAG, "Scanning APK: " + entry.getPackageOrPath());
        if (entry.getEntryType() != 1) {
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // A package that is not installed leaves packageInfo null, and the entry is skipped
            // without being counted.
            packageInfo = packageManager.getPackageInfo(
                    entry.getPackageOrPath(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo == null) {
            return;
        }

        ThreatInfo.ThreatType threatType = ThreatInfo.ThreatType.InstalledNonSystemApp;
        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            threatType = ThreatInfo.ThreatType.InstalledSystemApp;
        }

        FileInfo fileInfo = wrapper.createFileInfo();
        // The source path stored under key 1 is what onFailure reads back for the not-found
        // report.
        fileInfo.set(1, packageInfo.applicationInfo.publicSourceDir);
        // The value is a colon-joined triple of package name, threat type and version name.
        fileInfo.set(6, packageInfo.packageName + ":" + threatType.toString() + ":" + packageInfo.versionName);

        try {
            totalCount.incrementAndGet();
            boolean taken;
            // A false return means the file was not accepted yet. The loop then waits up to 100 ms
            // for a result signal and retries until the file is taken or the scan is cancelled.
            while (!(taken = streamingTask.takeFile(fileInfo))) {
                if(scanner.mCancel.get()) {
                    break;
                }
                awaitSignal();
            }
            // A file left untaken after cancel gets no result, so it is not counted as taken.
            if (taken) {
                takenCount.incrementAndGet();
            }
        } catch (StaplerException e) {
            DebugLog.debug(TAG, e.getMessage());
            // A stapler error during a live scan ends the task with a RuntimeException. After
            // cancellation it is only logged.
            if (!scanner.mCancel.get()) {
                throw new RuntimeException("Stapler has error!");
            }
        }
    }

    /**
     * Compares the text after the last dot, case-sensitively: "/sdcard/a.apk" gives "apk". A path
     * without a dot compares the whole path, because lastIndexOf returns -1.
     */
    private boolean isScannableFile(String path) {
        String postfix = path.substring(path.lastIndexOf(".") + 1);
        return postfix.equals("jar") || postfix.equals("apk");
    }

    private void scanFile(ScannerEntry entry) {
        DebugLog.debug(TAG, "Scanning File: " + entry.getPackageOrPath());
        if (entry.getEntryType() != 0) {
            return;
        }

        File f = new File(entry.getPackageOrPath());
        if (f.isDirectory() || !isScannableFile(f.getPath())) {
            return;
        }

        FileInfo fileInfo = wrapper.createFileInfo();
        fileInfo.set(1, f.getPath());
        // Files have no version, so a fixed third field takes the place of the version name used
        // for installed apps.
        fileInfo.set(6, f.getPath() + ":" + ThreatInfo.ThreatType.NonInstalledFile.toString() + ":padding");

        try {
            totalCount.incrementAndGet();
            boolean taken;
            while (!(taken = streamingTask.takeFile(fileInfo))) {
                if(scanner.mCancel.get()) {
                    break;
                }
                awaitSignal();
            }
            // A file left untaken after cancel gets no result, so it is not counted as taken.
            if (taken) {
                takenCount.incrementAndGet();
            }
        } catch (StaplerException e) {
            DebugLog.debug(TAG, e.getMessage());
            if (!scanner.mCancel.get()) {
                throw new RuntimeException("Stapler has error!");
            }
        }
    }

    /**
     * Results from any other streaming task are ignored. e is null when onSuccess forwards a
     * reputation that has no data.
     */
    @Override
    public void onFailure(StreamingFileReputationTask task,
                          FileInfo fileInfo, StaplerException e) {
        if (task.equals(streamingTask)) {
            Message msg = callbackHandler.obtainMessage(2,
                    fileInfo.get(1).toString());
            callbackHandler.sendMessage(msg);

            DebugLog.debug(TAG, "On failure: " + fileInfo.get(1));
            scannedCount.incrementAndGet();
            // This decrement balances the increment made when takeFile accepted the file, so the
            // latch can be released once all results are in.
            takenCount.decrementAndGet();
            lockAndSignal();
            updateProgress(0);
        }
    }

    @Override
    public void onSuccess(StreamingFileReputationTask task,
                          FileInfo fileInfo, FileReputation fileReputation) {
        if (task.equals(streamingTask)) {

            // The reputation is parsed into a ThreatInfo and then classified, and the category
            // picks an installed-app entry or a file entry.
            ThreatInfo threatInfo = wrapper.parseFileReputation(fileReputation);
            // A reputation without data is reported and counted as a failure.
            if (threatInfo == null) {
                onFailure(task, fileInfo, null);
                return;
            }
            Classifier classifier = new Classifier(threatInfo);
            Classifier.AppInfo appInfo = classifier.classify();

            ScannerEntry entry = null;
            if (appInfo.category == ThreatInfo.ThreatType.InstalledNonSystemApp ||
                appInfo.category == ThreatInfo.ThreatType.InstalledSystemApp) {
                entry = new ScannerEntry(1, appInfo.packageOrPath);
            } else if (appInfo.category == ThreatInfo.ThreatType.NonInstalledFile) {
                entry = new ScannerEntry(0, appInfo.packageOrPath);
            }

            entry.setVersion(threatInfo.mVersion);

            Bundle extras = new Bundle();
            extras.putString("file", appInfo.packageOrPath);
            // The percentage is taken before scannedCount is incremented below, so the first of 4
            // results reports 0.
            extras.putInt("progress", (scannedCount.get() * 100) / totalCount.get());
            Message msg = callbackHandler.obtainMessage(3,
                    extras);
            callbackHandler.sendMessage(msg);

            // Each threat overwrites the previous one, so the entry keeps the name, type and id of
            // the last threat listed.
            for (ThreatInfo.MalwareThreat malware: threatInfo.mMalwareInfo == null
                    ? new ArrayList<ThreatInfo.MalwareThreat>() : threatInfo.mMalwareInfo.threats) {
                entry.setName(malware.threatName);
                entry.setType(malware.threatType);
                entry.setVid(malware.virusId);
            }

            String text;
            switch(appInfo.type) {
            // Only a Malicious verdict sends the malware-found message; risky and safe apps differ
            // only in the log text.
            case Malicious:
                text = " malware is installed";
                msg = callbackHandler.obtainMessage(1);
                msg.obj = entry;
                callbackHandler.sendMessage(msg);
                break;
            case Risky:
                 text = " risk app is installed";
                break;
            default:
                 text = " installed app is safe";
                break;
            }

            // Threat data is sent for every successful result, whatever the verdict.
            msg = callbackHandler.obtainMessage(4);
            msg.obj = threatInfo;
            callbackHandler.sendMessage(msg);

            DebugLog.debug(TAG, text);
            DebugLog.debug(TAG, appInfo.packageOrPath + text);
            scannedCount.incrementAndGet();
            takenCount.decrementAndGet();
            lockAndSignal();
            updateProgress(0);
        }
    }

    /**
     * Replaces the task that doTask submits to and that the result callbacks compare against.
     */
    public void setStreamingTaskForTest(StreamingFileReputationTask streamingTask) {
        this.streamingTask = streamingTask;
    }
}
