/*
 * Driven by a daemon Timer that, after each pass, schedules one task for the earliest due time
 * across all operations; the task starts a CollectorThread, and runCycle, synchronized on the
 * collector, runs the pass so overlapping threads take turns. Per-operation state (last times,
 * result, retry count and the serialized pending SOAP request) lives in the operations table and
 * is read and rewritten on every pass. process() adds forced ids to the pending set, which
 * runCycle drains. stop() cancels the timer; schedule then does nothing until start() makes a new
 * one.
 */
package com.wellelix.android.athena.plugin.collector;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.PackageMatcher;
import com.wellelix.android.athena.agent.SoapRequest;
import com.wellelix.android.athena.agent.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

/**
 * Samples each configured operation's source (a module's property) at its sample interval into a
 * queue kept in collector.db, and posts the queue to the operation's SOAP server at its upload
 * interval, retrying failed uploads. process() samples and uploads the named operations at once.
 */
class Collector
{
	private static final String TAG = "EXAMPLECORP MDM: Collector";

	private final AgentContext host;
	private final CollectorConfig config;
	private final Context context;
	private final SampleStore store;
	/**
	 * Ids forced by process(); guarded by its own lock because process() runs outside the
	 * collector's monitor.
	 */
	private final Set<String> pending = new HashSet<String>();
	private Timer timer = null;

	Collector(AgentContext host, CollectorConfig config)
	{
		this.host = host;
		this.config = config;
		this.context = host.getContext();
		this.store = SampleStore.getInstance(context);
	}

	synchronized void start()
	{
		// Stopping first drops any old timer and its pending task, so only one schedule chain
		// exists.
		stop();
		timer = new Timer("Collector", true);
		// The first pass runs at once.
		schedule(0);
	}

	synchronized void stop()
	{
		if (timer != null) timer.cancel();
		timer = null;
	}

	void reset()
	{
		// Clears all stored times and queued requests; operations then look never sampled and
		// never uploaded.
		store.execute("DELETE FROM operations");
	}

	/** Marks the operations matching the space-separated ids (globs) due now and runs a cycle. */
	void process(String operations)
	{
		synchronized (pending)
		{
			for (String token : Utilities.splitArgs(operations))
			{
				for (CollectorConfig.Operation operation : config.getOperations())
				{
					// A token can match several operations, and an operation matched twice is
					// stored once in the set.
					if (PackageMatcher.matches(operation.getOperationId(), token)) pending.add(operation.getOperationId());
				}
			}
		}
		// The cycle runs on a new thread even when the timer is stopped, though it then schedules
		// nothing further.
		new CollectorThread(this, "Collector").start();
	}

	private synchronized void schedule(long delay)
	{
		if (timer == null) return;
		// Overdue times give negative delays, clamped to zero so the task runs at once.
		timer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				new CollectorThread(Collector.this, "Collector").start();
			}
		}, Math.max(delay, 0));
	}

	/** One pass over the operations; then the next pass is scheduled for the earliest due time. */
	synchronized void runCycle()
	{
		long next = Long.MAX_VALUE;
		for (CollectorConfig.Operation operation : config.getOperations())
		{
			boolean forced;
			synchronized (pending) { forced = pending.remove(operation.getOperationId()); }
			try
			{
				// One operation's failure is logged and skipped; it then adds nothing to the next
				// due time.
				next = Math.min(next, runOperation(operation, forced));
			}
			catch (Exception e)
			{
				Utilities.logToHost(context, Log.ERROR, TAG, operation.getOperationId() + ": " + e);
			}
		}
		// When every operation returns Long.MAX_VALUE, no further pass is scheduled until
		// process() or start().
		if (next != Long.MAX_VALUE) schedule(next - System.currentTimeMillis());
	}

	/** Samples and uploads the operation when due; returns when it is next due. */
	private long runOperation(CollectorConfig.Operation operation, boolean forced) throws Exception
	{
		String id = operation.getOperationId();
		long lastSample = 0, lastAttempt = 0, lastSuccess = 0;
		int attempts = 0;
		String result = "";
		byte[] queued = null;
		Cursor cursor = store.queryWithArgs("SELECT last_sample_time, last_upload_attempt, last_upload_result, "
			+ "last_upload_success, upload_retry_attempts, queued_request FROM operations WHERE operation_id = ?", id);
		try
		{
			// With no row yet, all times stay 0, so a positive sample interval is already due.
			if (cursor.moveToFirst())
			{
				lastSample = cursor.getLong(0);
				lastAttempt = cursor.getLong(1);
				result = cursor.getString(2);
				lastSuccess = cursor.getLong(3);
				attempts = cursor.getInt(4);
				queued = cursor.getBlob(5);
			}
		}
		finally
		{
			cursor.close();
		}

		long now = System.currentTimeMillis();
		// A sample interval of 0 or less turns off timed sampling; only process() then adds
		// samples.
		if (forced || (operation.getSampleInterval() > 0 && now - lastSample >= operation.getSampleInterval()))
		{
			queued = enqueue(operation, queued, sample(operation));
			lastSample = now;
		}
		// Uploads need something queued; forced runs ignore the due time.
		if (queued != null && (forced || now >= uploadDue(operation, lastAttempt, attempts)))
		{
			lastAttempt = now;
			result = upload(operation, queued);
			// Success clears the queue and the retry count; any other result keeps the request and
			// counts one more attempt.
			if (result.equals("OK"))
			{
				queued = null;
				attempts = 0;
				lastSuccess = now;
			}
			else
			{
				attempts++;
			}
		}
		// The row is written back on every pass, whether or not anything was sampled or sent.
		store.executeWithArgs("INSERT OR REPLACE INTO operations (operation_id, last_sample_time, last_upload_attempt, "
			+ "last_upload_result, last_upload_success, upload_retry_attempts, queued_request) VALUES (?, ?, ?, ?, ?, ?, ?)",
			id, lastSample, lastAttempt, result, lastSuccess, attempts, queued);

		long due = Long.MAX_VALUE;
		// The next due time is the sooner of the next sample and the next upload; with neither,
		// Long.MAX_VALUE.
		if (operation.getSampleInterval() > 0) due = lastSample + operation.getSampleInterval();
		if (queued != null) due = Math.min(due, uploadDue(operation, lastAttempt, attempts));
		return due;
	}

	/** The next upload: after the retry delay while retries are left, else after the upload interval. */
	private static long uploadDue(CollectorConfig.Operation operation, long lastAttempt, int attempts)
	{
		// With a retry count of 3, attempts 1 to 3 wait the retry delay; attempt 0 and attempts
		// from 4 on wait the full upload interval.
		boolean retry = attempts > 0 && attempts <= operation.getUploadRetryCount();
		return lastAttempt + (retry ? operation.getUploadRetryDelay() : operation.getUploadInterval());
	}

	/** One sample: the configured headers, the time, the device and the source module's property. */
	private CommandResults sample(CollectorConfig.Operation operation)
	{
		CommandResults item = new CommandResults();
		item.add(new Date(), "SampleTime");
		item.add(config.getValue("_device_id"), "DeviceID");
		Object data = null;
		String errorType = "";
		String errorText = "";
		try
		{
			for (AbstractCallback module : host.getModules())
			{
				// A module matches by name ignoring case or by exact version string; the first
				// match is used.
				if (operation.getSampleSource().equalsIgnoreCase(module.getName())
					|| operation.getSampleSource().equals(module.getVersion()))
				{
					data = module.getProperty(operation.getSampleParams());
					break;
				}
			}
			// No matching module, or a null property, is reported as NoData with the source and
			// params.
			if (data == null)
			{
				errorType = "NoData";
				errorText = operation.getSampleSource() + " " + operation.getSampleParams();
			}
		}
		catch (Exception e)
		{
			// A thrown exception becomes the error type and message instead of failing the sample.
			errorType = e.getClass().getSimpleName();
			errorText = String.valueOf(e.getMessage());
		}
		item.add(errorType, "ErrorType");
		item.add(errorText, "ErrorText");
		item.add(data, "SampleData");
		// Configured headers are appended after the fixed fields.
		for (CollectorConfig.Header header : config.getHeaders())
		{
			item.add(header.getValue(), header.getName());
		}
		return item;
	}

	/** Adds the sample to the queued request, dropping the oldest beyond the queue size. */
	private byte[] enqueue(CollectorConfig.Operation operation, byte[] queued, CommandResults item) throws Exception
	{
		SoapRequest request = new SoapRequest();
		CommandResults array = new CommandResults();
		if (queued != null)
		{
			// The old request is parsed back to recover its array; anything else under that name
			// starts a new array.
			request.readFrom(new ByteArrayInputStream(queued));
			Object old = request.getParams().get(operation.getSoapArrayName());
			if (old instanceof CommandResults) array = (CommandResults) old;
		}
		// After appending, the oldest samples drop from the front: with a queue size of 3 and 3
		// already queued, the new one makes 4 and index 0 is removed. A size below 1 still keeps
		// the new sample.
		array.add(item, operation.getSoapArrayType());
		while (array.size() > Math.max(operation.getUploadQueueSize(), 1)) array.removeAt(0);
		CommandResults params = new CommandResults();
		params.add(array, operation.getSoapArrayName());
		request.setNamespace(operation.getSoapNamespace());
		request.setMethodName(operation.getSoapMethod());
		request.setParams(params);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		request.writeTo(buffer);
		return buffer.toByteArray();
	}

	/** Posts the queued request to the operation's server; "OK" or the failure. */
	private String upload(CollectorConfig.Operation operation, byte[] body)
	{
		try
		{
			URLConnection connection = host.openConnection(operation.getSoapServer());
			HttpURLConnection http = (HttpURLConnection) connection;
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			http.setRequestProperty("SOAPAction", "\"" + operation.getSoapAction() + "\"");
			boolean gzip = operation.getSoapCompression().equals("gzip");
			if (gzip) http.setRequestProperty("Content-Encoding", "gzip");
			OutputStream out = http.getOutputStream();
			// With gzip, the body goes through a wrapper whose close also finishes the compressed
			// stream.
			if (gzip) out = new GZIPOutputStream(out);
			out.write(body);
			out.close();
			int status = http.getResponseCode();
			http.disconnect();
			// Only status 200 counts as success; the result text is what getStatus later reports.
			return (status == 200) ? "OK" : ("HTTP " + status);
		}
		catch (Exception e)
		{
			Utilities.logToHost(context, Log.WARN, TAG, "Upload " + operation.getOperationId() + ": " + e);
			// Failures return the exception text, which runOperation stores and counts as a failed
			// attempt.
			return e.toString();
		}
	}

	CommandResults getStatus()
	{
		CommandResults status = new CommandResults();
		status.add(new Date(), "LocalTime");
		status.add(Long.valueOf(new File(store.getDatabasePath()).length()), "StoreSize");
		CommandResults entries = new CommandResults();
		for (CollectorConfig.Operation operation : config.getOperations())
		{
			CommandResults entry = new CommandResults();
			entry.add(operation.getOperationId(), "OperationID");
			entry.add(Long.valueOf(operation.getSampleInterval()), "SampleInterval");
			entry.add(Long.valueOf(operation.getUploadInterval()), "UploadInterval");
			// Zero times when the operation has no row, shown as the epoch date.
			long[] times = new long[3];
			String result = "";
			Cursor cursor = store.queryWithArgs("SELECT last_sample_time, last_upload_attempt, last_upload_success, "
				+ "last_upload_result FROM operations WHERE operation_id = ?", operation.getOperationId());
			try
			{
				if (cursor.moveToFirst())
				{
					for (int i = 0; i < 3; i++) times[i] = cursor.getLong(i);
					result = cursor.getString(3);
				}
			}
			finally
			{
				cursor.close();
			}
			entry.add(new Date(times[0]), "LastSampleTime");
			entry.add(new Date(times[1]), "LastUploadAttempt");
			entry.add(result, "LastUploadResult");
			entry.add(new Date(times[2]), "LastUploadSuccess");
			entries.add(entry, "Operation");
		}
		status.add(entries, "Operations");
		return status;
	}
}
