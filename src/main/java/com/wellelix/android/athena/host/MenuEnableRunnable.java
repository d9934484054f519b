/*
 * Turns the menu item it was built with back on when run, so that step can be queued and executed
 * later, for example on the UI thread.
 */
package com.wellelix.android.athena.host;

import android.view.MenuItem;

/**
 * MenuEnableRunnable enables a menu item.
 */
class MenuEnableRunnable implements Runnable {
    final StatusActivity activity;
    final MenuItem item;

    MenuEnableRunnable(StatusActivity activity, MenuItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.item.setEnabled(true);
    }
}
