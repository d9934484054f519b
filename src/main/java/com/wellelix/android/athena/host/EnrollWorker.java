package com.wellelix.android.athena.host;

import android.content.Context;
import android.content.Intent;

import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.FileDataProtector;
import com.wellelix.android.athena.agent.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Enrolls the device on its own thread: posts the settings' options with the challenge and the
 * device's values to the enrollment URL (settings.getPath()), stages the files of a success answer
 * and restarts the host. The listener gets a copy of the settings whose name is null on success,
 * else the error text (empty: nothing to show) with the failure's prompts as the options.
 */
public class EnrollWorker extends Thread
{
	public interface EnrollListener
	{
		void onEnrolled(EnrollWorker worker, HostSettings settings);
	}

	private final Context context;
	private final HostSettings settings;
	private final EnrollListener listener;
	private volatile boolean cancelled = false;

	private EnrollWorker(Context context, HostSettings settings, EnrollListener listener)
	{
		super("Enroll");
		this.context = context.getApplicationContext();
		this.settings = new HostSettings(settings);
		this.listener = listener;
	}

	public static EnrollWorker create(Context context, HostSettings settings, EnrollListener listener)
	{
		EnrollWorker worker = new EnrollWorker(context, settings, listener);
		worker.start();
		return worker;
	}

	/** The listener is not called after this. */
	public void cancel()
	{
		cancelled = true;
		interrupt();
	}

	@Override
	public void run()
	{
		HostSettings result = new HostSettings(settings);
		try {
			result.setName(enroll(result));
		} catch (Exception e) {
			result.setName(e.getMessage() != null ? e.getMessage() : e.toString());
		}
		if (!cancelled && listener != null) listener.onEnrolled(this, result);
	}

	private String enroll(HostSettings result) throws IOException
	{
		String url = (settings.getPath() != null) ? settings.getPath().trim() : "";
		if (settings.isEnabled() && !url.startsWith("https:")) throw new IOException("HTTPS required: " + url);
		if (settings.isReadOnly() && url.startsWith("https:")) url = "https.naive:" + url.substring(6);

		StringBuilder form = new StringBuilder();
		for (HostSettings.Option option : settings.getItems()) {
			if (option.getName().length() > 0) append(form, option.getName(), option.getValue());
		}
		append(form, "challenge", AgentPrefs.getChallenge(context));
		append(form, "device_id", Utilities.getDeviceId(context));
		append(form, "device_model", Utilities.getModel());
		append(form, "device_version", Utilities.getOsRelease());
		append(form, "app_package", Utilities.getPackageName(context));
		append(form, "app_version", Utilities.getVersionName(context));
		byte[] body = form.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) HttpConnector.getInstance(context).openConnection(url);
		ResponseParser reply;
		try {
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(60 * 1000);
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(body.length);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(conn.getResponseCode() + " " + conn.getResponseMessage());
			}
			reply = new ResponseParser(conn.getInputStream());
		} finally {
			conn.disconnect();
		}

		ResponseParser.FailureResponse failure = reply.getFailure();
		if (failure != null) {
			if (failure.getTarget().length() > 0) result.setPath(failure.getTarget());
			result.getItems().clear();
			for (ResponseParser.FailureResponse.Prompt prompt : failure.getPrompts()) {
				HostSettings.Option option = new HostSettings.Option();
				option.setName(prompt.getName());
				option.setText(prompt.getLabel());
				option.setHint(prompt.getHint());
				option.setKind(prompt.getType());
				option.setValue(prompt.getValue());
				result.getItems().add(option);
			}
			return failure.getError();
		}

		// stage the files in assets.new, then swap them in and restart the host
		File staged = new File(context.getFilesDir(), "assets.new");
		File[] old = staged.listFiles();
		if (old != null) for (File file : old) file.delete();
		staged.mkdirs();
		for (ResponseParser.SuccessResponse.FileEntry entry : reply.getSuccess().getFiles()) {
			byte[] data = (entry.getData() != null) ? entry.getData() : download(entry.getSource());
			boolean des = entry.getProtection().equalsIgnoreCase("DES");
			File file = new File(staged, des ? entry.getName() + ".des" : entry.getName());
			OutputStream out = new FileOutputStream(file);
			if (des) out = FileDataProtector.getInstance(context).openEncryptingStream(out, file.getName());
			try {
				out.write(data);
			} finally {
				out.close();
			}
		}
		if (cancelled) throw new IOException("Cancelled");
		AssetUpdater.updateAssets(context);
		Intent service = new Intent(context, HostService.class);
		context.stopService(service);
		context.startService(service);
		return null;
	}

	private byte[] download(String source) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) HttpConnector.getInstance(context).openConnection(source);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(conn.getResponseCode() + " " + source);
			}
			return Utilities.readLimited(conn.getInputStream(), 0);
		} finally {
			conn.disconnect();
		}
	}

	private static void append(StringBuilder form, String name, String value)
	{
		if (form.length() > 0) form.append('&');
		form.append(Utilities.urlEncode(name)).append('=').append(Utilities.urlEncode(value != null ? value : ""));
	}
}
