package com.lanretro.symatk;

import android.content.Context;
import android.os.Looper;

import com.lanretro.symatk.exception.CoreNotInitializedException;
import com.lanretro.symatk.exception.IllegalProcessOrThreadException;
import com.lanretro.symatk.exception.InvalidArgumentException;

/**
 * Entry object of Security SDK, has only initialization work
 */
public final class SymATK {
    private static StaplerWrapper wrapper = null;
    private static Context appContext;

    /**
     * Initialize the Security SDK.
     *
     * @param context A valid context; its application context is kept
     * @param authManagerClz A class that must not be null
     */
    public static void initialize(Context context, Class<?> authManagerClz) {
        // The Looper check runs first, so a thread without a Looper fails even with invalid
        // arguments.
        ensureLooperPresent();
        if ((context == null) || (authManagerClz == null)) {
            throw new InvalidArgumentException();
        }

        // The first context wins and later calls keep it; the application context is kept rather
        // than, for example, an Activity.
        if (appContext == null) {
            appContext  = context.getApplicationContext();
        }

        if (wrapper == null) {
            wrapper = new StaplerWrapper(appContext);
        }
    }

    static void ensureLooperPresent() {
        if (Looper.myLooper() == null) {
            throw new IllegalProcessOrThreadException();
        }
    }

    /**
     * Null until initialize has been called.
     */
    static StaplerWrapper getStaplerWrapper() {
        return wrapper;
    }

    static Context getAppContext() {
        if (appContext == null) {
            throw new CoreNotInitializedException();
        }
        return appContext;
    }

    private SymATK() {

    }
}
