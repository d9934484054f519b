package com.wellelix.android.athena.agent;

/**
 * The host's settings as plugins see them. getValue/matchKeys are the contract; the other names
 * are the same two calls as the callers spell them.
 */
public interface ConfigProvider extends IPluginConfig {
	String getValue(String key);
	String[] matchKeys(String filter);

	default String[] getValues(String filter) { return matchKeys(filter); }
	default String getSetting(String key) { return getValue(key); }
	default String[] getSettingArray(String filter) { return matchKeys(filter); }
	default String getString(String key) { return getValue(key); }
	default String[] getStringArray(String filter) { return matchKeys(filter); }
	default String getProperty(String key) { return getValue(key); }
}
