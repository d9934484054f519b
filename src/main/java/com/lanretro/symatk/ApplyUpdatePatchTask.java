/*
 * Applies a downloaded live-update patch to every package queued in StaplerPatcher, holding the
 * StaplerWrapper's monitor for the whole run. onStart makes sure the wrapper is initialized before
 * doTask runs. doTask sorts the packages into applied and failed lists, then clears the shared
 * queue and deletes the patch from disk. Finally it reports a status code to the callback: 1 when
 * the patch path does not exist, 2 when a checked exception hit any package, and 0 otherwise.
 */
package com.lanretro.symatk;

import android.content.Context;

import com.lanretro.logging.DebugLog;
import com.lanretro.starmobile.stapler.LiveUpdatePackage;

import java.io.File;
import java.util.ArrayList;

class ApplyUpdatePatchTask extends RunnableTask {

    private String tag = ApplyUpdatePatchTask.class.getSimpleName();

    private StaplerPatcher.ApplyPatchSuccessCallback callback = null;
    private String patchPath = null;
    private StaplerWrapper stapler = null;

    public ApplyUpdatePatchTask(Context context, StaplerWrapper stapler,
                       String patchPath, StaplerPatcher.ApplyPatchSuccessCallback callback) {

        super(TaskCategory.BatchTask);
        setPriority(16);

        this.stapler = stapler;
        this.callback = callback;
        this.patchPath = patchPath;
    }

    @Override
    protected void onStart() {
        if (!stapler.isInitialized()) {
            stapler.initializeStapler();
        }
    }

    @Override
    protected void doTask() {
        // Other code synchronizing on the same wrapper waits until the whole patch run has
        // finished.
        synchronized(stapler) {
            File patch = new File(patchPath);
            boolean error = false;
            if (!patch.exists()) {
                if (callback != null) {
                    // A missing patch returns early, so the package queue is not cleared and
                    // nothing is deleted.
                    callback.onApplyPatchCallBack(1, null, null);
                }
            } else {
                ArrayList<LiveUpdatePackage> failedApply = new ArrayList<LiveUpdatePackage>();
                ArrayList<LiveUpdatePackage> successfulApply = new ArrayList<LiveUpdatePackage>();

                for (LiveUpdatePackage lp: StaplerPatcher.getInstance().getPackages()) {
                    try {
                        stapler.onLiveUpadte(lp, patchPath);
                        // The list gets the wrapper's installed component with the same product,
                        // not lp itself, and gets null when no product matches.
                        successfulApply.add(findMatchingComponent(lp));
                    } catch (Exception e) {
                        failedApply.add(lp);
                        DebugLog.errorWithThrowable(tag, e.getMessage(), e);

                        // A RuntimeException aborts the run. The queue is left uncleared and the
                        // patch is left on disk. A checked exception only marks the run as failed,
                        // and the remaining packages are still applied.
                        if (e instanceof RuntimeException) {
                            e.printStackTrace();
                            throw new RuntimeException("Stapler has runtime error!");
                        } else {
                            error = true;
                        }
                    }
                }

                StaplerPatcher.getInstance().getPackages().clear();
                deleteRecursively(patchPath);

                if (callback != null) {
                    if (error) {
                        callback.onApplyPatchCallBack(2,
                                successfulApply, failedApply);
                    } else {
                        callback.onApplyPatchCallBack(0,
                                successfulApply, failedApply);
                    }
                }
            }
        }
    }

    /**
     * Returns the first live-update component whose getProduct() equals lp's, comparing with
     * equals.
     */
    private LiveUpdatePackage findMatchingComponent(LiveUpdatePackage lp) {
        for (LiveUpdatePackage component : (ArrayList<LiveUpdatePackage>) stapler.getLiveupdateComponents()) {
            if (component.getProduct().equals(lp.getProduct())) {
                return component;
            }
        }

        return null;
    }

    /**
     * Deletes a plain file directly. For a directory it deletes the children depth-first and then
     * the directory itself. For a plain file, list() returns null, so the method stops after the
     * first delete.
     */
    private void deleteRecursively(String filename) {
        File file = new File(filename);
        if (file.isFile()) {
            file.delete();
        }

        String[] files = file.list();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File tmp = new File(filename + File.separator + files[i]);
                if (tmp.isFile()) {
                    tmp.delete();
                } else {
                    deleteRecursively(filename + File.separator + files[i]);
                }
            }
            file.delete();
        }
    }
}
