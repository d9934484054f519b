package com.wellelix.android.athena.host;

import android.content.DialogInterface;

/**
 * StatusClickListener handles pressing the button to close a dialog box.
 */
class StatusClickListener implements DialogInterface.OnClickListener {
    final StatusActivity activity;

    StatusClickListener(StatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every dialog button ends the busy state; which button was pressed is ignored.
        this.activity.dismissBusyState();
    }
}
