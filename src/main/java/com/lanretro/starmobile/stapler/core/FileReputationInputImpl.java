/*
 * Holds the inputs of one reputation request behind a single read/write lock: file infos, timeout,
 * request id, task, listener and a cancel flag. Several threads may read at once, while each write
 * is exclusive. cancel is the one method that does more than store: under the write lock it sets
 * the flag and notifies the listener.
 */
package com.lanretro.starmobile.stapler.core;

import com.lanretro.starmobile.beryllium.FileReputationTask;
import com.lanretro.starmobile.stapler.FileReputationInput;
import com.lanretro.starmobile.stapler.merge.ReputationCollector;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class FileReputationInputImpl implements FileReputationInput {
    /**
     * The read and write locks below are taken from this field in their initializers, so it must
     * stay declared above them, or those initializers would read a null field.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    private ReputationCollector listener;
    private Lock readLock = this.lock.readLock();
    private Lock writeLock = this.lock.writeLock();

    /**
     * Defaults are an empty immutable list, a timeout of 300000 and a request id of 0.
     */
    private List fileInfos = Collections.emptyList();
    private long timeout = 300000;
    private int requestId;
    FileReputationTask task;
    private boolean cancelled = false;

    /**
     * markComplete is called only if a listener is already set. A listener set after cancel() is
     * not notified, so call setListener first.
     */
    public final void cancel() {
        this.writeLock.lock();
        try {
            this.cancelled = true;
            if (this.listener != null) {
                // markComplete runs while the write lock is held. Other threads calling any getter
                // or setter here wait until it returns, but the same thread may still take the
                // read lock.
                this.listener.markComplete();
            }
        } finally {
            this.writeLock.unlock();
        }
    }

    public final void setRequestId(int num) {
        this.writeLock.lock();
        try {
            this.requestId = num;
        } finally {
            this.writeLock.unlock();
        }
    }

    public final void setTask(FileReputationTask task) {
        this.writeLock.lock();
        try {
            this.task = task;
        } finally {
            this.writeLock.unlock();
        }
    }

    public final void setListener(ReputationCollector listener) {
        this.writeLock.lock();
        try {
            this.listener = listener;
        } finally {
            this.writeLock.unlock();
        }
    }

    public final boolean isCancelled() {
        this.readLock.lock();
        try {
            return this.cancelled;
        } finally {
            this.readLock.unlock();
        }
    }

    public final int getRequestId() {
        this.readLock.lock();
        try {
            return this.requestId;
        } finally {
            this.readLock.unlock();
        }
    }

    public final FileReputationTask getTask() {
        this.readLock.lock();
        try {
            return this.task;
        } finally {
            this.readLock.unlock();
        }
    }

    @Override
    public final List getFileInfos() {
        this.readLock.lock();
        try {
            // Returns the stored list itself, so the lock covers only the swap of the reference,
            // not reads of or changes to the list's elements.
            return this.fileInfos;
        } finally {
            this.readLock.unlock();
        }
    }

    @Override
    public final long getTimeout() {
        this.readLock.lock();
        try {
            return this.timeout;
        } finally {
            this.readLock.unlock();
        }
    }

    @Override
    public final void setFileInfos(List value) {
        this.writeLock.lock();
        try {
            // Stores the caller's list as given, with no copy and no null check; it replaces the
            // empty default.
            this.fileInfos = value;
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public final void setTimeout(long value) {
        this.writeLock.lock();
        try {
            this.timeout = value;
        } finally {
            this.writeLock.unlock();
        }
    }
}
