package org.evdevia.util.jdbc.provider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.dbcp2.BasicDataSource;
import org.evdevia.util.reflect.PropertyHelper;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and checks the pools of datasources, and reads their configuration values.
 */
public abstract class DataSourceHelper {
	private static final Logger log = LoggerFactory.getLogger(DataSourceHelper.class);

	/** Seconds that activateDataSource and JdbcHealthCheck wait for a connection to prove valid. */
	static final int VALIDATION_TIMEOUT_SECONDS = 10;

	/**
	 * Builds the pool from the datasource's keys: url, username, password, driverClassName and
	 * any other BasicDataSource setting under its own name (maxTotal, validationQuery, ...). The
	 * health check keys (health*) are not pool settings.
	 */
	public static DataSourceRecord createDataSource(Map<String, String> props, String name)
			throws ConfigurationException {
		final BasicDataSource ds = new BasicDataSource();
		for (Map.Entry<String, String> e : props.entrySet()) {
			if (e.getKey().startsWith("health"))
				continue;
			final Method setter = findSetter(e.getKey());
			if (setter == null)
				throw new ConfigurationException(e.getKey(), "Datasource [" + name + "] has unknown setting [" + e.getKey() + "].");
			try {
				setter.invoke(ds, convert(setter.getParameterTypes()[0], name, e.getKey(), e.getValue()));
			} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
				throw new ConfigurationException(e.getKey(), "Datasource [" + name + "] cannot take value ["
						+ e.getValue() + "] for [" + e.getKey() + "].", ex);
			}
		}
		return new DataSourceRecord(props, ds);
	}

	private static Method findSetter(String key) {
		final String setterName = PropertyHelper.getSetterName(key);
		for (Method m : BasicDataSource.class.getMethods())
			if (m.getName().equals(setterName) && m.getParameterCount() == 1)
				return m;
		return null;
	}

	private static Object convert(Class<?> type, String name, String key, String value) {
		if (type == String.class)
			return value;
		if (type == int.class || type == Integer.class)
			return parse(name, key, value, Integer::valueOf);
		if (type == long.class || type == Long.class)
			return parse(name, key, value, Long::valueOf);
		if (type == boolean.class || type == Boolean.class)
			return parse(name, key, value, DataSourceHelper::parseBoolean);
		if (type == Duration.class)
			return parse(name, key, value, v -> Duration.ofMillis(Long.parseLong(v)));
		throw new IllegalArgumentException("Datasource [" + name + "] setting [" + key + "] is of unsupported type [" + type + "].");
	}

	private static Boolean parseBoolean(String value) {
		if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
			throw new IllegalArgumentException("not a boolean");
		return Boolean.valueOf(value);
	}

	private static <T> T parse(String name, String key, String value, Function<String, T> parser) {
		try {
			return parser.apply(value.trim());
		} catch (RuntimeException e) {
			throw new IllegalArgumentException(
					"Datasource [" + name + "] has invalid value [" + value + "] for key [" + key + "].", e);
		}
	}

	/**
	 * Opens a connection of the pool and checks that it is valid; a failure is logged and gives
	 * false.
	 */
	public static boolean activateDataSource(String name, DataSourceRecord record) throws InterruptedException {
		final BasicDataSource ds = record.getDataSource();
		try {
			// DBCP asks DriverManager from its own bundle, which sees no driver in OSGi; this bundle
			// reaches the drivers (DynamicImport-Package): it loads a named driver class, or hands
			// the driver for the URL over.
			ds.setDriverClassLoader(DataSourceHelper.class.getClassLoader());
			if (ds.getDriver() == null && ds.getDriverClassName() == null)
				ds.setDriver(DriverManager.getDriver(ds.getUrl()));
		} catch (SQLException e) {
			log.warn("No JDBC driver for datasource [{}] with URL [{}]: {}", name, ds.getUrl(), e.getMessage());
			return false;
		}
		try (Connection c = ds.getConnection()) {
			if (c.isValid(VALIDATION_TIMEOUT_SECONDS))
				return true;
			log.warn("Connection of datasource [{}] with URL [{}] is not valid.", name, record.getDataSource().getUrl());
		} catch (SQLException e) {
			log.warn("Cannot connect datasource [{}] with URL [{}]: {}", name, record.getDataSource().getUrl(),
					e.getMessage());
		}
		if (Thread.interrupted())
			throw new InterruptedException();
		return false;
	}

	public static String getStringProp(Map<String, String> props, String name, String key) {
		return props.get(key);
	}

	public static Integer getIntProp(Map<String, String> props, String name, String key) {
		final String v = props.get(key);
		return v == null ? null : parse(name, key, v, Integer::valueOf);
	}

	public static Long getLongProp(Map<String, String> props, String name, String key) {
		final String v = props.get(key);
		return v == null ? null : parse(name, key, v, Long::valueOf);
	}

	public static Boolean getBoolProp(Map<String, String> props, String name, String key) {
		final String v = props.get(key);
		return v == null ? null : parse(name, key, v, DataSourceHelper::parseBoolean);
	}

	/**
	 * The comma-separated values of the key, trimmed; null when the key is missing.
	 */
	public static List<String> getStringArrayProp(Map<String, String> props, String name, String key) {
		final String v = props.get(key);
		return v == null ? null : Arrays.asList(v.trim().split("\\s*,\\s*"));
	}
}
