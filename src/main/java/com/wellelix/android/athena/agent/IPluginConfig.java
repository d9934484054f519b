package com.wellelix.android.athena.agent;

/**
 * Key/value settings a plugin reads: a value by key, and the keys matching a wildcard filter.
 */
public interface IPluginConfig {
	String getValue(String key);
	String[] getValues(String filter);
}
