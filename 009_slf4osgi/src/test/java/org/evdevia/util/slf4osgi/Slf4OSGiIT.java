package org.evdevia.util.slf4osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * SLF4J in a Felix framework with the Felix LogService, SPI Fly and this bundle; the test calls
 * slf4j-api's classes inside the framework by reflection.
 */
class Slf4OSGiIT {
	@TempDir
	static Path storage;
	private static Framework framework;
	private static Bundle slf4j;
	private static Bundle felixLog;

	@BeforeAll
	static void start() throws Exception {
		framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
				Slf4OSGiLogService.LEVELS_PROPERTY, "it.verbose=5, it.verbose.quiet=1", "org.apache.felix.log.storeDebug", "true"));
		framework.start();
		final BundleContext context = framework.getBundleContext();
		final String dir = System.getProperty("it.bundles");
		final List<Bundle> bundles = new ArrayList<>();
		for (String name : new String[] { "asm", "asm-tree", "asm-analysis", "asm-commons", "asm-util",
				"org.apache.aries.spifly.dynamic.bundle", "org.apache.felix.log" })
			bundles.add(context.installBundle(new File(dir, name + ".jar").toURI().toString()));
		bundles.add(context.installBundle(new File(System.getProperty("it.bundle")).toURI().toString()));
		slf4j = context.installBundle(new File(dir, "slf4j-api.jar").toURI().toString());
		bundles.add(slf4j);
		for (Bundle b : bundles)
			b.start();
		felixLog = bundles.get(6);
		// the Felix log keeps only warnings and errors unless its root level is lowered
		final Object admin = context.getService(context.getAllServiceReferences("org.osgi.service.log.admin.LoggerAdmin", null)[0]);
		final Object root = felixLog.loadClass("org.osgi.service.log.admin.LoggerAdmin").getMethod("getLoggerContext", String.class)
				.invoke(admin, (Object) null);
		felixLog.loadClass("org.osgi.service.log.admin.LoggerContext").getMethod("setLogLevels", Map.class).invoke(root,
				Map.of("ROOT", levelTrace()));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object levelTrace() throws ClassNotFoundException {
		return Enum.valueOf((Class) felixLog.loadClass("org.osgi.service.log.LogLevel"), "TRACE");
	}

	@AfterAll
	static void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	private static Object logger(String name) throws Exception {
		return slf4j.loadClass("org.slf4j.LoggerFactory").getMethod("getLogger", String.class).invoke(null, name);
	}

	private static void call(Object logger, String method, Class<?>[] types, Object... args) throws Exception {
		slf4j.loadClass("org.slf4j.Logger").getMethod(method, types).invoke(logger, args);
	}

	/** The messages logged since the last call, oldest first, as "level message [exception]". */
	private static List<String> entries(int since) throws Exception {
		final BundleContext context = framework.getBundleContext();
		// all references: the test's class space does not share the log API with the framework
		final ServiceReference<?> ref = context.getAllServiceReferences("org.osgi.service.log.LogReaderService", null)[0];
		final Object reader = context.getService(ref);
		final Class<?> entryClass = felixLog.loadClass("org.osgi.service.log.LogEntry");
		final Method getMessage = entryClass.getMethod("getMessage"), getLevel = entryClass.getMethod("getLevel"),
				getException = entryClass.getMethod("getException");
		final List<String> ret = new ArrayList<>();
		for (Enumeration<?> e = (Enumeration<?>) felixLog.loadClass("org.osgi.service.log.LogReaderService")
				.getMethod("getLog").invoke(reader); e.hasMoreElements();) {
			final Object entry = e.nextElement();
			final String message = (String) getMessage.invoke(entry);
			if (message.startsWith("it."))
				ret.add(getLevel.invoke(entry) + " " + message
						+ (getException.invoke(entry) == null ? "" : " [" + ((Throwable) getException.invoke(entry)).getMessage() + "]"));
		}
		Collections.reverse(ret);
		return ret.subList(since, ret.size());
	}

	@Test
	void routesEachLevelToTheLogService() throws Exception {
		final Class<?>[] oneArg = { String.class, Object.class };
		final Class<?>[] withThrowable = { String.class, Throwable.class };
		final int before = entries(0).size();
		final Object logger = logger("it.plain");
		assertEquals("org.evdevia.util.slf4osgi.Slf4OSGiLogger", logger.getClass().getName());
		call(logger, "error", withThrowable, "failed", new IllegalStateException("boom"));
		call(logger, "warn", oneArg, "careful {}", "there");
		call(logger, "info", new Class<?>[] { String.class, Object.class, Object.class }, "{} + {}", 1, 2);
		call(logger, "debug", oneArg, "dropped {}", 1);
		call(logger, "trace", oneArg, "dropped {}", 2);
		final Object verbose = logger("it.verbose.db");
		call(verbose, "debug", oneArg, "kept {}", 3);
		call(verbose, "trace", oneArg, "kept {}", 4);
		call(logger("it.verbose.quiet.x"), "warn", oneArg, "dropped {}", 5);
		assertEquals(List.of("1 it.plain - failed [boom]", "2 it.plain - careful there", "3 it.plain - 1 + 2",
				"4 it.verbose.db - kept 3", "4 it.verbose.db - kept 4"), entries(before));
		assertTrue((Boolean) slf4j.loadClass("org.slf4j.Logger").getMethod("isTraceEnabled").invoke(verbose));
	}
}
