/*
 * Calls cancelEnrollment whenever the busy dialog is dismissed, including by the back key, so
 * enrollment stops with its dialog.
 */
package com.wellelix.android.athena.ui.dashboard;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {

    final DashboardActivity activity;

    DismissListener(DashboardActivity activity) {
        this.activity = activity;
    }

    public void onDismiss(DialogInterface dialog) {
        activity.cancelEnrollment();
    }

}
