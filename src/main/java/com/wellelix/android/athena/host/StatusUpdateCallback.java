package com.wellelix.android.athena.host;

/**
 * StatusUpdateCallback uses the EnrollListener interface to handle updating
 * the user interface on the UI thread.
 */
class StatusUpdateCallback implements EnrollWorker.EnrollListener {
    final StatusActivity activity;

    StatusUpdateCallback(StatusActivity activity) {
        this.activity = activity;
    }

    /**
     * The enroll result may arrive off the UI thread, so it is handed to the UI thread instead of
     * being handled here.
     */
    @Override
    public void onEnrolled(EnrollWorker task, HostSettings settings) {
        // Changes to UI items must be done on the UI thread.
        this.activity.runOnUiThread(new StatusUpdateRunnable(this, task, settings));
    }
}
