/*
 * Runnable that captures a package name, permission and grant state at construction, and when run
 * passes all three unchanged to setPermissionGrantState on the engine's policyAdmin.
 */
package com.wellelix.android.athena.plugin.policy;

class UpdateSettingTask implements Runnable {
    final PolicyEngine engine;
    final String packageName;
    final String permission;
    final int grantState;

    UpdateSettingTask(PolicyEngine engine, String packageName, String permission, int grantState) {
        this.engine = engine;
        this.packageName = packageName;
        this.permission = permission;
        this.grantState = grantState;
    }

    @Override
    public void run() {
        engine.policyAdmin.setPermissionGrantState(packageName, permission, grantState);
    }
}
