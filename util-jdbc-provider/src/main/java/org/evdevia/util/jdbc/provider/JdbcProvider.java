/*
 * Turns a flat configuration dictionary into named pooled JDBC datasources and publishes each one,
 * once it connects, as an OSGi DataSource service, with an optional health check. updated() groups
 * keys by datasource name, keeps records whose resolved properties are unchanged, shuts down the
 * rest, and schedules a StartDataSourceJob for every new or changed record. Each job retries
 * activateDataSource with growing delays until it registers the service. The dataSources map and
 * the registration and start-job maps are shared by the configuration thread, scheduler threads
 * and callers of the keeper interface, and are mostly accessed under this instance's monitor.
 * shutdown() detaches the map first, so activations still running afterwards see that their record
 * is stale and close it.
 */
package org.evdevia.util.jdbc.provider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;

import javax.sql.DataSource;

import org.apache.felix.hc.api.HealthCheck;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.aop.i18n.Messages;
import org.evdevia.util.sched.IOneTimeScheduler;
import org.evdevia.util.sched.ITimedJob;
import org.evdevia.util.sched.impl.LoggingCallbackLogger;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcProvider implements ManagedService, IDataSourceKeeper {
	private static final Logger log = LoggerFactory.getLogger(JdbcProvider.class);
	private static final Logger clog = new LoggingCallbackLogger(log);
	public static final String CONFIG_PID = "org.evdevia.jdbc.provider";
	/**
	 * Delays in milliseconds before each activation try, indexed by the number of tries already
	 * made; indexes past the end reuse the last value, so tries 1 to 6 wait 0, 5, 10, 15, 30 and
	 * 60 seconds and every later try waits 60 seconds.
	 */
	private static final long START_INTERVALS[] = new long[] { 0L, 5000L, 10000L, 15000L, 30000L, 60000L };
	private Bundle bundle;
	private ConfigurationAdmin configurationAdmin;
	private String bundleVersion;
	private IOneTimeScheduler oneTimeScheduler;
	private BiFunction<String, String, String> secretsService;
	/**
	 * Current records by name, in sorted order; null before the first configuration and after
	 * shutdown, which the keeper methods treat as having no datasources.
	 */
	private SortedMap<String, DataSourceRecord> dataSources;
	/**
	 * Holds the names whose DataSource service is registered; listDataSources reports a name as
	 * active exactly when it is in this map.
	 */
	private final Map<String, ServiceRegistration<DataSource>> serviceRegistrations = new HashMap<>();
	private final Map<String, ServiceRegistration<HealthCheck>> healthRegistrations = new HashMap<>();
	/**
	 * Scheduler job ids of activations still pending; an entry is removed when its activation
	 * succeeds and the record is still current.
	 */
	private final Map<String, UUID> startJobs = new HashMap<>();

	/**
	 * Tears down one datasource by unregistering its services, cancelling any pending start job
	 * and then closing the pool. Any throwable is logged and swallowed, so a loop over several
	 * datasources carries on after a failure.
	 */
	private void shutdownDataSource(String name, DataSourceRecord record) {
		log.info("Shutting down datasource [{}] with URL [{}]...", name, record.getDataSource().getUrl());
		try {
			ServiceRegistration<DataSource> sr = serviceRegistrations.remove(name);
			if (sr != null) {
				if (log.isDebugEnabled())
					log.debug("Unregistering OSGi service of datasource [{}]...", name);
				sr.unregister();
			}
			ServiceRegistration<HealthCheck> hr = healthRegistrations.remove(name);
			if (hr != null) {
				if (log.isDebugEnabled())
					log.debug("Unregistering OSGi health check service of datasource [{}]...", name);
				hr.unregister();
			}
			UUID jobId = startJobs.get(name);
			if (jobId != null) {
				log.info("Shutting down start job of datasource [{}] with UUID [{}].", name, jobId);
				oneTimeScheduler.cancelJob(jobId, true);
			}
			if (log.isDebugEnabled())
				log.debug("Closing DBCP datasource [{}] with JDBC URL [{}]...", name,
					record.getDataSource().getUrl());
			record.getDataSource().close();
			log.info("Successfully shut down datasource [{}].", name);
		}
		catch (Throwable e) {
			log.error("Error shutting down datasource [" + name + "].", e);
		}
	}

	/**
	 * Tries to connect the record's pool through DataSourceHelper and, on success, registers it as
	 * an OSGi DataSource service with its name, the provider bundle version and its URL. Returns
	 * true only if the record is still the current one for that name afterwards; an interrupt
	 * counts as a failed try.
	 */
	private boolean activateDataSource(String name, DataSourceRecord record) {
		boolean ret;
		try {
			ret = DataSourceHelper.activateDataSource(name, record);
		}
		catch (InterruptedException e) {
			log.warn("Activating datasource [{}] has been interrupted.", name);
			ret = false;
		}
		if (ret) {
			Dictionary<String, String> properties = new Hashtable<>();
			properties.put("datasource.name", name);
			properties.put("datasource.provider", bundleVersion);
			properties.put("datasource.url", record.getDataSource().getUrl());
			// Registration runs outside the monitor; the identity check below decides afterwards
			// whether the registration is kept.
			ServiceRegistration<DataSource> sr = bundle.getBundleContext().registerService(DataSource.class,
				record.getDataSource(), properties);
			synchronized (this) {
				// Identity check: if the config changed or shutdown ran during activation, this
				// record is stale, its service is unregistered and its pool is closed.
				if (dataSources == null || dataSources.get(name) != record)
					ret = false;
				else {
					serviceRegistrations.put(name, sr);
					startJobs.remove(name);
				}
			}
			if (ret) {
				if (log.isDebugEnabled())
					log.debug("Successfully activated datasource [{}].", name);
			}
			else {
				// The record is stale, so the registration just made is undone and the pool is
				// closed; errors here are only logged.
				try {
					log.warn("Datasource [{}] has been activated after a configuration change, closing as ricochet.",
						name);
					sr.unregister();
					record.getDataSource().close();
				}
				catch (Throwable e) {
					log.error("Error closing ricochet datasource [{}].", name);
				}
			}
		}
		return ret;
	}

	/**
	 * Registers a JdbcHealthCheck service only when the datasource config has healthTags. "jdbc"
	 * is put first in the tag list when it is missing, the interval defaults to 60 seconds, and
	 * the sticky period is set only when it is configured. Example: tags [db, core] become [jdbc,
	 * db, core]. This runs before activation, so the check exists while the pool is still
	 * connecting.
	 */
	private void registerHealthChecksIfNecessary(String name, DataSourceRecord record) {
		List<String> healthTags = DataSourceHelper.getStringArrayProp(record.getConfigProps(), name, "healthTags");
		if (healthTags != null) {
			String healthQuery = DataSourceHelper.getStringProp(record.getConfigProps(), name, "healthQuery");
			Integer healthInterval = DataSourceHelper.getIntProp(record.getConfigProps(), name, "healthInterval");
			Boolean healthShowUrl = DataSourceHelper.getBoolProp(record.getConfigProps(), name, "healthShowUrl");
			Long healthKeepNonOkResultsStickyForSec = DataSourceHelper.getLongProp(record.getConfigProps(), name,
				"healthKeepNonOkResultsStickyForSec");
			if (healthInterval == null)
				healthInterval = 60;

			Dictionary<String, Object> properties = new Hashtable<>();

			if (!healthTags.contains("jdbc")) {
				List<String> allTags = new ArrayList<>(healthTags.size() + 1);
				allTags.add(0, "jdbc");
				allTags.addAll(healthTags);
				healthTags = allTags;
			}
			if (log.isDebugEnabled())
				log.debug(
						"Registering health check for datasource [{}] with tags [{}], health query [{}], health interval [{}] and show URL flag [{}]",
						name, healthTags, healthQuery, healthInterval, healthShowUrl);

			properties.put("hc.name", "JDBC DataSource " + name);
			properties.put("hc.tags", healthTags.toArray(new String[healthTags.size()]));
			properties.put("hc.async.intervalInSec", healthInterval);
			if (healthKeepNonOkResultsStickyForSec != null)
				properties.put("hc.keepNonOkResultsStickyForSec", healthKeepNonOkResultsStickyForSec);

			String displayName;
			// Only an explicit true shows the URL after a "|" separator; null or false keeps the
			// bare name.
			if (Boolean.TRUE.equals(healthShowUrl))
				displayName = name + "|" + record.getDataSource().getUrl();
			else
				displayName = name;

			HealthCheck healthCheck = new JdbcHealthCheck(name, displayName, record, healthQuery);
			ServiceRegistration<HealthCheck> hr = bundle.getBundleContext().registerService(HealthCheck.class,
				healthCheck, properties);
			synchronized (this) {
				healthRegistrations.put(name, hr);
			}
		}
	}

	/**
	 * Scheduler job that retries activating one record. getNextExecutionDelay gives the scheduler
	 * the wait before the next run and returns null once ntry is set to -1 after a success, which
	 * ends the repetition.
	 */
	private class StartDataSourceJob implements ITimedJob, Callable<Boolean> {
		private final String name;
		private final DataSourceRecord record;
		private int ntry;

		public StartDataSourceJob(String name, DataSourceRecord record) {
			super();
			this.name = name;
			this.record = record;
			this.ntry = 0;
		}

		@Override
		public Long getNextExecutionDelay() {
			if (ntry < 0)
				return null;
			else if (ntry >= START_INTERVALS.length)
				return START_INTERVALS[START_INTERVALS.length - 1];
			else
				return START_INTERVALS[ntry];
		}

		@Override
		public Boolean call() throws Exception {
			// ntry counts the tries made, so the first call sees 1 and the delay logged after a
			// failure is START_INTERVALS[1] = 5000 ms.
			ntry++;
			boolean ret = activateDataSource(name, record);
			if (ret) {
				if (ntry == 1)
					log.info("Successfully connected datasource [{}] in first try.", name);
				else
					log.info("Successfully connected datasource [{}] in try no. [{}].", name, ntry);
				// Finished now, no further execution
				ntry = -1;
			}
			else if (ntry == 1)
				log.info("Failed to connect datasource [{}] in first try, will retry in [{}ms].", name,
					getNextExecutionDelay());
			else
				log.info("Failed to connect  datasource [{}] in try no. [{}], will retry in [{}ms].", name, ntry,
					getNextExecutionDelay());
			return Boolean.valueOf(ret);
		}

	}

	/**
	 * Rebuilds the datasource set from a configuration dictionary. Each key datasource.<name>.url
	 * defines a datasource whose properties are all keys starting with datasource.<name>., with
	 * that prefix stripped and any secret password resolved. Null properties leave everything as
	 * it is.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public synchronized void updated(Dictionary properties) throws ConfigurationException {
		// Keys are of the form datasource.<name>.<property>
		if (properties == null) {
			if (log.isDebugEnabled())
				log.debug("JdbcProvider.updated() called with null properties.");
			return;
		}
		SortedMap<String, DataSourceRecord> newDataSources = new TreeMap<>();
		SortedMap<String, DataSourceRecord> dataSourcesToActivate = new TreeMap<>();
		for (@SuppressWarnings("unchecked")
		Enumeration<Object> keys = properties.keys(); keys.hasMoreElements();) {
			String k = keys.nextElement().toString();
			// The length test requires a name of at least one character. "datasource." is 11
			// characters and ".url" is 4, so "datasource.x.url" has length 16 and yields the name
			// x, while "datasource..url" is rejected.
			if (k.length() > 15 && k.startsWith("datasource.") && k.endsWith(".url")) {
				String name = k.substring(11, k.length() - 4);
				Map<String, String> subProps = new HashMap<>();
				for (@SuppressWarnings("unchecked")
				Enumeration<Object> keys2 = properties.keys(); keys2.hasMoreElements();) {
					String k2 = keys2.nextElement().toString();
					String pfx = "datasource." + name + ".";
					if (k2.startsWith(pfx)) {
						Object v = properties.get(k2);
						if (v != null)
							subProps.put(k2.substring(pfx.length()), v.toString());
					}
				}
				// The password is resolved before the comparison below, so the comparison uses
				// resolved values.
				SecretsHelper.resolveSecretPassword(subProps, secretsService);

				DataSourceRecord ods = dataSources == null ? null : dataSources.get(name);
				if (ods != null) {
					// Check whether the config props changed
					if (ods.getConfigProps().equals(subProps)) {
						log.info("Configuration of datasource [{}] did not change.", name);
						// Removing the unchanged record from the old map keeps it out of the
						// shutdown loop below, which closes whatever is still in dataSources.
						dataSources.remove(name);
						newDataSources.put(name, ods);
					}
					else {
						log.info("Configuration of datasource [{}] changed.", name);
						// The changed record stays in the old map, so it is shut down below, and a
						// fresh record is built in its place.
						ods = null;
					}
				}
				if (ods == null) {
					DataSourceRecord ds = DataSourceHelper.createDataSource(subProps, name);
					newDataSources.put(name, ds);
					dataSourcesToActivate.put(name, ds);
				}
			}
		}
		// Shutdown old datasources
		if (dataSources != null && dataSources.size() > 0) {
			if (log.isDebugEnabled())
				log.debug("Shutting down [{}] datasources upon configuration change...", dataSources.size());
			for (Map.Entry<String, DataSourceRecord> e : dataSources.entrySet()) {
				shutdownDataSource(e.getKey(), e.getValue());
			}
			if (log.isDebugEnabled())
				log.debug("Finished shutting down [{}] datasources upon configuration change.", dataSources.size());
		}
		if (dataSources == null)
			log.info("Activating [{}] datasources on initial configuration event...", dataSourcesToActivate.size());
		else
			log.info("Activating [{}] datasources upon configuration change...", dataSourcesToActivate.size());
		// The new map is installed before the start jobs are scheduled, so the identity check in
		// activateDataSource finds these records current.
		dataSources = newDataSources;
		for (Map.Entry<String, DataSourceRecord> e : dataSourcesToActivate.entrySet()) {
			registerHealthChecksIfNecessary(e.getKey(), e.getValue());
			UUID jobId = oneTimeScheduler.scheduleJob(new StartDataSourceJob(e.getKey(), e.getValue()));
			log.info("Schedule start job of datasource [{}] with UUID [{}].", e.getKey(), jobId);
			startJobs.put(e.getKey(), jobId);
		}
	}

	/**
	 * Creates an empty configuration for the PID when its configuration has no properties yet;
	 * existing properties are left untouched.
	 */
	public void init() throws IOException {
		// We check whether our PID already has an entry in the config admin,
		// and add an empty one otherwise.
		Configuration config = configurationAdmin.getConfiguration(CONFIG_PID);
		if (config != null) {
			@SuppressWarnings("rawtypes")
			Dictionary params = config.getProperties();
			if (params == null) {
				params = new Hashtable<>();
				log.info("Creating empty configuration for PID [{}]", CONFIG_PID);
				config.update(params);
			}
		}
	}

	/**
	 * Swaps the map to null under the monitor first, so activations still running fail their
	 * identity check and close their own pools. The detached records are then shut down outside
	 * the monitor.
	 */
	public void shutdown() {
		SortedMap<String, DataSourceRecord> dataSources;
		synchronized (this) {
			dataSources = this.dataSources;
			this.dataSources = null;
		}
		if (dataSources != null) {
			if (log.isDebugEnabled())
				log.debug("Shutting down [{}] datasources...", dataSources.size());
			for (Map.Entry<String, DataSourceRecord> e : dataSources.entrySet()) {
				shutdownDataSource(e.getKey(), e.getValue());
			}
			if (log.isDebugEnabled())
				log.debug("Finished shutting down [{}] datasources.", dataSources.size());
		}
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
		// Used as the datasource.provider service property: the symbolic name and the version
		// joined by a dash.
		this.bundleVersion = this.bundle.getSymbolicName() + "-" + this.bundle.getVersion();
	}

	@Override
	public synchronized DataSourceRecord getDataSourceRecord(String name) {
		if (dataSources == null)
			return null;
		else
			return dataSources.get(name);
	}

	/**
	 * Returns a new map of all configured names to whether their DataSource service is registered,
	 * or an empty map before configuration and after shutdown.
	 */
	@Override
	public synchronized Map<String, Boolean> listDataSources() {
		if (dataSources == null)
			return Collections.emptyMap();
		Map<String, Boolean> ret = new HashMap<>(dataSources.size());
		for (String name : dataSources.keySet()) {
			ret.put(name, Boolean.valueOf(serviceRegistrations.containsKey(name)));
		}
		return ret;
	}

	/**
	 * Replaces one datasource with a freshly built record from the same config properties and
	 * activates it at once in the calling thread while holding the monitor. An unknown name logs a
	 * localized error and returns false. Putting the new record into the map before activation
	 * lets its identity check pass.
	 */
	@Override
	public synchronized boolean restartDataSource(String name) throws ConfigurationException {
		Messages i18n = JdbcProviderMessages.getMessage(ThreadLocalManager.getLoginLocale());
		DataSourceRecord record = dataSources == null ? null : dataSources.get(name);
		if (record == null) {
			clog.error(i18n.formatString("dataSourceDoesNotExist", name));
			return false;
		}
		else {
			shutdownDataSource(name, record);
			DataSourceRecord newRecord = DataSourceHelper.createDataSource(record.getConfigProps(), name);
			dataSources.put(name, newRecord);
			registerHealthChecksIfNecessary(name, newRecord);
			return activateDataSource(name, newRecord);
		}
	}

	public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = configurationAdmin;
	}

	public void setOneTimeScheduler(IOneTimeScheduler oneTimeScheduler) {
		this.oneTimeScheduler = oneTimeScheduler;
	}

	public void setSecretsService(BiFunction<String, String, String> secretsService) {
		this.secretsService = secretsService;
	}

}
