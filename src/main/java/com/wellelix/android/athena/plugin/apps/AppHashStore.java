/*
 * Keeps one text hash per package name in a single-table SQLite database that sits behind a
 * process-wide singleton. getInstance opens or creates the database on first use and reuses it
 * afterwards. getHash and putHash go through query and executeWithArgs. Every instance method is
 * synchronized on the store, so statements from different threads run one at a time.
 */
package com.wellelix.android.athena.plugin.apps;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppHashStore
{
	private SQLiteDatabase database = null;
	private static AppHashStore instance = null;

	private AppHashStore(Context context)
	{
		if (context == null) throw new NullPointerException();
		context = context.getApplicationContext();
		database = new HashDbHelper(context).getWritableDatabase();
	}

	public synchronized void execute(String sql)
	{
		database.execSQL(sql);
	}

	public synchronized void executeWithArgs(String sql, Object... args)
	{
		database.execSQL(sql, args);
	}

	/**
	 * The caller must close the returned Cursor, as getHash does in its finally block, and reads
	 * from it happen after the lock is released.
	 */
	public synchronized Cursor query(String sql, String... args)
	{
		return database.rawQuery(sql, args);
	}

	public synchronized String getHash(String packageName)
	{
		String ret = null;
		if ((packageName != null) && (packageName.length() > 0))
		{
			String sql = "SELECT hash FROM apphash WHERE packageName = ?";
			Cursor entry = query(sql, packageName);
			try
			{
				if (entry.moveToNext()) ret = entry.getString(0);
			}
			finally
			{
				entry.close();
			}
		}
		// A null or empty name, a missing row and a stored empty hash all return the empty string.
		return ret != null ? ret : "";
	}

	public synchronized void putHash(String packageName, String hash)
	{
		if ((packageName != null) && (packageName.length() > 0))
		{
			if (hash != null)
			{
				// packageName is the primary key, so INSERT OR REPLACE overwrites any existing row
				// for that package.
				String sql = "INSERT OR REPLACE INTO apphash (packageName, hash) VALUES (?, ?)";
				executeWithArgs(sql, packageName, hash);
			}
			else
			{
				String sql = "DELETE FROM apphash WHERE packageName = ?";
				executeWithArgs(sql, packageName);
			}
		}
	}

	public synchronized void clearAll()
	{
		execute("DELETE FROM apphash");
	}

	/**
	 * Only the first call's context is used, and a null one throws NullPointerException; later
	 * calls ignore their argument.
	 */
	public static synchronized AppHashStore getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new AppHashStore(context);
		}
		return instance;
	}

	private static class HashDbHelper
		extends SQLiteOpenHelper
	{
		public HashDbHelper(Context context)
		{
			super(context, "apps.db", null, 20111230);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE apphash (packageName TEXT PRIMARY KEY, hash TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// An upgrade drops the table and recreates it empty, so every stored hash is lost.
			db.execSQL("DROP TABLE IF EXISTS apphash");
			onCreate(db);
		}
	}
}
