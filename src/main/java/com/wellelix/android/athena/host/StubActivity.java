/*
 * Validates the configuration by constructing HostConfig and discarding it, then opens the started
 * gate before starting HostService. With an account type extra it adds that account through
 * AccountManager and stays open for the callback; otherwise it launches the dashboard by class
 * name and finishes.
 */
package com.wellelix.android.athena.host;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.wellelix.android.athena.agent.ConfigException;
import com.wellelix.android.athena.agent.Utilities;

/**
 * The launcher. When the host's configuration loads it opens the gate the other screens check,
 * starts the host service and hands over to the dashboard (or first adds an account of the type
 * its intent names). A configuration that does not load is shown in a dialog that closes the app.
 */
public class StubActivity extends Activity
{
	/** Set once the launcher has let the app start; the screens finish while it is unset. */
	public static boolean started = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try {
			new HostConfig(this);
		} catch (ConfigException e) {
			Utilities.logToHost(this, Log.ERROR, "StubActivity", "Configuration: " + e.getMessage());
			new AlertDialog.Builder(this)
				.setTitle(Utilities.getAppLabel(this))
				.setMessage(e.getMessage())
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new StubCloseClickListener(this))
				.show();
			// Leaving here keeps started false, so screens that check it finish.
			return;
		}
		// The gate opens before the service and the next screen start, so they find it set.
		started = true;
		startService(new Intent(this, HostService.class));
		String accountType = getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
		if (accountType != null) {
			// No finish here: the activity is passed to addAccount and stays for the callback.
			AccountManager.get(this).addAccount(accountType, null, null, null, this, new AddAccountCallback(this), null);
			return;
		}
		startActivity(new Intent().setClassName(this, "com.wellelix.android.athena.ui.dashboard.DashboardActivity"));
		finish();
	}

	/** Closes the gate and stops the host. */
	void cleanUp()
	{
		// Clearing the gate makes screens opened after this finish at once.
		started = false;
		stopService(new Intent(this, HostService.class));
	}
}
