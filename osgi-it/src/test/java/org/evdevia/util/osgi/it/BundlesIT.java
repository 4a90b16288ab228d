/*
 * Integration tests of the project's bundles inside one Felix framework from OsgiFramework,
 * started once for the class and stopped after all tests. The tests change configurations through
 * ConfigurationAdmin and then poll with await, because bundles react to configuration and
 * lifecycle changes asynchronously. APIs that live only in a bundle's class space are reached by
 * reflection through call. Because the framework is shared, a configuration one test changes stays
 * changed for the next.
 */
package org.evdevia.util.osgi.it;

import static org.evdevia.util.osgi.it.OsgiFramework.await;
import static org.evdevia.util.osgi.it.OsgiFramework.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;

class BundlesIT {
	/**
	 * LDAP filter on the property that marks the scheduler's executors.
	 */
	private static final String POOL = "(pool.name=sched-util)";
	private static OsgiFramework osgi;

	@BeforeAll
	static void start() throws Exception {
		osgi = new OsgiFramework();
	}

	@AfterAll
	static void stop() throws Exception {
		osgi.close();
	}

	/**
	 * getServiceReferences gives null rather than an empty collection when nothing matches; the
	 * checked exception is wrapped so this can run inside BooleanSupplier lambdas.
	 */
	private static boolean registered(Class<?> clazz, String filter) {
		try {
			final Collection<?> refs = osgi.references(clazz, filter);
			return refs != null && !refs.isEmpty();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Takes the first match, so callers make sure one is registered first; service.id grows with
	 * each registration, so a changed id means a new service.
	 */
	private static long serviceId(Class<?> clazz, String filter) throws Exception {
		return (Long) osgi.references(clazz, filter).iterator().next().getProperty("service.id");
	}

	/**
	 * Creates the configuration with null properties if it does not exist yet, which is the state
	 * awaitConfiguration tells apart.
	 */
	private static Configuration configuration(String pid) throws Exception {
		return osgi.configurationAdmin().getConfiguration(pid, null);
	}

	/** Waits until the bundle has stored the PID's configuration. */
	private static void awaitConfiguration(String pid) throws InterruptedException {
		// Any exception counts as not yet ready, so polling goes on until the deadline.
		await("the configuration of " + pid, () -> {
			try {
				return configuration(pid).getProperties() != null;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	void schedulerBundleRegistersAndReplacesItsExecutors() throws Exception {
		await("executors", () -> registered(ExecutorService.class, POOL) && registered(ScheduledExecutorService.class, POOL));
		awaitConfiguration("org.evdevia.util.sched");
		// The id before the update is the baseline that shows the replacement.
		final long before = serviceId(ExecutorService.class, POOL);
		final Configuration c = configuration("org.evdevia.util.sched");
		final Hashtable<String, Object> props = new Hashtable<>();
		props.put("executorPoolSize", "2");
		props.put("scheduledCorePoolSize", "1");
		c.update(props);
		await("a new executor", () -> {
			try {
				return registered(ExecutorService.class, POOL) && serviceId(ExecutorService.class, POOL) != before;
			} catch (Exception e) {
				return false;
			}
		});
		assertNotEquals(before, serviceId(ExecutorService.class, POOL));

		final Bundle sched = osgi.bundle("util-sched");
		// Stopping a bundle unregisters its services before stop returns, so they are checked
		// without waiting; after start they come back asynchronously.
		sched.stop();
		assertTrue(!registered(ExecutorService.class, POOL) && !registered(ScheduledExecutorService.class, POOL));
		sched.start();
		await("executors again", () -> registered(ScheduledExecutorService.class, POOL));
	}

	@Test
	void jdbcProviderRegistersConfiguredDataSources() throws Exception {
		// Waits until the bundle has written its configuration, which the update below then
		// replaces as a whole.
		awaitConfiguration("org.evdevia.jdbc.provider");
		final Configuration c = configuration("org.evdevia.jdbc.provider");
		final Hashtable<String, Object> props = new Hashtable<>();
		// DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its last connection closes.
		props.put("datasource.main.url", "jdbc:h2:mem:osgi-it;DB_CLOSE_DELAY=-1");
		props.put("datasource.main.driverClassName", "org.h2.Driver");
		c.update(props);
		await("the datasource service", () -> registered(DataSource.class, "(datasource.name=main)"));
		final ServiceReference<DataSource> ref = osgi.references(DataSource.class, "(datasource.name=main)").iterator().next();
		try (Connection con = osgi.context.getService(ref).getConnection()) {
			assertTrue(con.isValid(5));
		}

		final Object api = osgi.service("org.evdevia.util.jdbc.provider.api.IJdbcProviderApi");
		// testConnection runs as a job identified by a UUID; its status object is polled by
		// reflection until its state reads FINISHED.
		final UUID job = (UUID) call(api, "testConnection", "jdbc:h2:mem:osgi-other", null);
		await("the test job", () -> {
			try {
				return "FINISHED".equals(String.valueOf(call(call(api, "getJobStatus", job), "getState")));
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals(Boolean.TRUE, call(call(api, "getJobStatus", job), "getResult"));

		// An empty configuration drops the datasource, so its service goes away.
		c.update(new Hashtable<>());
		await("the datasource to go", () -> !registered(DataSource.class, "(datasource.name=main)"));
	}

	@Test
	void aopListenerFollowsItsConfigurationAndLogsThroughSlf4j() throws Exception {
		awaitConfiguration("org.evdevia.util.aop");
		// the listener hears only changes made once Blueprint has registered it as a service
		final Bundle aop = osgi.bundle("util-aop");
		await("the configuration listener", () -> aop.getRegisteredServices() != null);
		final Configuration c = configuration("org.evdevia.util.aop");
		// 10 is the default the bundle wrote, stored as a string.
		assertEquals("10", c.getProperties().get("maxDeleteAttempts"));
		final Hashtable<String, Object> props = new Hashtable<>();
		props.put("maxDeleteAttempts", "3");
		c.update(props);
		// The leading 3 is the LogService info level, which logMessages puts first.
		final String line = "3 org.evdevia.util.aop.impl.OsgiConfigListener - Parameter maxDeleteAttempts changed to [3].";
		await("the log line", () -> {
			try {
				return osgi.logMessages().contains(line);
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	void slf4jLoggersWriteToTheLogServiceAtTheirLevels() throws Exception {
		// the test's class space does not share slf4j-api with the framework
		final Bundle slf4j = osgi.bundle("slf4j-api");
		// The logger types are loaded from the slf4j-api bundle so that the reflective calls match
		// the classes the bundle's loggers implement.
		final Class<?> logger = slf4j.loadClass("org.slf4j.Logger");
		final Method getLogger = slf4j.loadClass("org.slf4j.LoggerFactory").getMethod("getLogger", String.class);
		final Class<?>[] oneArg = { String.class, Object.class };
		// By the levels OsgiFramework sets, it.plain falls back to the info default, it.verbose.db
		// inherits it.verbose=5, and it.verbose.quiet.x inherits it.verbose.quiet=1.
		final Object plain = getLogger.invoke(null, "it.plain"), verbose = getLogger.invoke(null, "it.verbose.db");
		assertEquals("org.evdevia.util.slf4osgi.Slf4OSGiLogger", plain.getClass().getName());
		logger.getMethod("error", String.class, Throwable.class).invoke(plain, "failed", new IllegalStateException("boom"));
		// A Throwable after the last placeholder's argument is taken as the exception, so the
		// message reads lost 7 and kept shows as the exception text.
		logger.getMethod("error", String.class, Object.class, Object.class).invoke(plain, "lost {}", 7, new IllegalStateException("kept"));
		logger.getMethod("warn", oneArg).invoke(plain, "careful {}", "there");
		logger.getMethod("info", String.class, Object.class, Object.class).invoke(plain, "{} + {}", 1, 2);
		// Debug and trace are below info, so these two calls do not reach the log.
		logger.getMethod("debug", oneArg).invoke(plain, "dropped {}", 1);
		logger.getMethod("trace", oneArg).invoke(plain, "dropped {}", 2);
		logger.getMethod("debug", oneArg).invoke(verbose, "kept {}", 3);
		logger.getMethod("trace", oneArg).invoke(verbose, "kept {}", 4);
		// Under it.verbose.quiet=1 even a warning is dropped.
		logger.getMethod("warn", oneArg).invoke(getLogger.invoke(null, "it.verbose.quiet.x"), "dropped {}", 5);
		// the default level stays info and the prefixes beside the skipped entry hold
		assertEquals(List.of("1 it.plain - failed [boom]", "1 it.plain - lost 7 [kept]", "2 it.plain - careful there", "3 it.plain - 1 + 2",
				"4 it.verbose.db - kept 3", "4 it.verbose.db - kept 4"),
				osgi.logMessages().stream().filter(m -> m.matches("\\d it\\..*")).toList());
		// isTraceEnabled agrees with the it.verbose level that let trace through above, logged
		// there at level 4 like debug.
		assertTrue((Boolean) logger.getMethod("isTraceEnabled").invoke(verbose));
	}
}
