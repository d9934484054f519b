/*
 * Backs a RecyclerView of log entries with a list it shares with its creator, capped at 50
 * entries. Items arrive as ItemProvider.Item objects, either as a whole batch through
 * addAllRecords or one at a time through addRecord, and each is wrapped in a LogEntry. Binding
 * picks an icon by level, fills in message, tag and time, and attaches a LogRecordClickListener
 * that reports the holder's entry to listener.
 */
package com.wellelix.android.athena.ui.activitylogs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.ItemProvider;
import com.wellelix.android.athena.ui.activitylogs.model.LogEntry;

import java.util.List;

public class LogRecordAdapter extends RecyclerView.a<LogRecordAdapter.LogRecordViewHolder> {

    /**
     * The list passed to the constructor is used directly, not copied. Changes made here show in
     * the creator's list, and the reverse.
     */
    private List<LogEntry> records = null;
    final LogRecordFragment.LogRecordInteractionListener listener;

    public LogRecordAdapter( List<LogEntry> records,
                             LogRecordFragment.LogRecordInteractionListener listener, Context context) {
        this.listener = listener;
        this.records = records;
    }

    public void addAllRecords( Object[] eventObjects ){
        records.clear();
        // Walks the array from its end, so entries are stored in reverse order. With 60 items, the
        // first 50 added are indices 59 to 10; each later add drops the oldest, leaving indices 49
        // down to 0.
        for( int i = eventObjects.length - 1; i >= 0; i-- ){
            while( records.size() >= 50 ){
                records.remove( 0 );
            }
            records.add( new LogEntry( (ItemProvider.Item)eventObjects[i]) );
        }
        c();
    }

    public void addRecord( ItemProvider.Item item ){
        // Removing index 0 drops the oldest entry, so a 51st record pushes out the first.
        while( records.size() >= 50 ){
            records.remove( 0 );
        }
        records.add( new LogEntry( item ) );
        c();
    }

    @Override
    public LogRecordViewHolder a(ViewGroup parent, int viewType) {
        return inflateViewHolder( parent, viewType );
    }

    @Override
    public void a(LogRecordViewHolder holder, int position) {
        bindViewHolder( holder, position );
    }

    public LogRecordViewHolder inflateViewHolder( ViewGroup parent, int viewType ){

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(AppResources.LayoutIds.fragment_logrecord, parent, false);
        return new LogRecordViewHolder(itemView);
    }

    public void bindViewHolder(final LogRecordViewHolder holder, int position){
        holder.entry = records.get( position );
        // "Error" gets the danger icon and "Warning" the warning icon. Every other level,
        // including "Notice" and "Debug", gets the secure icon.
        switch ( holder.entry.getLevel() ){
            case "Error":
                holder.iconView.setImageResource( AppResources.DrawableIds.ic_notify_danger );
                break;
            case "Warning":
                holder.iconView.setImageResource( AppResources.DrawableIds.ic_notify_warning );
                break;
            case "Notice":
                holder.iconView.setImageResource( AppResources.DrawableIds.ic_notify_secure );
                break;
            case "Debug":
                holder.iconView.setImageResource( AppResources.DrawableIds.ic_notify_secure );
            default:
                holder.iconView.setImageResource( AppResources.DrawableIds.ic_notify_secure );
                break;

        }

        holder.messageView.setText(records.get( position ).getMessage());
        holder.updateView.setText(records.get( position ).getTag());
        holder.timeView.setText(records.get( position ).getTimestamp());
        // A new listener is made on each bind. It reads holder.entry at click time, so a recycled
        // holder reports the entry last bound to it.
        holder.itemView.setOnClickListener( new LogRecordClickListener( this, holder ) );

    }

    @Override
    public int a() {
        return records.size();
    }

    public class LogRecordViewHolder extends RecyclerView.v {
        public LogEntry entry;
        public final View itemView;
        public final ImageView iconView;
        public final TextView messageView;
        public final TextView updateView;
        public final TextView timeView;

        public LogRecordViewHolder(View view) {
            super(view);
            itemView = view;
            iconView = (ImageView) view.findViewById(AppResources.ViewIds.image_list_Item);
            messageView = (TextView) view.findViewById(AppResources.ViewIds.text_log_message);
            updateView = (TextView) view.findViewById(AppResources.ViewIds.text_update_message);
            timeView = (TextView) view.findViewById( AppResources.ViewIds.text_time );

        }
    }

}
