/*
 * Checks CompressionHelper, the additional-header support of AbstractResourceSerlvlet, and
 * AcceptHelper. Two servlets run under an embedded Jetty, and AcceptHelper is also called
 * directly. The compressing servlet shows which encoding an Accept-Encoding header yields and that
 * error pages are compressed too. The header servlet shows which configured headers apply to which
 * path and MIME type, and that a malformed header definition fails servlet start.
 */
package org.evdevia.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResponseHelpersTest {
	/**
	 * 1800 characters of repeated text; each compressed response is decompressed and compared with
	 * it.
	 */
	private static final String TEXT = "compressible text ".repeat(100);
	private static JettyServer server;

	/** Writes TEXT through CompressionHelper, or an error page when asked to. */
	static class CompressingServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// The stream is set up before the error branch, so sendError writes through the same
			// stream, which is gzip when the client asked for it.
			final OutputStream os = CompressionHelper.setupResponseOutputStream(req, resp);
			if (req.getParameter("error") != null) {
				CompressionHelper.sendError(resp, os, 503, "try later", new IllegalStateException("cause"));
				return;
			}
			resp.setContentType("text/plain; charset=UTF-8");
			os.write(TEXT.getBytes(StandardCharsets.UTF_8));
			CompressionHelper.finishOutputStream(os);
		}
	}

	/** Sends the additional headers for the path and the MIME type given as parameter. */
	static class HeaderServlet extends AbstractResourceSerlvlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Passes the request path without its leading slash and the MIME type from the query,
			// for example "index.html" and "text/html".
			propagateAdditionalHeaders(resp, RequestHelper.getResolvedPath(req), req.getParameter("mime"));
			resp.getWriter().write("ok");
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Header 0 applies to paths matching .*\.html and header 1 to MIME types matching text/.*;
		// header 1's value "a:b" has a colon of its own, which must survive the split at the first
		// colon.
		server = new JettyServer().mount("/z/*", new CompressingServlet(), Map.of())
				.mount("/h/*", new HeaderServlet(),
						Map.of("additionalHeader.0", "X-Frame-Options: DENY", "additionalHeader.0.pathRegex", ".*\\.html",
								"additionalHeader.1", "X-Text: a:b", "additionalHeader.1.mimeTypeRegex", "text/.*"))
				.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Closes the decompressing stream once it is read to the end.
	 */
	private static String decode(InputStream in) throws IOException {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void compressesAsAccepted() throws Exception {
		HttpResponse<byte[]> r = server.get("/z/", "Accept-Encoding", "gzip");
		assertEquals("gzip", r.headers().firstValue("Content-Encoding").orElseThrow());
		assertEquals(TEXT, decode(new GZIPInputStream(new ByteArrayInputStream(r.body()))));
		// gzip has q=0.5 and deflate the default q of 1, so deflate wins.
		r = server.get("/z/", "Accept-Encoding", "gzip;q=0.5, deflate");
		assertEquals("deflate", r.headers().firstValue("Content-Encoding").orElseThrow());
		assertEquals(TEXT, decode(new InflaterInputStream(new ByteArrayInputStream(r.body()))));
		// Without Accept-Encoding the body goes out uncompressed and without Content-Encoding.
		r = server.get("/z/");
		assertFalse(r.headers().firstValue("Content-Encoding").isPresent());
		assertEquals(TEXT, new String(r.body(), StandardCharsets.UTF_8));
	}

	@Test
	void sendsCompressedErrorPage() throws Exception {
		final HttpResponse<byte[]> r = server.get("/z/?error=1", "Accept-Encoding", "gzip");
		assertEquals(503, r.statusCode());
		final String page = decode(new GZIPInputStream(new ByteArrayInputStream(r.body())));
		assertTrue(page.contains("HTTP ERROR 503") && page.contains("try later"), page);
		// The cause handed to sendError must not show, since ResponseHelper hides stack traces
		// unless its system property is false.
		assertFalse(page.contains("IllegalStateException"), "stack traces are hidden by default");
	}

	@Test
	void additionalHeadersFollowPathAndMimeType() throws Exception {
		HttpResponse<byte[]> r = server.get("/h/index.html?mime=text/html");
		assertEquals("DENY", r.headers().firstValue("X-Frame-Options").orElseThrow());
		assertEquals("a:b", r.headers().firstValue("X-Text").orElseThrow());
		r = server.get("/h/data.json?mime=application/json");
		assertFalse(r.headers().firstValue("X-Frame-Options").isPresent());
		assertFalse(r.headers().firstValue("X-Text").isPresent());
		// A header definition without a colon makes the servlet's init fail, which Jetty reports
		// as a ServletException from start; try-with-resources stops this second server.
		try (JettyServer bad = new JettyServer()) {
			bad.mount("/bad/*", new HeaderServlet(), Map.of("additionalHeader.0", "no colon here"));
			assertThrows(ServletException.class, bad::start);
		}
	}

	@Test
	void acceptHelperSelectsByQuality() {
		final String[] supported = { "gzip", "deflate" };
		// * accepts every item at the same quality, and the tie goes to gzip, first in the
		// supported list.
		assertEquals("gzip", AcceptHelper.selectAcceptItem("*", supported));
		assertEquals("deflate", AcceptHelper.selectAcceptItem("gzip;q=0.2, deflate;q=0.8", supported));
		// q=0 refuses gzip and br is not supported, so nothing is selected.
		assertNull(AcceptHelper.selectAcceptItem("gzip;q=0, br", supported));
		// A parameter other than q and an unparsable q on an unsupported item must not raise; the
		// expected winner is deflate.
		assertEquals("deflate", AcceptHelper.selectAcceptItem("gzip;level=1, deflate;q=0.1, br;q=x", supported));
		assertNull(AcceptHelper.selectAcceptItem(null, supported));
		assertEquals("text/html", AcceptHelper.selectAcceptItem("text/*;q=0.5", new String[] { "text/html" },
				(accepted, item) -> accepted.endsWith("/*") && item.startsWith(accepted.substring(0, accepted.length() - 1)) ? 1 : 0));
	}

}
