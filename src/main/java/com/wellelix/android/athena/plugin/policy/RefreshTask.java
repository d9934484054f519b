/*
 * Runnable that holds only the engine and, when run, calls reboot on the engine's policyAdmin.
 */
package com.wellelix.android.athena.plugin.policy;

class RefreshTask implements Runnable {
    final PolicyEngine engine;

    RefreshTask(PolicyEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.policyAdmin.reboot();
    }
}
