/*
 * Named thread that waits ten seconds, then calls wipeDevice on the engine's policyAdmin; an
 * exception from that call is logged, not rethrown.
 */
package com.wellelix.android.athena.plugin.policy;

import android.util.Log;

class WipeThread extends Thread {
    final PolicyEngine engine;

    WipeThread(PolicyEngine engine, String name) {
        super(name);
        this.engine = engine;
    }

    @Override
    public void run() {

        try {
            // An interrupt or other exception ends the wait early, but the wipe call below still
            // runs.
            Thread.sleep(1000 * 10);
        } catch (Exception ignore) {
        }
        try {
            engine.policyAdmin.wipeDevice();
        } catch (Exception e) {
            Log.d("ACME AGENT: PolicyEngine", "Exception while wiping device", e);
        }
    }
}
