/*
 * Runs the plug-in host with the policy plug-in against Robolectric's device policy and user
 * managers. It checks that configured options, pushed commands and status queries reach the device
 * and come back as feedback. Each test sets the admin's ownership on the shadow before calling
 * start, because the policy is applied while the host starts. push sends a command through the
 * push service and polls the host's fake server for its feedback post. Before every test the admin
 * is made active with a sufficient password, and after every test the host is stopped.
 */
package com.wellelix.android.athena.plugin.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;
import android.widget.TextView;

import com.wellelix.android.athena.R;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.host.HostDatabase;
import com.wellelix.android.athena.host.PluginHost;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import localserver.PushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@RunWith(RobolectricTestRunner.class)
public class PolicyPluginTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
	private final ShadowDevicePolicyManager shadowDpm = shadowOf(dpm);
	private final ComponentName admin = new ComponentName(app, AdminReceiver.class);
	private final UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);
	private PluginHost host;

	/** The host with only the policy plug-in, a password, camera and two restrictions configured. */
	private void start(String... more) throws Exception {
		// Keys and values alternate: numeric quality with length six, cameras disabled, and two
		// user restrictions, with feedback posted to the host's own server.
		String[] keys = { "host_plugin", "policy", "host_option_c2dm_feedback_url", "@server/feedback",
				"plugin_policy_option_minimum_password_quality", "NUMERIC", "plugin_policy_option_minimum_password_length", "6",
				"plugin_policy_option_device_cameras_disabled", "1", "plugin_policy_option_disallow_config_wifi", "true",
				"plugin_policy_option_disallow_cross_profile_copy_paste", "true" };
		// Extra pairs go after the defaults, so the full array still alternates key and value.
		String[] all = Arrays.copyOf(keys, keys.length + more.length);
		System.arraycopy(more, 0, all, keys.length, more.length);
		host = new PluginHost(all);
	}

	/** A pushed command whose message asks for its result (meta); returns the feedback posted for it. */
	private String push(String command) throws Exception {
		Bundle message = new Bundle();
		message.putString("data", command);
		message.putString("meta", "{}");
		PushService.send(app, app.getPackageName(), message);
		String[] post = new String[1];
		PluginHost.await(() -> {
			// Bodies are matched after URL-decoding, on the leading data.data field followed by an
			// ampersand. This keeps a command that is a prefix of another, such as policy reboot
			// and policy reboot CMDID:3, from matching the other's post.
			for (String body : host.server.posts("/feedback"))
				if (URLDecoder.decode(body, "UTF-8").startsWith("data.data=" + command + "&")) post[0] = URLDecoder.decode(body, "UTF-8");
			return post[0] != null;
		});
		return post[0];
	}

	@Before
	public void activateAdmin() {
		shadowDpm.setActiveAdmin(admin);
		// Tests that need the unmet-password path override this after setup.
		shadowDpm.setActivePasswordSufficient(true);
	}

	@After
	public void stopHost() {
		if (host != null) host.stop();
	}

	@Test
	public void deviceOwnerGetsPolicyAndUpdateReappliesIt() throws Exception {
		shadowDpm.setDeviceOwner(admin);
		PackageInfo mail = new PackageInfo();
		mail.packageName = "com.example.mail";
		// The package is installed before start so it exists when the hide list is applied at
		// startup.
		shadowOf(app.getPackageManager()).installPackage(mail);
		start("plugin_policy_option_app_list_to_hide", "com.example.mail");
		assertTrue(dpm.isApplicationHidden(admin, "com.example.mail"));
		assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
		assertEquals(6, dpm.getPasswordMinimumLength(admin));
		assertTrue(dpm.getCameraDisabled(admin));
		assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));

		// The camera is re-enabled by hand, then the update action is sent, to show that the
		// broadcast makes the engine apply the policy again. One second of looper time lets that
		// run.
		dpm.setCameraDisabled(admin, false);
		app.sendBroadcast(new Intent("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE"));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(dpm.getCameraDisabled(admin));
	}

	@Test
	public void profileOwnerGetsProfileRestrictionsOnlyAndUnmanageRemovesProfile() throws Exception {
		shadowDpm.setProfileOwner(admin);
		start();
		// As profile owner, only the profile-level restriction is set; the Wi-Fi configuration
		// restriction from the same config is left off.
		assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE));
		assertFalse(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));

		host.push("policy unmanage");
		// host.push is not waited on, so the wipe count is polled. A later reboot command still
		// gets feedback, reported as REBOOT_FAILURE.
		PluginHost.await(() -> shadowDpm.getWipeCalledTimes() == 1);
		assertTrue(push("policy reboot CMDID:3").contains("\"MessageCode\":\"REBOOT_FAILURE\""));
	}

	@Test
	public void commandsReachTheDeviceAndAreReported() throws Exception {
		shadowDpm.setDeviceOwner(admin);
		// The notification push message runs as a command at startup, and its result goes to the
		// notification feedback URL rather than the default one. CMDID:7 comes back as CommandId
		// 7.
		start("plugin_policy_option_notification_push_message", "policy pass 1234 CMDID:7",
				"plugin_policy_option_notification_feedback_url", "@server/policy");
		assertEquals("1234", shadowDpm.getLastSetPassword());
		PluginHost.await(() -> !host.server.posts("/policy").isEmpty());
		String post = URLDecoder.decode(host.server.posts("/policy").get(0), "UTF-8");
		assertTrue(post, post.contains("\"CommandId\":\"7\"") && post.contains("\"CommandSubType\":\"pass\"")
				&& post.contains("\"Status\":\"SUCCESS\""));

		host.push("policy setPermissionGrantState \"com.example.mail android.permission.CAMERA 1\"");
		// A grant state of 1 is DevicePolicyManager's granted state, so this polls until the
		// quoted arguments have been split into package, permission and state.
		PluginHost.await(() -> dpm.getPermissionGrantState(admin, "com.example.mail", "android.permission.CAMERA") == 1);
		String lock = push("policy lock");
		assertTrue(lock, lock.contains("\"CommandSubType\":\"lock\"") && lock.contains("\"Status\":\"SUCCESS\""));
		assertTrue(push("policy reboot").contains("\"Status\":\"SUCCESS\""));
		push("policy wipe");
		Thread.sleep(9000);
		PluginHost.await(() -> shadowDpm.getWipeCalledTimes() == 1);
	}

	@Test
	public void unmetPasswordPolicyPromptsAndTheScreenReportsBack() throws Exception {
		HostDatabase.getInstance(app).setProperty("enroll_version", "1");
		// An insufficient password makes start open PolicyActivity with reason password.
		shadowDpm.setActivePasswordSufficient(false);
		start();
		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals(PolicyActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals("password", prompt.getStringExtra("reason"));

		PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class, prompt).setup().get();
		// The screen shows the configured minimum length of six.
		assertEquals("6", ((TextView) activity.findViewById(R.id.policy_password_length)).getText().toString());
		activity.findViewById(R.id.policy_button).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, request.intent.getAction());
		// Returning RESULT_OK from the password screen finishes the activity and sends a
		// collection request.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
		// The collection request is the second-to-last broadcast, so this depends on exactly one
		// broadcast following it.
		Intent plugin = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 2);
		assertEquals(R.string.collector_action_process, plugin.getIntExtra("id", 0));
	}

	@Test
	public void statusReachesPropertySoapAndPages() throws Exception {
		start();
		CommandResults status = (CommandResults) host.module(PolicyPlugin.class).getProperty("PolicyStatus");
		assertEquals(Boolean.TRUE, status.get("IsAdminActive"));
		// The property, the SOAP reply and the status page all report the same value, 2, for the
		// requested minimum quality.
		assertEquals(2, status.get("RequestedMinimumPasswordQuality"));

		String soap = host.soap("/policy/soap/", "urn:Policy", "GetPolicyStatus", "");
		assertTrue(soap, soap.startsWith("HTTP/1.0 200") && soap.contains("RequestedMinimumPasswordQuality"));
		String page = host.get("/policy/index.html");
		assertTrue(page, page.contains("Admin active</td><td>True") && page.contains("2 - "));
		// A posted lock form answers with a 301 redirect.
		assertTrue(host.post("/policy/lock.html", "application/x-www-form-urlencoded", "reason=Lock").startsWith("HTTP/1.0 301"));
	}
}
