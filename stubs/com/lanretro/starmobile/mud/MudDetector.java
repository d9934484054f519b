/* Stand-in for the outside engine API (interfaces of the loaded MUD detector): members as the proxies and stapler call them. */
package com.lanretro.starmobile.mud;

import com.lanretro.starmobile.engine.LiveUpdatePackage;

import java.io.File;

/** Property 1 is the List of LiveUpdatePackage the detector holds (its tree data first). */
public interface MudDetector {
    int detect(MudParameter parameter);
    Object getProperty(int id);
    void initialize(File storageDirectory) throws MudException;
    void onLiveUpdate(LiveUpdatePackage pkg, File contents) throws MudException;
}
