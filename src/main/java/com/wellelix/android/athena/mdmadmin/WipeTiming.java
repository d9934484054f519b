/*
 * Public mutable static, so a change applies to every cleanup that reads it afterwards.
 */
package com.wellelix.android.athena.mdmadmin;

public class WipeTiming {
    // Delay before wiping the device.
    public static long wipeDelayMillis = 10 * 1000;
}
