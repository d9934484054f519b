/*
 * Receives an enrollment worker's result and reposts it through EnrollResultRunnable onto the
 * activity's UI thread, where onEnrollmentResult updates dialogs and views.
 */
package com.wellelix.android.athena.ui.dashboard;

import com.wellelix.android.athena.host.EnrollWorker;
import com.wellelix.android.athena.host.HostSettings;

class EnrollCallback implements EnrollWorker.EnrollListener {

    final DashboardActivity activity;

    EnrollCallback(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEnrolled(EnrollWorker enroller, HostSettings settings) {
        activity.runOnUiThread(new EnrollResultRunnable(this, enroller, settings));
    }
}
