/*
 * Shows a label-sorted list of packages and launches the system package installer for the one
 * tapped. On each resume the list is emptied and an UPDATE broadcast is sent. The UpdateReceiver,
 * registered in onCreate for that same action under the app's ".permission.BROADCAST" permission,
 * takes any reply that carries a "packages" PackageInfo list and passes it to setPackages.
 * setPackages wraps each PackageInfo in an AppItem, sorts the items case-insensitively by label
 * and feeds AppAdapter; an empty list closes the activity instead. AppItemClickListener looks up
 * the tapped AppAdapter item and calls install.
 */
package com.wellelix.android.athena.plugin.installer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstallerActivity extends Activity
{
	private UpdateReceiver updateReceiver = null;
	private ListView listView = null;

	/**
	 * Package-private so AppItemClickListener can look up the tapped item.
	 */
	AppAdapter adapter = null;

	// Application Events

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.installer);

		// Constructing the receiver registers it immediately; onDestroy unregisters it.
		updateReceiver = new UpdateReceiver();

		listView = (ListView)findViewById(AppResources.ViewIds.installer_list);

		adapter = new AppAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AppItemClickListener(this));
	}

	@Override
	public void onDestroy()
	{
		// Clearing the field after unregistering means a second onDestroy call does not try to
		// unregister again.
		if (updateReceiver != null)
		{
			updateReceiver.unregister();
			updateReceiver = null;
		}

		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		// The list is emptied before the refresh request so that old entries are not shown until a
		// reply arrives.
		super.onResume();

		// Clear the list

		adapter.setItems(null);

		// Refresh the package list

		sendBroadcast(new Intent("com.wellelix.android.athena.plugin.installer.InstallerEngine.UPDATE"));
	}

	// Internal Services

	private void setPackages(ArrayList<PackageInfo> packages)
	{
		// An empty package list leaves nothing to install, so the activity closes rather than
		// showing an empty list.
		if (packages.size() < 1)
			finish();
		else
		{
			List<AppItem> items = new ArrayList<AppItem>();

			// Translate packages to item list

			for (PackageInfo item : packages)
				items.add(new AppItem(item));

			// Sort items by label

			Collections.sort(items, new AppItemComparator(this));

			// Feed adapter with packages

			adapter.setItems(items);
		}
	}

	/**
	 * Opens the APK file at applicationInfo.sourceDir of the given package in an ACTION_VIEW
	 * intent with the package-archive MIME type, which the system installer handles.
	 */
	void install(PackageInfo pkgInfo)
	{
		Log.d("EXAMPLECO MDM: MDMInstallerActivity","install():: Kicking off install activity for " + pkgInfo.packageName);
		Uri contentUri;
		// Below API level 24 a file URI is used, from API level 24 on a FileProvider URI
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			contentUri = Uri.fromFile(new File(pkgInfo.applicationInfo.sourceDir));
		}
		else
		{
			// FileProvider uses the app's package name as the authority, so a provider with that
			// authority must be declared and must cover the APK's directory; otherwise
			// getUriForFile throws IllegalArgumentException.
			contentUri = FileProvider.getUriForFile(
					this.getApplicationContext(),
					this.getPackageName(),
					new File(pkgInfo.applicationInfo.sourceDir));
		}

		Intent mIntent = new Intent(Intent.ACTION_VIEW);
		mIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
		mIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		mIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
		mIntent.putExtra("android.intent.extra.EXTRA_INSTALLER_PACKAGE_NAME", this.getPackageName());
		mIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

		// From API level 24 on, grant URI access to every activity that can handle the intent
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// MATCH_DEFAULT_ONLY returns the activities able to take this implicit intent. Read
			// and write access is granted to each of them so that whichever one handles the intent
			// can open the content URI.
			List<ResolveInfo> resInfoList = this.getApplicationContext().getPackageManager().queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList)
			{
				String packageName = resolveInfo.activityInfo.packageName;
				this.getApplicationContext().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}

		startActivity(mIntent);
	}

	// Internal Interfaces

	class AppItem
	{
		private PackageInfo pkgInfo = null;
		private String label = null;
		private Drawable icon = null;

		/**
		 * Label and icon are loaded once here, so sorting and getView never query the package
		 * manager again.
		 */
		public AppItem(PackageInfo pkgInfo)
		{
			PackageManager packageManager;

			packageManager = getPackageManager();

			// Store package properties

			this.pkgInfo = pkgInfo;
			// This label is the sort key used by AppItemComparator.
			this.label = packageManager.getApplicationLabel(pkgInfo.applicationInfo).toString();
			this.icon = packageManager.getApplicationIcon(pkgInfo.applicationInfo);
		}

		public PackageInfo getPackageInfo()
		{
			return(pkgInfo);
		}

		public String getLabel()
		{
			return label;
		}

		public Drawable getIcon()
		{
			return icon;
		}
	}

	class AppAdapter extends BaseAdapter
	{
		/**
		 * The adapter owns this list; setItems copies into it rather than keeping the caller's
		 * list.
		 */
		private List<AppItem> items = new ArrayList<AppItem>();

		private AppAdapter()
		{
		}

		@Override
		public Object getItem(int arg0)
		{
			return getItemAt(arg0);
		}

		public void setItems(List<AppItem> newItems)
		{
			// Clearing first makes setItems a full replacement; a null argument leaves the list
			// empty, and notifyDataSetChanged redraws the ListView either way.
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

		public AppItem getItemAt(int arg0)
		{
			return(items.get(arg0));
		}

		@Override
		public long getItemId(int arg0)
		{
			// The position doubles as the item id.
			return(arg0);
		}

		@Override
		public View getView(int arg0, View view, ViewGroup viewGroup)
		{
			// A recycled row view is reused; a new one is inflated only when none is supplied.
			if (view == null)
				view = getLayoutInflater().inflate(AppResources.LayoutIds.installer_item, viewGroup, false);

			// Retrieve item for this position

			AppItem item = items.get(arg0);

			// Bind item properties to view

			((TextView)view.findViewById(AppResources.ViewIds.installer_item_name)).setText(item.getLabel());
			((ImageView)view.findViewById(AppResources.ViewIds.installer_item_icon)).setImageDrawable(item.getIcon());

			return(view);
		}
	}

	private class UpdateReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("deprecation")
		public UpdateReceiver()
		{
			IntentFilter filter = new IntentFilter();

			filter.addAction("com.wellelix.android.athena.plugin.installer.InstallerEngine.UPDATE");

			// Only senders holding the app's ".permission.BROADCAST" permission reach this
			// receiver. The null scheduler delivers onReceive on the main thread, where the
			// adapter can be updated.
			registerReceiver(this, filter, getPackageName() + ".permission.BROADCAST", null);
		}

		public void unregister()
		{
			try
			{
				// Exceptions are swallowed, such as when the receiver is no longer registered, so
				// that onDestroy always completes.
				unregisterReceiver(this);
			}
			catch (Exception ignore)
			{
				// Ignore
			}
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts without a "packages" extra are ignored, which leaves the current list as
			// it is.
			if (intent.getAction().equals("com.wellelix.android.athena.plugin.installer.InstallerEngine.UPDATE"))
			{
				// Extract package info list

				ArrayList<PackageInfo> packages = intent.getParcelableArrayListExtra("packages");

				// Set the package list

				if (packages != null)
					setPackages(packages);
			}
		}
	}
}
