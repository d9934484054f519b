/*
 * Forwards a tap on a log row to the adapter's listener, passing the entry currently in the
 * holder. It does nothing when the adapter was built without a listener.
 */
package com.wellelix.android.athena.ui.activitylogs;

import android.view.View;

class LogRecordClickListener implements View.OnClickListener{

    final LogRecordAdapter adapter;
    final LogRecordAdapter.LogRecordViewHolder holder;


    LogRecordClickListener(LogRecordAdapter a, LogRecordAdapter.LogRecordViewHolder h){
        adapter = a;
        holder = h;
    }

    @Override
    public void onClick( View v ){
        if( null != adapter.listener ) {
            adapter.listener.onLogRecordSelected( holder.entry );
        }
    }
}
