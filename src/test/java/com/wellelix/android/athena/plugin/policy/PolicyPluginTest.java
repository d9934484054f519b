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
import android.os.Looper;
import android.os.UserManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.wellelix.android.athena.R;
import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.HttpRequest;
import com.wellelix.android.athena.agent.SoapRequest;
import com.wellelix.android.athena.host.HostDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
	private static final String POLICY = "minimum_password_quality=NUMERIC;minimum_password_length=6;"
			+ "device_cameras_disabled=1;disallow_config_wifi=true;disallow_cross_profile_copy_paste=true;";
	private PolicyHost host;

	@Before
	public void activateAdmin() {
		shadowDpm.setActiveAdmin(admin);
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
		shadowOf(app.getPackageManager()).installPackage(mail);
		host = new PolicyHost(app, POLICY + "app_list_to_hide=com.example.mail");
		assertTrue(dpm.isApplicationHidden(admin, "com.example.mail"));
		assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
		assertEquals(6, dpm.getPasswordMinimumLength(admin));
		assertTrue(dpm.getCameraDisabled(admin));
		assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));

		dpm.setCameraDisabled(admin, false);
		app.sendBroadcast(new Intent("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE"));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(dpm.getCameraDisabled(admin));
	}

	@Test
	public void profileOwnerGetsProfileRestrictionsOnlyAndUnmanageRemovesProfile() throws Exception {
		shadowDpm.setProfileOwner(admin);
		host = new PolicyHost(app, POLICY);
		assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE));
		assertFalse(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));

		assertTrue(host.plugin.isSupported("policy unmanage"));
		assertEquals(1, shadowDpm.getWipeCalledTimes());
		assertEquals(1, ActionReporter.getInstance().status);
		assertTrue(host.plugin.isSupported("policy reboot"));
		assertEquals(ActionReporter.ErrorCode.REBOOT_FAILURE, ActionReporter.getInstance().messageCode);
	}

	@Test
	public void pushedCommandIsReportedAndOtherCommandsReachTheDevice() throws Exception {
		final LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<>();
		HttpServer server = PolicyHost.feedbackServer(posts);
		try {
			shadowDpm.setDeviceOwner(admin);
			host = new PolicyHost(app, POLICY + "notification_push_message=policy pass 1234 CMDID:7;"
					+ "notification_feedback_url=" + PolicyHost.feedbackUrl(server));
			assertEquals("1234", shadowDpm.getLastSetPassword());
			String post = posts.poll(10, TimeUnit.SECONDS);
			assertTrue(post, post.contains("\"CommandId\":\"7\"") && post.contains("\"CommandSubType\":\"pass\"")
					&& post.contains("\"Status\":\"SUCCESS\""));
		} finally {
			server.stop(0);
		}

		assertTrue(host.plugin.isSupported("policy setPermissionGrantState \"com.example.mail android.permission.CAMERA 1\""));
		assertEquals(1, dpm.getPermissionGrantState(admin, "com.example.mail", "android.permission.CAMERA"));
		assertTrue(host.plugin.isSupported("policy lock"));
		assertEquals(1, ActionReporter.getInstance().status);
		assertTrue(host.plugin.isSupported("policy reboot"));
		assertEquals(1, ActionReporter.getInstance().status);
		assertTrue(host.plugin.isSupported("policy wipe"));
		Thread.sleep(10500);
		assertEquals(1, shadowDpm.getWipeCalledTimes());
		assertFalse(host.plugin.isSupported("installer remove x"));
	}

	@Test
	public void unmetPasswordPolicyPromptsAndTheScreenReportsBack() throws Exception {
		HostDatabase.getInstance(app).setProperty("enroll_version", "1");
		shadowDpm.setActivePasswordSufficient(false);
		host = new PolicyHost(app, POLICY);
		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals(PolicyActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals("password", prompt.getStringExtra("reason"));

		PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class, prompt).setup().get();
		assertEquals("6", ((TextView) activity.findViewById(R.id.policy_password_length)).getText().toString());
		activity.findViewById(R.id.policy_button).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, request.intent.getAction());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
		Intent plugin = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 2);
		assertEquals(R.string.collector_action_process, plugin.getIntExtra("id", 0));
	}

	@Test
	public void statusReachesPropertySoapAndPages() throws Exception {
		host = new PolicyHost(app, POLICY);
		CommandResults status = (CommandResults) host.plugin.getProperty("PolicyStatus");
		assertEquals(Boolean.TRUE, status.get("IsAdminActive"));
		assertEquals(2, status.get("RequestedMinimumPasswordQuality"));

		SoapRequest get = new SoapRequest();
		get.setMethodName("GetPolicyStatus");
		get.setNamespace("urn:Policy");
		get.setParams(new CommandResults());
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		get.writeTo(xml);
		String soap = call("POST", "/policy/soap/", "text/xml", xml.toString("UTF-8"));
		assertTrue(soap, soap.startsWith("HTTP/1.0 200") && soap.contains("RequestedMinimumPasswordQuality"));

		String page = call("GET", "/policy/index.html", null, "");
		assertTrue(page, page.contains("Admin active</td><td>True") && page.contains("2 - "));
		assertTrue(call("POST", "/policy/lock.html", "application/x-www-form-urlencoded", "reason=Lock").startsWith("HTTP/1.0 301"));
	}

	private String call(String method, String path, String type, String body) throws Exception {
		HttpRequest request = new HttpRequest();
		request.setMethod(method);
		request.setResource(path);
		request.setProtocol("HTTP/1.0");
		if (type != null) request.addHeader("Content-Type", type);
		request.addHeader("Content-Length", Integer.toString(body.length()));
		assertTrue(host.plugin.canHandleOperation(request));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		host.plugin.handleOperation(request, new ByteArrayInputStream(body.getBytes("UTF-8")), out);
		return out.toString("UTF-8");
	}
}
