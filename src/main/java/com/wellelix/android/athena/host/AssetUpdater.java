package com.wellelix.android.athena.host;

import android.content.Context;
import android.util.Log;

import com.wellelix.android.athena.agent.Utilities;

import java.io.File;
import java.util.Date;

/**
 * AssetUpdater replaces the assets/ directory with a pending assets.new/ directory.
 */
class AssetUpdater {

  /**
   * Replaces the assets directory with assets.new if an update is pending.
   * 
   * @param ctx Application context.
   * @return Returns true if asset update performed.
   */
  public static boolean updateAssets(Context ctx) {
    // A null context fails fast here, before any directory is touched or the lock is taken.
    if (ctx == null) {
      throw new NullPointerException();
    }

    // Where the assets and assets.new directories are located.
    File   internalFilesDir  = ctx.getFilesDir();
    // Both directories share one parent, so the move below is a rename within a single directory.
    File   assetsDir         = new File(internalFilesDir, "assets");
    File   newAssetsDir      = new File(internalFilesDir, "assets.new");
    
    // Serialize asset updates across callers.
    synchronized ("AssetUpdaterLock".intern()) {
      // Abort if no assets.new directory exists.
      if (newAssetsDir.exists()) {
        Log.d("SYMANTEC MDM: AssetUpdater", "Asset update found, re-creating assets");
      } else {
        Log.d("SYMANTEC MDM: AssetUpdater", "Asset update NOT found.");
        // With no pending update the existing assets stay as they are and no properties are
        // written.
        return false;
      }
  
      // Perform asset update.
      try {
        // Delete the old assets directory and all files.
        if (!deleteRecursively(assetsDir)) {
          Log.d("SYMANTEC MDM: AssetUpdater", "Error updating assets - old assets not deleted");
          return false;
        }

        // Move the assets.new directory to assets.
        if (!moveFile(newAssetsDir, assetsDir)) {
          Log.d("SYMANTEC MDM: AssetUpdater", "Error updating assets - assets.new not moved");
          return false;
        }

        // Record the enrollment time and the agent version.
        HostDatabase   db = HostDatabase.getInstance(ctx);
        // Written under the lock, so the timestamp and version describe the assets just moved in.
        db.setProperty("enroll_success", Utilities.formatIso8601(new Date()));
        db.setProperty("enroll_version", Utilities.getVersionName(ctx));
      } catch (Exception e) {
        Log.d("SYMANTEC MDM: AssetUpdater", "Error updating assets - " + e);
        // Any exception, including from the database writes, makes the whole update report false.
        return false;
      }
    }

    // Successfully ran through an asset update.
    return true;
  }

  /**
   * Deletes a directory or file.
   * 
   * @param f To delete.
   * @return True if deleted.
   */
  private static boolean deleteRecursively(File f) {
    // A missing file counts as deleted, so an install with no assets directory yet still proceeds.
    if (f == null) {
      throw new NullPointerException();
    } else if (!f.exists()) {
      return true;
    } else {
      if (f.isDirectory()) {
        // Children go first because File.delete fails on a non-empty directory; a surviving child
        // makes the delete below return false.
        for (File sub : f.listFiles()) {
          deleteRecursively(sub);
        }
      }
      return f.delete();
    }
  }

  /**
   * Moves a directory or file.
   * 
   * @param f  To move.
   * @param to Move to.
   * @return True if moved.
   */
  private static boolean moveFile(File f, File to) {
    if (f == null || to == null) {
      throw new NullPointerException();
    }
    // File.renameTo signals failure by returning false rather than throwing.
    return f.renameTo(to);
  }
}
