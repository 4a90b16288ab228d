/*
 * Runs DownloadServlet under an embedded Jetty against files in a temporary directory and checks
 * over real HTTP what it serves and what it refuses. start builds four mounts from one factory;
 * they differ only in max age and path getter. The tests call these mounts with or without the
 * bearer token that the stub login service accepts. The mounts and files are shared by all tests,
 * and no test changes them.
 */
package org.evdevia.util.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.evdevia.login.stub.StubHttpLoginService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadServletTest {
	/**
	 * Header name and value for JettyServer.get; the stub login service is built with token t1, so
	 * requests carrying this pass the login check.
	 */
	private static final String[] LOGGED_IN = { "Authorization", "Bearer t1" };
	/**
	 * Starts with the PDF signature, so the refusal test can look for "%PDF" in a body to see
	 * whether file content leaked.
	 */
	private static final byte[] PDF = "%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII);

	@TempDir
	static Path dir;
	private static JettyServer server;

	/**
	 * Each servlet resolves paths under the temp directory; maxAgeSeconds 600, 0 and -1 give
	 * private caching, no-cache headers and no cache headers, as the first test asserts.
	 */
	private static DownloadServlet servlet(int maxAgeSeconds, PathGetter pathGetter) {
		final FileResourceResolver resolver = new FileResourceResolver();
		resolver.setDirName(dir.toString());
		final DownloadServlet s = new DownloadServlet();
		s.setResourceResolver(resolver);
		s.setHttpLoginService(new StubHttpLoginService(Map.of("t1", "alice"), Locale.GERMAN, TimeZone.getDefault()));
		s.setMaxAgeSeconds(maxAgeSeconds);
		s.setPathGetter(pathGetter);
		return s;
	}

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(dir.resolve("docs"));
		Files.write(dir.resolve("docs/report.pdf"), PDF);
		Files.writeString(dir.resolve("secret.txt"), "secret");
		// For any id other than 7, the job getter returns a path whose two ".." segments climb
		// above the resolver's directory; the last test expects that request to fail.
		server = new JettyServer().mount("/dl/*", servlet(600, null), Map.of())
				.mount("/nocache/*", servlet(0, null), Map.of()).mount("/plain/*", servlet(-1, null), Map.of())
				.mount("/job/*", servlet(600, id -> "7".equals(id) ? "docs/report.pdf" : "docs/../../secret.txt"), Map.of())
				.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void servesFileToLoggedInUserWithHeaders() throws Exception {
		final HttpResponse<byte[]> r = server.get("/dl/docs/report.pdf", LOGGED_IN);
		assertEquals(200, r.statusCode());
		assertArrayEquals(PDF, r.body());
		assertEquals("application/pdf", r.headers().firstValue("Content-Type").orElseThrow());
		assertEquals("attachment; filename=\"report.pdf\"; filename*=UTF-8''report.pdf",
				r.headers().firstValue("Content-Disposition").orElseThrow());
		assertEquals("private, max-age=600", r.headers().firstValue("Cache-Control").orElseThrow());
		assertTrue(r.headers().firstValue("Expires").orElseThrow().endsWith("+0000"));

		// The decoded name is "Büro Bericht.pdf": ü is outside printable ASCII and becomes _ in
		// the fallback, while filename* carries its UTF-8 bytes and the space as %20 instead of
		// URLEncoder's +.
		final HttpResponse<byte[]> named = server.get("/dl/docs/report.pdf?fileName=B%C3%BCro%20Bericht.pdf", LOGGED_IN);
		assertEquals("attachment; filename=\"B_ro Bericht.pdf\"; filename*=UTF-8''B%C3%BCro%20Bericht.pdf",
				named.headers().firstValue("Content-Disposition").orElseThrow());

		assertEquals("no-cache, no-store, must-revalidate",
				server.get("/nocache/docs/report.pdf", LOGGED_IN).headers().firstValue("Cache-Control").orElseThrow());
		final HttpResponse<byte[]> plain = server.get("/plain/docs/report.pdf", LOGGED_IN);
		assertFalse(plain.headers().firstValue("Cache-Control").isPresent());
		assertFalse(plain.headers().firstValue("Expires").isPresent());
	}

	@Test
	void pathGetterMapsJobIds() throws Exception {
		// The path after /job/ is empty; the servlet takes jobId from the query, and the getter
		// maps 7 to docs/report.pdf.
		final HttpResponse<byte[]> r = server.get("/job/?jobId=7", LOGGED_IN);
		assertEquals(200, r.statusCode());
		assertArrayEquals(PDF, r.body());
	}

	@Test
	void refusesWithoutLoginJobIdWithoutGetterAndTraversal() throws Exception {
		// Four refusals: no token, an unknown token, a jobId on a mount without a path getter, and
		// a job id whose mapped path leaves the directory.
		for (HttpResponse<byte[]> r : new HttpResponse[] { server.get("/dl/docs/report.pdf"),
				server.get("/dl/docs/report.pdf", "Authorization", "Bearer wrong"),
				server.get("/dl/docs/report.pdf?jobId=7", LOGGED_IN), server.get("/job/?jobId=8", LOGGED_IN) }) {
			// the servlet throws, which the container answers with 500
			assertEquals(500, r.statusCode());
			// Decoded as ISO-8859-1 so every byte maps to a char; neither the secret file's text
			// nor the PDF may appear in the error page.
			assertFalse(new String(r.body(), StandardCharsets.ISO_8859_1).contains("secret"));
			assertFalse(new String(r.body(), StandardCharsets.ISO_8859_1).contains("%PDF"));
		}
	}
}
