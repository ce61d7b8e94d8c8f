/*
 * Adapts the platform's default SSLSocketFactory to HttpClient's LayeredSocketFactory interface.
 * getNewHttpClient registers it for https on port 443, beside plain sockets for http on port 80,
 * in a thread-safe connection manager. HttpClient calls createSocket, then connectSocket to bind
 * and connect using the timeouts in its params, and uses the layered createSocket to wrap a socket
 * that is already open.
 */
package com.torderio.android.chat.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory of the SDK's HttpClient: the platform's default SSL sockets (default trust).
 */
public class MySSLSocketFactory implements LayeredSocketFactory {

	private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	/**
	 * An HttpClient for http and https, with the given parameters (timeouts).
	 */
	public static HttpClient getNewHttpClient(HttpParams params) {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", new MySSLSocketFactory(), 443));

		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {
		// HttpClient may pass in a socket it got from createSocket; when it passes null, one is
		// made here.
		Socket sslSocket = socket != null ? socket : createSocket();
		// Binds only when a local address or a positive port is asked for; a negative port becomes
		// 0, which lets the system choose.
		if (localAddress != null || localPort > 0)
			sslSocket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));

		// Both the connect timeout and the read timeout come from params; per java.net.Socket, 0
		// means no limit.
		sslSocket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return sslSocket;
	}

	@Override
	public boolean isSecure(Socket socket) {
		return socket instanceof SSLSocket;
	}
}
