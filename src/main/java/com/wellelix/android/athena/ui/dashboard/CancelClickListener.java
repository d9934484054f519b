/*
 * Routes the busy dialog's cancel button to cancelEnrollment, which stops the running enrollment
 * worker and closes the dialog.
 */
package com.wellelix.android.athena.ui.dashboard;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final DashboardActivity activity;

    CancelClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.cancelEnrollment();
    }
}
