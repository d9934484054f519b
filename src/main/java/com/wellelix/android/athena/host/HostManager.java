package com.wellelix.android.athena.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.AgentConfig;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.ChunkedOutputStream;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.ConfigProvider;
import com.wellelix.android.athena.agent.FileDataProtector;
import com.wellelix.android.athena.agent.HttpRequest;
import com.wellelix.android.athena.agent.HttpResponse;
import com.wellelix.android.athena.agent.LimitedInputStream;
import com.wellelix.android.athena.agent.PackageMatcher;
import com.wellelix.android.athena.agent.ResultDecoder;
import com.wellelix.android.athena.agent.SoapException;
import com.wellelix.android.athena.agent.SoapFault;
import com.wellelix.android.athena.agent.SoapRequest;
import com.wellelix.android.athena.agent.SoapResponse;
import com.wellelix.android.athena.agent.TemplateEngine;
import com.wellelix.android.athena.agent.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * The host engine (its broadcasts are named HostEngine): loads the configuration and the plug-ins
 * it lists, runs push and the web-console tunnel, and is the plug-ins' AgentContext.
 */
public class HostManager implements AgentContext
{
	private static final String ACTION_PREFIX = "com.wellelix.android.athena.host.HostEngine.";
	private static final String TAG = "HostEngine";

	private static HostManager instance = null;

	final Object lock = new Object();
	volatile Thread thread = null;

	private final Context context;
	private final EventReceiver receiver;
	private volatile HostConfig config = null;
	private volatile AbstractCallback[] modules = new AbstractCallback[0];
	private volatile C2dmWorker push = null;
	private volatile HostTunnel tunnel = null;
	private volatile boolean active = false;

	HostManager(Context context)
	{
		this.context = context.getApplicationContext();
		this.receiver = new EventReceiver(this);
		synchronized (HostManager.class) { instance = this; }
	}

	/** The running engine, or null while the host service is not running. */
	static synchronized HostManager getInstance(Context context)
	{
		return instance;
	}

	/** (Re)starts the engine thread; hard for a service start, soft for a refresh. */
	void start(boolean hard)
	{
		HostDatabase database = HostDatabase.getInstance(context);
		database.setProperty(hard ? "start_hard" : "start_soft", Utilities.formatIso8601(new Date()));
		database.setProperty("start_type", hard ? "hard" : "soft");
		synchronized (lock) {
			stopThread();
			thread = new HostManagerThread(this, "HostEngine");
			thread.start();
		}
	}

	/** Stops the engine and forgets this instance. */
	void stop()
	{
		synchronized (lock) { stopThread(); }
		try { context.unregisterReceiver(receiver); } catch (Exception ignored) { }
		synchronized (HostManager.class) { if (instance == this) instance = null; }
	}

	private void stopThread()
	{
		Thread old = thread;
		thread = null;
		if (old == null) return;
		old.interrupt();
		while (old.isAlive()) {
			try { old.join(); } catch (InterruptedException ignored) { }
		}
	}

	final void runLoop()
	{
		List<AbstractCallback> loaded = new ArrayList<AbstractCallback>();
		try {
			config = new HostConfig(context);
			HttpConnector.getInstance(context).refresh();
			for (HostConfig.Plugin plugin : config.getPlugins()) {
				try {
					AbstractCallback module = (AbstractCallback) Class.forName(plugin.getCode()).newInstance();
					module.onEvent(plugin.getName(), this);
					loaded.add(module);
				} catch (Throwable e) {
					log(Log.ERROR, "Plugin " + plugin.getCode() + " not loaded: " + e);
				}
			}
			modules = loaded.toArray(new AbstractCallback[loaded.size()]);
			for (AbstractCallback module : modules) {
				try { module.onStart(); } catch (Exception e) { log(Log.ERROR, "Plugin start: " + e); }
			}
			push = new C2dmWorker(this, config);
			if (config.getTunnel().getServerHost() != null) {
				tunnel = new HostTunnel(this, config.getTunnel());
			}
			active = true;
			log(Log.INFO, "Host started with " + modules.length + " plugin(s)");
			broadcastUpdate();
			// runs until stopThread replaces this thread: a wait in the steps above may have swallowed
			// its interrupt
			while (thread == Thread.currentThread()) Thread.sleep(Long.MAX_VALUE);
		} catch (InterruptedException e) {
			// stopped
		} catch (Exception e) {
			log(Log.ERROR, "Host failed: " + e);
		} finally {
			active = false;
			if (tunnel != null) tunnel.stop();
			tunnel = null;
			if (push != null) push.stop();
			push = null;
			for (AbstractCallback module : modules) {
				try { module.onStop(); } catch (Exception e) { log(Log.ERROR, "Plugin stop: " + e); }
			}
			modules = new AbstractCallback[0];
			broadcastUpdate();
		}
	}

	/** Sends the host's state as ACTION_UPDATE. */
	void broadcastUpdate()
	{
		HostConfig current = config;
		C2dmWorker worker = push;
		HostTunnel link = tunnel;
		List<Integer> codes = new ArrayList<Integer>();
		for (AbstractCallback module : modules) {
			int[] moduleCodes = module.getCodes();
			if (moduleCodes != null) for (int code : moduleCodes) codes.add(code);
		}
		int[] actions = new int[codes.size()];
		for (int i = 0; i < actions.length; i++) actions[i] = codes.get(i);

		Intent update = new Intent(ACTION_PREFIX + "ACTION_UPDATE");
		update.putExtra("host_active", active);
		update.putExtra("push_enabled", active && current != null
			&& current.getOption().getSenderEmail().length() > 0
			&& current.getOption().getRegisterUrl().length() > 0);
		update.putExtra("push_active", worker != null && worker.isRegistered());
		update.putExtra("tunnel_enabled", link != null);
		update.putExtra("tunnel_active", link != null && link.isConnected());
		update.putExtra("plugin_actions", actions);
		context.sendBroadcast(update, context.getPackageName() + ".permission.BROADCAST");
	}

	/** Answers one web-console request: checks its Basic authorization, then finds its plug-in. */
	void handleRequest(HttpRequest request, InputStream in, OutputStream out) throws IOException
	{
		String path = Utilities.getPathFromUrl(request.getResource());
		String authorization = request.getHeader("Authorization");
		String[] credentials = Utilities.parseBasicAuth(authorization);
		int level = (authorization == null) ? 0 : (credentials == null) ? -1 : lookupCode(credentials[0], credentials[1]);
		if (!isAllowed(path, level)) {
			HttpResponse response = new HttpResponse();
			response.setProtocol("HTTP/1.0");
			response.setStatus(401);
			response.setMessage(HttpResponse.statusText(401));
			response.addHeader("WWW-Authenticate", "Basic realm=\"" + Utilities.getAppName(context) + "\"");
			response.addHeader("Content-Length", "0");
			response.write(out);
			return;
		}
		int length = Utilities.parseIntOrDefault(request.getHeader("Content-Length"), 0);
		InputStream body = new LimitedInputStream(in, Math.max(length, 0));
		for (AbstractCallback module : modules) {
			if (module.canHandleOperation(request)) {
				module.handleOperation(request, body, out);
				return;
			}
		}
		writeInt(out, 404);
	}

	private void log(int level, String message)
	{
		HostLogger.getInstance(context).update(level, TAG, message);
	}

	private static void writeResponse(OutputStream out, int status, String type, String encoding, ChunkedOutputStream body)
		throws IOException
	{
		HttpResponse response = new HttpResponse();
		response.setProtocol("HTTP/1.0");
		response.setStatus(status);
		response.setMessage(HttpResponse.statusText(status));
		if (type != null) response.addHeader("Content-Type", type);
		if (encoding != null) response.addHeader("Content-Encoding", encoding);
		response.addHeader("Content-Length", Integer.toString(body.getSize()));
		response.write(out);
		body.writeTo(out);
		out.flush();
	}

	// Implementation: AgentContext

	@Override
	public Context getContext() { return context; }

	@Override
	public AbstractCallback[] getModules() { return modules; }

	@Override
	public AgentConfig getAgentConfig() { return HostLogger.getInstance(context); }

	@Override
	public ConfigProvider getResponse() { return config; }

	@Override
	public URLConnection openConnection(String urlSpec) throws IOException
	{
		return HttpConnector.getInstance(context).openConnection(urlSpec);
	}

	@Override
	public InputStream openAsset(String path)
	{
		return FileDataProtector.getInstance(context).openAssetStream(path);
	}

	/** True when level reaches every host_level whose token matches cap. */
	@Override
	public boolean isAllowed(String cap, int level)
	{
		int required = 0;
		HostConfig current = config;
		if (current != null) {
			for (HostConfig.LevelConfig entry : current.getLevels()) {
				if (PackageMatcher.matches(cap, entry.getToken())) required = Math.max(required, entry.getLevel());
			}
		}
		return level >= required;
	}

	/** The level of the host_user with this name and password, or -1. */
	@Override
	public int lookupCode(String key, String code)
	{
		HostConfig current = config;
		if (current != null) {
			for (HostConfig.UserConfig user : current.getUsers()) {
				if (user.getName().equals(key) && Utilities.verifyPasswordHash(user.getPassword(), code)) return user.getLevel();
			}
		}
		return -1;
	}

	@Override
	public void transfer(HttpRequest request, InputStream commandData, OutputStream out, ResultDecoder decoder)
		throws IOException
	{
		SoapRequest call = new SoapRequest();
		SoapResponse reply = new SoapResponse();
		int status = 200;
		try {
			call.readFrom(commandData);
			CommandResults result = new CommandResults();
			Object value = decoder.decode(call);
			// void.class is what plug-ins return for a call without a result value
			if (value != void.class) result.add(value, "");
			reply.setMethodName(call.getMethodName());
			reply.setNamespace(call.getNamespace());
			reply.setResult(result);
		} catch (SoapException e) {
			SoapFault fault = new SoapFault();
			fault.setFaultCode("env:Server");
			fault.setFaultString(e.getMessage());
			reply.setFault(fault);
			status = 500;
		}
		ChunkedOutputStream body = new ChunkedOutputStream();
		try {
			reply.writeTo(body);
		} catch (SoapException e) {
			throw new IOException(e.getMessage());
		}
		writeResponse(out, status, "text/xml; charset=utf-8", null, body);
	}

	@Override
	public void writeInt(OutputStream out, int i) throws IOException
	{
		writeResponse(out, i, null, null, new ChunkedOutputStream());
	}

	@Override
	public void writeString(OutputStream out, String s) throws IOException
	{
		ChunkedOutputStream body = new ChunkedOutputStream();
		body.write(s.getBytes("UTF-8"));
		writeResponse(out, 200, "text/plain; charset=utf-8", null, body);
	}

	/** Renders the asset template entryName over results; encoding "gzip" compresses it. */
	@Override
	public void writeEntry(OutputStream out, String entryName, CommandResults results, String item) throws IOException
	{
		InputStream template = openAsset(entryName);
		if (template == null) {
			writeInt(out, 404);
			return;
		}
		byte[] source;
		try {
			source = Utilities.readLimited(template, 0);
		} finally {
			template.close();
		}
		TemplateEngine engine = new TemplateEngine();
		engine.getTokenizer().setSource(new String(source, "UTF-8"));
		engine.setScope(results);
		ChunkedOutputStream body = new ChunkedOutputStream();
		OutputStream target = "gzip".equals(item) ? new GZIPOutputStream(body) : body;
		OutputStreamWriter writer = new OutputStreamWriter(target, "UTF-8");
		engine.render(writer);
		writer.close();
		writeResponse(out, 200, entryName.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8",
			"gzip".equals(item) ? "gzip" : null, body);
	}

	/**
	 * Answers ACTION_QUERY with ACTION_UPDATE, hands ACTION_PLUGIN's id to the modules holding that
	 * code, and refreshes the engine when the network comes back.
	 */
	static class EventReceiver extends BroadcastReceiver
	{
		final HostManager manager;
		Handler handler = null;

		EventReceiver(HostManager manager)
		{
			this.manager = manager;
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_PREFIX + "ACTION_QUERY");
			filter.addAction(ACTION_PREFIX + "ACTION_PLUGIN");
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			manager.context.registerReceiver(this, filter, manager.context.getPackageName() + ".permission.BROADCAST", null);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ((ACTION_PREFIX + "ACTION_QUERY").equals(action)) {
				manager.broadcastUpdate();
			} else if ((ACTION_PREFIX + "ACTION_PLUGIN").equals(action)) {
				int id = intent.getIntExtra("id", 0);
				for (AbstractCallback module : manager.modules) {
					int[] codes = module.getCodes();
					if (codes == null) continue;
					for (int code : codes) {
						if (code == id) { module.isEnabled(id); break; }
					}
				}
			} else if (!isInitialStickyBroadcast()
					&& !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				synchronized (manager.lock) {
					if (handler == null) {
						handler = new Handler();
						handler.postDelayed(new RefreshRunnable(this), 5000L);
					}
				}
			}
		}
	}
}
