/*
 * Covers the accounts plug-in end to end. A required account of type com.example.mail that is
 * missing raises a non-clearable notification, and its intent opens AccountsActivity with the
 * formatted help text. Adding the account clears the notification. The host's property, page, form
 * post and SOAP call then list and remove it, after which the prompt returns. The authenticator is
 * registered with the app's own package, so its label resource accounts_title resolves in this
 * app.
 */
package com.wellelix.android.athena.plugin.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.host.PluginHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsPluginTest {
	private PluginHost host;

	@After
	public void tearDown() {
		// Runs even after a failed test, so no host is left running.
		if (host != null) host.stop();
	}

	@Test
	public void missingRequiredAccountIsPromptedThenListedAndRemovedThroughTheHost() throws Exception {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		AccountManager accounts = AccountManager.get(app);
		shadowOf(accounts).addAuthenticator(new AuthenticatorDescription("com.example.mail", app.getPackageName(),
			AppResources.StringIds.accounts_title, 0, 0, 0));
		// Key/value pairs configuring a required entry "work": its account type, a name pattern of
		// *@example.com, and a help text whose %s takes the authenticator's label.
		host = new PluginHost("host_plugin", "accounts", "host_plugin_accounts_code", AccountsPlugin.class.getName(),
			"plugin_accounts_required", "work", "plugin_accounts_required_work_type", "com.example.mail",
			"plugin_accounts_required_work_name", "*@example.com", "plugin_accounts_required_work_help", "Add your %s account");
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		PluginHost.await(() -> notifications.getActiveNotifications().length == 1);
		Notification prompt = notifications.getActiveNotifications()[0].getNotification();
		// FLAG_NO_CLEAR is set, so the user cannot dismiss the prompt.
		assertTrue((prompt.flags & Notification.FLAG_NO_CLEAR) != 0);

		// The intent the notification would fire, taken from the PendingIntent's shadow.
		Intent open = shadowOf(prompt.contentIntent).getSavedIntent();
		AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class, open).setup().get();
		assertEquals("Add your " + app.getString(AppResources.StringIds.accounts_title) + " account", ((TextView) activity.findViewById(AppResources.ViewIds.accounts_help)).getText().toString());

		activity.findViewById(AppResources.ViewIds.accounts_begin).performClick();
		assertTrue(activity.isFinishing());
		// After the begin screen closes, the account is added straight to the shadow manager,
		// standing in for the user completing the system flow.
		shadowOf(accounts).addAccount(new Account("ann@example.com", "com.example.mail"));
		// Lets main-looper work caused by the account change run, which must cancel the prompt.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications.getActiveNotifications().length);

		CommandResults list = (CommandResults) host.module(AccountsPlugin.class).getProperty("AuthenticatorList");
		assertEquals("com.example.mail", ((CommandResults) list.get(0)).get("Type"));
		String page = host.get("/accounts/");
		assertTrue(page, page.contains("ann@example.com"));
		// The @ in the name is form-encoded as %40. A successful removal answers with a 301
		// redirect.
		String removed = host.post("/accounts/", "application/x-www-form-urlencoded", "reason=Remove&type=com.example.mail&name=ann%40example.com");
		assertTrue(removed, removed.startsWith("HTTP/1.0 301"));
		assertEquals(0, accounts.getAccounts().length);
		// The authenticator list does not depend on accounts, so it still holds the type after the
		// removal.
		String soap = host.soap("/accounts/soap/", "urn:Accounts", "GetAuthenticatorList", "");
		assertTrue(soap, soap.contains("<Type>com.example.mail</Type>"));
		shadowOf(Looper.getMainLooper()).idle();
		// With the required account gone again, the plug-in raises the prompt once more.
		assertEquals(1, notifications.getActiveNotifications().length);
	}
}
