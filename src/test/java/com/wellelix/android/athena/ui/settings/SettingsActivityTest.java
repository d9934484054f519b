/*
 * Checks that choosing a weekly scan stores a 7-day frequency with the next scan date set to the
 * last scan date plus that frequency, and that one click on the notifications checkbox turns scan
 * notifications on.
 */
package com.wellelix.android.athena.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.AgentPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void editsScanAndNotificationPreferences() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A fixed last scan date of 1000 ms makes the expected next date exact: 1000 + 604,800,000
        // = 604,801,000 ms.
        AgentPrefs.setScanDate(settings, 1000L);

        settings.findViewById(com.wellelix.android.athena.R.id.settings_scan_weekly).performClick();
        assertEquals(TimeUnit.DAYS.toMillis(7), AgentPrefs.getScanFrequency(settings));
        assertEquals(1000L + TimeUnit.DAYS.toMillis(7), AgentPrefs.getNextScanDate(settings));

        CheckBox notifications = (CheckBox) settings.findViewById(AppResources.ViewIds.settings_scan_notifications);
        assertEquals("Notify when a scan finishes", notifications.getText().toString());
        notifications.performClick();
        // A single click must leave notifications on, so they start off in a new test application.
        assertTrue(AgentPrefs.getScanNotifications(settings));
    }
}
