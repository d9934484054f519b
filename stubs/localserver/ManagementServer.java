/*
 * Stand-in for the management server the app talks to (outside code): one small JDK HTTP server on
 * 127.0.0.1. It enrolls a device from the form it receives and the configuration files it is given
 * (POST /enroll), records every other POST (announce, feedback, ...), serves the files it is given
 * (GET, with Range), and is the other end of the web-console tunnel: devices connect to its tunnel
 * port, send their client info as one line, and relay() hands a raw HTTP request to such a
 * connection and returns the device's raw reply.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ManagementServer {
	private final HttpServer http;
	private final ServerSocket tunnel;
	private final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	private final Map<String, byte[]> enrollFiles = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	private final Map<String, String> protections = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private final Map<String, List<String>> posts = Collections.synchronizedMap(new LinkedHashMap<String, List<String>>());
	private final BlockingQueue<Socket> devices = new LinkedBlockingQueue<Socket>();
	private volatile String challenge = null;

	public ManagementServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.createContext("/", this::handle);
		http.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::acceptDevices, "tunnel-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public String url(String path) { return "http://127.0.0.1:" + http.getAddress().getPort() + path; }
	public int getTunnelPort() { return tunnel.getLocalPort(); }

	/** Serves data at path (GET). */
	public void putFile(String path, byte[] data) { files.put(path, data); }

	/** Hands a file to every device that enrolls (under its own name in the device's assets). */
	public void putEnrollFile(String name, byte[] data) { enrollFiles.put(name, data); }

	/** The same, to be stored protected ("DES": encrypted on the device). */
	public void putEnrollFile(String name, byte[] data, String protection) {
		enrollFiles.put(name, data);
		protections.put(name, protection);
	}

	/** Enrollment then takes only this challenge (null: any). */
	public void setChallenge(String value) { challenge = value; }

	/** The bodies posted to path, oldest first. */
	public List<String> posts(String path) {
		synchronized (posts) {
			List<String> list = posts.get(path);
			return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
		}
	}

	/** Sends a raw HTTP request to a connected device and returns its raw reply. */
	public byte[] relay(byte[] request, long timeoutMs) throws IOException, InterruptedException {
		Socket socket = devices.poll(timeoutMs, TimeUnit.MILLISECONDS);
		if (socket == null) throw new IOException("No device connected");
		try {
			socket.setSoTimeout((int) timeoutMs);
			socket.getOutputStream().write(request);
			socket.getOutputStream().flush();
			return readAll(socket.getInputStream());
		} finally {
			socket.close();
		}
	}

	public void stop() {
		http.stop(0);
		try { tunnel.close(); } catch (IOException ignored) { }
		for (Socket s : devices) { try { s.close(); } catch (IOException ignored) { } }
	}

	private void acceptDevices() {
		while (!tunnel.isClosed()) {
			try {
				Socket socket = tunnel.accept();
				InputStream in = socket.getInputStream();
				int ch;
				while ((ch = in.read()) >= 0 && ch != '\n') { } // the client info line
				devices.add(socket);
			} catch (IOException e) {
				return;
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if ("POST".equals(ex.getRequestMethod())) {
			String body = new String(readAll(ex.getRequestBody()), "UTF-8");
			synchronized (posts) {
				if (!posts.containsKey(path)) posts.put(path, new ArrayList<String>());
				posts.get(path).add(body);
			}
			if (path.equals("/enroll")) {
				send(ex, 200, "text/xml", enroll(body).getBytes("UTF-8"));
			} else {
				send(ex, 200, "text/plain", new byte[0]);
			}
			return;
		}
		byte[] data = files.get(path);
		if (data == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			int from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), data.length);
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			byte[] part = new byte[data.length - from];
			System.arraycopy(data, from, part, 0, part.length);
			send(ex, 206, "application/octet-stream", part);
		} else {
			send(ex, 200, "application/octet-stream", data);
		}
	}

	private String enroll(String form) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		if (challenge != null && !challenge.equals(fields.get("challenge"))) {
			return "<failure error=\"Invalid enrollment challenge\"/>";
		}
		StringBuilder reply = new StringBuilder("<success>");
		synchronized (enrollFiles) {
			for (Map.Entry<String, byte[]> file : enrollFiles.entrySet()) {
				String served = "/enroll/" + fields.get("device_id") + "/" + file.getKey();
				files.put(served, file.getValue());
				String protection = protections.get(file.getKey());
				reply.append("<file name=\"").append(file.getKey()).append("\" source=\"").append(url(served))
					.append(protection != null ? "\" protection=\"" + protection : "").append("\"/>");
			}
		}
		return reply.append("</success>").toString();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
