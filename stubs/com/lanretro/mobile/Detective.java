package com.lanretro.mobile;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the outside root-detection module: it looks for an su binary in the usual places
 * and reports one as bit 29 (bit 2 once the caller reverses the value); 0 = no root signs.
 */
public final class Detective {
	public static int exec(Context context) {
		for (String path : new String[] { "/system/bin/su", "/system/xbin/su", "/sbin/su" }) {
			if (new File(path).exists()) return 1 << 29;
		}
		return 0;
	}
}
