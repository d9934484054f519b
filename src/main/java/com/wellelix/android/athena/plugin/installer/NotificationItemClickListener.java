package com.wellelix.android.athena.plugin.installer;

import android.view.View;
import android.widget.AdapterView;

class NotificationItemClickListener implements AdapterView.OnItemClickListener {
	final NotificationActivity activity;
	NotificationItemClickListener(NotificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The entry is read before it is removed, because after removal the same position refers
		// to another entry.
		activity.showDialog(activity.adapter.getEntry(position).getMessage(), activity.adapter
				.getEntry(position).isUninstall(), activity.adapter.getEntry(position).getPackageInfo());
		activity.adapter.removeEntry(activity.adapter.getEntry(position));
		activity.adapter.notifyDataSetChanged();
	}
}
