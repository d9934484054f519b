/*
 * Shows one outstanding policy requirement, chosen by the intent's "reason" extra (password,
 * encryption or administrator), and can launch the matching system screen. launchRequest starts
 * that screen with request code 1, 2 or 3. onActivityResult reports the admin outcome for code 3
 * through permission-restricted broadcasts, asks the host to run the collector for codes 1 and 2,
 * then asks the policy engine to re-evaluate and closes. The "keepAlive" extra and the
 * "enroll_version" host property decide whether the screen closes itself on create or resume.
 * onResume sets PolicyEngine.statusBarRestrictable when the screen stays open, and onPause clears
 * it.
 */
package com.wellelix.android.athena.plugin.policy;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.host.HostDatabase;

public class PolicyActivity extends Activity {

    /**
     * Created in onCreate and used by onResume to test password sufficiency. The lifecycle runs
     * onCreate first, so it is set by then.
     */
    private PolicyManager policyChecker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SYMANTEC MDM: PolicyActivity", "onCreate()");

		policyChecker = new PolicyManager(getApplicationContext());

        // keepAlive defaults to true when the extra is absent. The device counts as enrolled when
        // the "enroll_version" property is non-empty.
        boolean keepAlive = getIntent().getBooleanExtra("keepAlive", true);
        boolean isEnrolled = HostDatabase.getInstance(this).getProperty("enroll_version").length() > 0;

        // finish() does not return, so the layout is still set and the reason is still shown
        // below.
        if (!keepAlive || !isEnrolled) {
            Log.d("SYMANTEC MDM: PolicyActivity", "onCreate()::Finishing form here");
            finish();
        }

        setContentView(AppResources.LayoutIds.policy);

        findViewById(AppResources.ViewIds.policy_button).setOnClickListener(new ActivityClickListener(this));

        showReason();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("SYMANTEC MDM: PolicyActivity", "onNewIntent()");

        if (!intent.getBooleanExtra("keepAlive", true)) {
            Log.d("SYMANTEC MDM: PolicyActivity", "onNewIntent()::Finishing from here");
            finish();
        }

        // Replacing the stored intent makes the later getIntent() calls (showReason,
        // launchRequest, onBackPressed, onResume) read the new extras instead of the ones the
        // activity was created with.
        setIntent(intent);

        showReason();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 is the add-device-admin request started in launchRequest.
        if(requestCode == 3){
            if(resultCode == RESULT_CANCELED){
                Intent intent1 = new Intent("com.lanretro.mobile.mdm.DIABLED_DEVICE_ADMIN");
                intent1.putExtra("ERROR", "Device Admin cancelled");
                sendBroadcast(intent1, "com.brivefen.installer.permission.CUSTOM_PERMISSION");
            }

            if(resultCode == RESULT_OK){
                // RESULT_OK is checked against the real admin state. If the admin is not active
                // after all, an unexpected-error broadcast is sent instead.
                if (Utilities.isAdminActive(this)) {
                    sendBroadcast(new Intent("com.lanretro.mobile.mdm.ENABLED_DEVICE_ADMIN"), "com.brivefen.installer.permission.CUSTOM_PERMISSION");
                }
                else
                    sendBroadcast(new Intent("com.lanretro.mobile.mdm.UNEXPECTED_ERROR_ENABLED_DEVICE_ADMIN"), "com.brivefen.installer.permission.CUSTOM_PERMISSION");
            }

        }
        else if (requestCode == 1 || requestCode == 2) {
            // ask the host to run the collector action
            Intent intent1 = new Intent("com.wellelix.android.athena.host.HostEngine.ACTION_PLUGIN");
            intent1.putExtra("id", AppResources.StringIds.collector_action_process);
            sendBroadcast(intent1);
        }

        // Let the policy engine re-evaluate whatever the result was.
        sendBroadcast(new Intent("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE"));

        // The screen closes after every result, whatever the request code or result.
        Log.d("SYMANTEC MDM: PolicyActivity", "onActivityResult()::Finishing from here");
        finish();
    }

    private void showReason() {
        Intent intent = getIntent();

        String reason = intent.getStringExtra("reason");

        // The requirements block is hidden first and shown again only in the password branch. A
        // new intent with another reason therefore does not leave it visible.
        findViewById(AppResources.ViewIds.policy_password_requirements).setVisibility(View.GONE);

        if ("password".equals(reason)) {
            setTitle(AppResources.StringIds.policy_title_password);

            ((TextView) findViewById(AppResources.ViewIds.policy_reason)).setText(AppResources.StringIds.policy_reason_password);

            // Qualities 1 to 5 get their own text. Any other value, including a missing extra (0),
            // gets the quality_0 text; for example, 7 shows quality_0.
            switch (intent.getIntExtra("password_quality", 0)) {
                case 1:
                    ((TextView) findViewById(AppResources.ViewIds.policy_password_quality)).setText(AppResources.StringIds.policy_password_quality_1);
                    break;
                case 2:
                    ((TextView) findViewById(AppResources.ViewIds.policy_password_quality)).setText(AppResources.StringIds.policy_password_quality_2);
                    break;
                case 3:
                    ((TextView) findViewById(AppResources.ViewIds.policy_password_quality)).setText(AppResources.StringIds.policy_password_quality_3);
                    break;
                case 4:
                    ((TextView) findViewById(AppResources.ViewIds.policy_password_quality)).setText(AppResources.StringIds.policy_password_quality_4);
                    break;
                case 5:
                    ((TextView) findViewById(AppResources.ViewIds.policy_password_quality)).setText(AppResources.StringIds.policy_password_quality_5);
                    break;
                default:
                    ((TextView) findViewById(AppResources.ViewIds.policy_password_quality)).setText(AppResources.StringIds.policy_password_quality_0);
                    break;
            }

            // Each count below follows the same rule: a positive value is written into its field
            // and its parent row is shown, while 0 or a missing extra hides the row. For example,
            // password_length 8 shows "8", and an absent length hides the length row.
            int length = intent.getIntExtra("password_length", 0);
            if (length > 0) {
                ((TextView) findViewById(AppResources.ViewIds.policy_password_length)).setText(Integer.toString(length));
                ((View)findViewById(AppResources.ViewIds.policy_password_length).getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View)findViewById(AppResources.ViewIds.policy_password_length).getParent()).setVisibility(View.GONE);
            }

            int letter = intent.getIntExtra("password_letter", 0);
            if (letter > 0) {
                ((TextView) findViewById(AppResources.ViewIds.policy_password_letter)).setText(Integer.toString(letter));
                ((View)findViewById(AppResources.ViewIds.policy_password_letter).getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View)findViewById(AppResources.ViewIds.policy_password_letter).getParent()).setVisibility(View.GONE);
            }

            int number = intent.getIntExtra("password_number", 0);
            if (number > 0) {
                ((TextView) findViewById(AppResources.ViewIds.policy_password_number)).setText(Integer.toString(number));
                ((View)findViewById(AppResources.ViewIds.policy_password_number).getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View)findViewById(AppResources.ViewIds.policy_password_number).getParent()).setVisibility(View.GONE);
            }

            int symbol = intent.getIntExtra("password_symbol", 0);
            if (symbol > 0) {
                ((TextView) findViewById(AppResources.ViewIds.policy_password_symbol)).setText(Integer.toString(symbol));
                ((View)findViewById(AppResources.ViewIds.policy_password_symbol).getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View)findViewById(AppResources.ViewIds.policy_password_symbol).getParent()).setVisibility(View.GONE);
            }

            int nonletter = intent.getIntExtra("password_nonletter", 0);
            if (nonletter > 0) {
                ((TextView) findViewById(AppResources.ViewIds.policy_password_nonletter)).setText(Integer.toString(nonletter));
                ((View)findViewById(AppResources.ViewIds.policy_password_nonletter).getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View)findViewById(AppResources.ViewIds.policy_password_nonletter).getParent()).setVisibility(View.GONE);
            }

            int uppercase = intent.getIntExtra("password_uppercase", 0);
            if (uppercase > 0) {
                ((TextView) findViewById(AppResources.ViewIds.policy_password_uppercase)).setText(Integer.toString(uppercase));
                ((View)findViewById(AppResources.ViewIds.policy_password_uppercase).getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View)findViewById(AppResources.ViewIds.policy_password_uppercase).getParent()).setVisibility(View.GONE);
            }

            int lowercase = intent.getIntExtra("password_lowercase", 0);
            if (lowercase > 0) {
                ((TextView) findViewById(AppResources.ViewIds.policy_password_lowercase)).setText(Integer.toString(lowercase));
                ((View)findViewById(AppResources.ViewIds.policy_password_lowercase).getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View)findViewById(AppResources.ViewIds.policy_password_lowercase).getParent()).setVisibility(View.GONE);
            }

            findViewById(AppResources.ViewIds.policy_password_requirements).setVisibility(View.VISIBLE);
        }
        else if ("encryption".equals(reason)) {
            setTitle(AppResources.StringIds.policy_title_encryption);

            ((TextView) findViewById(AppResources.ViewIds.policy_reason)).setText(AppResources.StringIds.policy_reason_encryption);
        }
        else if ("administrator".equals(reason)) {
            setTitle(AppResources.StringIds.policy_title_administrator);

            // A non-blank text in prefs replaces the default. The fallback formats the bundled
            // string with the app label passed twice.
            String action = AgentPrefs.getStringSetItem(this, "policy_reason_administrator");
            if (action == null || action.trim().length() <= 0)
                action = getString(AppResources.StringIds.policy_reason_administrator, Utilities.getAppLabel(this), Utilities.getAppLabel(this));

            ((TextView) findViewById(AppResources.ViewIds.policy_reason)).setText(action);
        }
        else {
            // A missing or unrecognised reason has nothing to show, so the screen closes.
            Log.d("SYMANTEC MDM: PolicyActivity", "initialize()::Finishing from here");
            finish();
        }
    }

    /**
     * Starts the system screen for the current reason with request code 1 (password), 2
     * (encryption) or 3 (administrator), and returns once it starts. If startActivityForResult
     * throws, for example when no activity handles the intent, the exception is swallowed and the
     * screen closes below.
     */
    final void launchRequest() {
        Intent intent = getIntent();

        String reason = intent.getStringExtra("reason");

        if ("password".equals(reason)) {
            try {
                startActivityForResult(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD), 1);
                return;
            }
            catch (Exception ex) {
            }
        }
        else if ("encryption".equals(reason)) {
            try {
                startActivityForResult(new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION), 2);
                return;
            }
            catch (Exception ex) {
            }
        }
        else if ("administrator".equals(reason)) {
            try {
                Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                // The explicit component names AdminReceiver as the admin to enable. The result is
                // handled under request code 3.
                adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AdminReceiver.class));
                startActivityForResult(adminIntent, 3);

                return;
            }
            catch (Exception ex) {
            }
        }

        Log.d("SYMANTEC MDM: PolicyActivity", "launch()::Finishing from here");
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        String reason = intent.getStringExtra("reason");

        // Only the administrator reason reports the deselection and lets back close the screen.
        // For other reasons a back press is ignored and the screen stays.
        if(reason.equalsIgnoreCase("administrator")){
            Intent intent1 = new Intent("com.lanretro.mobile.mdm.DIABLED_DEVICE_ADMIN");
            intent1.putExtra("ERROR", "Device Admin deselected");
            sendBroadcast(intent1, "com.brivefen.installer.permission.CUSTOM_PERMISSION");
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("SYMANTEC MDM: PolicyActivity", "onResume()");

        boolean keepAlive = getIntent().getBooleanExtra("keepAlive", true);
        boolean isEnrolled = HostDatabase.getInstance(this).getProperty("enroll_version").length() > 0;

        // The screen closes only when it is not kept alive or the device is not enrolled, and the
        // active password is sufficient. For example, an enrolled device with keepAlive true stays
        // open whatever the password state.
        if ((!keepAlive || !isEnrolled)
                && policyChecker.isActivePasswordSufficient()) {
            Log.d("SYMANTEC MDM: PolicyActivity", "onResume()::Finishing from here");
            finish();
        }
        else
            PolicyEngine.statusBarRestrictable = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared on pause, so the restriction flag is set only while this screen is in the
        // foreground.
        PolicyEngine.statusBarRestrictable = false;
    }
}
