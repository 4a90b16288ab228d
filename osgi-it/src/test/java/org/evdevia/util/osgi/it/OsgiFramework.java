package org.evdevia.util.osgi.it;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * A Felix framework with ConfigAdmin, Aries Blueprint, SLF4J over the Felix LogService and the
 * project's bundles, all from target/it-bundles. ConfigAdmin's API is shared with the test
 * through the system bundle; other services are called by reflection.
 */
public final class OsgiFramework implements AutoCloseable {
	private static final String[] BUNDLES = { "asm", "asm-tree", "asm-analysis", "asm-commons", "asm-util",
			"org.apache.aries.spifly.dynamic.bundle", "org.apache.felix.log", "util-slf4osgi", "slf4j-api",
			"org.apache.felix.configadmin", "org.apache.aries.proxy", "org.osgi.service.blueprint", "org.apache.aries.blueprint.core",
			"geronimo-jta_1.1_spec", "commons-logging", "commons-pool2", "commons-dbcp2",
			"org.apache.felix.healthcheck.api", "h2", "util", "util-aop", "util-sched", "util-jdbc-provider" };

	public final Framework framework;
	public final BundleContext context;
	private final Map<String, Bundle> bundles = new java.util.HashMap<>();

	public OsgiFramework(String... extraBundles) throws Exception {
		framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE,
				Files.createTempDirectory("felix").toString(), Constants.FRAMEWORK_STORAGE_CLEAN,
				Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT, Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				// the JDK's XA package at the JTA 1.1 version, plainly for the JTA spec bundle and with
				// the partial attribute that dbcp2 imports it with
				"org.osgi.service.cm;version=1.6.1,javax.transaction.xa;version=1.1.0,"
						+ "javax.transaction.xa;version=1.1.0;partial=true;mandatory:=partial",
				// the Felix log keeps entries down to debug
				"org.osgi.service.log.admin.loglevel", "DEBUG", "org.apache.felix.log.storeDebug", "true",
				// util-slf4osgi's levels; "info" and "it.noLevel" do not parse and are skipped
				"org.evdevia.util.slf4osgi.level", "info", "org.evdevia.util.slf4osgi.levels",
				"it.verbose=5, it.noLevel, it.verbose.quiet=1"));
		framework.start();
		context = framework.getBundleContext();
		final List<Bundle> installed = new ArrayList<>();
		final List<String> names = new ArrayList<>(List.of(BUNDLES));
		names.addAll(List.of(extraBundles));
		for (String name : names) {
			final File f = name.contains("/") ? new File(name) : new File(System.getProperty("it.bundles"), name + ".jar");
			final Bundle b = context.installBundle(f.toURI().toString());
			bundles.put(name, b);
			installed.add(b);
		}
		for (Bundle b : installed)
			b.start();
	}

	public Bundle bundle(String name) {
		return bundles.get(name);
	}

	/** The first service of a class, whichever class space it lives in; null if none. */
	public Object service(String className) throws Exception {
		final ServiceReference<?>[] refs = context.getAllServiceReferences(className, null);
		return refs == null ? null : context.getService(refs[0]);
	}

	public ConfigurationAdmin configurationAdmin() {
		return context.getService(context.getServiceReference(ConfigurationAdmin.class));
	}

	public <T> Collection<ServiceReference<T>> references(Class<T> clazz, String filter) throws Exception {
		return context.getServiceReferences(clazz, filter);
	}

	/** The entries in the LogService, oldest first, as "level message [exception message]". */
	public List<String> logMessages() throws Exception {
		final Bundle log = bundles.get("org.apache.felix.log");
		final Object reader = service("org.osgi.service.log.LogReaderService");
		final Class<?> entryClass = log.loadClass("org.osgi.service.log.LogEntry");
		final Method getMessage = entryClass.getMethod("getMessage"), getLevel = entryClass.getMethod("getLevel"),
				getException = entryClass.getMethod("getException");
		final List<String> ret = new ArrayList<>();
		for (Enumeration<?> e = (Enumeration<?>) log.loadClass("org.osgi.service.log.LogReaderService")
				.getMethod("getLog").invoke(reader); e.hasMoreElements();) {
			final Object entry = e.nextElement();
			final Throwable t = (Throwable) getException.invoke(entry);
			ret.add(0, getLevel.invoke(entry) + " " + getMessage.invoke(entry) + (t == null ? "" : " [" + t.getMessage() + "]"));
		}
		return ret;
	}

	/** Calls a public method of an object of the bundles by name. */
	public static Object call(Object target, String method, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length)
				return m.invoke(target, args);
		throw new NoSuchMethodException(method);
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		final long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	@Override
	public void close() throws Exception {
		framework.stop();
		framework.waitForStop(30000);
	}
}
