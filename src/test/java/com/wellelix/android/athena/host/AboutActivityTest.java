/*
 * Tests AboutActivity after resetting the host singletons. The activity shows the not-enrolled
 * state, opens the log viewer, and mails the host log through a chooser. The log file is deleted
 * once the chooser returns.
 */
package com.wellelix.android.athena.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.wellelix.android.athena.R;
import com.wellelix.android.athena.ui.activitylogs.LogActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void showsStateOpensAndMailsTheLog() throws Exception {
		HostTestSupport.resetSingletons();
		StubActivity.started = true;
		// Writes an entry so the mailed log file has content to check.
		HostLogger.getInstance(app).update(4, "Source", "mailed entry");
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(app.getString(R.string.not_enrolled), ((TextView) activity.findViewById(R.id.deviceadmintv)).getText().toString());

		activity.findViewById(R.id.view_log_tv).performClick();
		assertEquals(LogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.email_logs).performClick();
		// Mailing starts a chooser for result with request code 11, wrapping an ACTION_SEND whose
		// stream is the log's content URI.
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(11, chooser.requestCode);
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://" + app.getPackageName() + "/logs/host.log", log.toString());
		// The file exists while the chooser is open and holds the entry as "Source: text".
		File file = activity.logFile;
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Source: mailed entry"));
		// Returning RESULT_OK for the chooser removes the file.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertFalse(file.exists());
	}
}
