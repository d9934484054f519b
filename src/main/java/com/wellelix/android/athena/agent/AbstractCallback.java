/*
 * Base class for agent callbacks in which every hook has a neutral default: accessors return null,
 * predicates return false, and the event, start, stop and handler methods do nothing. A subclass
 * overrides only the hooks it needs. Each query is paired with a handler: canHandleAction with
 * handleAction, canHandleOperation with handleOperation, and getCodes with isEnabled. Overriding a
 * handler alone leaves its query answering false, so both halves of a pair must be overridden
 * together.
 */
package com.wellelix.android.athena.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This abstract class will be implemented by all Callbacks.
 */
public abstract class AbstractCallback {

	/**
	 * getName - This method provides the plugin name.
	 * 
	 * @return The name, or null by default.
	 */
	public String getName() {
		// Returns null unless a subclass overrides it, so a callback that wants a name must supply
		// its own getName.
		return (null);
	}

	/**
	 * getVersion - This method provides the plugin version.
	 * 
	 * @return The version, or null by default.
	 */
	public String getVersion() {
		// Null here as well; a subclass reports a version only by overriding this method.
		return (null);
	}

	/**
	 * getCodes - This method returns an array of event codes used by the
	 * callback. Return null if none.
	 * 
	 * @return The numeric codes handled by the callback.
	 */
	public int[] getCodes() {
		// Default has no codes
		return (null);
	}

	/**
	 * onEvent - this method is called when an event occurs for which this
	 * callback has registered.
	 * 
	 * @param name
	 *            The callback name for the event.
	 * @param context
	 *            The context for the event.
	 */
	public void onEvent(String name, AgentContext context) {
	}

	/**
	 * onStart - this method is called when the agent starts if the callback has
	 * registered.
	 * 
	 */
	public void onStart() {
	}

	/**
	 * onStop - this method is called when the agent stops if the callback has
	 * registered.
	 * 
	 */
	public void onStop() {
	}

	/**
	 * isEnabled - This method is called to determine if an event code is
	 * enabled.
	 * 
	 * @param code
	 *            The event code.
	 * @return true if the event should be posted.
	 */
	public boolean isEnabled(int code) {
		// By default no events are enabled
		return (false);
	}

	/**
	 * canHandleAction - This method is called to determine if a user action is
	 * supported.
	 * 
	 * @param action
	 *            The action.
	 * @return true if the action is supported.
	 */
	public boolean canHandleAction(Action action) {
		// By default no actions are acceptable
		return (false);
	}

	/**
	 * handleAction - This method allows the callback to take action as the
	 * result of user initiated action. See canHandleAction to enable a user
	 * interface option.
	 * 
	 * @param action
	 *            The action.
	 * @param input
	 *            The binary stream input data if any.
	 * @param output
	 *            The binary stream output data if any.
	 */
	public void handleAction(Action action, InputStream input,
			OutputStream output) {
	}

	/**
	 * canHandleOperation - This method is called to determine if the process
	 * supports the specified operation.
	 * 
	 * @return True if the process will handle the operation.
	 */
	public boolean canHandleOperation(HttpRequest request) {
		// By default no this is not allowed.
		return (false);
	}

	/**
	 * handleOperation - This method is called to process an operation.
	 * 
	 * @param request
	 *            The HTTP request received.
	 * @param input
	 *            The binary stream input data if any.
	 * @param output
	 *            The binary stream output data if any.
	 */
	public void handleOperation(HttpRequest request, InputStream input,
			OutputStream output) throws IOException {
	}

	/**
	 * isSupported - Quick check to determine if a callback intends to support a
	 * particular capability.
	 * 
	 * @param feature
	 *            Requested feature to check
	 * @return True if the requested feature is supported
	 */
	public boolean isSupported(String feature) {
		// The argument is never examined, so every feature string, including null, is reported as
		// unsupported.
		return false;
	}

	/**
	 * getProperty - Returns a requested property, if it exists
	 * 
	 * @param propertyName
	 *            Requested property to return
	 * 
	 * @return The requested property, or null if the property does not exist
	 */
	public Object getProperty(String propertyName) {
		// Every name, including null, yields null here; a subclass exposes properties only by
		// overriding this method.
		return (null);
	}

}
