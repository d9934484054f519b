package com.wellelix.android.athena.plugin.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.host.PluginHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemPluginTest {
	private PluginHost host;

	@After
	public void tearDown() {
		if (host != null) host.stop();
	}

	/** Runs the host with the system plug-in and a WPA-PSK network for each space-separated id, named as its id, plus the first network's extra keys by suffix. */
	private void startWithNetworks(String ids, String... extraKeyValues) throws Exception {
		String list = "plugin_system_android_wifi_network";
		List<String> keys = new ArrayList<>(Arrays.asList("host_plugin", "system", "host_plugin_system_code", SystemPlugin.class.getName(), list, ids));
		String[] each = ids.split(" ");
		for (String id : each) {
			String net = list + "_" + id;
			keys.addAll(Arrays.asList(net + "_ssid", id, net + "_presharedkey", "secret123",
				net + "_is_ssid_hidden", "false", net + "_networkid", "-1", net + "_priority", "1", net + "_status", "2",
				net + "_weptxkeyindex", "0", net + "_allowedkeymanagement", "1"));
		}
		for (int i = 0; i < extraKeyValues.length; i += 2) {
			keys.add(list + "_" + each[0] + extraKeyValues[i]);
			keys.add(extraKeyValues[i + 1]);
		}
		host = new PluginHost(keys.toArray(new String[0]));
	}

	@Test
	public void configuredNetworksAreAddedAndWipedAndBluetoothNameAsksForACollection() throws Exception {
		startWithNetworks("office", "_eap", "-1", "_phase2", "0");
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> added = wifi.getConfiguredNetworks();
		assertEquals(1, added.size());
		assertEquals("\"office\"", added.get(0).SSID);
		assertEquals("\"secret123\"", added.get(0).preSharedKey);

		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		boolean asked = false;
		for (Intent sent : PluginHost.broadcasts(host.app)) {
			asked |= sent.getAction().endsWith("HostEngine.ACTION_PLUGIN")
				&& sent.getIntExtra("id", 0) == AppResources.StringIds.collector_action_process;
		}
		assertTrue(asked);

		host.push("system wipe");
		PluginHost.await(() -> wifi.getConfiguredNetworks().isEmpty());
	}

	@Test
	public void networkWithoutEapValuesIsAddedWithoutEap() throws Exception {
		startWithNetworks("home");
		List<WifiConfiguration> added = ((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
		assertEquals(1, added.size());
		assertEquals(WifiEnterpriseConfig.Eap.NONE, added.get(0).enterpriseConfig.getEapMethod());
	}

	@Test
	public void networkWithAnUnreadableTokenIsSkippedAndTheNextIsStillAdded() throws Exception {
		startWithNetworks("guest home", "_allowedprotocols", "1\t2");
		List<WifiConfiguration> added = ((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
		assertEquals(1, added.size());
		assertEquals("\"home\"", added.get(0).SSID);
	}
}
