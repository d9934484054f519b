/*
 * Keeps one process-wide key/value store in an SQLite file with a single properties table keyed by
 * name. Callers get the shared instance through getInstance, then read and write through
 * getProperty and setProperty, which run on queryWithArgs and execSql. Every instance method is
 * synchronized, so calls from different threads run one at a time. The helper creates the table on
 * first open and, when the file holds an older schema version, drops every non-system table and
 * recreates it, so stored properties are lost on a version bump.
 */
package com.wellelix.android.athena.plugin.samsung;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.wellelix.android.athena.agent.PackageMatcher;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Maintains the local state and options for the Samsung EDM engine.
 */
class SamsungDatabase {

	/**
	 * Underlying Android SQLite persistence provider.
	 */
	private SQLiteDatabase database = null;
	
	/**
	 * Manages SQL schema versions on behalf of the database.
	 */
	private SamsungDatabaseHelper helper = null;
	
	/**
	 * Singleton interface to make local persistence available.
	 */
	private static SamsungDatabase instance = null;
	
	/**
	 * Initializes a new instance of the database based on the 
	 * specified context.
	 * @param context Context currently being executed.
	 */
	private SamsungDatabase(Context context) {
		if (context == null) throw new NullPointerException();
		// The application context is taken so the singleton does not keep the caller's own context
		// alive for the life of the process.
		Context appContext = context.getApplicationContext();
		this.helper = new SamsungDatabaseHelper(appContext);
	}

	/**
	 * Executes a statement against the local database that may alter or 
	 * otherwise effect the current state of the database.
	 * @param sql  Statement to execute
	 * @param args Parameter values
	 */
	public synchronized void execSql(String sql, Object ... args) {
		try {
			// The writable handle is fetched on every call; the helper opens the file and creates
			// the schema on first use and hands back the open handle afterwards.
			this.database = this.helper.getWritableDatabase();
			this.database.execSQL(sql, args);
		} catch (Exception e) {
			// Failures are logged and swallowed, so a caller cannot tell that the statement did
			// not run.
			Log.d("EXAMPLECO MDM: SamsungDatabase", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Executes a standard SQL query against the database.
	 * @param sql Raw SQL query to execute
	 * @return Cursor result of the query
	 */
	public synchronized Cursor query(String sql) {
		Cursor cursor = null;
		try {
			this.database = this.helper.getWritableDatabase();
			cursor = this.database.rawQuery(sql, null);
		} catch (Exception e) {
			Log.d("EXAMPLECO MDM: SamsungDatabase", e.getMessage());
			e.printStackTrace();
		}
		// Returns null when the query fails; otherwise the caller owns the cursor and must close
		// it.
		return cursor;
	}

	/**
	 * Executes a parameterized SQL query against the database.
	 * @param sql  Parameterized SQL query to execute
	 * @param args Values to substitue in the query
	 * @return Cursor result of the query
	 */
	public synchronized Cursor queryWithArgs(String sql, String ... args) {
		Cursor cursor = null;
		try {
			this.database = this.helper.getWritableDatabase();
			cursor = this.database.rawQuery(sql, args);
		} catch (Exception e) {
			Log.d("EXAMPLECO MDM: SamsungDatabase", e.getMessage());
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * Returns the value of the specified property persisted in the local 
	 * database.  If the property value does not exist an empty string should 
	 * be returned.
	 * @param name  Name of the property
	 * @return Property value
	 */
	public synchronized String getProperty(String name) {
		String value = null;
		if (name != null && name.length() > 0) {
			Cursor cursor = this.queryWithArgs("SELECT value FROM properties WHERE name = ?", new String[] { name });
			if (cursor != null) {
				try {					
					// Only the first row is read; with name as primary key there is at most one.
					if (cursor.moveToNext()) {
						value = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		}
		// Null, empty or unknown names and a stored SQL NULL all come back as the empty string, so
		// callers cannot tell a missing property from an empty one.
		if (value == null) value = "";
		return value;
	}
	
	/**
	 * Persists the value for the specified property to the local database.
	 * @param name  Name of the property to set
	 * @param value Specified value of the property
	 */
	public synchronized void setProperty(String name, String value) {
		if (name != null && name.length() > 0) {
			if (value != null) {
				// INSERT OR REPLACE relies on the primary key on name, so setting an existing name
				// overwrites its row instead of adding a second one.
				this.execSql("INSERT OR REPLACE INTO properties (name, value) VALUES (?, ?)", new Object[] { name, value });
			} else {
				// A null value removes the row, so a later getProperty returns the empty string
				// for that name.
				this.execSql("DELETE FROM properties WHERE name = ?", new Object[] { name });
			}
		}
	}
	
	/**
	 * Returns the stored last message, or an empty string if none is stored.
	 * @return Last action result message
	 */
	public synchronized String getLastMessage() {
		return this.getProperty("LastMessage");
	}

	/**
	 * Persists the last message.
	 * @param message Message to store
	 */
	public synchronized void setLastMessage(String message) {
		this.setProperty("LastMessage", message);
	}
	
	/**
	 * Finds and returns the set of property names found in the local database
	 * that match the specified pattern.
	 * @param pattern Local search string
	 * @return Set of property names
	 */
	public synchronized Set<String> getPropertyNames(String pattern) {
		// LinkedHashSet keeps the alphabetical order of the query; the matching rule itself comes
		// from PackageMatcher with the given pattern.
		Set<String> names = new LinkedHashSet<String>();
		Cursor cursor = this.query("SELECT name FROM properties ORDER BY name");
		if (cursor != null) {
			try {
				while(cursor.moveToNext()) {
					String name = cursor.getString(0);
					if (PackageMatcher.matches(name, pattern)) {
						names.add(name);
					}
				}				
			} finally {
				cursor.close();
			}
		}
		return names;
	}
	
	/**
	 * Collects the values of all local database properties whose names begin
	 * with the specified string.
	 * @param name Property prefix
	 * @return Set of matching values
	 */
	public synchronized Set<String> getValuesWithPrefix(String name) {
		Set<String> values = new LinkedHashSet<String>();
		// SELECT * relies on column order: column 0 is name and column 1 is value, as created in
		// onCreate.
		Cursor cursor = this.query("SELECT * FROM properties ORDER BY name");
		if (cursor != null) {
			try {
				while(cursor.moveToNext()) {
					// A plain prefix test with no wildcards; for example prefix cert_ collects the
					// values of cert_a and cert_b but not of xcert_a.
					if (cursor.getString(0).startsWith(name)) {
						values.add(cursor.getString(1));
					}
				}
			} finally {
				cursor.close();
			}
		}
		return values;		
	}
	
	/**
	 * Returns an instance of the Samsung EDM engine persistence object.
	 * @param context Context used to begin the current call
	 * @return Samsung EDM engine persistence
	 */
	public static synchronized SamsungDatabase getInstance(Context context) {
		// The context passed on the first call fixes the instance for the life of the process;
		// contexts passed later are ignored.
		if (instance == null) {
			instance = new SamsungDatabase(context);
		}
		return instance;
	}
	
	/**
	 * Manages the underlying SQL schema of the database
	 */
	private static class SamsungDatabaseHelper extends SQLiteOpenHelper {
		
		/**
		 * Constant version number for the specified schema.
		 */
		private static final int VERSION = 20120831;

		/**
		 * Initializes a new instance of the SQL schema management facility
		 * based on the specified context.
		 * @param context Context used to begin the current call
		 */
		public SamsungDatabaseHelper(Context context) {
			// VERSION decides when onUpgrade runs; raising it makes devices holding an older file
			// lose every stored property.
			super(context, "samsung.db", null, VERSION);
		}

		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL("CREATE TABLE properties (name TEXT PRIMARY KEY, value TEXT)");
		}

		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			// Lists every table so that tables left by any earlier schema are removed, whatever
			// their names.
			Cursor cursor = database.rawQuery("select NAME from sqlite_master WHERE type = 'table'", null);
			if (cursor != null) {
				try {
					while(cursor.moveToNext()) {
						String name = cursor.getString(0);
						// Tables whose names begin with android or sqlite are kept because the
						// platform and SQLite own them.
						if (name.startsWith("android") == false && name.startsWith("sqlite") == false) { 
							database.execSQL("DROP TABLE " + name);
						}
					}
				} finally {
					cursor.close();
				}
			}
			this.onCreate(database);
		}
	}
}
