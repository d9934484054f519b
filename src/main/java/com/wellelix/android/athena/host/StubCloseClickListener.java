package com.wellelix.android.athena.host;

import android.content.DialogInterface;

/**
 * StubCloseClickListener cleans up and finishes the stub activity when the
 * dialog button is pressed.
 */
class StubCloseClickListener implements android.content.DialogInterface.OnClickListener {
    final StubActivity activity;

    StubCloseClickListener(StubActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // For any dialog button, the activity is cleaned up first and then finished.
        this.activity.cleanUp();
        this.activity.finish();
    }
}
