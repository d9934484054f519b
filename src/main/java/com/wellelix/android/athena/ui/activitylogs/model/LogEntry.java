/*
 * Turns an ItemProvider.Item into display strings for one activity-log row. The item's id is
 * formatted as "yyyy-MM-dd HH:mm:ss" and its kind becomes a level name. Its title becomes the tag
 * and its link the message.
 */
package com.wellelix.android.athena.ui.activitylogs.model;

import android.util.Log;

import com.wellelix.android.athena.agent.ItemProvider;

import java.text.SimpleDateFormat;

public class LogEntry {

	private String timestamp = null;
	private String level = null;
	private String tag = null;
	private String message = null;
	
	public LogEntry(ItemProvider.Item item) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		timestamp = sdf.format(item.getId());
		switch(item.getKind()) {
			case Log.DEBUG:
				level = "Debug";		
				break;
			case Log.ERROR:
				level = "Error";		
				break;
			// Log.INFO is shown as "Notice", not "Info".
			case Log.INFO:
				level = "Notice";		
				break;
			case Log.WARN:
				level = "Warning";		
				break;
			default:
				// Any kind outside the four mapped Log constants, such as Log.VERBOSE, is shown as
				// its raw number.
				level = Integer.toString(item.getKind());
		}
		tag = item.getTitle();
		message = item.getLink();
	}
	
	public String getTimestamp() {
		return timestamp;
	}
	
	public String getLevel() {
		return level;
	}
	
	public String getTag() {
		return tag;
	}
	
	public String getMessage() {
		return message;
	}
}
