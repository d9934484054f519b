/*
 * Checks that the activity log screen lists the host log, oldest first and capped at 50 rows, and
 * that an entry logged while the screen is open is appended at the end while the row count stays
 * at 50.
 */
package com.wellelix.android.athena.ui.activitylogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.host.HostDatabase;
import com.wellelix.android.athena.host.HostLogger;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    /** Robolectric keeps statics between tests; the host's singletons would hold an earlier app. */
    @Before
    public void resetHostSingletons() throws Exception {
        // Clears each static instance field by reflection, so the next getInstance call builds
        // over this test's application.
        for (Class<?> type : new Class<?>[] {HostDatabase.class, HostLogger.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static String row(ViewGroup rows, int i, int id) {
        return ((TextView) rows.getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void showsHostLogOldestFirstAndNewEntries() {
        Context context = RuntimeEnvironment.getApplication();
        // Logs 55 entries, 5 more than the 50 rows shown, so entries 0 to 4 are dropped: row 0 is
        // "entry 5" and row 49 is "entry 54".
        for (int i = 0; i < 55; i++) {
            Utilities.logToHost(context, Log.INFO, "MDM: Test", "entry " + i);
        }
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        // Runs the main-thread work queued while the activity starts, before any row is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Activity log", log.getActionBar().getTitle().toString());

        // logList's first child holds the list, and the list's first child holds the rows.
        ViewGroup list = (ViewGroup) ((ViewGroup) log.findViewById(AppResources.ViewIds.logList)).getChildAt(0);
        ViewGroup rows = (ViewGroup) list.getChildAt(0);
        assertEquals(50, rows.getChildCount());
        assertEquals("entry 5", row(rows, 0, AppResources.ViewIds.text_log_message));
        // The tag "MDM: Test" is expected to show as "Test", without its prefix.
        assertEquals("Test", row(rows, 0, AppResources.ViewIds.text_update_message));
        assertEquals("entry 54", row(rows, 49, AppResources.ViewIds.text_log_message));

        Utilities.logToHost(context, Log.ERROR, "MDM: Test", "failed");
        shadowOf(Looper.getMainLooper()).idle();
        // The new entry takes row 49 and the count stays at 50, so the oldest row was dropped.
        assertEquals(50, rows.getChildCount());
        assertEquals("failed", row(rows, 49, AppResources.ViewIds.text_log_message));
    }
}
