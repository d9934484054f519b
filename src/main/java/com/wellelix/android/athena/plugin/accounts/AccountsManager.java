/*
 * Reports which configured account types have no matching account on the device and keeps an
 * ongoing notification that opens AccountsActivity for the first such type. start() registers an
 * AccountsListener, and each account change it receives calls showNotification again; stop()
 * unregisters it, which clears the notification. getMissingAccounts does the matching and feeds
 * both the notification and getMissingAccountsInfo. The other public methods return authenticator
 * and account data as CommandResults, or remove one account.
 */
package com.wellelix.android.athena.plugin.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.PackageMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AccountsManager {

	private AgentContext host = null;
	private AccountTypeList settings = null;
	private Context context = null;
	
	private AccountManager accountManager = null;
	/**
	 * Non-null only between start() and stop(); showNotification posts nothing while it is null.
	 */
	private AccountsListener accountsListener = null;
	
	public AccountsManager(AgentContext host, AccountTypeList settings) {
		if (host == null)
			throw new NullPointerException();
		if (settings == null)
			throw new NullPointerException();
		this.host = host;
		this.settings = settings;
		this.context = host.getContext();
		this.accountManager = AccountManager.get(context);
	}
	
	public synchronized void start() {
		// Calling stop() first means repeated start() calls never leave two listeners registered.
		stop();
		accountsListener = new AccountsListener();
		// A "_start_type" of "soft" posts the first notification without sound or lights; later
		// account changes always alert.
		showNotification(settings.getSetting("_start_type").equals("soft"));
	}
	
	public synchronized void stop() {
		if (accountsListener != null) {
			accountsListener.unregister();
			accountsListener = null;
		}
		// With the listener already cleared, this call only cancels any posted notification.
		showNotification(true);
	}
	
	public synchronized CommandResults getAuthenticatorInfo() {
		AuthenticatorDescription[] ad = accountManager.getAuthenticatorTypes();
		Arrays.sort(ad, new AuthenticatorComparator(this));
		CommandResults results = new CommandResults();
		for (AuthenticatorDescription tv : ad) {
			CommandResults authenticator = new CommandResults();
			authenticator.add(tv.type, "Type");
			// "Name" starts as the type and is replaced by the authenticator's label from its own
			// package resources; if that lookup fails, the type stays.
			authenticator.add(tv.type, "Name");
			try {
				Context authContext = context.createPackageContext(tv.packageName, 0);
				authenticator.set("Name", authContext.getResources().getText(tv.labelId).toString());
			} catch (Exception e) {}
			Account[] accounts = accountManager.getAccountsByType(tv.type);
			CommandResults resultsAccounts = new CommandResults();
			for (Account tv2 : accounts)
				resultsAccounts.add(tv2.name, "string");
			authenticator.add(resultsAccounts, "Accounts");
			results.add(authenticator, "AuthenticatorInfo");
		}
		return results;
	}
	
	public synchronized CommandResults getMissingAccountsInfo() {
		CommandResults results = new CommandResults();
		for (AccountTypeList.AccountType tv : getMissingAccounts())
			results.add(tv.toString(), "string");
		return results;
	}

	public synchronized boolean removeAccount(String type, String name) {
		if ((type == null) || (type.length() == 0))
			return false;
		if ((name == null) || (name.length() == 0))
			return false;
		Account account = new Account(name, type);
		AccountManagerFuture<Boolean> future = accountManager.removeAccount(account, null, null);
		boolean success = false;
		try {
			// A timeout, cancellation or error leaves success false, so a slow removal reports
			// failure even if it later completes.
			success = future.getResult(10, TimeUnit.SECONDS);
		} catch (Exception e) {}
		return success;
	}
	
	/**
	 * Each configured entry is removed once a device account satisfies it, and that account is
	 * removed too, so one account covers only one entry. For example, two entries of type X with
	 * empty names and one X account leave one X entry missing. Entries whose type has no installed
	 * authenticator are dropped, not reported.
	 */
	private synchronized List<AccountTypeList.AccountType> getMissingAccounts() {
		List<Account> foundAccounts = new ArrayList(Arrays.asList(accountManager.getAccounts()));
		List<AccountTypeList.AccountType> missingAccounts = new ArrayList(settings.getAccountTypes());
		Iterator<AccountTypeList.AccountType> i1 = missingAccounts.iterator();
		while(i1.hasNext()) {
			AccountTypeList.AccountType tv1 = i1.next();
			if (!hasAuthenticator(tv1.getType())) {
				i1.remove();
			} else {
				Iterator<Account> i2 = foundAccounts.iterator();
				while(i2.hasNext()) {
					Account tv2 = i2.next();
					// Types match ignoring case here, while hasAuthenticator compares them
					// exactly.
					if (!tv1.getType().equalsIgnoreCase(tv2.type))
						continue;
					// An empty name accepts any account of the type.
					if (tv1.getName().length() == 0) {
						i1.remove();
						i2.remove();
						break;
					}
					if (PackageMatcher.matches(tv2.name, tv1.getName())) {
						i1.remove();
						i2.remove();
						break;
					}
				}
			}
		}
		return missingAccounts;
	}
	
	private synchronized boolean hasAuthenticator(String type) {
		if (type == null)
			return false;
		AuthenticatorDescription[] ad = accountManager.getAuthenticatorTypes();
		for (AuthenticatorDescription tv : ad) {
			if (type.equals(tv.type))
				return true;
		}
		return false;		
	}
	
	private synchronized void showNotification(boolean silent) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first removes a stale notification when monitoring has stopped or nothing is
		// missing.
		nm.cancel("accounts", 1);
		if (accountsListener == null)
			return;
		List<AccountTypeList.AccountType> missingAccounts = getMissingAccounts();
		if (missingAccounts.size() < 1)
			return;
		// Only the first missing entry is shown; once its account is added, the next update moves
		// to the following entry.
		AccountTypeList.AccountType missing = missingAccounts.get(0);
		String title = context.getString(AppResources.StringIds.app_name);
		String message = context.getString(AppResources.StringIds.accounts_title);
		Intent notificationIntent = new Intent(context, AccountsActivity.class);
		notificationIntent.putExtra("com.wellelix.android.athena.plugin.accounts.AccountsActivity.EXTRA_TYPE", missing.getType());
		notificationIntent.putExtra("com.wellelix.android.athena.plugin.accounts.AccountsActivity.EXTRA_HELP", missing.getHelp());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, so the activity
		// receives the current type and help text.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification();
		notification.flags = Notification.FLAG_NO_CLEAR;
		if (!silent) {
			notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		}
		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentIntent(contentIntent);
		builder.setTicker(message);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setSmallIcon(AppResources.DrawableIds.icon);
		Notification built = builder.build();
		// Flags and defaults set on the plain Notification are merged into the built one, keeping
		// FLAG_NO_CLEAR and the optional sound and lights.
		built.flags |= notification.flags;
		built.defaults |= notification.defaults;
		nm.notify("accounts", 1, built);
	}
	
	private class AccountsListener implements OnAccountsUpdateListener {
		
		public AccountsListener() {
			try {
				// Passing false for updateImmediately means no callback fires at registration;
				// start() posts the first notification itself. A failure here is ignored.
				accountManager.addOnAccountsUpdatedListener(this, null, false);
			} catch (Exception e) {}
		}
		
		public void unregister() {
			try {
				accountManager.removeOnAccountsUpdatedListener(this);
			} catch (Exception e) {}
		}
		
		@Override
		public void onAccountsUpdated(Account[] accounts) {
			showNotification(false);
		}
		
	}

}
