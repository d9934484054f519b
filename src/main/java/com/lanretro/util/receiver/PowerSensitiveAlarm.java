/*
 * Abstract receiver base holding alarm flags; the static ones are shared by every subclass and
 * instance.
 */
package com.lanretro.util.receiver;

import android.content.BroadcastReceiver;

public abstract class PowerSensitiveAlarm extends BroadcastReceiver {
	private static boolean powerSensitive = true;
	private boolean alarmPending = false;
	protected static int alarmCount = 0;
	protected static boolean alarmArmed = false;
}
