/*
 * Shows up to 50 log events in a RecyclerView and keeps them current through broadcasts. Its
 * receiver, made in d(), registers for update broadcasts and at once sends a query asking for 50
 * events. A bulk reply creates the adapter over the shared records list and refills it, and later
 * single events are appended. The host context must implement LogRecordInteractionListener, and
 * p() drops the listener and unregisters the receiver.
 */
package com.wellelix.android.athena.ui.activitylogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.o;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.ItemProvider;
import com.wellelix.android.athena.ui.activitylogs.model.LogEntry;

import java.util.ArrayList;
import java.util.List;

public class LogRecordFragment extends o{

    /**
     * A value of 1 gives a linear list; a value above 1 gives a grid with that many columns.
     */
    private int spanCount = 1; // grid view

    private RecyclerView recyclerView;
    LogRecordInteractionListener listener;
    private List<LogEntry> records;
    private LogRecordAdapter adapter;
    private LogRecordAdapter pendingAdapter;
    private LogUpdateReceiver updateReceiver;

    public static LogRecordFragment newInstance(){
        LogRecordFragment logFragment =  new  LogRecordFragment();
        return logFragment;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // An existing list is kept, so a repeated call on the same instance doesn't drop the
        // entries the adapter shares.
        if (records == null) {
            records = new ArrayList<>();
        }
        updateReceiver = new LogUpdateReceiver();

    }

    @Override
    public View a(LayoutInflater inflater,
                                          ViewGroup container,
                                          Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutIds.fragment_logrecord_list,
                                            container,false);
        // Only a RecyclerView root gets a layout manager. With spanCount at 1 here, that is always
        // a LinearLayoutManager.
        if (view instanceof RecyclerView){
            Context context = view.getContext();
            recyclerView =  (RecyclerView) view;
            if (spanCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
            }

        }
        return view;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // A context that doesn't implement the interface fails with a RuntimeException.
        if (context instanceof LogRecordInteractionListener) {
            listener = (LogRecordInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LogRecordFragmentInteractionListener");
        }

    }

    @Override
    public void p() {
        super.p();
        listener = null;
        if (updateReceiver != null) {
            updateReceiver.unregister();
        }
    }

    private class LogUpdateReceiver extends BroadcastReceiver {
        public LogUpdateReceiver() {
            // This goes through unregister, which ignores the error raised when the receiver was
            // never registered.
            unregister();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.wellelix.android.athena.host.HostLogger.ACTION_UPDATE");
            // The permission string built from the package name means only senders holding that
            // permission can deliver the update broadcast.
            b().registerReceiver(this, filter, b().getPackageName()
                    + ".permission.BROADCAST", null);

            //Trigger a query
            Intent intent = new Intent("com.wellelix.android.athena.host.HostLogger.ACTION_QUERY");
            // The limit of 50 matches the adapter's 50-entry cap.
            intent.putExtra("Limit", 50);
            b().sendBroadcast(intent);
        }

        public void unregister() {
            try {
                b().unregisterReceiver(this);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.wellelix.android.athena.host.HostLogger.ACTION_UPDATE")) {
                Parcelable[] parcelables = intent.getParcelableArrayExtra("Events");

                ItemProvider.Item event = (ItemProvider.Item) intent.
                        getParcelableExtra("Event");

                // A reply with an Events array is treated as a bulk result and wins even if a
                // single Event is also present. The adapter is created on the first bulk result,
                // so single events that arrive before then are ignored.
                if (parcelables != null) {
                    // some new items added (bulk query)
                    if (adapter == null) {
                        adapter = new LogRecordAdapter( records, listener, b() );
                        recyclerView.setAdapter(adapter);
                    }
                    // addAllRecords clears the list first, so each bulk result replaces what is
                    // shown rather than adding to it.
                    adapter.addAllRecords(parcelables);
                } else if (event != null && adapter != null) {
                    // a new single item added (live update)
                    adapter.addRecord(event);
                }
            }

        }
    }



    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     */
    public interface LogRecordInteractionListener {
        /**
         * Receives the entry of a tapped row through LogRecordClickListener.
         */
        void onLogRecordSelected(LogEntry entry);
    }

}
