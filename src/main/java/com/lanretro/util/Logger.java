/*
 * Static wrapper over android.util.Log: errors, warnings and info messages are always passed
 * through, while debug and verbose output is emitted only when a fixed switch tag is loggable at
 * that level.
 */
package com.lanretro.util;

import android.util.Log;

public class Logger
{
    public static void error(String tag, String msg)
    {
        Log.e(tag, msg);
    }
    
    public static void errorWithCause(String tag, String msg, Throwable throwable)
    {
        Log.e(tag, msg, throwable);
    }

    public static void warn(String tag, String msg)
    {
        Log.w(tag, msg);
    }
    
    public static void info(String tag, String msg)
    {
        Log.i(tag, msg);
    }
    
    public static void debug(String tag, String msg)
    {
        // The level check uses a fixed tag, not the caller's tag, so enabling that one tag turns
        // on debug output for every caller's tag.
        if(Log.isLoggable("SymantecLogDebug", Log.DEBUG))
        {
            Log.d(tag, msg);
        }
    }
    
    public static void verbose(String tag, String msg)
    {
        if(Log.isLoggable("SymantecLogVerbose", Log.VERBOSE))
        {
            Log.v(tag, msg);
        }
    }
}
