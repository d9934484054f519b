/*
 * Process-wide singleton around the collector.db SQLite database, whose operations table holds
 * each operation's timestamps, upload retry state and queued request blob. getInstance builds it
 * on first use from the application context, and later calls ignore their context. All instance
 * methods are synchronized on the store. Query results are cursors that the caller must close.
 */
package com.wellelix.android.athena.plugin.collector;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SampleStore
{
	private SQLiteDatabase database = null;
	private static SampleStore instance = null;

	private SampleStore(Context context)
	{
		if (context == null) throw new NullPointerException();
		context = context.getApplicationContext();
		database = new SampleDbHelper(context).getWritableDatabase();
	}

	public synchronized void execute(String sql)
	{
		database.execSQL(sql);
	}

	public synchronized void executeWithArgs(String sql, Object... args)
	{
		database.execSQL(sql, args);
	}

	public synchronized Cursor query(String sql)
	{
		return database.rawQuery(sql, null);
	}
	
	public synchronized Cursor queryWithArgs(String sql, String... args)
	{
		return database.rawQuery(sql, args);
	}
	
	public synchronized String getDatabasePath()
	{
		return database.getPath();
	}

	public static synchronized SampleStore getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new SampleStore(context);
		}
		return instance;
	}

	private static class SampleDbHelper
		extends SQLiteOpenHelper
	{
		public SampleDbHelper(Context context)
		{
			super(context, "collector.db", null, 20110506);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE operations ("
				+ "operation_id TEXT PRIMARY KEY, "
				+ "last_sample_time INTEGER, "
				+ "last_upload_attempt INTEGER, "
				+ "last_upload_result TEXT, "
				+ "last_upload_success INTEGER, "
				+ "upload_retry_attempts INTEGER, "
				+ "queued_request BLOB"
				+ ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Drops every table whose name does not start with android or sqlite, then rebuilds
			// the schema, so any version change discards all stored operation state.
			Cursor cursor = db.rawQuery("select NAME from sqlite_master WHERE type = 'table'", null);
			try
			{
				while (cursor.moveToNext())
				{
					String table = cursor.getString(0);
					if (!table.startsWith("android") && !table.startsWith("sqlite"))
					{
						db.execSQL("DROP TABLE " + table);
					}
				}
			}
			finally
			{
				cursor.close();
			}
			onCreate(db);
		}
	}
}
