/*
 * Clears this app's local state on a background thread. The constructor starts a CleanupThread,
 * and that thread calls runCleanup. runCleanup opens a LogScope, runs performWipe, and sets
 * updateFinished in its finally block. performWipe pauses for WipeTiming.wipeDelayMillis and then
 * calls finishCleanup. finishCleanup holds a string lock while it cancels notifications, deletes
 * the app's files, databases and data directories, resets preferences, sends checkout data, waits,
 * clears all preferences and broadcasts ACTION_FINISHED_CLEANUP. Callers poll isUpdateFinished to
 * see when this is done.
 */
package com.wellelix.android.athena.mdmadmin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.LogScope;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.host.FeedbackSender;
import com.wellelix.android.athena.plugin.host.SandboxInventoryDb;

import java.io.File;

public class AdminDisabledCleanup {
	private AgentContext host;
	private Context context;
	/**
	 * False while runCleanup is running and true once its finally block ends; markUpdateFinished
	 * can also set it early.
	 */
	private boolean updateFinished = false;
	
	/**
	 * ctx must not be null, because getContext is called on it before the thread is started.
	 */
	public AdminDisabledCleanup(AgentContext ctx) {
		this.host = ctx;
		this.context = host.getContext();
		// The cleanup runs on its own thread.
        CleanupThread thread = new CleanupThread(this, "MDMDisableUpdateThread");
        thread.start();
	}
	
	public boolean isUpdateFinished() {
		return updateFinished;
	}
	
	public void markUpdateFinished() {
		updateFinished = true;
	}

	final void runCleanup() {
        LogScope logScope = null;
        
        try { 
            // Reset first so that anyone polling isUpdateFinished sees false while this run is in
            // progress.
            this.updateFinished = false;
            logScope = LogScope.open(this.context, 1, "Updater");
            performWipe();
            
        }catch(Exception e) {
            Utilities.logToHost(this.context, Log.WARN, "EXAMPLECO MDM: AdminDisabledUpdateThread", e.toString());
        }finally {
            if(logScope != null) {
                logScope.close();
            }
            // Set in finally so the flag becomes true even when performWipe throws; the exception
            // is logged above, not rethrown.
            this.updateFinished = true;
        }
    }
	
	private void performWipe() {
		Log.d("EXAMPLECO MDM: AdminDisabledUpdateThread", "performWipe() START");
		
		if(host == null) {
			Log.d("EXAMPLECO MDM: AdminDisabledUpdateThread", " Host is null");
			finishCleanup();
		}
		else {
			AbstractCallback[] modules = host.getModules();
			
			if(modules != null) {
				// For each wipe type, stop at the first module that supports it.
				String[] WipeTypes = {"touchdown wipe", "samsung wipe", "system wipe"};
				
				for(int i = 0; i < WipeTypes.length; i++) {
					try {
						for(AbstractCallback callback : modules) {
							if (callback.isSupported(WipeTypes[i])) {
								break;
							}
						}
					}
					catch(Exception e) {
						Utilities.logToHost(this.context, Log.WARN, "EXAMPLECO MDM: AdminDisabledUpdateThread", e.toString());
					}
				}
				
				// Integer division: the default 10000 ms is logged as 10 seconds, and 1500 ms
				// would be logged as 1.
				Utilities.logToHost(this.context, Log.INFO, "EXAMPLECO MDM: AdminDisabledUpdateThread", "Wiping in " + WipeTiming.wipeDelayMillis / 1000 + " seconds");
				
				// Object.wait(0) waits until notified and a negative timeout throws, so the wait
				// only runs for a positive delay.
				if(WipeTiming.wipeDelayMillis > 0) {
					try {
						// wait needs this object's monitor. It returns after the delay, on a
						// notify of this instance, or on an interrupt, which is caught and logged.
						synchronized(this) {
							this.wait(WipeTiming.wipeDelayMillis);
						}
					}
					catch(Exception e) {
						Utilities.logToHost(this.context, Log.WARN, "EXAMPLECO MDM: AdminDisabledUpdateThread", e.toString());
					}
				}
				
				finishCleanup();
			}
			else {
				// With no modules the cleanup still runs, only without the delay.
				finishCleanup();
			}
		}		
	}
	private void finishCleanup() {

		Log.d("EXAMPLECO MDM: AdminDisabledUpdateThread", "cleanupDone() START");
		
		// Every use of this literal yields the same interned String object, so any code that
		// synchronizes on it is excluded for this whole block, including the 15-second wait.
		synchronized("AssetUpdaterLock".intern()) { 
			// Serialized with the asset updater.

			Log.d("EXAMPLECO MDM: AdminDisabledUpdateThread", "cleanup starting");

            // Cancel any pending notifications.
			NotificationManager manager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancelAll();

			Utilities.removePendingPackages(this.context);
			
			// Clear the local file system.
			deleteRecursively(this.context.getFilesDir(), true);
			// getDatabasePath("a") gives a path inside the databases directory, and its parent is
			// that directory, so the whole database directory is removed.
			deleteRecursively(this.context.getDatabasePath("a").getParentFile(), true);
			deleteRecursively(Utilities.getAppDataDir(this.context).getParentFile(), true);
			AgentPrefs.setEnrolledFromAda(this.context, false);
			AgentPrefs.setCustomerName(this.context, null);
			SandboxInventoryDb.getInstance(this.context).deleteAll();
			
			
			try {
				// Runs before clearPrefs further down, because the feedback URL read next still
				// comes from AgentPrefs.
				String encodedData = FeedbackSender.buildCheckOutData();
				
		        Log.d("EXAMPLECO MDM: AdminDisabledUpdateThread", "CheckoutData:" + encodedData + "\nFeedbackurl:" + AgentPrefs.getFeedbackUrl(this.context));
		        // A null encoding gives a null body; getBytes can throw
		        // UnsupportedEncodingException, which the catch below logs.
		        FeedbackSender t = new FeedbackSender("AdminDisabledUpdateThread", host, AgentPrefs.getFeedbackUrl(this.context), (encodedData != null)?encodedData.getBytes("US-ASCII"):null);
	            t.start();
		    } catch(Exception ex) {
		    	Log.d("EXAMPLECO MDM: AdminDisabledUpdateThread", "Exception in processing checkout:" + ex.getMessage());
		    	ex.printStackTrace();
		    }

			try {
				synchronized(this) {
					Log.d("EXAMPLECO MDM: AdminDisabledUpdateThread", "Initiating wait of 15sec to process checkout command.");
					// Gives the FeedbackSender thread started above up to 15 s before the
					// preferences it may rely on are cleared.
					this.wait(15 * 1000);
				}
			} catch(Exception ex) {
				Log.d("EXAMPLECO MDM: AdminDisabledUpdateThread", "Exception while waiting to process checkout:" + ex.getMessage());
			}	
			
			AgentPrefs.clearPrefs(this.context);
			
	    	Log.d("EXAMPLECO MDM: AdminDisabledUpdateThread", "FINISHED CLEANUP broadcast sent.");
			// Announce that the cleanup has finished.
			this.context.sendBroadcast(new Intent("com.wellelix.android.athena.ACTION_FINISHED_CLEANUP"));
		}
	}
    
	/**
	 * Children are deleted first because File.delete fails on a non-empty directory. The boolean
	 * result of delete is ignored, and an exception only ends the branch where it occurred.
	 */
	private void deleteRecursively(File file, boolean logErrors) {
		try {
			if (file != null && file.exists()) {
				if(file.isDirectory() == true) {
					File[] childList = file.listFiles();				
					for(File child : childList) {
						deleteRecursively(child, logErrors);
					}
				}				
				file.delete();
			}
		}
		catch (Exception e) {
			Utilities.logToHost(this.context, Log.WARN, "EXAMPLECO MDM: AdminDisabledUpdateThread", e.toString());
		}
	}	
}
