/*
 * Forwards any click on the view it is attached to to the held PolicyActivity's launchRequest.
 */
package com.wellelix.android.athena.plugin.policy;

import android.view.View;

class ActivityClickListener implements View.OnClickListener {
	final PolicyActivity activity;

	ActivityClickListener(PolicyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.launchRequest();
	}
}
