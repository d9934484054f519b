/*
 * A plug-in the tests configure, which keeps each host callback in volatile fields so that a test
 * thread sees writes made on the host's threads. onEvent has to come first: it stores the name and
 * host context and publishes the instance in the static last, and handleOperation needs both. The
 * plug-in claims code 7 and refuses to enable it, recording the code asked for. It accepts only
 * features starting with "test " and serves every resource under /test/, passing /test/soap to the
 * host's transfer with itself as decoder.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.HttpRequest;
import com.wellelix.android.athena.agent.ResultDecoder;
import com.wellelix.android.athena.agent.SoapRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A plug-in the tests configure: records what the host calls and serves /test/ pages and SOAP. */
public class TestPlugin extends AbstractCallback implements ResultDecoder {
	static volatile TestPlugin last;
	volatile String name;
	volatile AgentContext host;
	volatile boolean started, stopped;
	volatile String command;
	volatile int enabledCode;

	/**
	 * handleOperation dereferences host, so a request that arrives before this call throws a
	 * NullPointerException.
	 */
	@Override public void onEvent(String name, AgentContext host) { this.name = name; this.host = host; last = this; }
	@Override public void onStart() { started = true; }
	@Override public void onStop() { stopped = true; }
	@Override public int[] getCodes() { return new int[] { 7 }; }
	/**
	 * Always false. The code is recorded so that a test can see which code the host asked about.
	 */
	@Override public boolean isEnabled(int code) { enabledCode = code; return false; }

	@Override public boolean isSupported(String feature) {
		if (!feature.startsWith("test ")) return false;
		command = feature;
		return true;
	}

	@Override public boolean canHandleOperation(HttpRequest request) { return request.getResource().startsWith("/test/"); }

	@Override public void handleOperation(HttpRequest request, InputStream in, OutputStream out) throws IOException {
		if (request.getResource().equals("/test/soap")) {
			host.transfer(request, in, out, this);
			return;
		}
		// Every other /test/ path gets the same page: the configured name written through the
		// host's /test/index.html entry.
		CommandResults page = new CommandResults();
		page.put(name, "Name");
		host.writeEntry(out, "/test/index.html", page, null);
	}

	/**
	 * Each SOAP call gets "pong " plus the method name, so a call to Ping returns "pong Ping".
	 */
	@Override public Object decode(SoapRequest request) { return "pong " + request.getMethodName(); }
}
