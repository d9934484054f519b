package com.wellelix.android.athena.plugin.installer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This class interacts with the installer database definition.
 *
 * This database uses the following tables:
 *
 * 'properties' (name, value) : contains all installer properties.
 * 'downloads' (name, version, revision, location, is_optional, download_time, download_result) : download status of each package
 * 'removals' (name, version, is_installed, removal_time) : removal status of each package
 */
class InstallerDatabase
{
	/**
	 * Process-wide singleton, created on first use by getInstance.
	 */
	private static final int	firstVersion	= 20160913;

	// Holds the singleton instance
	private static InstallerDatabase instance = null;

	private SQLiteDatabase database = null;
	private DatabaseHelper helper = null;

	/**
	 * Constructs the installer database layer with simple defaults
	 */
	private InstallerDatabase(Context app)
	{
		if (app == null)
			throw new NullPointerException();

		// Holds the application context so that the single instance does not keep an activity
		// alive.
		app = app.getApplicationContext();
		this.helper = new DatabaseHelper(app);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		private final String	tag	= "MDMInstallerDatabase";

		public DatabaseHelper(Context context)
		{
			super(context, "installer.db", null, firstVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE properties (name TEXT PRIMARY KEY, value TEXT)");
			db.execSQL("CREATE TABLE downloads (name TEXT PRIMARY KEY, version INTEGER, revision INTEGER, location TEXT, is_optional INTEGER, download_time INTEGER, download_result TEXT)");
			db.execSQL("CREATE TABLE removals (name TEXT PRIMARY KEY, version TEXT, is_installed INTEGER, removal_time INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.d(tag, "Dropping and recreating all tables for app upgrade. oldVersion=" + oldVersion + " newVersion=" + newVersion);

			// drop all tables and recreate them
			Cursor cursor = db.rawQuery("select NAME from sqlite_master WHERE type = 'table'", null);
			try
			{
				while (cursor.moveToNext())
				{
					String name = cursor.getString(0);
					// Tables SQLite and Android create for themselves, such as android_metadata,
					// are left in place.
					if (!name.startsWith("android") && !name.startsWith("sqlite"))
						db.execSQL("DROP TABLE " + name);
				}
			}
			finally
			{
				cursor.close();
			}

			// After the drop, the schema is rebuilt from the same statements as a fresh install.
			onCreate(db);
		}
	}

	/**
	 * Executes the specified SQL statement without a result set
	 */
	public synchronized void execute(String sql, Object... args)
	{
		// Failures are only logged, so the caller cannot tell whether the statement ran.
		try
		{
			this.database = this.helper.getWritableDatabase();
			this.database.execSQL(sql, args);
		}
		catch (Exception ex)
		{
			Log.d("EXAMPLECORP MDM: MDMInstallerDatabase",ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Executes the specified SQL query and obtains the result
	 */
	public synchronized Cursor query(String sql)
	{
		Cursor cursor = null;

		try
		{
			this.database = this.helper.getWritableDatabase();
			cursor = this.database.rawQuery(sql, null);
		}
		catch (Exception ex)
		{
			Log.d("EXAMPLECORP MDM: MDMInstallerDatabase",ex.getMessage());
			ex.printStackTrace();
		}

		return cursor;
	}

	/**
	 * Executes the specified SQL query with arguments and obtains the result
	 */
	public synchronized Cursor queryWithArgs(String sql, String... selectionArgs)
	{
		Cursor cursor = null;

		try
		{
			this.database = this.helper.getWritableDatabase();
			cursor = this.database.rawQuery(sql, selectionArgs);
		}
		catch (Exception ex)
		{
			Log.d("EXAMPLECORP MDM: MDMInstallerDatabase",ex.getMessage());
			ex.printStackTrace();
		}

		return cursor;
	}

	/**
	 * Obtains the specified package's removal time
	 */
	public synchronized long getRemovalTime(String name)
	{
		// 0 means no row was found or the query failed.
		long removalTime = 0L;
		Cursor cursor = this.queryWithArgs("SELECT removal_time FROM removals WHERE name = ?", name);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToNext())
					removalTime = cursor.getLong(0);
			}
			finally
			{
				cursor.close();
			}
		}

		return removalTime;
	}

	/**
	 * Obtains the specified removed package's version
	 */
	public synchronized String getRemovedVersion(String name)
	{
		// "0" is returned when there is no row or the query fails. The value is read as text
		// because the removals version column is TEXT.
		String removedVersion = "0";
		Cursor cursor = this.queryWithArgs("SELECT version FROM removals WHERE name = ?", name);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToNext())
					removedVersion = cursor.getString(0);
			}
			finally
			{
				cursor.close();
			}
		}

		return removedVersion;
	}

	/**
	 * Obtains an instance of the database layer
	 */
	public static synchronized InstallerDatabase getInstance(Context app)
	{
		if (instance == null)
			instance = new InstallerDatabase(app);

		return instance;
	}
}
