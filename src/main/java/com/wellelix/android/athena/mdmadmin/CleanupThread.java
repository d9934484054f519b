/*
 * Thread with a name whose only work is AdminDisabledCleanup.runCleanup, so the cleanup runs off
 * the caller's thread.
 */
package com.wellelix.android.athena.mdmadmin;

class CleanupThread extends Thread {
    final AdminDisabledCleanup theUpdate;

    CleanupThread(AdminDisabledCleanup what, String theName) {
        super(theName);
        theUpdate = what;
    }

    @Override
    public void run() {
        theUpdate.runCleanup();
    }
}
