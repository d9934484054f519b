/*
 * Turns transcript mode off or on at every scroll callback, depending on whether the last row is
 * on screen.
 */
package com.wellelix.android.athena.host;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Keeps the status log following new entries only while its last row is visible.
 */
class LogScrollListener implements AbsListView.OnScrollListener {
    final StatusActivity activity;

    LogScrollListener(StatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Rows remain below the view: first 10, visible 5, total 20 gives 15 < 20, so auto-scroll
        // is off; an empty or bottom-scrolled list keeps it on.
        if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount) < totalItemCount) {
            view.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        } else {
            view.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }
    }
}
