/*
 * Holds a menu item and switches it back to enabled when run; being a Runnable, it lets that step
 * be posted and performed at a later time.
 */
package com.wellelix.android.athena.host;

import android.view.MenuItem;

/**
 * MenuEnableRunnableAlt enables a menu item.
 */
class MenuEnableRunnableAlt implements Runnable {
    final StatusActivity activity;
    final MenuItem item;

    MenuEnableRunnableAlt(StatusActivity activity, MenuItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.item.setEnabled(true);
    }
}
