/*
 * Holds one shared, mutable record of the command being handled. report(args, type) starts the
 * record, and the error and package methods fill it in. report(args, type) calls reset() first, so
 * a new command drops the previous one's message, status and package list. Callers may write the
 * public fields directly. getInstance() must run before commandSubType or status are read, so that
 * the alias fields are folded in and cleared.
 */
package com.wellelix.android.athena.agent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of the command being handled, which the feedback sends back to the server.
 * Status: 0 queued, 1 success, 2 failed, 3 delivered. Callers also write the sub-command as
 * action, actionName, lastAction or reason and the status as state or actionCode; getInstance()
 * folds those into commandSubType and status.
 */
public class ActionReporter {

	public enum ErrorCode {
		APPS_LIST_EMPTY, COLLECTOR_PROCESSLIST_EMPTY, LOCK_FAILURE, PASSCODE_RESET_EMPTY,
		PASSCODE_RESET_FAILURE, PASSCODE_RESET_NON_CONFORMING, PLUGIN_NOT_INITIALIZED,
		REBOOT_FAILURE, RENEW_IDENTITY_FAILURE, SET_PERMISSION_GRANT_STATE_FAILURE, WIPE_FAILURE;

		public String getCode() { return name(); }
	}

	/**
	 * Created eagerly, so every caller gets and mutates this one object.
	 */
	private static final ActionReporter instance = new ActionReporter();

	public String commandId, commandType, commandSubType, message;
	public ErrorCode messageCode;
	public int status;
	public String action, actionName, lastAction, reason;
	public Integer state, actionCode;
	private JSONArray items;

	public static synchronized ActionReporter getInstance() {
		ActionReporter r = instance;
		// Later aliases win: if both action and reason are set, commandSubType becomes reason.
		for (String s : new String[] { r.action, r.actionName, r.lastAction, r.reason })
			if (s != null) r.commandSubType = s;
		if (r.state != null) r.status = r.state;
		// actionCode wins over state when both are set.
		if (r.actionCode != null) r.status = r.actionCode;
		r.action = r.actionName = r.lastAction = r.reason = null;
		r.state = r.actionCode = null;
		return r;
	}

	public synchronized void reset() {
		commandId = commandType = commandSubType = message = null;
		action = actionName = lastAction = reason = null;
		state = actionCode = null;
		messageCode = null;
		status = 0;
		items = null;
	}

	public void flush() { reset(); }

	/** Records a command: args[0] is its type word, args[1] the sub-command, "CMDID:n" its id. */
	public synchronized void report(String[] args, String type) {
		reset();
		commandType = type;
		if (args.length > 1) commandSubType = args[1];
		for (String arg : args)
			if (arg != null && arg.trim().startsWith("CMDID:")) commandId = arg.trim().substring(6);
	}

	public void recordCommand(String[] args, String type) { report(args, type); }

	public synchronized void report(ErrorCode code, String text) {
		messageCode = code;
		message = text;
		status = 2;
	}

	public void reportError(ErrorCode code, String text) { report(code, text); }
	public void reportCode(ErrorCode code, String text) { report(code, text); }

	public synchronized void reportError(String text) {
		message = text;
		status = 2;
	}

	/** One package's result, code as status (4: not installed). */
	public synchronized void reportPackage(String pkg, int code, String text) {
		try {
			JSONObject item = new JSONObject();
			item.put("PackageName", pkg);
			// Every code other than 1, 3 and 4, including 0 and 2, is written as FAILED.
			item.put("Status", code == 1 ? "SUCCESS" : code == 3 ? "DELIVERED" : code == 4 ? "NOT_INSTALLED" : "FAILED");
			if (text != null) item.put("Message", text);
			if (items == null) items = new JSONArray();
			items.put(item);
		} catch (JSONException e) {
		}
	}

	public synchronized JSONArray getItems() { return items; }
}
