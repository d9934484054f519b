/*
 * Checks that the index plug-in's root page links each loaded module under its configured name,
 * here "Installed apps" at /apps/. The page must also show the device's Android release, read from
 * Build.VERSION.RELEASE.
 */
package com.wellelix.android.athena.plugin.index;

import static org.junit.Assert.assertTrue;

import com.wellelix.android.athena.host.PluginHost;
import com.wellelix.android.athena.plugin.apps.AppsPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexPluginTest {
	private PluginHost host;

	@After
	public void tearDown() {
		if (host != null) host.stop();
	}

	@Test
	public void rootPageListsTheDeviceAndTheLoadedModules() throws Exception {
		host = new PluginHost("host_plugin", "index apps", "host_plugin_index_code", IndexPlugin.class.getName(),
			"host_plugin_apps_code", AppsPlugin.class.getName(), "host_plugin_apps_name", "Installed apps");
		String page = host.get("/");
		assertTrue(page, page.startsWith("HTTP/1.0 200") && page.contains("<li><a href=\"/apps/\">Installed apps</a></li>"));
		assertTrue(page, page.contains("Android " + android.os.Build.VERSION.RELEASE));
	}
}
