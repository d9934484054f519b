/*
 * Opens the notification for a tapped list item by showing its package, message and flag, then
 * drops that item from the list.
 */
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
		activity.showMessage(activity.adapter.getItemAt(position).getPackageInfo(), activity.adapter
				.getItemAt(position).getMessage(), activity.adapter.getItemAt(position).getFlag());
		// The item is read before it is removed, because after removal the same position would
		// point at a different item or none.
		activity.adapter.removeItem(activity.adapter.getItemAt(position));
		activity.adapter.notifyDataSetChanged();
	}
}
