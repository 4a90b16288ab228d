/*
 * Test harness that runs servlets in an embedded Jetty and sends requests to it with the JDK HTTP
 * client. Callers mount servlets, then start, then call get or post, and close to stop the server;
 * mount and start return this so setup chains.
 */
package org.evdevia.util.http;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import jakarta.servlet.Servlet;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * An embedded Jetty on a free loopback port, and an HTTP client for it.
 */
public final class JettyServer implements AutoCloseable {
	/**
	 * Port 0 lets the system pick a free port; get and post read the bound port from the first
	 * connector on each call, so it is known only after start.
	 */
	private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
	private final ServletContextHandler context = new ServletContextHandler("/");
	private final HttpClient client = HttpClient.newHttpClient();

	public JettyServer() {
		server.setHandler(context);
	}

	public JettyServer mount(String pathSpec, Servlet servlet, Map<String, String> initParameters) {
		final ServletHolder holder = new ServletHolder(servlet);
		holder.setInitParameters(initParameters);
		context.addServlet(holder, pathSpec);
		return this;
	}

	public JettyServer start() throws Exception {
		server.start();
		return this;
	}

	public HttpResponse<byte[]> get(String path, String... headers) throws Exception {
		final HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(
				"http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path));
		// HttpRequest.Builder.headers takes alternating names and values and rejects an empty
		// array, hence the guard.
		if (headers.length > 0)
			b.headers(headers);
		return client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	public HttpResponse<byte[]> post(String path, String contentType, String body) throws Exception {
		final HttpRequest r = HttpRequest.newBuilder(URI.create(
				"http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path))
				.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return client.send(r, HttpResponse.BodyHandlers.ofByteArray());
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
