/*
 * Wraps a caller's FileReputationCallback so that each finished task, failed or successful, is
 * first handed to ReputationQuery.releaseTask with the owning StaplerImpl and only then passed on
 * to the caller's callback. Both outcomes take the same two steps in the same order, and the
 * wrapper adds nothing else.
 */
package com.lanretro.starmobile.stapler.core;

import com.lanretro.starmobile.stapler.FileReputationCallback;
import com.lanretro.starmobile.stapler.FileReputationResult;
import com.lanretro.starmobile.stapler.FileReputationTask;
import com.lanretro.starmobile.stapler.StaplerException;

public final class CallbackWrapper implements FileReputationCallback {
    private StaplerImpl stapler;
    private FileReputationCallback callback;

    public CallbackWrapper(StaplerImpl stapler, FileReputationCallback callback) {
        this.stapler = stapler;
        this.callback = callback;
    }

    @Override
    public final void onFailure(FileReputationTask task, StaplerException failure) {
        StaplerImpl stapler = this.stapler;

        //Handle our task resource when task is finished successfully or unsuccessfully.
        ReputationQuery.releaseTask(stapler, task);

        // Runs after the release, so the caller's callback always sees the task already released,
        // and a throw from the callback cannot skip the release.
        this.callback.onFailure(task, failure);
    }

    @Override
    public final void onSuccess(FileReputationTask task, FileReputationResult results) {
        StaplerImpl stapler = this.stapler;

        //Handle our task resource when task is finished successfully or unsuccessfully.
        ReputationQuery.releaseTask(stapler, task);

        this.callback.onSuccess(task, results);
    }
}
