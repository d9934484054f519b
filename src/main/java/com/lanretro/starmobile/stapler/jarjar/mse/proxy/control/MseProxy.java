/*
 * Provides a lazily created singleton policy configuration whose debug flag is switched on at
 * construction when the property debug.mse reads true. The property is read from Java system
 * properties, or, through reflection, from Android's SystemProperties. Turning debug on or off is
 * passed on to the shared Logger, whose tag the constructor sets to the same fixed name that
 * getTag returns.
 */
package com.lanretro.starmobile.stapler.jarjar.mse.proxy.control;

import android.util.Log;

import com.lanretro.starmobile.stapler.jarjar.common.logging.Logger;
import com.lanretro.starmobile.stapler.jarjar.core.policy.PolicyConfig;
import com.lanretro.starmobile.stapler.jarjar.core.policy.PolicyPlaceholder;

import java.lang.reflect.Method;

public final class MseProxy extends PolicyPlaceholder {
    private boolean debugEnabled = false;

    private static PolicyConfig instance;

    private MseProxy() {

        Logger.getInstance().setTag("mseproxy");

        // Boolean.valueOf ignores case, so "TRUE" also counts; a missing property falls back to
        // "false". Because of the short-circuit OR, the reflective lookup runs only when the Java
        // property is not true.
        boolean isEnabled = Boolean.valueOf(System.getProperty("debug.mse", "false"));
        isEnabled = isEnabled || readDebugProperty();
        if (isEnabled) {
            setDebugEnabled(true);
        }
    }

    /**
     * Gets the shared instance.
     */
    public static synchronized PolicyConfig getInstance() {
        // The method is synchronized on the class, so concurrent first calls still create only one
        // instance.
        if (instance == null) {
            instance = new MseProxy();
        }

        return instance;
    }

    private static boolean readDebugProperty() {
        boolean isEnabled = false;
        try {
            Class<?> reflectClass = Class.forName("android.os.SystemProperties");
            Method getMethod = reflectClass.getDeclaredMethod("get", String.class);
            // If the class or method cannot be found or invoked, the exception is logged and the
            // flag stays false.
            isEnabled = Boolean.valueOf((String) getMethod.invoke(null, "debug.mse"));
        } catch (Exception e) {
            Log.i("mseproxy", "get debug flag: " + e.toString());
        }

        return isEnabled;
    }

    @Override
    public void setIdentifier(String id) {
    }

    @Override
    public void setDebugEnabled(boolean debug) {
        debugEnabled = debug;
        Logger.getInstance().setDebugEnabled(debug);
    }

    @Override
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    @Override
    public String getTag() {
        return "mseproxy";
    }
}
