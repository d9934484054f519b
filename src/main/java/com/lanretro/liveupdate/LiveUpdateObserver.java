package com.lanretro.liveupdate;

import java.util.HashMap;

/**
 * Receives LiveUpdate status and progress reports on the main thread.
 */
public interface LiveUpdateObserver {
    /*@param commandData contains the report data*/
    public void onLiveUpdateReport(HashMap<String, String> commandData);
}
