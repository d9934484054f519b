/*
 * Counts the files in flight across the whole process against a cap, 70 by default, and makes
 * every read and change of the count under one static lock. acquire takes one slot only while the
 * count is below the cap. acquireAll succeeds only when the count is zero and then fills every
 * slot, so each acquire fails until reset or releases bring the count back down.
 */
package com.lanretro.starmobile.stapler.core;

import com.lanretro.starmobile.stapler.util.StaplerLogger;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ThresholdGuard {
    private static int sMaxCount = 70;
    private static int sCount = 0;
    private static final Lock sLock = new ReentrantLock();

    public static void setMaxCount(int maxCount) {
        sLock.lock();
        try {
            // Changing the cap leaves the count alone. Lowering the cap from 70 to 10 with 20 in
            // flight makes acquire fail until the count drops below 10.
            sMaxCount = maxCount;
        } finally {
            sLock.unlock();
        }
    }

    public static boolean acquire() {
        sLock.lock();
        try {
            if (sCount < sMaxCount) {
                sCount++;
                return true;
            } else {
                StaplerLogger.getInstance().info("Stapler can't take file any more, the threshold is " + sMaxCount);
                return false;
            }
        } finally {
            sLock.unlock();
        }
    }

    public static void release() {
        sLock.lock();
        try {
            sCount--;
        } finally {
            sLock.unlock();
        }
    }

    public static void releaseCount(int count) {
        sLock.lock();
        try {
            sCount -= count;
        } finally {
            sLock.unlock();
        }
    }

    public static boolean acquireAll() {
        sLock.lock();
        try {
            if (sCount > 0) {
                StaplerLogger.getInstance().warn("Failed to lock for LiveUpdate, files in stream are " + sCount);
                return false;
            } else {
                sCount = sMaxCount;
                return true;
            }
        } finally {
            sLock.unlock();
        }
    }

    public static void reset() {
        sLock.lock();
        try {
            sCount = 0;
        } finally {
            sLock.unlock();
        }
    }
}
