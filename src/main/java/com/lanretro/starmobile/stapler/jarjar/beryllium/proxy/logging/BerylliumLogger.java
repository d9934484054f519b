/*
 * Creates one shared log channel for the "beryllium" tag, with debug output switched on at
 * construction when either the Java system property or the Android system property debug.beryllium
 * reads true. setDebugEnabled keeps this channel's flag and the shared Logger's flag in step.
 */
package com.lanretro.starmobile.stapler.jarjar.beryllium.proxy.logging;

import android.util.Log;

import com.lanretro.starmobile.stapler.jarjar.common.logging.AbstractLogChannel;
import com.lanretro.starmobile.stapler.jarjar.common.logging.Logger;

public final class BerylliumLogger extends AbstractLogChannel {
    private static AbstractLogChannel instance;
    private boolean debugEnabled = false;

    private BerylliumLogger() {
        Logger.getInstance().setTag("beryllium");
        // Boolean.valueOf ignores case, so "TRUE" also turns debug on; any other value, including
        // the default "false", leaves it off.
        if (Boolean.valueOf(System.getProperty("debug.beryllium", "false")) || isDebugFlagSet()) {
            setDebugEnabled(true);
        }
    }

    /**
     * Synchronized, so two threads making the first call at once still create only one instance.
     */
    public static synchronized AbstractLogChannel getInstance() {
        if(instance == null) {
            instance = new BerylliumLogger();
        }
        return instance;
    }

    private static boolean isDebugFlagSet() {
        boolean flag = false;
        try {
            // Looked up by reflection; any failure, such as the class or method not being found,
            // is logged at info level and leaves the flag false.
            Class classSystemProperties = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method systemPropertiesGet = classSystemProperties.getDeclaredMethod("get", String.class);
            flag = Boolean.valueOf((String) systemPropertiesGet.invoke(null, "debug.beryllium"));
        } catch (Exception e) {
            Log.i("beryllium", "get debug flag: " + e.toString());
        }
        return flag;
    }

    @Override
    public final void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
        Logger.getInstance().setDebugEnabled(debugEnabled);
    }

    @Override
    public final boolean isDebugEnabled() {
        return debugEnabled;
    }

    @Override
    public final String getTag() {
        return "beryllium";
    }

    /**
     * The argument is ignored, so getTag returns "beryllium" whatever is passed here.
     */
    @Override
    public final void setTag(String str) {
    }
}
