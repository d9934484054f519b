/*
 * Runs reputation tasks on a 6-thread pool created on first use. Each task's FutureTask and the
 * task itself are tracked by the same cookie in two concurrent maps, so the task can later be
 * finished, cancelled singly or cancelled all together. Every operation except getInputsByCookie
 * refuses with code 1 once the pool has been shut down. shutdown cancels all tracked tasks first
 * and then shuts the pool down.
 */
package com.lanretro.starmobile.stapler.util;

import com.lanretro.starmobile.stapler.FileReputationTask;
import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.core.FileReputationInputImpl;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

public final class TaskManager {

    private ThreadPoolExecutor executor = null;

    private Map tasksByCookie = null;
    private Map inputsByCookie = null;

    public TaskManager() {
        tasksByCookie = new ConcurrentHashMap();
        inputsByCookie = new ConcurrentHashMap();
    }

    /**
     * The cookie is the input's getRequestId value. Two tasks with the same value overwrite each
     * other's map entries.
     */
    private static int cookieOf(FileReputationTask task) {
        FileReputationInputImpl input = (FileReputationInputImpl) task.getFileReputationInput();
        int cookie = input.getRequestId();
        return cookie;
    }

    /**
     * Before the first submit the executor is null, so this check passes.
     */
    private void checkNotShutdown() throws StaplerException {
        if (executor != null && executor.isShutdown()) {
            StaplerLogger.getInstance().error("Stapler is shutdown. No more operations are accepted.");
            throw new StaplerException("Stapler is shutdown. No more operations are accepted.", 1);
        }
    }

    public final synchronized void submitTask(Callable callable, FileReputationTask task) throws StaplerException {
        if (executor == null) {
            StaplerLogger.getInstance().debug("Async tasks: Stapler Build Number=6, Sequence Number=2015073101, thread Number=6");
            executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(6);
        }

        // This check runs after the lazy creation, so the first submit is never refused.
        checkNotShutdown();

        int cookie = cookieOf(task);
        FutureTask futureTask = new FutureTask(callable);
        StaplerLogger.getInstance().debug("Add new task with cookie: " + cookie);
        tasksByCookie.put(cookie, futureTask);
        inputsByCookie.put(cookie, task);

        executor.execute(futureTask);
    }

    /**
     * This method is not synchronized and relies on the concurrent maps for thread safety.
     */
    public final void finishTask(FileReputationTask task) throws StaplerException {
        checkNotShutdown();
        int cookie = cookieOf(task);
        StaplerLogger.getInstance().debug("Done task with cookie " + cookie);
        tasksByCookie.remove(cookie);
        inputsByCookie.remove(cookie);
    }

    /**
     * There are three outcomes. An untracked cookie (already finished or never submitted) only
     * logs a warning. A task that is still queued is removed from the pool and from both maps. A
     * running task stays tracked and logs a warning. In every case the input is cancelled
     * afterwards. The executor cannot be null on the remove branch, because a tracked cookie
     * implies a prior submit.
     */
    public final void cancelTask(FileReputationTask task) throws StaplerException {
        checkNotShutdown();
        int cookie = cookieOf(task);
        FileReputationInputImpl input = (FileReputationInputImpl) task.getFileReputationInput();
        StaplerLogger.getInstance().debug("Cancel task with cookie " + cookie);

        FutureTask futureTask = (FutureTask) tasksByCookie.get(cookie);
        if (futureTask == null) {
            StaplerLogger.getInstance().warn("Task maybe be done and cannot be canceled");
        } else if (executor.remove((Runnable) tasksByCookie.get(cookie))) {
            tasksByCookie.remove(cookie);
            inputsByCookie.remove(cookie);
        } else {
            // The entries stay in the maps, so they are cleared by finishTask when the running
            // task completes.
            StaplerLogger.getInstance().warn("Task to be cancelled is still running, "
                    + "Stapler will shortcut it and disable callback, cookie " + cookie);
        }

        input.cancel();
    }

    public final synchronized void cancelAll() throws StaplerException {
        checkNotShutdown();
        // ConcurrentHashMap iterators are weakly consistent, so removing entries inside this loop
        // does not throw ConcurrentModificationException. When the map is empty the loop does not
        // run, so a null executor is never reached.
        Iterator it = tasksByCookie.keySet().iterator();
        while (it.hasNext()) {
            int cookie = (int) it.next();
            StaplerLogger.getInstance().debug("remove all tasks, current cookie: " + cookie);
            FileReputationTask task = (FileReputationTask) inputsByCookie.get(cookie);
            if (task != null) {
                task.cancel();
            }
            executor.remove((Runnable) tasksByCookie.get(cookie));

            tasksByCookie.remove(cookie);
            inputsByCookie.remove(cookie);
        }
    }

    /**
     * Returns the live map itself, so later submits and removals are visible to the caller.
     */
    public final Map getInputsByCookie() {
        return inputsByCookie;
    }

    public final void shutdown() throws StaplerException {
        // cancelAll runs while the pool is still open, so its check passes on the first call. A
        // second shutdown throws, because cancelAll now refuses. executor.shutdown lets already
        // running tasks finish.
        cancelAll();
        if (executor != null) {
            executor.shutdown();
        }
    }
}
