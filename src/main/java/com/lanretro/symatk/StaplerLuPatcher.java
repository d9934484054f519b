/*
 * Runs live updates using the component list that StaplerPatcher builds. Each patch is handed to
 * StaplerPatcher for registration and copying, then its folder is deleted.
 */
package com.lanretro.symatk;

import android.content.Context;

import java.util.Deque;
import java.util.HashMap;

/**
 * Class extended from LuPatcher, with components inquiry and download using STAPLER API
 */ 
class StaplerLuPatcher extends LuPatcher {
    
    public StaplerLuPatcher(Context context) {
        super(context.getApplicationContext());
    }

    @Override
    protected Deque<HashMap<String, String>> buildComponentQueue() {
        return StaplerPatcher.getInstance().getLuComponents();
    }

    @Override
    protected void downloadComponent(final ComponentInfo info, final DownloadCompleteCallback callback) {
        // applyPatch throws on the main thread, so patching runs on a new thread. Completion is
        // then posted back through DownloaderUtils.runOnMainThread.
        if (info.hasPatch()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    StaplerPatcher.getInstance()
                            .applyPatch(info.getProductName(), info.getVersion(), info.getLanguage(), info.getSquenceNumber(),
                                    info.getPatchFolder());
                    StaplerPatcher.deleteFolder(info.getPatchFolder());
                    DownloaderUtils.runOnMainThread(context, new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete("lu.observer.status.liveupdate_complete");
                        }                        
                    });
                }
            }).start();
        } else {
            // With no patch, completion is reported at once with the same status, on the caller's
            // thread.
            callback.onComplete("lu.observer.status.liveupdate_complete");
        }
    }

}
