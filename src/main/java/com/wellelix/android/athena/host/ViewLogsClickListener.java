/*
 * A click on the about screen starts the event log activity, using the stored activity as the
 * context to launch from.
 */
package com.wellelix.android.athena.host;

import android.content.Intent;
import android.view.View;

import com.wellelix.android.athena.ui.activitylogs.LogActivity;

/**
 * Opens the event log from the about screen.
 */
class ViewLogsClickListener implements View.OnClickListener {
    final AboutActivity activity;

    ViewLogsClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, LogActivity.class));
    }
}
