package com.wellelix.android.athena.plugin.installer;

import android.view.View;
import android.widget.AdapterView;

/**
 * on click listener to the installer list view
 *
 */
class AppItemClickListener implements AdapterView.OnItemClickListener
{
	final InstallerActivity activity;

	AppItemClickListener(InstallerActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Called when an item is clicked in the list view.
	 */
	@Override
	public void onItemClick(AdapterView<?> l, View view, int position, long id)
	{
		// position indexes the adapter directly, which holds the same label-sorted order as the
		// displayed rows.
		final InstallerActivity.AppItem item;

		// Retrieve the package info

		item = activity.adapter.getItemAt(position);
		// Opens the system installer for the tapped package's APK.
		activity.install(item.getPackageInfo());
	}
}
