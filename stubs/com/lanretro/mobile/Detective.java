package com.lanretro.mobile;

import android.content.Context;

/**
 * Stand-in for the outside root-detection module: it finds nothing (0 = no root signs).
 */
public final class Detective {
	public static int exec(Context context) {
		return 0;
	}
}
