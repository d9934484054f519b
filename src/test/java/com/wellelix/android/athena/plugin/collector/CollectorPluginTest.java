/*
 * Tests the collector plug-in with one operation, "log", which samples the host plug-in's /host/
 * module and uploads batches as SOAP RecordSamples. A successful run must post samples carrying
 * the configured Site header to the mock server and record "OK". ResetSampleStore must zero the
 * last-success time. When the upload fails, the samples must stay in the operations table's queued
 * request, so a second sampling makes the queue grow to two.
 */
package com.wellelix.android.athena.plugin.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.host.PluginHost;
import com.wellelix.android.athena.plugin.host.HostPlugin;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectorPluginTest {
	private PluginHost host;

	@After
	public void tearDown() {
		if (host != null) host.stop();
	}

	/**
	 * Configures both the host and collector plug-ins. The log operation uses "LogEvents 5", a
	 * sample interval of 0, an upload interval of 3600, a queue size of 5 and 2 retries 60 apart,
	 * plus the SOAP action, method, namespace, array names and no compression. The header
	 * site/Site/HQ becomes <Site>HQ</Site> in each sample.
	 */
	private void startHost(String uploadUrl) throws Exception {
		String op = "plugin_collector_operation_log";
		host = new PluginHost("host_plugin", "host collector", "host_plugin_host_code", HostPlugin.class.getName(),
			"host_plugin_collector_code", CollectorPlugin.class.getName(),
			"plugin_collector_header", "site", "plugin_collector_header_site_name", "Site", "plugin_collector_header_site_value", "HQ",
			"plugin_collector_operation", "log", op + "_operation_id", "log", op + "_sample_source", "/host/",
			op + "_sample_params", "LogEvents 5", op + "_sample_interval", "0", op + "_upload_interval", "3600",
			op + "_upload_queue_size", "5", op + "_upload_retry_count", "2", op + "_upload_retry_delay", "60",
			op + "_soap_server", uploadUrl,
			op + "_soap_action", "urn:Inventory#RecordSamples", op + "_soap_method", "RecordSamples",
			op + "_soap_namespace", "urn:Inventory", op + "_soap_array_name", "Samples", op + "_soap_array_type", "Sample",
			op + "_soap_compression", "none");
	}

	private CommandResults status() {
		// Status holds a list of operations, and the only configured one, log, is first.
		CommandResults status = (CommandResults) host.module(CollectorPlugin.class).getProperty("CollectorStatus");
		return (CommandResults) ((CommandResults) status.get("Operations")).get(0);
	}

	@Test
	public void processCommandSamplesAModuleAndUploadsToTheOperationsServer() throws Exception {
		// "@server/collect" names the host's mock server, whose posts to /collect are read below.
		startHost("@server/collect");
		host.push("collector process log CMDID:7");
		PluginHost.await(() -> !host.server.posts("/collect").isEmpty());
		String upload = host.server.posts("/collect").get(0);
		assertTrue(upload, upload.contains("<RecordSamples xmlns=\"urn:Inventory\"><Samples><Sample><SampleTime>"));
		assertTrue(upload, upload.contains("Host started") && upload.contains("<Site>HQ</Site>"));
		PluginHost.await(() -> "OK".equals(status().get("LastUploadResult")));

		String page = host.get("/collector/");
		assertTrue(page, page.startsWith("HTTP/1.0 200") && page.contains("<td>log</td>"));
		String reset = host.soap("/collector/soap/", "urn:Collector", "ResetSampleStore", "");
		assertTrue(reset, reset.startsWith("HTTP/1.0 200"));
		// After the reset, the last-success time is back at the epoch, 0 ms.
		assertEquals(0L, ((Date) status().get("LastUploadSuccess")).getTime());
	}

	@Test
	public void failedUploadKeepsTheSamplesQueuedForTheRetry() throws Exception {
		// An address the upload cannot reach, so it ends with an exception recorded in
		// LastUploadResult.
		startHost("http://127.0.0.1:1/collect");
		host.push("collector process log");
		PluginHost.await(() -> ((String) status().get("LastUploadResult")).contains("Exception"));
		assertEquals(1, queuedSamples());
		// Starts another collection round. Because the failed batch is kept, the queue has to
		// reach two samples, not be replaced by one.
		Utilities.sendCollectorBroadcast(host.app);
		PluginHost.await(() -> queuedSamples() == 2);
		assertEquals(0L, ((Date) status().get("LastUploadSuccess")).getTime());
	}

	private int queuedSamples() throws Exception {
		Cursor row = SampleStore.getInstance(host.app).queryWithArgs("SELECT queued_request FROM operations WHERE operation_id = ?", "log");
		try {
			// Counts "<Sample>" occurrences by splitting with limit -1, so trailing empty pieces
			// are kept. For example, "a<Sample>b<Sample>" splits into 3 pieces, giving 2. No row
			// gives 0.
			return row.moveToFirst() ? new String(row.getBlob(0), "UTF-8").split("<Sample>", -1).length - 1 : 0;
		} finally {
			// Closed in finally, so the cursor is released even when reading the blob throws.
			row.close();
		}
	}
}
