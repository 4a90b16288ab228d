/*
 * Generates a TypeScript client from the servlet module's petstore.yaml, then uses npm and tsc
 * from src/test/ts to type-check the client on its own and to compile main.ts into out. A JDK
 * HttpServer on a free loopback port answers each request that main.ts is expected to make. It
 * keys each request by method, URI and X-Client header, and checks its headers or body. Node then
 * runs out/main.js against that server, and the test compares the whole console output, stderr
 * included, with the expected lines.
 */
package org.evdevia.util.openapi.typescriptclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openapitools.codegen.DefaultGenerator;
import org.openapitools.codegen.config.CodegenConfigurator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Generates a client from openapi-servletds' petstore.yaml, type-checks it with tsc --strict,
 * compiles it with main.ts and runs that with Node against a small server of the test.
 * TypeScript comes from src/test/ts (npm ci).
 */
class TypeScriptClientCodegenTest {
	/**
	 * Relative to the working directory, which must be this module's directory.
	 */
	private static final File TS = new File("src/test/ts");

	@TempDir
	Path dir;

	/**
	 * stderr is merged into stdout and read to its end before waitFor, so the process cannot stall
	 * on a full pipe, and a non-zero exit reports the command with all its output.
	 */
	private static String run(File workDir, String... command) throws IOException, InterruptedException {
		final Process p = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
		final String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), String.join(" ", command) + ":\n" + output);
		return output;
	}

	private static void respond(HttpExchange ex, int status, String json) throws IOException {
		final byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		// For sendResponseHeaders a length of -1 means no body, which a 204 needs; the stream is
		// still closed to end the exchange.
		ex.sendResponseHeaders(status, status == 204 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			if (status != 204)
				os.write(body);
		}
	}

	/** The pet store as the test expects the client to call it. */
	private static void handle(HttpExchange ex) throws IOException {
		// A request without the X-Client header gives client=null here and so falls through to the
		// 404 answer.
		final String request = ex.getRequestMethod() + " " + ex.getRequestURI() + " client="
				+ ex.getRequestHeaders().getFirst("X-Client");
		final String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// String.valueOf turns a missing header into the text null, so startsWith below works
		// without a null check.
		final String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		switch (request) {
		case "POST /api/pets client=ts":
			// Every opening brace gets an id, which suits the flat object main.ts sends; a
			// Content-Type other than exactly application/json, even one with a charset, answers
			// 415.
			respond(ex, "application/json".equals(ex.getRequestHeaders().getFirst("Content-Type")) ? 201 : 415,
					body.replace("{", "{\"id\":1,"));
			break;
		case "GET /api/pets?limit=2 client=ts":
			// The first name is the X-Request-Tag header, so the expected line listed tag1,b
			// proves that the client sent it.
			respond(ex, 200, "[{\"name\":\"" + ex.getRequestHeaders().getFirst("X-Request-Tag") + "\"},{\"name\":\"b\"}]");
			break;
		case "GET /api/pets/7 client=ts":
			respond(ex, 200, "{\"id\":7,\"name\":\"Seven\"}");
			break;
		case "DELETE /api/pets/7 client=ts":
			respond(ex, 204, "");
			break;
		case "PUT /api/pets/7/photo client=ts":
			respond(ex, 200, String.valueOf(body.length()));
			break;
		case "POST /api/books/111/reviews client=ts":
			respond(ex, contentType.startsWith("application/x-www-form-urlencoded") ? 200 : 415, "\"" + body + "\"");
			break;
		case "PUT /api/books/111/cover client=ts":
			// Answers 400 unless the body is multipart with a caption part holding front and an
			// image part with a filename.
			respond(ex, contentType.startsWith("multipart/form-data") && body.contains("name=\"caption\"\r\n\r\nfront\r\n")
					&& body.contains("name=\"image\"; filename=") ? 200 : 400, "\"stored\"");
			break;
		case "GET /api/books/search?publishedBefore=1900-01-01 client=ts":
			respond(ex, 200, "[{\"isbn\":\"111\",\"published\":\"1843-09-01\",\"formats\":[\"hardcover\",\"ebook\"]}]");
			break;
		default:
			// The message carries the request key, as the expected error line for pets/99 shows.
			respond(ex, 404, "{\"code\":404,\"message\":\"" + request + "\"}");
		}
	}

	@Test
	void generatedClientTypeChecksAndCallsTheServer() throws Exception {
		final Path client = dir.resolve("client");
		new DefaultGenerator().opts(new CodegenConfigurator().setGeneratorName("typescript-client")
				.setInputSpec(new File("../openapi-servletds/src/test/resources/petstore.yaml").getAbsolutePath())
				.setOutputDir(client.toString())
				.toClientOptInput()).generate();
		// main.ts is placed beside the generated client directory in the temp directory, where tsc
		// runs.
		Files.copy(Path.of(getClass().getResource("/main.ts").toURI()), dir.resolve("main.ts"), StandardCopyOption.REPLACE_EXISTING);

		run(TS, "npm", "ci", "--no-audit", "--no-fund");
		final String tsc = new File(TS, "node_modules/.bin/tsc").getAbsolutePath();
		final List<String> options = List.of("--strict", "--target", "es2020", "--module", "commonjs", "--lib", "es2020,dom");
		// --noEmit type-checks the generated client under --strict without writing any output.
		final List<String> check = new ArrayList<>(List.of(tsc, "--noEmit"));
		check.addAll(options);
		check.add("client/index.ts");
		run(dir.toFile(), check.toArray(new String[0]));
		final List<String> compile = new ArrayList<>(List.of(tsc, "--outDir", "out"));
		compile.addAll(options);
		compile.add("main.ts");
		run(dir.toFile(), compile.toArray(new String[0]));

		// Port 0 picks a free port; a backlog of 0 uses the system default.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", TypeScriptClientCodegenTest::handle);
		server.start();
		try {
			final String output = run(dir.toFile(), "node", "out/main.js",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/api");
			assertEquals("created {\"id\":1,\"name\":\"Rex\",\"status\":\"sold\",\"tags\":[\"dog\"]}\n" + "listed tag1,b\n"
					+ "got Seven\n" + "error 404 {\"code\":404,\"message\":\"GET /api/pets/99 client=ts\"}\n" + "deleted\n"
					+ "uploaded 10\n" + "reviewed stars=5&text=fine\n" + "cover stored\n" + "found 1843-09-01 string\n", output);
		} finally {
			// Stopped with no delay, even when the run or the assertion fails.
			server.stop(0);
		}
	}
}
