/*
 * Checked exception base whose constructors build a single message string: plain text, "routine:
 * msg", or that prefix followed by a cached stack trace between two banner lines.
 */
package com.lanretro.gfs;

public class GfsException extends Exception
{
    GfsException(){};
    GfsException(String msg){ super(msg); }
    GfsException(String routine, String msg)
    {
        super(routine + ":  " + msg);
    }

    GfsException(String routine, String msg, String cachedStackTrace)
    {
        super(
            routine + ":  " + msg
            + "\n*********************Cached Original Stack Trace**********************\n"
            +  cachedStackTrace
            + "\n******************Cached Original Stack Trace (End)*******************\n");
    }
}
