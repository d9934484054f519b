/*
 * Runnable whose run method only calls lockDevice on the engine's policyAdmin.
 */
package com.wellelix.android.athena.plugin.policy;

class PasswordChangeTask implements Runnable {
    final PolicyEngine engine;

    PasswordChangeTask(PolicyEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.policyAdmin.lockDevice();
    }
}
