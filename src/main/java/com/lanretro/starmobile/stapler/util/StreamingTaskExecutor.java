/*
 * Runs streaming tasks on a fixed pool of 6 threads that is created on the first submit. stop
 * shuts the pool down immediately; the pool object is kept afterwards, so every later submit
 * throws. removeTasks pulls tasks out of the queue.
 */
package com.lanretro.starmobile.stapler.util;

import com.lanretro.starmobile.stapler.StaplerException;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Class responsible to run the streaming tasks. 
 */
public final class StreamingTaskExecutor {
    
    private ThreadPoolExecutor executor = null;
    
    public StreamingTaskExecutor() {

    }

    public final synchronized void submit(FutureTask task) throws StaplerException {
        
        if (executor == null) {
            StaplerLogger.getInstance().debug("Streaming tasks: Stapler Build Number=6, Sequence Number=2015073101, thread Number=6");
            executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(6);
        }
        // After stop the executor is not null and reports isShutdown, so submit throws with code 1
        // instead of creating a new pool.
        if (executor != null && executor.isShutdown()) {
            throw new StaplerException("Stapler streaming pool is shutdown. No more operations are accepted.", 1);
        }

        executor.execute(task);
    }
    
    public final synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * ThreadPoolExecutor.remove only drops tasks that are still queued, so tasks that have already
     * started keep running.
     */
    public final synchronized void removeTasks(Collection futures) {
        if (executor != null) {
            for (Iterator it = futures.iterator(); it.hasNext();) {
                executor.remove((Runnable) it.next());
            }
        }
    }
}
