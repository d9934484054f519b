/*
 * Keeps a fixed pool of session threads, each looping through connect, announce, serve one request
 * and close, until stop() clears the running flag. The sockets set, guarded by its own lock, is
 * the shared state: sessions add and remove their live socket, and stop() closes whatever is in it
 * to break blocked connects and reads.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.agent.HttpRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The device end of the web-console tunnel (host_tunnel_*). Each of max_sessions threads connects
 * to the server, sends the client info as one line and waits up to the idle timeout for one HTTP
 * request, which the host answers on the same connection before it is closed and opened again.
 * Failed connections are retried after the configured delays.
 */
class HostTunnel
{
	private final HostManager host;
	private final HostConfig.TunnelConfig config;
	private final List<Thread> sessions = new ArrayList<Thread>();
	private final Set<Socket> sockets = new HashSet<Socket>();
	private volatile boolean running = true;

	HostTunnel(HostManager host, HostConfig.TunnelConfig config)
	{
		this.host = host;
		this.config = config;
		for (int i = 0; i < config.getMaxSessions(); i++) {
			Thread session = new Thread(this::session, "Tunnel-" + i);
			sessions.add(session);
			session.start();
		}
	}

	boolean isConnected()
	{
		synchronized (sockets) {
			for (Socket socket : sockets) if (socket.isConnected()) return true;
		}
		return false;
	}

	void stop()
	{
		// Clearing the flag first means a session that has not yet registered its next socket
		// returns instead of adding one after the closing sweep.
		running = false;
		synchronized (sockets) {
			for (Socket socket : sockets) { try { socket.close(); } catch (IOException ignored) { } }
		}
		for (Thread session : sessions) {
			session.interrupt();
			try { session.join(); } catch (InterruptedException ignored) { }
		}
	}

	private void session()
	{
		int failures = 0;
		while (running) {
			Socket socket = new Socket();
			try {
				// Registering under the lock and rechecking running makes each socket either
				// visible to stop()'s sweep or never opened.
				synchronized (sockets) { if (running) sockets.add(socket); else return; }
				socket.connect(new InetSocketAddress(config.getServerHost(), config.getServerPort()), 30 * 1000);
				OutputStream out = new BufferedOutputStream(socket.getOutputStream());
				out.write((config.getClientInfo() + "\r\n").getBytes("UTF-8"));
				out.flush();
				// The failure count resets only once a connection is made and the client line is
				// sent.
				failures = 0;
				// The idle timeout covers waiting for a request; once one is parsed, the active
				// timeout governs the reply.
				socket.setSoTimeout(config.getIdleTimeout());
				InputStream in = new BufferedInputStream(socket.getInputStream());
				HttpRequest request = new HttpRequest();
				request.parse(in);
				socket.setSoTimeout(config.getActiveTimeout());
				host.handleRequest(request, in, out);
				out.flush();
			} catch (SocketTimeoutException idle) {
				// no request within the idle timeout: connect again
			} catch (IOException e) {
				int[] delays = config.getRetryDelays();
				try {
					// Post-increment picks the delay, capped at the last entry: with delays of
					// 1000, 5000 and 30000 ms, failures 0, 1, and then 2 or more sleep 1000, 5000
					// and 30000.
					if (running) Thread.sleep(delays[Math.min(failures++, delays.length - 1)]);
				} catch (InterruptedException stopped) {
					return;
				}
			} finally {
				synchronized (sockets) { sockets.remove(socket); }
				try { socket.close(); } catch (IOException ignored) { }
			}
		}
	}
}
