/*
 * Keeps an inventory of sandbox files in a SQLite table looked up by filename, each row holding
 * content, URI, password and a preserved flag. save inserts a new row or updates the one found
 * through findByFilename. getPassword and isPreserved read single fields from the first matching
 * row. Errors inside database calls are swallowed, so callers get 0, null or false instead of
 * exceptions.
 */
package com.wellelix.android.athena.plugin.host;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SandboxInventoryDb extends SQLiteOpenHelper{
	
	private static SandboxInventoryDb instance = null;
	
	//Private constructor - for singleton class
	private SandboxInventoryDb(Context context) {
		super(context, "sandboxinventory.db", null,
				1);
	}

	/*
	 * first create call
	 */
	@Override
	public void onCreate(SQLiteDatabase sqlitedatabase) {
		//CREATE DB
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append("sandboxinventory").append(" (");
        sb.append("row_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        // COLLATE NOCASE makes every filename=? lookup case-insensitive, so saving A.txt updates
        // an existing a.txt row.
        sb.append("filecontent").append(" TEXT").append(" NOT NULL").append(" COLLATE NOCASE, ");
        sb.append("uri").append(" TEXT").append(" NOT NULL").append(" COLLATE NOCASE, ");
        sb.append("filename").append(" TEXT").append(" NOT NULL").append(" COLLATE NOCASE, ");
        sb.append("password").append(" TEXT, ");
        sb.append("preserved").append(" INTEGER");
        sb.append(");");
        sqlitedatabase.execSQL(sb.toString());
	}

	/**
	 * All stored rows are lost on any version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldversion, int newversion) {
		// Drop the table and recreate it
		sqlitedatabase.execSQL("DROP TABLE IF EXISTS " + "sandboxinventory");
		onCreate(sqlitedatabase);
	}
	
	/**
	 * Creates the helper once per process from the first context passed; contexts passed on later
	 * calls are ignored.
	 */
	public static synchronized SandboxInventoryDb getInstance(Context context) {
		if (instance == null) {
			synchronized (SandboxInventoryDb.class) {
				if (instance == null) {
					instance = new SandboxInventoryDb(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Returns the new row id after an insert, or the number of rows changed after an update. It
	 * returns 0 for a null or blank filename or when the database call throws, and -1 when the
	 * insert is ignored.
	 */
	public long save(String filename, String fileContent, String fileURI, String filePassword, boolean filePreserved) {
		long result = 0;
		
		//if the filename is null or blank, return with 0(result)
		if (filename == null || filename.trim().length() <= 0)
			return result;
		
		// Strips one leading slash so /docs/a.txt and docs/a.txt share a row; a lone / is kept
		// because its trimmed length is 1.
		if(filename.trim().startsWith("/") && filename.trim().length() > 1)
		{
			filename = filename.substring(1);
		}
			
		SQLiteCursor c = findByFilename(filename);
		
		if(c != null && c.moveToFirst()) {
			//update
			try
            {
                // The cursor is needed only to test for a match, so it is closed before update
                // runs.
                c.close();
            }
            catch(Exception exception) { }
			result = update(filename, fileContent, fileURI, filePassword, filePreserved);
		}else {
			//add new record
			try
            {				
				ContentValues contentvalues = new ContentValues();
				contentvalues.put("filename", filename);
				contentvalues.put("filecontent", fileContent);
				contentvalues.put("uri", fileURI);
				contentvalues.put("password", filePassword);
				// Booleans are stored as 1 or 0, which findPreserved matches with preserved=1 and
				// isPreserved reads as greater than 0.
				contentvalues.put("preserved", (filePreserved ? 1 : 0));				
				
                result = getWritableDatabase().insertWithOnConflict("sandboxinventory", null, contentvalues, SQLiteDatabase.CONFLICT_IGNORE);
            }
            catch(Exception exception) { }
		}
		
		return result;		
	}

	public long update(String filename, String fileContent, String fileURI, String filePassword, boolean filePreserved) {
		long result = 0;
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("filecontent", fileContent);
		contentvalues.put("uri", fileURI);	
		contentvalues.put("password", filePassword);	
		contentvalues.put("preserved", (filePreserved ? 1 : 0));
		try
        {
            // Matches the filename as given, without the slash stripping that save applies;
            // returns the number of rows changed, or 0 if the call throws.
            result = getWritableDatabase().update("sandboxinventory", contentvalues, "filename=?",  new String[] {
                filename
            });
        }
        catch(Exception exception) { }
		
		return result;
	}
	
	/**
	 * Returns an open cursor, or null if the query throws; callers must close it.
	 */
	public SQLiteCursor findByFilename(String filename) {

		SQLiteCursor sqlitecursor = null;
		try
        {
			sqlitecursor = (SQLiteCursor)getReadableDatabase().query("sandboxinventory", null, "filename=?", new String[] {
					filename}, null, null, null);
        }
		catch(Exception exception) { }
		
		return sqlitecursor;
	}
	
	public SQLiteCursor findPreserved() {

		SQLiteCursor sqlitecursor = null;
		try
        {
			sqlitecursor = (SQLiteCursor)getReadableDatabase().query("sandboxinventory", null, "preserved=?", new String[] {
					"1"}, null, null, null);
        }
		catch(Exception exception) { }
		return sqlitecursor;
	}
	
	public void deleteAll() {
		try
        {
            getReadableDatabase().delete("sandboxinventory", null, null);
        }
        catch(Exception exception) { }
	}
	
	public void deleteByFilename(String filename) {
		try
        {
            getReadableDatabase().delete("sandboxinventory", "filename=?", new String[] {
                filename
            });
        }
        catch(Exception exception) { }
	}
	
	/**
	 * Returns null when no row matches, the stored password is null, or any step throws; only the
	 * first matching row is read.
	 */
	public String getPassword(String filename) {
		String password = null;
			SQLiteCursor c = null;
		try {
			c = findByFilename(filename);			
			if(c != null) {
				if(c.moveToFirst()) {
					password = c.getString(c.getColumnIndex("password"));
				}
				c.close();
			}			
		}catch(Exception e) {			
		}
		
		return password;
	}
	
	/**
	 * Returns false when no row matches or any step throws.
	 */
	public boolean isPreserved(String filename) {
		boolean preserved = false;
		SQLiteCursor c = null;
		try {
			c = findByFilename(filename);
			if(c != null) {
				if(c.moveToFirst()) {
					preserved = c.getInt(c.getColumnIndex("preserved")) > 0;  
				}
				c.close();
			}
		}catch(Exception e) {			
		}

		return preserved;
	}
	
}
