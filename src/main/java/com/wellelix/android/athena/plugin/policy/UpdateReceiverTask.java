/*
 * Runnable that holds a receiver and a flag fixed at construction, and when run calls applyPolicy
 * with that flag on the receiver's engine.
 */
package com.wellelix.android.athena.plugin.policy;

class UpdateReceiverTask implements Runnable {
    final PolicyEngine.PolicyUpdateReceiver receiver;
    final boolean enabled;

    UpdateReceiverTask(PolicyEngine.PolicyUpdateReceiver receiver, boolean enabled) {
        this.receiver = receiver;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        receiver.engine.applyPolicy(enabled);
    }
}
