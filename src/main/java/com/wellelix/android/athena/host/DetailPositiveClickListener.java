/*
 * Forwards any click from a dialog to the owning DetailActivity's positive-button handler; the
 * dialog and button index are ignored.
 */
package com.wellelix.android.athena.host;

import android.content.DialogInterface;

class DetailPositiveClickListener implements DialogInterface.OnClickListener {
  final DetailActivity activity;
  
  DetailPositiveClickListener(DetailActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.onPositiveButton();
  }
}
