package com.wellelix.android.athena.agent;

/**
 * The host's log: its entries as items, and log(level, source, message), which is update().
 */
public interface AgentConfig extends ItemProvider {
	default void log(int level, String source, String message) { update(level, source, message); }
}
