/*
 * Keeps one process-wide holder for a SQLite helper over HostPlugin.db, whose schema is a single
 * name/value properties table. getInstance creates the holder on its first call under the class
 * lock; later calls return that holder and ignore their context.
 */
package com.wellelix.android.athena.plugin.host;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class HostPluginDatabase {

    private static HostPluginDatabase instance = null;
    private SQLiteDatabase database = null;
    private DatabaseHelper helper = null;
    
    public static synchronized HostPluginDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new HostPluginDatabase(context);
        }
        return instance;
    }
    
    private HostPluginDatabase(Context context) {
        if (context == null) throw new NullPointerException();
        // Only the application context is kept, so the long-lived singleton does not hold on to
        // the caller's activity or service context.
        Context appContext = context.getApplicationContext();
        helper = new DatabaseHelper(appContext);
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        public DatabaseHelper(Context context) {
            super(context, "HostPlugin.db", null, 20120831);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE properties (name TEXT PRIMARY KEY, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
           // On any version change, every table whose name does not start with android or sqlite
           // is dropped and properties is recreated empty, so stored values do not survive an
           // upgrade.
           Cursor cursor = null;
           try {
               cursor = db.rawQuery("select NAME from sqlite_master WHERE type = 'table'", null);
               if (cursor != null) {
                   while (cursor.moveToNext()) {
                       String tableName = cursor.getString(0);
                       // Don't remove the non-user tables
                       if (!tableName.startsWith("android")
                               && !tableName.startsWith("sqlite")) {
                           String dropStmt = "DROP TABLE " + tableName;
                           db.execSQL(dropStmt);
                       }
                   }
               }
           } finally {
               if (cursor != null) {
                   cursor.close();
               }
           }
           onCreate(db);
        }
    }
}
