/*
 * Carries one worker and its HostSettings result to the UI thread; run passes both to
 * onEnrollmentResult, which ignores the result unless that worker is still the current enrollment.
 */
package com.wellelix.android.athena.ui.dashboard;

import com.wellelix.android.athena.host.EnrollWorker;
import com.wellelix.android.athena.host.HostSettings;

class EnrollResultRunnable implements Runnable {

    final EnrollWorker enrollment;
    final HostSettings config;
    final EnrollCallback owner;

    EnrollResultRunnable(EnrollCallback owner, EnrollWorker enrollment, HostSettings config) {
        this.owner = owner;
        this.enrollment = enrollment;
        this.config = config;
    }

    public void run() {
        owner.activity.onEnrollmentResult(enrollment, config);
    }
}
