/*
 * Binds a radio group and a checkbox to AgentPrefs: onCreate checks the choice that matches the
 * stored frequency and only then attaches listeners, and each listener writes straight back to the
 * preferences.
 */
package com.wellelix.android.athena.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine;

import java.util.concurrent.TimeUnit;

/**
 * Scan and notification settings kept in AgentPrefs. The scan frequency is stored in milliseconds
 * (each choice's tag gives its days); choosing one moves the next scan to one period after the
 * last scan, or after now when there was none, and has the running scan engine schedule it.
 */
public class SettingsActivity extends Activity implements RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_settings);

        RadioGroup frequency = (RadioGroup) findViewById(AppResources.ViewIds.settings_scan_frequency);
        // toDays truncates, so a stored 36 hours gives "1"; the text form is compared with each
        // choice's String tag.
        String days = Long.toString(TimeUnit.MILLISECONDS.toDays(AgentPrefs.getScanFrequency(this)));
        for (int i = 0; i < frequency.getChildCount(); i++) {
            RadioButton choice = (RadioButton) frequency.getChildAt(i);
            // A stored value matching no tag leaves every choice unchecked.
            choice.setChecked(days.equals(choice.getTag()));
        }
        // Attached after the initial checks, so restoring the saved state does not rewrite the
        // preferences or reschedule the scan.
        frequency.setOnCheckedChangeListener(this);

        CheckBox notifications = (CheckBox) findViewById(AppResources.ViewIds.settings_scan_notifications);
        notifications.setChecked(AgentPrefs.getScanNotifications(this));
        notifications.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The tag holds days as text, so "7" gives 604800000 ms; a tag that is not a number throws
        // NumberFormatException.
        long period = TimeUnit.DAYS.toMillis(Long.parseLong((String) group.findViewById(checkedId).getTag()));
        AgentPrefs.setScanFrequency(this, period);
        long last = AgentPrefs.getScanDate(this);
        // A last scan at T with 7 days gives T plus 7 days, even when that time has already
        // passed.
        AgentPrefs.setNextScanDate(this, (last != 0 ? last : System.currentTimeMillis()) + period);
        // Only receivers holding the app's own ".permission.BROADCAST" permission get the schedule
        // request.
        sendBroadcast(new Intent(MalwareScanEngine.ACTION_SCHEDULE), getPackageName() + ".permission.BROADCAST");
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        AgentPrefs.setScanNotifications(this, checked);
    }
}
