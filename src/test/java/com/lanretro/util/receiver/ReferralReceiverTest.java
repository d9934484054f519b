/*
 * Checks that an install referrer broadcast is stored both raw and as decoded parameters in shared
 * preferences, and that a single bad escape costs only its own parameter.
 */
package com.lanretro.util.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferralReceiverTest {

	@Test
	public void installReferrerIsStoredRawAndDecoded() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		intent.putExtra("referrer", "a=1&utm_content=b%3D2");
		context.sendBroadcast(intent);
		// The receiver runs on the main looper, so the looper must be idled before the preferences
		// are read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("a=1&utm_content=b%3D2", context.getSharedPreferences("ReferralString", Context.MODE_PRIVATE)
				.getString("referral_string", null));
		SharedPreferences params = context.getSharedPreferences("ReferralParams.prefs", Context.MODE_PRIVATE);
		assertEquals("1", params.getString("a", null));
		assertEquals("b=2", params.getString("utm_content", null));
		// The decoded utm_content value b=2 is split once more, giving b its own entry.
		assertEquals("2", params.getString("b", null));
	}

	@Test
	public void malformedEscapeDropsOnlyItsPart() {
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "bad=%zz&c=3"));
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferences params = context.getSharedPreferences("ReferralParams.prefs", Context.MODE_PRIVATE);
		assertEquals("3", params.getString("c", null));
		// The pair with the malformed %zz escape is dropped, while c=3 after it is still stored.
		assertEquals(null, params.getString("bad", null));
	}
}
