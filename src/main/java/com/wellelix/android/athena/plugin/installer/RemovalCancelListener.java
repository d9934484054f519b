package com.wellelix.android.athena.plugin.installer;

import android.content.DialogInterface;

/**
 * Finishes the removal activity whenever its dialog is cancelled, so the activity does not stay
 * open behind it.
 */
class RemovalCancelListener implements DialogInterface.OnCancelListener
{		
	final RemovalActivity activity;

	RemovalCancelListener(RemovalActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		activity.finish();
	}
}
