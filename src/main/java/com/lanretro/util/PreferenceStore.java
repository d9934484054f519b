/*
 * Writes single values into private SharedPreferences files, using commit so each write is
 * finished when the method returns.
 */
package com.lanretro.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore
{
	public static void saveLong(Context context, String key, long value)
	{
		// saveLong always uses the fixed file default_preference, while saveString takes the file
		// name from its caller.
		SharedPreferences shared = context.getSharedPreferences("default_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static void saveString(Context context, String spName, String key, String value) {
		SharedPreferences shared = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putString(key, value);
		editor.commit();
	}
}
