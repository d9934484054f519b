/*
 * Stores the Wi-Fi networks the management service added in a single SQLite table named
 * wifipayloads, keyed by the network id the device returned. One process-wide instance, opened on
 * the application context, serves all callers, and its instance methods synchronize on that
 * instance. getConfigurations turns rows back into WifiConfiguration objects holding only the id,
 * BSSID and SSID, which is all the removal step needs. A schema version change drops every user
 * table and recreates this one, so stored entries do not survive an upgrade.
 */
package com.wellelix.android.athena.plugin.system;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WifiHelper 
{   
    private static final String TAG = WifiHelper.class.getSimpleName();
    /**
     * Created lazily by getInstance; the context from the first call decides the database
     * location.
     */
    private static WifiHelper instance = null;
    private SQLiteDatabase database = null;
    
    private WifiHelper(Context context)
    {
        if(context == null)
        {
            throw new NullPointerException();
        }
        
        // Uses the application context so the long-lived singleton does not hold on to the
        // caller's context.
        context = context.getApplicationContext();
        
        this.database = new DatabaseHelper(context).getWritableDatabase();
    }
    
    public synchronized void execute(String sql) 
    {
        this.database.execSQL(sql);
    }
    
    public synchronized void execute(String sql, Object ... parameters) 
    {
        this.database.execSQL(sql, parameters);
    }
    
    /**
     * Returned cursors must be closed by the caller, as getConfigurations and getStatus do in
     * their finally blocks.
     */
    public synchronized Cursor rawQuery(String sql) 
    {
        return this.database.rawQuery(sql, null);
    }
    
    public synchronized Cursor rawQuery(String sql, String ... parameters) 
    {
        return this.database.rawQuery(sql, parameters);
    }
    
    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    public synchronized static WifiHelper getInstance(Context context)
    {
        if(WifiHelper.instance == null)
        {    
            WifiHelper.instance = new WifiHelper(context);
        }
        
        return WifiHelper.instance;
    }
    
    public synchronized List<WifiConfiguration> getConfigurations()
    {
        List<WifiConfiguration> configs = new ArrayList<WifiConfiguration>();
        
        Cursor cursor = rawQuery("SELECT * FROM wifipayloads");
        
        try
        {
            while(cursor.moveToNext())
            {
                try
                {
                    WifiConfiguration config = new WifiConfiguration();
                    // Column indexes follow the CREATE TABLE order: network_id, bssid, ssid; a row
                    // that fails to read is logged and skipped.
                    config.networkId = cursor.getInt(0); 
                    config.BSSID = cursor.getString(1);
                    config.SSID = cursor.getString(2);
                    
                    configs.add(config);
                }
                catch(Exception exception)  
                {
                    Log.d(TAG,"Error encountered retrieving the WiFi properties: " + exception.getMessage());
                }
            }
        }
        finally
        {
            cursor.close();
        }
        
        return configs;
    }
    
    /**
     * Returns the status of the first row whose ssid matches, or "" when there is none or reading
     * fails.
     */
    public synchronized String getStatus(String ssiD)
    {
        Cursor cursor = rawQuery("SELECT status FROM wifipayloads where ssid = ?", ssiD);
        
        String status = null;
        
        if (cursor != null) 
        {
            try 
            {
                if (cursor.moveToNext()) 
                {
                    status = cursor.getString(0);
                }
            } 
            catch(Exception exception)  
            {
                Log.d(TAG,"Error encountered retrieving the WiFi properties: " + exception.getMessage());
            }
            finally
            {
                cursor.close();
            }
        }
        if(status==null)
        {
            status="";
        }
        
        return status;
    }
    
    public synchronized void saveEntry(int networkId, String bssid, String ssid, String status) 
    {
        // Replaces any row with the same network_id, so re-adding a network id overwrites its
        // earlier entry.
        execute("INSERT OR REPLACE INTO wifipayloads (network_id, bssid, ssid, status) VALUES (?, ?, ?, ?)", networkId, bssid, ssid, status);
    }
    
    protected synchronized void dropTable()
    {
        execute("DROP TABLE IF EXISTS wifipayloads");
    }
    
    protected synchronized void clearTable()
    {
        execute("DELETE FROM wifipayloads");
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper 
    { 
        public DatabaseHelper(Context context) 
        {
            // Raising the version number given here makes SQLiteOpenHelper call onUpgrade on
            // existing databases.
            super(context, "system.db", null, 20150113);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {  
            Log.d(TAG,"Create table wifipayloads");
            
            db.execSQL("CREATE TABLE wifipayloads (network_id INT PRIMARY KEY, bssid TEXT, ssid TEXT, status TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.d(TAG,"Upgrade db: " + db.toString());
            
            Cursor cursor = db.rawQuery("select NAME from sqlite_master WHERE type = 'table'", null);
            
            if(cursor != null)
            {
                try
                {
                    while(cursor.moveToNext())
                    {     
                        String table = cursor.getString(0); 
                        // Keeps the android_ and sqlite internal tables and drops every other
                        // table.
                        if(table.startsWith("android") == false && table.startsWith("sqlite") == false)
                        {
                            db.execSQL("DROP TABLE " + table);
                        }        
                    }
                }
                catch(Exception exception)  
                {
                    Log.d(TAG,"Error encountered retrieving the WiFi properties: " + exception.getMessage());
                }
                finally 
                {
                    cursor.close();
                }
            }
            
            // Recreates wifipayloads empty after the drop, so an upgrade discards all stored
            // entries.
            onCreate(db);
        }
    }
}
