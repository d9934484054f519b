package com.wellelix.android.athena.agent;

/**
 * A setting that is missing or can't be parsed.
 */
public class ConfigException extends RuntimeException {
	public ConfigException(String message) { super(message); }
	public ConfigException(Throwable cause) { super(cause); }
}
