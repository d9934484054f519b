/*
 * Lists apps named in the "notifyPackages" extra, where each entry has the form
 * package:message:flag. loadItems resolves each package name to an installed PackageInfo and wraps
 * it, together with its message and flag, in a NotificationItem for NotificationAdapter. Packages
 * that are not installed are logged and skipped. If no item results, the activity finishes. Taps
 * go to NotificationItemClickListener; showMessage opens a dialog whose OK button goes to
 * NotificationDialogListener with the package and flag, and removePackage uninstalls one package
 * through Utilities.removePackages.
 */
package com.wellelix.android.athena.plugin.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.Utilities;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends Activity
{
	private ListView listView = null;

	/**
	 * Package-private so NotificationItemClickListener can reach the items.
	 */
	NotificationAdapter adapter = null;

	// Application Events

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("EXAMPLECO MDM: MDMNotificationActivity", "Showing Notification messages on device");

		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.notification);

		Intent activityIntent = getIntent();
		Bundle activityBundle = activityIntent.getExtras();

		// Each string is a colon-separated "package:message:flag" entry that loadItems parses.
		ArrayList<String> notifyPackages = activityBundle.getStringArrayList("notifyPackages");

		adapter = new NotificationAdapter();

		// The adapter must exist before loadItems runs, since loadItems fills it.
		loadItems(notifyPackages);

		listView = (ListView)findViewById(AppResources.ViewIds.list_notification);

		listView.setAdapter(adapter);

		// finish() only asks the system to close the activity, so onCreate carries on and still
		// attaches the click listener.
		if( adapter.isEmpty() )
		{
			finish();
		}

		listView.setOnItemClickListener(new NotificationItemClickListener(this));
	}

	// Internal Services

	final void showMessage( final PackageInfo pkgInfo, String message, Boolean doNotify )
	{
		Log.d("EXAMPLECO MDM: MDMNotificationActivity", "Showing Notification message for : " +
						pkgInfo.packageName);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(AppResources.StringIds.app_name);
		builder.setMessage(message);
		// The listener receives the package and the doNotify flag, so pressing OK can act on that
		// item.
		builder.setPositiveButton(android.R.string.ok, new NotificationDialogListener(this,doNotify,pkgInfo));

		AlertDialog alert = builder.create();
		alert.show();
	}

	void removePackage( PackageInfo packageInfo )
	{
		// Utilities.removePackages takes a list, so the single package is wrapped in a one-element
		// list.
		ArrayList<String> packages = new ArrayList<String>();

		// Add package

		packages.add(packageInfo.packageName);

		// Remove package

		Utilities.removePackages(this, packages);
	}

	/**
	 * Load the package items into the notification
	 * list. Each entry has the form package:message:flag.
	 * If the notification package list is empty,
	 * the adapter is left unchanged.
	 */

	private void loadItems( ArrayList<String> notifyPackages)
	{
		List<NotificationItem> items = new ArrayList<NotificationItem>();

		String[] notifyPackage = null ;
		// Translate packages to item list

		if ( notifyPackages.size() >= 1 )
		{
			for (String notifyItem : notifyPackages)
			{
				// For example, "com.a.b:Please update:true" splits into "com.a.b", "Please update"
				// and "true". Only the first three fields are read, so a message cannot contain a
				// colon, and parseBoolean yields false for any flag other than "true" in any
				// letter case.
				notifyPackage = notifyItem.split(":");
				try {
					items.add(new NotificationItem(getPackageManager().getPackageInfo(notifyPackage[0], 0),notifyPackage[1], Boolean.parseBoolean(notifyPackage[2])));
				} catch (PackageManager.NameNotFoundException e) {
					// A package that is not installed is left out of the list instead of stopping
					// the load.
					Log.e("EXAMPLECO MDM: MDMNotificationActivity", "Error parsing package info : " + notifyPackage[0]);
				}
			}

			// Feed adapter with packages

			adapter.setItems(items);
		}
	}

	// Internal Interfaces

	class NotificationAdapter extends BaseAdapter
	{
		private List<NotificationItem> items = new ArrayList<NotificationItem>();

		private NotificationAdapter()
		{
		}

		@Override
		public Object getItem(int arg0)
		{
			return getItemAt(arg0);
		}

		public void setItems(List<NotificationItem> newItems)
		{
			items.clear();

			if (newItems != null)
				items.addAll(newItems);

			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		public NotificationItem getItemAt(int arg0)
		{
			return(items.get(arg0));
		}

		@Override
		public long getItemId(int arg0)
		{
			return(arg0);
		}

		/**
		 * Remove the item from the adapter.
		 *
		 * @param item
		 *            The item to be removed.
		 */

		public void removeItem(NotificationItem item)
		{
			// Removing an absent item does nothing. The adapter is not told about the change here,
			// so the list is not redrawn by this call.
			if (items.contains(item))
				items.remove(item);
		}

		@Override
		public View getView(int arg0, View view, ViewGroup viewGroup)
		{
			// Rows reuse the installer's item layout: only the label and icon are shown.
			if (view == null)
				view = getLayoutInflater().inflate(AppResources.LayoutIds.installer_item, viewGroup, false);

			// Retrieve item for this position

			NotificationItem item = items.get(arg0);

			// Bind item properties to view

			((TextView)view.findViewById(AppResources.ViewIds.installer_item_name)).setText(item.getLabel());
			((ImageView)view.findViewById(AppResources.ViewIds.installer_item_icon)).setImageDrawable(item.getIcon());

			return(view);
		}
	}

	class NotificationItem
	{
		private PackageInfo packageInfo = null;
		private String label = null;
		private Drawable icon = null;
		private String message = null;
		private Boolean flag = null;

		/**
		 * Label and icon are read from the package manager once; message and doNotify are stored
		 * for the dialog shown on tap.
		 */
		public NotificationItem(PackageInfo packageInfo, String message, Boolean doNotify)
		{
			PackageManager packageManager;

			packageManager = getPackageManager();

			// Store package properties

			this.packageInfo = packageInfo;
			this.label = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
			this.icon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
			this.message = message;
			this.flag = doNotify;
		}

		public PackageInfo getPackageInfo()
		{
			return(packageInfo);
		}

		public String getLabel()
		{
			return label;
		}

		public Drawable getIcon()
		{
			return icon;
		}

		public String getMessage() {
			return message;
		}

		public Boolean getFlag() {
			return flag;
		}
	}
}
