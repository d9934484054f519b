/*
 * Passes a class loader from a background LoaderTask to the thread waiting in createClassLoader.
 * publish stores the loader in an AtomicReference and releases a semaphore permit; awaitLoader
 * returns a stored loader at once or waits for that permit. killHungProcesses and publish share
 * one lock. A loader is therefore either seen before the kill, or dropped while the killing flag
 * is set, until clearKilling resets the flag at the start of the next task.
 */
package com.lanretro.starmobile.stapler.jarjar.engine;

import com.lanretro.starmobile.stapler.jarjar.core.util.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class LoaderHandoff {
    private AtomicReference loaderRef = new AtomicReference();
    private Semaphore ready = new Semaphore(0);
    private Object lock = new Object();
    // While set, a loader published by a thread whose process is being killed is ignored.
    private boolean killing = false;

    /**
     * A published null, as LoaderTask sends when createLoader throws, uses up the permit and
     * returns null before the timeout; the caller treats that as a hang.
     */
    ClassLoader awaitLoader(long aTimeout) throws InterruptedException {
        ClassLoader aResult = (ClassLoader)this.loaderRef.get();
        // The permit is released again only for a loader, so a null result does not let later calls skip waiting.
        if(aResult == null && this.ready.tryAcquire(aTimeout, TimeUnit.MILLISECONDS)) {
            aResult = (ClassLoader)this.loaderRef.get();
            if(aResult != null) {
                this.ready.release();
            }
        }

        return aResult;
    }

    ClassLoader killHungProcesses(List aPids) {
        synchronized(this.lock) {
            // Checked under the same lock that publish uses, so no loader can be stored between
            // this check and the kills.
            ClassLoader aPublished = (ClassLoader)this.loaderRef.get();
            if(aPublished != null) {
                // The caller passes only a list with at least one PID.
                Logger.getInstance().debug("Got a classLoader at the last second, was about to kill process " + aPids.get(0));
                return aPublished;
            } else {
                this.killing = true;
                Iterator it = aPids.iterator();

                while(it.hasNext()) {
                    Integer aPid = (Integer)it.next();
                    Logger.getInstance().debug("Killing hung process " + aPid);
                    android.os.Process.killProcess(aPid.intValue());
                }

                return null;
            }
        }
    }

    /**
     * Each LoaderTask calls this before creating its loader, so publishing works again after a
     * kill in an earlier attempt.
     */
    void clearKilling() {
        synchronized(this.lock) {
            this.killing = false;
        }
    }

    void publish(ClassLoader aLoader) {
        synchronized(this.lock) {
            // While killing is set, the loader is discarded and no permit is released, so the
            // waiter times out instead of receiving a loader from the attempt being killed.
            if(!this.killing) {
                this.loaderRef.set(aLoader);
                this.ready.release();
            }

        }
    }
}
