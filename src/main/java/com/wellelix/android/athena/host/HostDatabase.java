/*
 * Keeps one process-wide handle to a writable SQLite database, whose helper builds the schema on
 * first open and adds missing tables on upgrade. When the tables are freshly created, the
 * constructor seeds three enrollment properties from app resources. Callers run raw SQL through
 * the execute and query methods and manage transactions themselves. They can also read and write
 * name/value pairs in host_properties.
 */
package com.wellelix.android.athena.host;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellelix.android.athena.R;

import java.util.ArrayList;

public class HostDatabase
{
	/**
	 * Created lazily by getInstance and never cleared afterwards.
	 */
	private static HostDatabase instance = null;

	private SQLiteDatabase database = null;

	private HostDatabase(Context context)
	{
		if (context == null) throw new NullPointerException();
		context = context.getApplicationContext();

		DatabaseHelper helper = new DatabaseHelper(context);

		// Opening the database is what runs the helper's onCreate, so helper.created is only
		// meaningful after this call.
		this.database = helper.getWritableDatabase();

		// seed the enrollment defaults from resources on first creation
		if (helper.created) {
			// Booleans are stored as the text "1" or "0" because host_properties keeps every value
			// as TEXT.
			this.setProperty("enroll_input", context.getResources().getString(R.string.config_enroll_input));
			this.setProperty("enroll_force_ssl", context.getResources().getBoolean(R.bool.config_enroll_force_ssl) ? "1" : "0");
			this.setProperty("enroll_naive_ssl", context.getResources().getBoolean(R.bool.config_enroll_naive_ssl) ? "1" : "0");
		}
	}

	public void execute(String query)
	{
		this.database.execSQL(query);
	}
	public void executeWithArgs(String query, Object... args)
	{
		this.database.execSQL(query, args);
	}

	/**
	 * The returned Cursor belongs to the caller, who must close it.
	 */
	public Cursor query(String query)
	{
		return this.database.rawQuery(query, null);
	}
	public Cursor queryWithArgs(String query, String... args)
	{
		return this.database.rawQuery(query, args);
	}

	/**
	 * Returns "" when the name is null or empty, the row is absent, or its value is NULL, so an
	 * empty result cannot tell these cases apart.
	 */
	public String getProperty(String name)
	{
		String value = null;

		if (name != null && name.length() > 0) {
			Cursor cursor = this.queryWithArgs("SELECT value FROM host_properties WHERE name = ?",
					name);
			try {
				// name is the primary key, so at most one row can match.
				if (cursor.moveToNext()) {
					value = cursor.getString(0);
				}
			}
			finally {
				cursor.close();
			}
		}

		return value != null ? value : "";
	}
	/**
	 * INSERT OR REPLACE overwrites an existing row with the same name; a null value deletes the
	 * row instead, after which getProperty returns "".
	 */
	public void setProperty(String name, String value)
	{
		if (name != null && name.length() > 0) {
			if (value != null) {
				this.executeWithArgs("INSERT OR REPLACE INTO host_properties (name, value) VALUES (?, ?)",
						name, value);
			}
			else {
				this.executeWithArgs("DELETE FROM host_properties WHERE name = ?",
						name);
			}
		}
	}

	/**
	 * Follows the SQLiteDatabase pattern: begin, mark successful, then end in a finally; ending
	 * without marking success rolls the work back.
	 */
	public void beginTransaction()
	{
		this.database.beginTransaction();
	}

	public void setTransactionSuccessful()
	{
		this.database.setTransactionSuccessful();
	}

	public void endTransaction()
	{
		this.database.endTransaction();
	}

	/**
	 * Synchronized so that racing first calls build only one instance; the context matters only on
	 * that first call.
	 */
	public static synchronized HostDatabase getInstance(Context context)
	{
		if (HostDatabase.instance == null) {
			HostDatabase.instance = new HostDatabase(context);
		}

		return HostDatabase.instance;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		// set when the tables were created by this helper
		private boolean created = false;

		/**
		 * Raising the version number passed here makes the next open call onUpgrade.
		 */
		public DatabaseHelper(Context context)
		{
			super(context, "host.db", null, 20151110);
		}

		@Override
		public void onCreate(SQLiteDatabase database)
		{
			database.execSQL("CREATE TABLE host_log (id INTEGER PRIMARY KEY, time INTEGER, level INTEGER, source TEXT, message TEXT)");
			database.execSQL("CREATE TABLE host_properties (name TEXT PRIMARY KEY, value TEXT)");
			database.execSQL("CREATE TABLE library_catalog (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, title TEXT, author TEXT, version TEXT, icon TEXT, link TEXT, file TEXT, type TEXT, blurb TEXT, package TEXT, category TEXT, priority INTEGER, UNIQUE (name))");
			database.execSQL("CREATE TABLE library_items (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, title TEXT, author TEXT, version TEXT, link TEXT, icon TEXT, file TEXT, type TEXT, blurb TEXT, package TEXT, category TEXT, priority INTEGER, queue INTEGER, length INTEGER, progress INTEGER, UNIQUE (name, version))");
			database.execSQL("CREATE TABLE library_icons (name TEXT PRIMARY KEY, data BLOB, added INTEGER)");
			database.execSQL("CREATE TABLE protect_info (entity TEXT PRIMARY KEY, level INTEGER, key_type INTEGER)");

			// Set only after every CREATE succeeds, so a failed create leaves it false.
			this.created = true;
		}
		/**
		 * Collects user table names, skipping android* and sqlite* internals, and creates
		 * protect_info only if it is absent; existing tables and their data are left as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
		{
			ArrayList<String> tables = new ArrayList<String>();
			Cursor cursor = database.rawQuery("select NAME from sqlite_master WHERE type = 'table'", null);
			try {
				while (cursor.moveToNext()) {
					String table = cursor.getString(0);
					if (!table.startsWith("android") && !table.startsWith("sqlite")) tables.add(table);
				}
			}
			finally {
				cursor.close();
			}
			if (!tables.contains("protect_info")) database.execSQL("CREATE TABLE protect_info (entity TEXT PRIMARY KEY, level INTEGER, key_type INTEGER)");
		}
	}
}
