/*
 * Checks wildcard matching against whole names: * matches any run of characters, ? matches exactly
 * one, and the pattern must cover the name from start to end.
 */
package com.wellelix.android.athena.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PackageMatcherTest {

	@Test
	public void wildcardsMatchWholeNames() {
		assertTrue(PackageMatcher.matches("plugin_host_code", "plugin_*_code"));
		assertTrue(PackageMatcher.matches("com.example.app1", "com.example.app?"));
		assertTrue(PackageMatcher.matches("anything", "*"));
		assertFalse(PackageMatcher.matches("com.example.app12", "com.example.app?"));
		assertFalse(PackageMatcher.matches("xcom.example", "com.*"));
	}
}
