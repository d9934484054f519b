/*
 * Provides one process-wide log channel with the fixed tag "stapler". Debug output is switched on
 * at construction when either the Java system property or the Android system property
 * debug.stapler reads as true, and setDebugEnabled passes the flag on to the shared Logger.
 */
package com.lanretro.starmobile.stapler.util;

import android.util.Log;

import com.lanretro.starmobile.stapler.jarjar.common.logging.AbstractLogChannel;
import com.lanretro.starmobile.stapler.jarjar.common.logging.LogChannel;
import com.lanretro.starmobile.stapler.jarjar.common.logging.Logger;

import java.lang.reflect.Method;

public final class StaplerLogger extends AbstractLogChannel {

    private static LogChannel instance = null;
    private boolean debugEnabled = false;

    private StaplerLogger() {
        Logger.getInstance().setTag("stapler");

        // debug output can be switched on through the debug.stapler property
        if (Boolean.valueOf(System.getProperty("debug.stapler", "false")) || isDebugProperty()) {
            setDebugEnabled(true);
        }

    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized LogChannel getInstance() {
        if (instance == null) {
            instance = new StaplerLogger();
        }
        return instance;
    }

    /**
     * Reads the Android property through reflection on android.os.SystemProperties.get. Any
     * failure, for example the class being absent when running off-device, is logged at info level
     * and yields false. Boolean.valueOf is true only for the string "true", ignoring case.
     */
    private static boolean isDebugProperty() {
        boolean ret = false;
        try {
            Class<?> sysProParser = Class.forName("android.os.SystemProperties");
            Method getMethod = sysProParser.getDeclaredMethod("get", new Class<?>[] { String.class });
            ret = Boolean
                    .valueOf((String) getMethod.invoke(null, new Object[] { "debug.stapler" }));

        } catch (Exception e) {
            Log.i("stapler", "get debug flag: " + e.toString());
        }
        return ret;
    }

    @Override
    public final boolean isDebugEnabled() {
        return debugEnabled;
    }

    @Override
    public final void setDebugEnabled(boolean b) {
        this.debugEnabled = b;
        Logger.getInstance().setDebugEnabled(b);

    }

    /**
     * The tag is fixed, and setTag below does not change it.
     */
    @Override
    public final String getTag() {
        return "stapler";
    }

    @Override
    public final void setTag(String tag) {
    }

}
