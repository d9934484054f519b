/*
 * Wraps one writable SQLite database holding the client_certs, trusted_certs and custom_headers
 * tables, shared through a lazily created singleton. HttpConnector reads and writes these tables
 * only through the raw SQL helpers. A change of schema version drops every user table and
 * recreates the empty schema, discarding all stored data.
 */
package com.wellelix.android.athena.host;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database for http rules and configuration data.
 */
class HttpDatabase
{
	// database variables
	private static final String HTTP_DATABASE_NAME = "http.db";
	/**
	 * Changing this number makes the next open run onUpgrade, which wipes all stored rules and
	 * certificates.
	 */
	private static final int HTTP_DATABASE_VERSION = 20120217;
	private SQLiteDatabase database = null;
	
	// singleton instance
	private static HttpDatabase instance = null;
	
	/**
	 * Default Constructor <br/>
	 */
	private HttpDatabase(Context context)
	{
		// verify we have a context
		if (context== null)
		{
			throw new NullPointerException();
		}
		
		// get the application context
		Context applicationContext = context.getApplicationContext();
		
		// allocate the database
		SQLiteOpenHelper sqlOpenHelper = new DatabaseHelper(applicationContext);
		// The database is opened when the object is constructed. onCreate runs on the very first
		// open to build the tables.
		database = sqlOpenHelper.getWritableDatabase();
	}
	
	/**
	 * execute a SQL statement on the managed database <br/>
	 */
	public void execSql(String sql)
	{
		database.execSQL(sql);
	}
	
	/**
	 * execute a SQL statement with arguments on the managed database <br/>
	 */
	public void execSqlWithArgs(String sql, Object... args)
	{
		// The arguments are bound to the ? placeholders in order, and byte[] arguments are stored
		// as BLOBs.
		database.execSQL(sql, args);
	}
	
	/**
	 * run a Query against the managed database <br/>
	 */
	public Cursor query(String query)
	{
		return database.rawQuery(query, null);
	}
	
	/**
	 * run a Query with string arguments against the managed database <br/>
	 */
	public Cursor queryWithArgs(String query, String... args)
	{
		// Every argument is bound as a string.
		return database.rawQuery(query, args);
	}
	
	/**
	 * get the singleton instance <br/>
	 */
	public static synchronized HttpDatabase getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new HttpDatabase(context);
		}
		return instance;
	}
	
	/**
	 * private SQLiteOpenHelper implementation <br/>
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{		
		/**
		 * Constructor <br/>
		 */
		public DatabaseHelper(Context context)
		{
			super(context, HTTP_DATABASE_NAME, null, HTTP_DATABASE_VERSION);
		}

		/**
		 * authoritatively seed a new database <br/>
		 */
		@Override
		public void onCreate(SQLiteDatabase database)
		{
			// id is an INTEGER PRIMARY KEY, so it aliases the rowid. Readers order by id to get
			// rows back in the order they were inserted.
			database.execSQL("CREATE TABLE client_certs " +
					"(id INTEGER PRIMARY KEY, " +
					"patterns TEXT, " +
					"filename TEXT, " +
					"keystore BLOB, " +
					"password BLOB)");
			database.execSQL("CREATE TABLE trusted_certs " +
					"(id INTEGER PRIMARY KEY, " +
					"filename TEXT, " +
					"resource BLOB)");
			database.execSQL("CREATE TABLE custom_headers " +
					"(id INTEGER PRIMARY KEY, " +
					"patterns TEXT, " +
					"field TEXT, " +
					"value BLOB)");
		}

		/**
		 * authoritatively update a database <br/>
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int versionOld, int versionNew)
		{
			// for every table that is not an android table or a sqlite table, drop it
			Cursor cursor = database.rawQuery("select NAME from sqlite_master WHERE type = 'table'", null);
			try
			{
				while (cursor.moveToNext())
				{
					String table = cursor.getString(0);
					// Skips internal tables such as android_metadata and sqlite_sequence, whose
					// names start with these prefixes.
					if (!table.startsWith("android") && !table.startsWith("sqlite"))
					{
						database.execSQL("DROP TABLE " + table);
					}
				}
			}
			finally
			{
				cursor.close();
			}
			
			// perform an oncreate
			onCreate(database);
		}
	}
}
