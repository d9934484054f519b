/*
 * Runs RunnableTask objects on two background HandlerThreads started in the constructor. Batch
 * tasks wait in a shared list and run one at a time, highest first by their natural ordering.
 * Other tasks are posted straight to the second thread and run in arrival order. Each batch
 * submission sends one empty message, and each message runs whatever task is the current maximum.
 */
package com.lanretro.symatk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lanretro.logging.SymantecLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executor;

/**
 * A task executor in Security SDK (SymATK), this is used internally only
 *
 */
class TaskExecutor implements Executor {

    private static final String TAG = TaskExecutor.class.getName();
    private HandlerThread batchThread = null;
    private BatchTaskHandler batchHandler = null;

    // On time task handlers, one thread
    private Handler ontimeHandler = null;
    private HandlerThread ontimeThread = null;

    private ArrayList<RunnableTask> pendingBatchTasks = null;

    public TaskExecutor() {
        pendingBatchTasks = new ArrayList<>();
        batchThread = new HandlerThread("mScheduledThread");
        ontimeThread = new HandlerThread("mOntimeThread");

        batchThread.start(); // priority is default - DEFAULT_PRIORITY
        ontimeThread.start();

        batchHandler = new BatchTaskHandler(batchThread.getLooper());
        ontimeHandler = new Handler(ontimeThread.getLooper());
    }

    @Override
    public void execute(Runnable runnable) {
        // Anything that is not a RunnableTask is logged and dropped.
        if(!(runnable instanceof RunnableTask)) {
            SymantecLogger.debug(TAG, "Invalid task");
            return;
        }

        RunnableTask task = (RunnableTask)runnable;
        if(task.getType() == RunnableTask.TaskCategory.BatchTask) {
            // The list is shared with the batch thread, hence the lock; the message carries no
            // task and only wakes the handler.
            synchronized (pendingBatchTasks) {pendingBatchTasks.add(task);}
            Message msg = batchHandler.obtainMessage();
            batchHandler.sendMessage(msg);
        }
        else {
            ontimeHandler.post(runnable);
        }
    }

    /**
     * Handler of handling batch tasks
     */
    private class BatchTaskHandler extends Handler {

        public BatchTaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            RunnableTask task = pollNextTask();

            if(task != null) {
                task.run();

                synchronized (pendingBatchTasks) {
                    // A task submitted twice has two copies and sends two messages. After it runs
                    // once, every copy is removed, so the extra message runs another task or finds
                    // none.
                    while(pendingBatchTasks.contains(task)) {
                        pendingBatchTasks.remove(task);
                    }
                }
            }
        }

        private RunnableTask pollNextTask() {
            RunnableTask selected = null;
            SymantecLogger.debug(TAG, "getNextTask");

            synchronized (pendingBatchTasks) {
                if(pendingBatchTasks.size() == 0)
                    return selected;

                // find the max and remove it
                selected = Collections.max(pendingBatchTasks);
                pendingBatchTasks.remove(selected);
            }
            return selected;
        }
    }
}
