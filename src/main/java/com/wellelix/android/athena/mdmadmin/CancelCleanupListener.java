/*
 * Negative-button handler of the disable confirmation dialog: it makes admin removable and closes
 * the activity without starting any cleanup.
 */
package com.wellelix.android.athena.mdmadmin;

import android.content.DialogInterface;

class CancelCleanupListener implements DialogInterface.OnClickListener
{
	final AdminDisableConfirmationActivity activity;
	
	CancelCleanupListener(AdminDisableConfirmationActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.disableAdminAndFinish();
	}
}
