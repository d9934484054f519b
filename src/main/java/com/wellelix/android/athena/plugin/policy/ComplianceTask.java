/*
 * Runnable that checks one compliance condition, chosen by its reason string, and starts
 * PolicyActivity when the device falls short. For "password" it asks the engine's policyAdmin
 * whether the active password is sufficient and unexpired. If not, it passes the current password
 * requirements to the activity, limits how often it prompts using a timestamp kept in AgentPrefs,
 * and reposts itself on the engine's handler. For "encryption" it prompts while storage encryption
 * is inactive and reposts the engine's pendingTask a day later. A compliant outcome, or any other
 * reason, cancels pendingTask.
 */
package com.wellelix.android.athena.plugin.policy;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.text.format.DateUtils;

import com.wellelix.android.athena.agent.AgentPrefs;

class ComplianceTask implements Runnable {
    final PolicyEngine engine;
    final String reason;

    ComplianceTask(PolicyEngine engine, String reason) {
        this.engine = engine;
        this.reason = reason;
    }

    @Override
    public void run() {
        // check interval is configured in minutes
        long passwordCheckInterval = engine.policyStore.getOptions().getPasswordCheckInterval() * 60000L;
        Intent intent = new Intent(engine.context, PolicyActivity.class);
        // NEW_TASK lets startActivity work from a context that is not an Activity. CLEAR_TOP with
        // SINGLE_TOP reuses a PolicyActivity already on top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("reason", reason);
        if (reason.equalsIgnoreCase("password")) {
            long expirationTimeMillis = engine.policyAdmin.getPasswordExpiration();

            // Active password is sufficient and has no expiration or is not yet expired
            if (!(!engine.policyAdmin.isActivePasswordSufficient() || (expirationTimeMillis > 0 && expirationTimeMillis < System.currentTimeMillis()))) {
                engine.handler.removeCallbacks(engine.pendingTask);
                //Do not prompt for password when status bar is not restricted
                if (PolicyEngine.statusBarRestrictable) {
                    intent.putExtra("keepAlive", false);
                    engine.context.startActivity(intent);
                }
            } else {
                intent.putExtra("password_quality", engine.policyAdmin.getMinimumPasswordQuality());
                intent.putExtra("password_length", engine.policyAdmin.getMinimumPasswordLength());
                intent.putExtra("password_letter", engine.policyAdmin.getPasswordMinimumLetters());
                intent.putExtra("password_number", engine.policyAdmin.getPasswordMinimumNumeric());
                intent.putExtra("password_symbol", engine.policyAdmin.getPasswordMinimumSymbols());
                intent.putExtra("password_nonletter", engine.policyAdmin.getPasswordMinimumNonLetter());
                intent.putExtra("password_uppercase", engine.policyAdmin.getPasswordMinimumUpperCase());
                intent.putExtra("password_lowercase", engine.policyAdmin.getPasswordMinimumLowerCase());
                intent.putExtra("keepAlive", true);

                long nowMillis = System.currentTimeMillis();
                long timeSincePromptedMillis = AgentPrefs.getTimeSincePwdPrompted(engine.context, nowMillis);
                // With a 300000 ms interval, a prompt made 200000 ms ago skips this run unless the
                // new-policy flag is set.
                if (timeSincePromptedMillis > passwordCheckInterval || AgentPrefs.getNewPolicy(engine.context)) {
                    engine.context.startActivity(intent);
                    // Reposts this same task, not pendingTask, to run again after the interval.
                    engine.handler.postDelayed(this, passwordCheckInterval);
                    AgentPrefs.setPwdPromptedAt(engine.context, nowMillis);
                }
            }
        } else if (reason.equalsIgnoreCase("encryption")) {
            // Only the inactive status prompts; any other status cancels the pending task.
            if (engine.policyAdmin.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
                engine.context.startActivity(intent);
                engine.handler.postDelayed(engine.pendingTask, DateUtils.DAY_IN_MILLIS);
            } else {
                engine.handler.removeCallbacks(engine.pendingTask);
            }
        } else {
            engine.handler.removeCallbacks(engine.pendingTask);
        }
    }
}
