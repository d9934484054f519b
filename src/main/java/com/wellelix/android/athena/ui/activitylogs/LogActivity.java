/*
 * Hosts the activity log screen. It sets up the toolbar layout and, on a fresh start, creates a
 * LogRecordFragment and places it in the logList container. It serves as the fragment's required
 * LogRecordInteractionListener, but selecting a record has no effect here.
 */
package com.wellelix.android.athena.ui.activitylogs;

import android.os.Bundle;
import android.support.v4.app.ag;
import android.support.v4.app.v;
import android.support.v7.a.m;
import android.support.v7.widget.Toolbar;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.ui.activitylogs.model.LogEntry;

public class LogActivity extends m implements LogRecordFragment.LogRecordInteractionListener{

    LogRecordFragment logFragment;
    v fragmentManager;

    public LogActivity(){
        fragmentManager = f();
    }

    void showLogFragment(){
        // A new fragment is created on each call, so this must run only once per fresh activity.
        // The savedInstanceState check in onCreate ensures that.
        logFragment =  LogRecordFragment.newInstance();
        ag transaction = fragmentManager.a();
        transaction.a(AppResources.ViewIds.logList,
                logFragment,"LogRecordFragment");
        transaction.a();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_log);
        // Setup Toolbar
        Toolbar toolbar = (Toolbar)findViewById(AppResources.ViewIds.toolbar);
        // Ensure the toolbar is set as the actionbar for the activity
        a(toolbar);
        // Add back button
        g().b(true);

        if (savedInstanceState == null) {
            showLogFragment();
        }

    }

    @Override
    public void onLogRecordSelected(LogEntry entry) {
    }
}
