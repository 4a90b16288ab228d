/*
 * Runs VelocityServlet in an embedded Jetty server under three mounts that differ in caching and
 * error detail, and checks rendered templates, headers, status codes, error bodies and form posts.
 * /v caches for an hour and shows exception details, /q has no caching and hides them, and /m
 * shows the exception name but no stack trace. A subclass counts after each GET how many request,
 * locale and time zone resources are still bound on the container's thread, and the tests expect
 * zero.
 */
package org.evdevia.util.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.http.JettyServer;
import org.evdevia.util.http.ctxt.DefaultHttpContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VelocityServletTest {
	private static JettyServer server;
	/**
	 * Volatile because a container thread writes it and the test thread reads it; it stays -1
	 * until the first GET finishes.
	 */
	private static volatile long leftBound = -1;

	/** Counts, after each GET, what is still bound on the container's thread. */
	static class CheckingVelocityServlet extends VelocityServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			super.doGet(req, resp);
			// The count runs after super.doGet returns, so any value above zero means a resource
			// stayed bound after the request.
			leftBound = Stream.of("request", "org.evdevia.login::Locale", "org.evdevia.login::TimeZone")
					.map(ThreadLocalManager::getBoundResource).filter(Objects::nonNull).count();
		}
	}

	private static VelocityServlet servlet(int maxAgeSeconds, Boolean hide) {
		// One flag sets both hiding options; /q passes null for both, and its error pages show
		// neither exception names nor stack traces.
		return servlet(maxAgeSeconds, hide, hide);
	}

	private static VelocityServlet servlet(int maxAgeSeconds, Boolean hideMessage, Boolean hideStackTraces) {
		final VelocityEngineFactory factory = new VelocityEngineFactory();
		factory.setClassLoaderHint(VelocityServletTest.class);
		final VelocityServlet s = new CheckingVelocityServlet();
		s.setEngineFactory(factory);
		s.setResourcePath("tmpl/");
		s.setDefaultTemplate("index.vm");
		s.setMessagesPath("msgs/messages");
		s.setSingletons(Map.of("app", "demo"));
		// CheckingVelocityServlet looks up this same key after each GET.
		s.setRequestThreadLocalKey("request");
		s.setHttpContext(DefaultHttpContext.getInstance());
		s.setMaxAgeSeconds(maxAgeSeconds);
		// Paths that match, such as /v/nocache.vm, get no-cache headers despite the hour-long max
		// age.
		s.setNocacheRegex(java.util.regex.Pattern.compile("nocache.*"));
		s.setHideExceptionMessage(hideMessage);
		s.setHideStackTraces(hideStackTraces);
		return s;
	}

	@BeforeAll
	static void start() throws Exception {
		// The extra header on /v applies to text/html responses only, so index.vm gets X-Page and
		// data.xml does not.
		server = new JettyServer()
				.mount("/v/*", servlet(3600, Boolean.FALSE), Map.of("additionalHeader.0", "X-Page: velocity",
						"additionalHeader.0.mimeTypeRegex", "text/html"))
				.mount("/q/*", servlet(0, null), Map.of()).mount("/m/*", servlet(0, false, null), Map.of()).start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	private static String body(HttpResponse<byte[]> r) {
		return new String(r.body(), StandardCharsets.UTF_8);
	}

	@Test
	void rendersTemplatesWithToolsLocaleAndMessages() throws Exception {
		HttpResponse<byte[]> r = server.get("/v/index.vm?locale=de-DE&tz=Europe/Zurich&name=Ann");
		assertEquals(200, r.statusCode());
		// de-DE formats 1.5 as 1,5 and picks the German message, the locale parameter appears on
		// the url value, and while rendering only the login locale and time zone are bound.
		assertEquals("Hallo von demo\nfmt=1,5 int=42 url=/x?a=1&locale=de-DE\n"
				+ "locale=de_DE tz=Europe/Zurich name=Ann bound=[org.evdevia.login::Locale, org.evdevia.login::TimeZone]\n",
				body(r));
		assertEquals("text/html;charset=utf-8", r.headers().firstValue("Content-Type").orElseThrow().toLowerCase().replace(" ", ""));
		assertEquals("velocity", r.headers().firstValue("X-Page").orElseThrow());
		assertEquals("private, max-age=3600", r.headers().firstValue("Cache-Control").orElseThrow());
		assertTrue(r.headers().firstValue("Expires").isPresent());
		// Zero after the request means the request, locale and time zone bindings were all
		// released.
		assertEquals(0, leftBound);

		// An empty path falls back to the default template index.vm, and en switches both the
		// message and the decimal separator.
		r = server.get("/v/?locale=en");
		assertTrue(body(r).startsWith("Hello from demo\nfmt=1.5"), body(r));

		r = server.get("/v/data.xml");
		assertEquals("<data>7</data>\n", body(r));
		// The Content-Type follows the template's xml extension, still with UTF-8.
		assertEquals("application/xml;charset=utf-8", r.headers().firstValue("Content-Type").orElseThrow().toLowerCase().replace(" ", ""));
		assertFalse(r.headers().firstValue("X-Page").isPresent());

		assertEquals("no-cache, no-store, must-revalidate",
				server.get("/v/nocache.vm").headers().firstValue("Cache-Control").orElseThrow());
		// A max age of 0 on /q also gives no-cache headers.
		assertEquals("no-cache, no-store, must-revalidate",
				server.get("/q/index.vm").headers().firstValue("Cache-Control").orElseThrow());
	}

	@Test
	void reportsMissingAndFailingTemplates() throws Exception {
		HttpResponse<byte[]> r = server.get("/v/missing.vm");
		// /v shows the exception class name in the 404 body; /q below leaves it out.
		assertEquals(404, r.statusCode());
		assertTrue(body(r).contains("ResourceNotFoundException"), body(r));
		r = server.get("/v/fail.vm");
		assertEquals(500, r.statusCode());
		// /v shows the full stack trace, including Velocity frames.
		assertTrue(body(r).contains("NumberFormatException") && body(r).contains("at org.apache.velocity"), body(r));
		r = server.get("/m/fail.vm");
		// On /m the message is shown but the stack trace is not, because hideMessage is false and
		// hideStackTraces is null.
		assertTrue(body(r).contains("NumberFormatException") && !body(r).contains("at org.apache.velocity"), body(r));
		assertEquals(0, leftBound);

		r = server.get("/q/missing.vm");
		assertEquals(404, r.statusCode());
		assertFalse(body(r).contains("ResourceNotFoundException"), body(r));
		r = server.get("/q/fail.vm");
		assertEquals(500, r.statusCode());
		assertFalse(body(r).contains("NumberFormatException"), body(r));
	}

	@Test
	void rendersFormPostsOnly() throws Exception {
		final HttpResponse<byte[]> r = server.post("/v/index.vm", "application/x-www-form-urlencoded", "name=Bob");
		assertEquals(200, r.statusCode());
		assertTrue(body(r).contains("name=Bob"), body(r));
		assertTrue(body(server.post("/v/index.vm", "application/x-www-form-urlencoded; charset=UTF-8", "name=Cy")).contains("name=Cy"));
		// Form-encoded POSTs are rendered with or without a charset parameter, while a JSON body
		// is refused with 405.
		assertEquals(405, server.post("/v/index.vm", "application/json", "{}").statusCode());
	}
}
