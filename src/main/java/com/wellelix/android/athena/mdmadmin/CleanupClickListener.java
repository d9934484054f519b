/*
 * Dialog click listener that calls finishAndExit on the AgentCleanUpReceiver it was given,
 * whichever button was pressed.
 */
package com.wellelix.android.athena.mdmadmin;

import android.content.DialogInterface;

class CleanupClickListener implements DialogInterface.OnClickListener {
    final AgentCleanUpReceiver host;

    CleanupClickListener(AgentCleanUpReceiver outer) {
        host = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        host.finishAndExit();
    }
}
