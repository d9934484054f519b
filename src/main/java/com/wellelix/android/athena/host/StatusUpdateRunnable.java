package com.wellelix.android.athena.host;

/**
 * StatusUpdateRunnable passes an enroll result to the status activity
 * on the UI thread.
 */
class StatusUpdateRunnable implements Runnable {
    final StatusUpdateCallback owner;
    final EnrollWorker status;
    final HostSettings detail;

    StatusUpdateRunnable(StatusUpdateCallback owner, EnrollWorker status, HostSettings detail) {
        this.owner = owner;
        this.status = status;
        this.detail = detail;
    }

    @Override
    public void run() {
        // Runs on the UI thread. The activity is reached through the callback that posted this
        // runnable.
        this.owner.activity.onEnrollResult(this.status, this.detail);
    }
}
