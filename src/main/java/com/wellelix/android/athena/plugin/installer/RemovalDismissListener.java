package com.wellelix.android.athena.plugin.installer;

import android.content.DialogInterface;

/**
 * Handles the dismiss button of the removal dialog: it closes the dialog and finishes the activity
 * without uninstalling anything.
 */
class RemovalDismissListener implements DialogInterface.OnClickListener
{		
	final RemovalActivity activity;

	RemovalDismissListener(RemovalActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		dialog.cancel();
		activity.finish();
	}
}
