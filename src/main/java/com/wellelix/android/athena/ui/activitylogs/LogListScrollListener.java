/*
 * Switches a list between following new rows and holding still. While the last visible row is
 * above the end, it turns transcript mode off; otherwise it sets transcript mode to always scroll.
 */
package com.wellelix.android.athena.ui.activitylogs;

import android.widget.AbsListView;
import android.widget.ListView;

class LogListScrollListener implements AbsListView.OnScrollListener {

    final LogRecordAdapter.LogRecordViewHolder holder;
    final LogRecordAdapter adapter;

    LogListScrollListener( LogRecordAdapter.LogRecordViewHolder h, LogRecordAdapter a ){
        holder = h;
        adapter = a;
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // For example, first 10 with 5 visible and 20 in total gives 15 < 20, which disables it.
        // First 15 reaches 20, which enables it, and zero visible rows also enable it.
        if( visibleItemCount > 0 && (firstVisibleItem + visibleItemCount) < totalItemCount) {
            view.setTranscriptMode( ListView.TRANSCRIPT_MODE_DISABLED );
        }
        else{
            view.setTranscriptMode( ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL );
        }
    }
}
