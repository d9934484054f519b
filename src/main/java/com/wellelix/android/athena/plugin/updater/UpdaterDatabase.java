package com.wellelix.android.athena.plugin.updater;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.wellelix.android.athena.agent.Utilities;

/**
 * Singleton class for accessing the database.
 */
/* package */ class UpdaterDatabase {

    /** The current singleton instance. */
    private static UpdaterDatabase instance = null;

    /** The helper used to create the database. */
    private UpdaterDatabaseHelper helper = null;

    /** The database instance. */
    private SQLiteDatabase database = null;

    /**
     * Creates a new instance.
     *
     * @param context the application context
     */
    private UpdaterDatabase(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }

        // Only the application context is passed to the helper, so the singleton never keeps a
        // shorter-lived context.
        context = context.getApplicationContext();
        helper = new UpdaterDatabaseHelper(context);
    }

    /**
     * Executes a SQL command on the database.
     *
     * @param command the command to execute
     * @param parameters the parameter values
     */
    public synchronized void execute(String command, Object... parameters) {
        // Errors are logged and swallowed, so callers cannot tell that a write failed.
        try {
            database = helper.getWritableDatabase();
            database.execSQL(command, parameters);
        } catch (Exception ex) {
            Log.d("EXAMPLE MDM: UpdaterDatabase", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Executes a SQL query against the database and returns the result.
     *
     * @param command the SQL command to execute
     * @param parameters the parameter values
     * @return the resulting cursor
     */
    public synchronized Cursor query(String command, String... parameters) {
        // Returns null on failure; on success the caller owns the cursor and must close it.
        Cursor cursor = null;
        try {
            database = helper.getWritableDatabase();
            cursor = database.rawQuery(command, parameters);
        } catch (Exception ex) {
            Log.d("EXAMPLE MDM: UpdaterDatabase", ex.getMessage());
            ex.printStackTrace();
        }

        return cursor;
    }

    /**
     * Returns the named property from the persistent store.
     *
     * @param name the property name
     * @return the property value, or an empty string if it is not set or the
     *         name is invalid
     */
    public synchronized String getProperty(String name) {
        String value = null;

        // A null or empty name skips the query and yields "".
        if (name != null && name.length() > 0) {
            Cursor cursor = query("SELECT value FROM properties WHERE name = ?", name);
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        value = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        // A missing row, a null column and a failed query all read as "".
        return value != null ? value : "";
    }

    /**
     * Stores a property value in a persistent store.
     *
     * @param name the property name
     * @param value the property value
     */
    public synchronized void setProperty(String name, String value) {
        // While Utilities.unmanaging is true nothing is written or deleted, so stored properties stay
        // as they are.
        if (Utilities.unmanaging) {
            Log.d("EXAMPLE MDM: UpdaterDatabase",
                    "Device Admin disabled, property " + name + " not being set as agent will be unmanaged.");
            return;
        }
        
        if (name != null && name.length() > 0) {
            // A null value deletes the row. INSERT OR REPLACE works because name is the primary
            // key.
            if (value != null) {
                execute("INSERT OR REPLACE INTO properties (name, value) VALUES (?, ?)", name, value);
            } else {
                execute("DELETE FROM properties WHERE name = ?", name);
            }
        }
    }

    /**
     * Returns the singleton instance of this class, creating it if it doesn't
     * exist.
     *
     * @param context the application context
     * @return the singleton instance of this class
     */
    public synchronized static UpdaterDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new UpdaterDatabase(context);
        }

        return instance;
    }

    /**
     * Implements a database creation helper class.
     */
    private static class UpdaterDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Creates a new instance.
         *
         * @param context the application context
         */
        public UpdaterDatabaseHelper(Context context) {
            // Changing this version number triggers onUpgrade, which drops every stored property,
            // including the last poll time.
            super(context, "updater.db", null, 20111121);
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
            // Drops every user table whatever the versions, then recreates the schema. Names
            // starting with "android" or "sqlite" are skipped, which keeps android_metadata and
            // SQLite's internal tables.
            final Cursor cursor = database.rawQuery("select NAME from sqlite_master WHERE type = 'table'", null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        final String tableName = cursor.getString(0);
                        if (tableName.startsWith("android") || tableName.startsWith("sqlite")) {
                            continue;
                        }

                        database.execSQL("DROP TABLE " + tableName);
                    }
                } finally {
                    cursor.close();
                }
            }

            onCreate(database);
        }
    }

}
