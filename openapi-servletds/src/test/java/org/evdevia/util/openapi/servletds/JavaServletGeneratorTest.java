/*
 * Runs OpenAPI Generator's java-servlet generator twice on petstore.yaml, once with and once
 * without the request-context argument, then compiles every generated main source together with
 * the two implementation classes from the test resources and loads the result in a child class
 * loader. The generated Servlet is built and wired by reflection, because its API types exist only
 * in that loader, and an embedded Jetty serves it on a free loopback port. The tests then call it
 * over HTTP through send. They share one server, and with it one PetsApiImpl store and its static
 * counters.
 */
package org.evdevia.util.openapi.servletds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import jakarta.servlet.Servlet;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openapitools.codegen.DefaultGenerator;
import org.openapitools.codegen.config.CodegenConfigurator;

/**
 * Generates a server from petstore.yaml, compiles it with the test's API implementations
 * (impl/) and calls it in an embedded Jetty.
 */
class JavaServletGeneratorTest {
	@TempDir
	static Path dir;
	private static Server server;
	private static String base;
	/**
	 * Child of the test's own loader, so types such as jakarta.servlet.Servlet resolve to the same
	 * classes on both sides and the cast to Servlet works.
	 */
	private static ClassLoader generated;
	/**
	 * One client for every request of all tests.
	 */
	private static final HttpClient client = HttpClient.newHttpClient();

	/**
	 * Each run writes to a subdirectory named after its API package, so the second run does not
	 * overwrite the first.
	 */
	private static void generate(String apiPackage, String modelPackage, boolean requestContext) {
		final CodegenConfigurator c = new CodegenConfigurator().setGeneratorName("java-servlet")
				.setInputSpec(JavaServletGeneratorTest.class.getResource("/petstore.yaml").toString())
				.setOutputDir(dir.resolve(apiPackage).toString()).setApiPackage(apiPackage)
				.setModelPackage(modelPackage);
		// as the command line gives it: a string
		c.addAdditionalProperty("includeRequestContextArgument", String.valueOf(requestContext));
		new DefaultGenerator().opts(c.toClientOptInput()).generate();
	}

	@BeforeAll
	static void generateCompileAndStart() throws Exception {
		generate("org.example.api", "org.example.model", true);
		// The plain variant is compiled too but not served; only its method signature is checked
		// at the end of routesDecodesAndConvertsBooks.
		generate("org.example.plain.api", "org.example.plain.model", false);
		final List<String> sources;
		// Files.walk keeps directory handles open until the stream is closed, hence the
		// try-with-resources; only .java files under a src/main segment are kept.
		try (Stream<Path> files = Files.walk(dir)) {
			sources = files.filter(p -> p.toString().endsWith(".java") && p.toString().contains("src" + File.separator + "main"))
					.map(Path::toString).collect(Collectors.toList());
		}
		// The resource URI is turned into a File, so the implementations must sit on the file
		// system rather than inside a jar.
		for (String impl : new String[] { "/impl/PetsApiImpl.java", "/impl/BooksApiImpl.java" })
			sources.add(new File(JavaServletGeneratorTest.class.getResource(impl).toURI()).toString());
		final Path classes = Files.createDirectories(dir.resolve("classes"));
		final JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// The test's own classpath lets the generated code compile against the same servlet and
		// other libraries the test runs with.
		final List<String> args = new java.util.ArrayList<>(List.of("-d", classes.toString(), "-cp",
				System.getProperty("java.class.path")));
		args.addAll(sources);
		// With null streams the compiler uses the standard ones and returns 0 only on success, so
		// a compile error fails here with its messages on the console.
		assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])), "the generated code compiles");
		generated = new URLClassLoader(new URL[] { classes.toUri().toURL() }, JavaServletGeneratorTest.class.getClassLoader());

		final Servlet servlet = (Servlet) generated.loadClass("org.example.api.Servlet").getConstructor().newInstance();
		final Class<?> impl = generated.loadClass("org.example.impl.PetsApiImpl");
		// Each setter is looked up with the generated interface as parameter type, loaded from the
		// same loader as the implementation, or getMethod would not match.
		servlet.getClass().getMethod("setPetsApi", generated.loadClass("org.example.api.PetsApi")).invoke(servlet,
				impl.getConstructor().newInstance());
		// BooksApiImpl implements both BooksApi and DefaultApi, so the one instance serves the
		// books operations and the untagged one.
		final Object books = generated.loadClass("org.example.impl.BooksApiImpl").getConstructor().newInstance();
		servlet.getClass().getMethod("setBooksApi", generated.loadClass("org.example.api.BooksApi")).invoke(servlet, books);
		servlet.getClass().getMethod("setDefaultApi", generated.loadClass("org.example.api.DefaultApi")).invoke(servlet, books);
		// BINDER and AUTH are static fields read with get(null), so no PetsApiImpl instance is
		// needed for them.
		servlet.getClass().getMethod("setRequestResponseBinder", generated.loadClass("org.example.api.hooks.RequestResponseBinder"))
				.invoke(servlet, impl.getField("BINDER").get(null));
		servlet.getClass().getMethod("setAuthInvoker", generated.loadClass("org.example.api.hooks.AuthInvoker"))
				.invoke(servlet, impl.getField("AUTH").get(null));
		// Port 0 lets the system pick a free port, which is read back from the connector once the
		// server has started.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		final ServletContextHandler context = new ServletContextHandler("/");
		context.addServlet(new ServletHolder(servlet), "/api/*");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/api";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * headers are name and value pairs in turn; a null body sends no body, and a null contentType
	 * sends no Content-Type header.
	 */
	private static HttpResponse<String> send(String method, String path, String contentType, byte[] body, String... headers)
			throws Exception {
		final HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofByteArray(body));
		if (contentType != null)
			b.header("Content-Type", contentType);
		if (headers.length > 0)
			b.headers(headers);
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void servesEachOperation() throws Exception {
		// The expected id 1 relies on this being the first successful create in the shared store;
		// Tom then gets id 2 and is deleted below.
		HttpResponse<String> r = send("POST", "/pets", "application/json", "{\"name\":\"Rex\",\"status\":\"sold\",\"tags\":[\"dog\"]}".getBytes());
		assertEquals(201, r.statusCode());
		assertEquals("{\"id\":1,\"name\":\"Rex\",\"status\":\"sold\",\"tags\":[\"dog\"]}", r.body());
		send("POST", "/pets", "application/json", "{\"name\":\"Tom\"}".getBytes());

		r = send("GET", "/pets/1", null, null);
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("\"name\":\"Rex\""), r.body());
		// split drops any parameter, such as a charset, after the media type.
		assertEquals("application/json", r.headers().firstValue("Content-Type").orElseThrow().split(";")[0]);

		r = send("GET", "/pets?limit=1", null, null, "X-Request-Tag", "t1");
		// Splitting on the quoted key id gives one piece more than there are ids: a body with one
		// pet gives two pieces, so the result 1 confirms that limit=1 returned one pet.
		assertEquals(1, r.body().split("\"id\"").length - 1, r.body());
		// listPets echoes the header parameter, and adds the operation id from the request
		// context, as response headers.
		assertEquals("t1", r.headers().firstValue("X-Request-Tag").orElseThrow());
		assertEquals("listPets", r.headers().firstValue("X-Operation").orElseThrow());

		// 1234 zero bytes; uploadPhoto answers with the number of bytes it read.
		r = send("PUT", "/pets/1/photo", "application/octet-stream", new byte[1234]);
		assertEquals("1234", r.body());

		// The AUTH hook refuses deletePet without an Authorization header, and any value lets the
		// call through.
		assertEquals(401, send("DELETE", "/pets/2", null, null).statusCode());
		r = send("DELETE", "/pets/2", null, null, "Authorization", "Bearer x");
		assertEquals(204, r.statusCode());
		assertEquals("", r.body());
		// The counters are read through the generated loader, since PetsApiImpl exists only there.
		final AtomicInteger bound = (AtomicInteger) generated.loadClass("org.example.impl.PetsApiImpl").getField("BOUND").get(null);
		final AtomicInteger closed = (AtomicInteger) generated.loadClass("org.example.impl.PetsApiImpl").getField("CLOSED").get(null);
		// Equal counts mean every bind was closed again; this test alone sends seven requests, and
		// the static counters also include those of any test run before it.
		assertEquals(bound.get(), closed.get());
		assertTrue(bound.get() >= 7, "the binder hook is called for each operation");
	}

	@Test
	void answersErrors() throws Exception {
		// The ResponseException thrown by getPet becomes the status, with the Error model as the
		// JSON body.
		HttpResponse<String> r = send("GET", "/pets/99", null, null);
		assertEquals(404, r.statusCode());
		assertEquals("{\"code\":404,\"message\":\"no pet 99\"}", r.body());
		r = send("POST", "/pets", "application/json", "{\"status\":\"available\"}".getBytes());
		assertEquals(400, r.statusCode());
		assertEquals("{\"code\":400,\"message\":\"name is required\"}", r.body());
		assertEquals(400, send("GET", "/pets/abc", null, null).statusCode());
		assertEquals(400, send("POST", "/pets", "application/json", "{not json".getBytes()).statusCode());
		assertEquals(404, send("GET", "/owners", null, null).statusCode());
		assertEquals(405, send("PATCH", "/pets/1", null, null).statusCode());
	}

	@Test
	void routesDecodesAndConvertsBooks() throws Exception {
		// the concrete path wins over /books/{isbn}; a date parameter, enum values of both kinds
		assertEquals("[{\"isbn\":\"111\",\"published\":\"1843-09-01\",\"formats\":[\"hardcover\",\"ebook\"],\"rating\":2}]",
				send("GET", "/books/search?publishedBefore=1900-01-01", null, null).body());
		// the container has decoded the path once
		assertEquals("{\"isbn\":\"978+1\",\"formats\":[]}", send("GET", "/books/978%2B1", null, null).body());
		// The form body is parsed into the stars and text parameters; the String result comes back
		// JSON-encoded, quotes included.
		assertEquals("\"111: 5 fine\"",
				send("POST", "/books/111/reviews", "application/x-www-form-urlencoded", "stars=5&text=fine".getBytes()).body());
		// the untagged operation, with a cookie
		assertEquals("3", send("GET", "/visits", null, null, "Cookie", "visits=2").body());
		// includeRequestContextArgument=false: no context argument
		generated.loadClass("org.example.plain.api.PetsApi").getMethod("getPet", Long.class);
	}
}
