/*
 * Records log entries in the host_log table, capped at the newest 500, echoes each one to logcat
 * and broadcasts it as a parcelable LogEntry. A receiver registered at construction answers query
 * broadcasts by sending back the newest entries as an array. Writes and reads share one lock, so
 * trimming, inserting and reading do not interleave. Both directions of broadcast are limited to
 * holders of the app's own BROADCAST permission.
 */
package com.wellelix.android.athena.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.wellelix.android.athena.agent.AgentConfig;

public class HostLogger implements AgentConfig
{
	private static HostLogger instance = null;

	private final Object lock = new Object();

	private Context context = null;

	private HostDatabase database = null;

	private HostLogger(Context context)
	{
		if (context == null) throw new NullPointerException();
		this.context = context.getApplicationContext();

		this.database = HostDatabase.getInstance(this.context);

		// The receiver registers itself in its constructor; no reference is kept, so it stays
		// registered on the application context.
		new QueryReceiver();
	}

	@Override
	public void update(int level, String source, String message)
	{
		// Logcat output happens before, and outside, the lock and database work, so it appears
		// even if the insert fails.
		Log.d(source, message == null ? "" : message);

		synchronized (this.lock) {
			try {
				long timestamp = System.currentTimeMillis();
				if (source == null) source = "";
				if (message == null) message = "";

				// keep only the newest 500 entries
				this.database.execute("DELETE FROM host_log WHERE id <= (SELECT id from host_log ORDER BY id DESC LIMIT 1 OFFSET " + (500-1) + ")");

				this.database.executeWithArgs("INSERT INTO host_log (time, level, source, message) VALUES (?, ?, ?, ?)",
						timestamp, level, source, message);

				this.broadcastEvent(new LogEntry(timestamp, level, source, message));
			}
			catch (Exception e) { }
		}
	}
	@Override
	public Item[] getItems(int limit)
	{
		// A zero or negative limit means the cap of 500.
		if (limit <= 0) limit = 500;

		synchronized (this.lock) {
			Cursor cursor = this.database.query("SELECT time, level, source, message FROM host_log ORDER BY id DESC LIMIT " + limit);
			try {
				// Items come out newest first, because the query orders by id descending.
				int count = cursor.getCount();
				Item[] items = new Item[count];
				for (int i = 0; i < count; i++) {
					cursor.moveToNext();

					items[i] = new LogEntry(cursor.getLong(0), cursor.getInt(1),
							cursor.getString(2), cursor.getString(3));
				}

				return items;
			}
			finally {
				cursor.close();
			}
		}
	}

	/**
	 * Sends a single entry under the "Event" extra; broadcastEvents uses the same action with an
	 * "Events" array.
	 */
	private void broadcastEvent(Item event)
	{
		Intent intent = new Intent("com.wellelix.android.athena.host.HostLogger.ACTION_UPDATE");
		intent.putExtra("Event", event);

		this.context.sendBroadcast(intent, this.context.getPackageName()+".permission.BROADCAST");
	}
	private void broadcastEvents(Item[] events)
	{
		Intent intent = new Intent("com.wellelix.android.athena.host.HostLogger.ACTION_UPDATE");
		intent.putExtra("Events", events);

		this.context.sendBroadcast(intent, this.context.getPackageName()+".permission.BROADCAST");
	}

	public static synchronized HostLogger getInstance(Context context)
	{
		if (HostLogger.instance == null) {
			HostLogger.instance = new HostLogger(context);
		}

		return HostLogger.instance;
	}

	/**
	 * Maps the log fields onto Item: the id is the timestamp, the kind is the level, the title is
	 * the source and the link is the message.
	 */
	static class LogEntry implements Item
	{
		public static final Parcelable.Creator<LogEntry> CREATOR = new LogEntryCreator();

		private long timestamp = 0;
		private int level = 0;
		private String source = null;
		private String message = null;

		public LogEntry(long timestamp, int level, String source, String message)
		{
			this.timestamp = timestamp;
			this.level = level;
			this.source = source;
			this.message = message;
		}

		/**
		 * Reads the fields in the same order writeToParcel writes them (long, int, string,
		 * string); changing either method alone corrupts the entry.
		 */
		public LogEntry(Parcel source)
		{
			this.timestamp = source.readLong();
			this.level = source.readInt();
			this.source = source.readString();
			this.message = source.readString();
		}

		@Override
		public long getId() { return this.timestamp; }
		@Override
		public int getKind() { return this.level; }
		@Override
		public String getTitle() { return this.source; }
		@Override
		public String getLink() { return this.message; }

		@Override
		public int describeContents() { return 0; }
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeLong(this.timestamp);
			dest.writeInt(this.level);
			dest.writeString(this.source);
			dest.writeString(this.message);
		}
	}

	private class QueryReceiver extends BroadcastReceiver
	{
		public QueryReceiver()
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.wellelix.android.athena.host.HostLogger.ACTION_QUERY");

			// Passing the permission here means only senders holding it can trigger a query.
			HostLogger.this.context.registerReceiver(this, filter,
					HostLogger.this.context.getPackageName()+".permission.BROADCAST", null);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.wellelix.android.athena.host.HostLogger.ACTION_QUERY")) {
				// A missing "Limit" extra gives 0, which getItems turns into 500.
				int limit = intent.getIntExtra("Limit", 0);

				HostLogger.this.broadcastEvents(HostLogger.this.getItems(limit));
			}
		}
	}
}
