/*
 * Calls the status activity's dismissBusyState whenever the dialog it is attached to is dismissed,
 * however that happens, so the busy state is cleared.
 */
package com.wellelix.android.athena.host;

import android.content.DialogInterface;

/**
 * StatusDismissListener handles closing the dialog box.
 */
class StatusDismissListener implements DialogInterface.OnDismissListener {
    final StatusActivity activity;

    StatusDismissListener(StatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.activity.dismissBusyState();
    }
}
