/*
 * Handles a button press on a notification dialog: it closes the dialog, removes the package
 * through the activity when the uninstall flag is set, and finishes the activity once no
 * notifications remain.
 */
package com.wellelix.android.athena.plugin.installer;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;

class NotificationDialogListener implements DialogInterface.OnClickListener {
	final NotificationActivity activity;
	final Boolean uninstall;
	final PackageInfo pi;
	NotificationDialogListener(NotificationActivity activity,
			Boolean uninstall, PackageInfo pi) {
		this.activity = activity;
		this.uninstall = uninstall;
		this.pi = pi;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		if (uninstall)
			activity.removePackage(pi);
		// Finishing is decided by the adapter, so the activity closes only after the last
		// notification was taken.
		if (activity.adapter.isEmpty())
			activity.finish();
	}
}
