/*
 * Handles the install-referrer broadcast by splitting the referrer into decoded key/value pairs
 * and saving them to private preferences. The raw string is kept whole in one file, and each pair
 * goes into a second file. A utm_content value is saved as is and is also parsed again as its own
 * query string, so its nested pairs land in that same file. Each store step commits on its own
 * editor.
 */
package com.lanretro.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanretro.util.Logger;
import com.lanretro.util.PreferenceStore;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferralReceiver extends BroadcastReceiver {

	public ReferralReceiver() {
		super();
	}
	
	public void onReceive(Context context, Intent intent) {
		Logger.verbose("ReferralReceiver", "onReceive()");
		
		try {
			// Touching the extras unparcels them; if that fails, the intent is not handled
			Bundle extras = intent.getExtras();
			if (extras != null) {
	            // Any lookup forces the bundle to unparcel; containsKey(null) serves only to
	            // trigger that, and a failure makes the receiver drop the intent.
	            extras.containsKey(null);
	        }
		} catch (Exception e) {
			return;
		}
		
		String action = intent.getAction();
		// Other actions are ignored, and an empty or missing referrer is not stored.
		if ((action != null) && (action.equals("com.android.vending.INSTALL_REFERRER"))) {
			String textReferrer = intent.getStringExtra("referrer");
			Logger.debug("ReferralReceiver", "raw referrer: " + textReferrer);
			
	        if (TextUtils.isEmpty(textReferrer)) {
	        	Logger.debug("ReferralReceiver", "no referrer, return");
	        	return;
	        }
			
			Map<String,String> collectURL = parseReferrer(textReferrer);
			
			// The raw referrer string is saved before its parsed pairs, each in its own
			// preferences file.
			storeReferralString(context, textReferrer);
			storeReferralParams(context, collectURL);
		}
	}
	
	private static void storeReferralString(Context context, String referralString) {
		final String SP_NAME = "ReferralString";
		final String KEY_NAME = "referral_string";
		
		PreferenceStore.saveString(context, SP_NAME, KEY_NAME, referralString);
	}
	
	/**
	 * Splits on '&' and decodes each side of the first '='; later duplicate keys replace earlier
	 * ones.
	 */
	private static Map<String,String> parseReferrer(String referralString) {
		Map<String,String> collectURL = new HashMap<String,String>();
		
		String[] params = referralString.split("&");
		for (String each : params) {
			int index = each.indexOf("=");
			// Parts with no '=' or with an empty key, such as "=x" or "flag", are skipped.
			if (index > 0) {
				try {
					// URLDecoder also turns '+' into a space. A malformed % escape throws
					// IllegalArgumentException, and that part is dropped.
					String key = URLDecoder.decode(each.substring(0, index), "UTF-8");
					String value = URLDecoder.decode(each.substring(index + 1), "UTF-8");
					Logger.verbose("ReferralReceiver", String.format("refer param: %s = %s", key, value));
					
					collectURL.put(key, value);
				} catch (UnsupportedEncodingException e) {
					/* UTF-8 is a mandatory encoding, so this won't happen */
					Logger.errorWithCause("ReferralReceiver", "UnsupportedEncodingException: decode failed: " + each, e);
				} catch (IllegalArgumentException e) {
					// A part with a malformed % escape is logged and left out, and the rest are
					// still parsed.
					Logger.errorWithCause("ReferralReceiver", "IllegalArgumentException: decode failed: " + each, e);
				}
			}
		}
		
		return collectURL;
	}
	
	private static void storeReferralParams(Context context, Map<String,String> collectURL) {
		Logger.verbose("ReferralReceiver", "storeReferralParams()");
		final String SP_NAME = "ReferralParams.prefs";
		
		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
		for (Map.Entry<String,String> each : collectURL.entrySet()) {
			String value = each.getValue();
			// With "utm_source=a&utm_content=x%3D1%26y%3D2", utm_content is saved as "x=1&y=2",
			// and x=1 and y=2 are saved next to utm_source=a.
			if (each.getKey().equals("utm_content")) {
				storeUtmContent(context, value);
				storeUtmContentParams(context, parseReferrer(value));
				continue;
			}
			
			editor.putString(each.getKey(), value);
		}
		// This commit runs after the nested utm_content commits, so a top-level key also found
		// inside utm_content ends with the top-level value.
		editor.commit();
	}
	
	private static void storeUtmContentParams(Context context, Map<String,String> collectURL) {
		Logger.verbose("ReferralReceiver", "storeUtmContentParams()");
		final String SP_NAME = "ReferralParams.prefs";
		
		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
		for (Map.Entry<String,String> each : collectURL.entrySet()) {
			String value = each.getValue();
			editor.putString(each.getKey(), value);
		}
		editor.commit();
	}
	
	private static void storeUtmContent(Context context, String utmContent) {
		final String SP_NAME = "ReferralParams.prefs";
		final String KEY_NAME = "utm_content";
		
		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_NAME, utmContent);
		editor.commit();
	}
}
