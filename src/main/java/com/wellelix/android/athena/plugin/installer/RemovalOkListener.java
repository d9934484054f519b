package com.wellelix.android.athena.plugin.installer;

import android.content.DialogInterface;

/**
 * Handles the confirm button of the removal dialog: it closes the dialog, asks the activity to
 * uninstall the stored package name, then finishes the activity.
 */
class RemovalOkListener implements DialogInterface.OnClickListener
{		
	final RemovalActivity activity;
	final String packageName;

	RemovalOkListener(RemovalActivity activity, String packageName)
	{
		this.activity = activity;
		this.packageName = packageName;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		dialog.cancel();
		activity.uninstallPackage(packageName);
		activity.finish();
	}
}
