/*
 * Exercises util's OSGi helpers inside a Felix framework from OsgiFramework, through test bundles
 * that are assembled at run time from this module's classes and a Blueprint descriptor. Before any
 * test runs, it registers a secrets resolver and four Supplier greeters, starts the helpers bundle
 * and waits for its events supplier and its ServiceMap. The tests reach bundle objects by
 * reflection through call, and look up the suppliers the descriptors register by their role
 * property. They poll with await where the bundles act asynchronously. The framework, greeters and
 * helpers bundle are shared by all tests, as are any configurations and bundles a test leaves
 * behind.
 */
package org.evdevia.util.osgi.it;

import static org.evdevia.util.osgi.it.OsgiFramework.await;
import static org.evdevia.util.osgi.it.OsgiFramework.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * util's OSGi helpers in a test bundle whose Blueprint descriptor wires them (it-bundle/helpers.xml).
 */
class OsgiHelpersIT {
	/**
	 * Base PID of the test bundles' configurations; the .inject and .mandatory PIDs below extend
	 * it.
	 */
	private static final String PID = "org.evdevia.util.osgi.it";
	private static OsgiFramework osgi;
	private static Bundle helpers;

	/** A bundle of the test's bundle classes with one Blueprint descriptor, PROPERTY replaced. */
	private static File testBundle(String symbolicName, String descriptor) throws Exception {
		return testBundle(symbolicName, descriptor, "PROPERTY");
	}

	private static File testBundle(String symbolicName, String descriptor, String property) throws Exception {
		final Manifest m = new Manifest();
		final Attributes a = m.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", symbolicName);
		a.putValue("Bundle-Version", "1.0.0");
		a.putValue("Import-Package", "org.evdevia.util.osgi,org.osgi.service.cm");
		final File f = Files.createTempFile(symbolicName, ".jar").toFile();
		// The JarOutputStream constructor writes the manifest first; the descriptor and the two
		// classes follow it.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(f), m)) {
			for (String entry : new String[] { "OSGI-INF/blueprint/" + descriptor,
					"org/evdevia/util/osgi/it/bundle/Target.class",
					"org/evdevia/util/osgi/it/bundle/RecordingListener.class" }) {
				// The descriptor is read from it-bundle/ but stored under OSGI-INF/blueprint/,
				// where Blueprint looks; the classes keep their classpath paths.
				final String resource = entry.startsWith("OSGI-INF") ? "it-bundle/" + descriptor : entry;
				try (InputStream in = OsgiHelpersIT.class.getClassLoader().getResourceAsStream(resource)) {
					jar.putNextEntry(new JarEntry(entry));
					final byte[] bytes = in.readAllBytes();
					// PROPERTY is replaced in the descriptor only; class files are copied byte for
					// byte.
					jar.write(entry.startsWith("OSGI-INF")
							? new String(bytes, StandardCharsets.UTF_8).replace("PROPERTY", property).getBytes(StandardCharsets.UTF_8)
							: bytes);
				}
			}
		}
		return f;
	}

	/**
	 * Registers, as the framework's own bundle, a Supplier answering text under the given
	 * properties; the registration is returned so tests can unregister it or change its
	 * properties.
	 */
	private static ServiceRegistration<?> greeter(String text, Map<String, Object> properties) {
		final Supplier<String> s = () -> text;
		return osgi.context.registerService(Supplier.class, s, new Hashtable<>(properties));
	}

	@BeforeAll
	static void start() throws Exception {
		osgi = new OsgiFramework();
		// Maps a PID and key to resolved-pid-key, the text the target bean's password is expected
		// to show.
		final BiFunction<String, String, String> secrets = (pid, key) -> "resolved-" + pid + "-" + key;
		osgi.context.registerService(BiFunction.class, secrets, new Hashtable<>(Map.of("secrets", "true")));
		// prio comes as a numeric String, an Integer and a non-number, and W's kind other keeps it
		// out of the greeters.
		greeter("X", Map.of("kind", "greeter", "name", "x", "prio", "2"));
		greeter("Y", Map.of("kind", "greeter", "name", "y", "prio", 1));
		greeter("Z", Map.of("kind", "greeter", "name", "z", "prio", "high"));
		greeter("W", Map.of("kind", "other", "name", "w", "prio", "0"));
		// The two-argument testBundle replaces PROPERTY with PROPERTY, so helpers.xml goes in
		// unchanged.
		helpers = osgi.context.installBundle(testBundle("it.helpers", "helpers.xml").toURI().toString());
		helpers.start();
		// The bundle's services appear only after start returns, hence the wait for both.
		await("the test bundle's services", () -> role("events") != null && serviceMap() != null);
	}

	@AfterAll
	static void stop() throws Exception {
		osgi.close();
	}

	/**
	 * Returns the first Supplier registered with this role, or null when there is none.
	 */
	private static Supplier<?> role(String role) {
		try {
			final ServiceReference<?>[] refs = osgi.context.getServiceReferences(Supplier.class.getName(), "(role=" + role + ")");
			return refs == null ? null : (Supplier<?>) osgi.context.getService(refs[0]);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Looked up by class name, since ServiceMap's class lives in util's class space.
	 */
	private static Object serviceMap() {
		try {
			return osgi.service("org.evdevia.util.osgi.ServiceMap");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Dictionary<String, Object> config(String pid) throws Exception {
		return osgi.configurationAdmin().getConfiguration(pid, null).getProperties();
	}

	@Test
	void serviceMapKeysOrdersWaitsProxiesAndTellsListeners() throws Exception {
		final Object map = serviceMap();
		assertEquals(List.of("z", "y", "x"), call(map, "getServiceKeys"));
		assertEquals("Y", ((Supplier<?>) call(map, "getService", "y")).get());
		// call goes through Method.invoke, which wraps the thrown exception; its class is compared
		// by simple name because the test cannot see it.
		final InvocationTargetException missing = assertThrows(InvocationTargetException.class,
				() -> call(map, "getService", "nobody"));
		assertEquals("ServiceUnavailableException", missing.getCause().getClass().getSimpleName());

		final CompletableFuture<Object> late = CompletableFuture.supplyAsync(() -> {
			try {
				// call picks the overload by argument count, so the extra Long selects the
				// getService that waits, here given 10000.
				return call(map, "getService", "late", 10000L);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// After 200 ms with no service named late, the call must still be waiting; registering the
		// service below lets it return.
		Thread.sleep(200);
		assertFalse(late.isDone());
		greeter("L", Map.of("kind", "greeter", "name", "late"));
		assertEquals("L", ((Supplier<?>) late.get(10, TimeUnit.SECONDS)).get());

		final ServiceRegistration<?> a1 = greeter("A1", Map.of("kind", "greeter", "name", "a"));
		// The proxy is expected to follow the key from A1 to A2 once A1 is unregistered.
		final Supplier<?> proxy = (Supplier<?>) call(map, "getServiceProxy", "a");
		assertEquals("A1", proxy.get());
		a1.unregister();
		final ServiceRegistration<?> a2 = greeter("A2", Map.of("kind", "greeter", "name", "a"));
		assertEquals("A2", proxy.get());
		// Renaming the key from a to b shows up as an unbind under a and a bind under b, as the
		// recorded events confirm.
		a2.setProperties(new Hashtable<>(Map.of("kind", "greeter", "name", "b")));
		final String events = (String) role("events").get();
		assertTrue(events.contains("bound a A1;unbound a A1;bound a A2;unbound a A2;bound b A2"), events);
		// Matching again through a modification after it stopped matching, under a new key.
		a2.setProperties(new Hashtable<>(Map.of("kind", "other", "name", "b")));
		// Changing kind to other stops the match, and changing it back under name c makes the
		// service match again, now under c.
		a2.setProperties(new Hashtable<>(Map.of("kind", "greeter", "name", "c")));
		assertEquals("A2", ((Supplier<?>) call(map, "getService", "c")).get());
		final Supplier<String> failing = () -> {
			throw new IllegalStateException("down");
		};
		osgi.context.registerService(Supplier.class, failing, new Hashtable<>(Map.of("kind", "greeter", "name", "f")));
		// The proxy lets the service's own exception through rather than a wrapper.
		assertThrows(IllegalStateException.class, ((Supplier<?>) call(map, "getServiceProxy", "f"))::get);

		// Stopping the helpers bundle must release every greeter it used; it is started again
		// afterwards so the other tests find its services.
		helpers.stop();
		for (ServiceReference<?> ref : osgi.context.getServiceReferences(Supplier.class.getName(), "(kind=greeter)"))
			assertTrue(ref.getUsingBundles() == null || !Arrays.asList(ref.getUsingBundles()).contains(helpers), ref.toString());
		helpers.start();
		await("the test bundle again", () -> serviceMap() != null);
	}

	@Test
	void accessorWritesDefaultsConvertsResolvesSecretsAndPropagates() throws Exception {
		await("the default configuration", () -> {
			try {
				return config(PID) != null;
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals("5", config(PID).get("count"));
		// The target bean's password comes through the secrets service registered in start, giving
		// resolved-PID-pw, while the injected bean gets no password.
		assertEquals("count=5,name=demo,password=resolved-" + PID + "-pw", role("target").get());
		assertEquals("count=5,name=demo,password=null", role("injected").get());

		final Configuration c = osgi.configurationAdmin().getConfiguration(PID, null);
		final Dictionary<String, Object> props = c.getProperties();
		// getProperties returns a private copy, which is changed here and passed back to update.
		props.put("count", "7");
		final Supplier<?> targetBefore = role("target");
		c.update(props);
		await("the propagated count", () -> role("injected").get().toString().startsWith("count=7"));
		// The same target service object after the change shows the count reached it without a
		// bundle restart.
		assertEquals(targetBefore, role("target"), "only propagated, not restarted");

		final long bundleServiceId = (Long) osgi.context.getServiceReferences(Supplier.class.getName(), "(role=target)")[0]
				.getProperty("service.id");
		// restart.now is expected to restart the bundle, which shows as a target service with a
		// new service.id; count 7 must survive the restart.
		props.put("restart.now", "1");
		c.update(props);
		await("a restarted test bundle", () -> {
			try {
				final ServiceReference<?>[] refs = osgi.context.getServiceReferences(Supplier.class.getName(), "(role=target)");
				return refs != null && (Long) refs[0].getProperty("service.id") != bundleServiceId;
			} catch (Exception e) {
				return false;
			}
		});
		assertTrue(role("target").get().toString().startsWith("count=7"));
	}

	@Test
	void injectingManagedServiceConvertsAndReportsFailures() throws Exception {
		final ServiceReference<ManagedService> ref = osgi.context
				.getServiceReferences(ManagedService.class, "(service.pid=org.evdevia.util.osgi.it.inject)").iterator().next();
		final ManagedService injector = osgi.context.getService(ref);
		// updated is called directly, not through ConfigurationAdmin, so it runs synchronously and
		// its exception reaches the test.
		injector.updated(new Hashtable<>(Map.of("count", "9", "name", "injected")));
		assertEquals("count=9,name=injected,password=null", role("injected").get());
		// An absent key keeps its previous value: count stays 9 while name changes.
		injector.updated(new Hashtable<>(Map.of("name", "renamed")));
		assertEquals("count=9,name=renamed,password=null", role("injected").get());
		// A count that does not convert to a number fails with a ConfigurationException naming the
		// property, and the value is not applied.
		final ConfigurationException e = assertThrows(ConfigurationException.class,
				() -> injector.updated(new Hashtable<>(Map.of("count", "many"))));
		assertEquals("count", e.getProperty());
		assertNotEquals("count=many", role("injected").get());
	}

	@Test
	void mandatoryKeyWithoutValueFailsTheInit() throws Exception {
		// This bundle stays installed and started in the shared framework after the test.
		final Bundle b = osgi.context.installBundle(testBundle("it.mandatory", "mandatory.xml").toURI().toString());
		b.start();
		await("the placeholder", () -> {
			try {
				return config(PID + ".mandatory") != null;
			} catch (Exception e) {
				return false;
			}
		});
		// These are the placeholders the bundle writes on first start; with them the container is
		// expected to fail and register nothing.
		assertEquals("CHANGE_ME", config(PID + ".mandatory").get("host"));
		assertEquals("80", config(PID + ".mandatory").get("port"));
		// A fixed pause instead of await, since a failure leaves nothing to poll for.
		Thread.sleep(1000);
		assertTrue(b.getRegisteredServices() == null || b.getRegisteredServices().length == 0,
				"the failed container registers nothing");
	}

	@Test
	void converterRefusesNullForAPrimitiveOnly() throws Exception {
		// nullable.xml gets PROPERTY replaced by name in one bundle and by count in the other, and
		// the test looks for each bundle's supplier under that word as its role.
		final Bundle string = osgi.context.installBundle(testBundle("it.nullable.string", "nullable.xml", "name").toURI().toString());
		final Bundle primitive = osgi.context.installBundle(testBundle("it.nullable.int", "nullable.xml", "count").toURI().toString());
		string.start();
		primitive.start();
		await("the bean with a null String", () -> role("name") != null);
		// A null String is accepted, and the unset int count shows as 0.
		assertEquals("count=0,name=null,password=null", role("name").get());
		Thread.sleep(1000);
		// After the one-second pause, the int bundle has still registered no supplier.
		assertEquals(null, role("count"), "null is refused for the int property, so the container fails");
	}
}
