/*
 * Runnable that only shows a long toast reading "Wiping Device..." through the engine's context,
 * calling nothing on policyAdmin.
 */
package com.wellelix.android.athena.plugin.policy;

import android.widget.Toast;

class WipeTask implements Runnable {
    final PolicyEngine engine;

    WipeTask(PolicyEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        Toast.makeText(engine.context, "Wiping Device...", Toast.LENGTH_LONG).show();
    }
}
