/*
 * Dialog listener that, for any button, stores a null table with AgentPrefs.setStringSet on the
 * receiver's activity and then calls restoreAndExit.
 */
package com.wellelix.android.athena.mdmadmin;

import android.content.DialogInterface;

import com.wellelix.android.athena.agent.AgentPrefs;

import java.util.Hashtable;

class ResetClickListener implements DialogInterface.OnClickListener {
    final AgentCleanUpReceiver host;

    ResetClickListener(AgentCleanUpReceiver outer) {
        host = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Hashtable<String, String> dummy = null;

        AgentPrefs.setStringSet(host.activity, dummy);
        host.restoreAndExit();
    }
}
