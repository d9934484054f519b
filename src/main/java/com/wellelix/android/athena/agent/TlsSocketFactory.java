package com.wellelix.android.athena.agent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory and enables every TLS protocol the platform supports on each socket.
 */
public class TlsSocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory delegate;

	public TlsSocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	private Socket enableTls(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) socket;
			java.util.List<String> tls = new java.util.ArrayList<String>();
			for (String p : ssl.getSupportedProtocols())
				if (p.startsWith("TLS")) tls.add(p);
			ssl.setEnabledProtocols(tls.toArray(new String[tls.size()]));
		}
		return socket;
	}

	@Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
	@Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

	@Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableTls(delegate.createSocket(s, host, port, autoClose));
	}
	@Override public Socket createSocket() throws IOException {
		return enableTls(delegate.createSocket());
	}
	@Override public Socket createSocket(String host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}
	@Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
		return enableTls(delegate.createSocket(host, port, local, localPort));
	}
	@Override public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}
	@Override public Socket createSocket(InetAddress address, int port, InetAddress local, int localPort) throws IOException {
		return enableTls(delegate.createSocket(address, port, local, localPort));
	}
}
