/*
 * Supplies a fixed thread pool and a scheduled thread pool as OSGi services, sized from one
 * configuration PID and rebuilt when those sizes change. After setBundle and
 * setConfigurationAdmin, createDefaultConfig stores default values when none exist and passes them
 * to updated. Later CM_UPDATED events for the PID reread the configuration and call updated again.
 * updated parses both sizes, then under the instance lock shuts down whichever pool changed size
 * and starts any pool that is not running. Before starting a pool, the provider probes the service
 * registry with the same filter it registers under and skips its own pool if a match exists;
 * destroy stops both pools and waits a bounded time for them.
 */
package org.evdevia.util.sched.osgi;

import java.io.IOException;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsgiExecutorServiceProvider implements ManagedService, ConfigurationListener {
	private static final Logger log = LoggerFactory.getLogger(OsgiExecutorServiceProvider.class);
	
	/**
	 * Initial fixed pool size, and the value substituted when a configured size is below one or
	 * not a number.
	 */
	private static final int DEFAULT_EXECUTOR_POOL_SIZE = 4;
	/**
	 * Same two roles for the scheduled pool's core size.
	 */
	private static final int DEFAULT_SCHEDULED_CORE_POOL_SIZE = 1;
	private static final String CONFIG_PID = "org.evdevia.util.sched";
	/**
	 * Matches the pool.name entry the constructor puts into properties, so the start methods'
	 * probe would also find this provider's own registrations; each registration is therefore
	 * removed before its pool is restarted.
	 */
	private static final String SERVICE_FILTER = "(pool.name=sched-util)";
	
	private Bundle bundle;
	private ConfigurationAdmin configurationAdmin;

	/**
	 * Current sizes; updated compares freshly parsed values against these to decide whether a pool
	 * must be rebuilt.
	 */
	private int executorPoolSize = DEFAULT_EXECUTOR_POOL_SIZE;
	private int scheduledCorePoolSize = DEFAULT_SCHEDULED_CORE_POOL_SIZE;
	/**
	 * Null whenever no pool of this kind is running, including when another matching service was
	 * found; updated starts a pool only while this is null.
	 */
	private ExecutorService executor;
	private ServiceRegistration<ExecutorService> executorRegistration;
	private ScheduledExecutorService scheduledExecutor;
	private ServiceRegistration<ScheduledExecutorService> scheduledExecutorRegistration;
	/**
	 * Service properties attached to both registrations; inside updated, the parameter of the same
	 * name shadows this field.
	 */
	private final Dictionary<String,String> properties = new Hashtable<String, String>();
	
	public OsgiExecutorServiceProvider() {
		properties.put("pool.name", "sched-util");
	}
	
	/**
	 * Values are strings, which updated accepts because it parses each value's toString().
	 */
	private static Dictionary<String,Object> getDefaultConfig() {
		Dictionary<String,Object> props = new Hashtable<String, Object>();
		props.put("executorPoolSize", String.valueOf(DEFAULT_EXECUTOR_POOL_SIZE));
		props.put("scheduledCorePoolSize", String.valueOf(DEFAULT_SCHEDULED_CORE_POOL_SIZE));
		return props;
	}
	
	/**
	 * Needs configurationAdmin and bundle already set. I/O and configuration errors are only
	 * logged, leaving the pools as they were.
	 */
	public void createDefaultConfig() {
		try {
			Configuration cfg = configurationAdmin.getConfiguration(CONFIG_PID);
			Dictionary<String,Object> props = cfg.getProperties();
			// Null properties means nothing is stored for the PID yet; the defaults are written
			// back and then used.
			if (props == null) {
				props = getDefaultConfig();
				log.info("Creating default configuration [{}] for PID [{}].", props, CONFIG_PID);
				cfg.update(props);
			}
			// If cfg.update above raises a CM_UPDATED event, the second updated call it causes
			// finds equal sizes and running pools and changes nothing.
			updated(props);
		} catch (IOException e) {
			log.warn("Caught I/O exception while inspecting configuration PID [" + CONFIG_PID + "]", e);
		} catch (ConfigurationException e) {
			log.warn("Caught exception while activating configuration from PID [" + CONFIG_PID + "]", e);
		}
	}

	@Override
	public void configurationEvent(ConfigurationEvent event) {
		// Events for other PIDs and deletions are ignored.
		if (CONFIG_PID.equals(event.getPid()) && event.getType() == ConfigurationEvent.CM_UPDATED) {
			Dictionary<String,Object> props;
			try {
				props = configurationAdmin.getConfiguration(CONFIG_PID).getProperties();
			} catch (IOException e) {
				log.warn("Caught I/O exception while reading configuration PID [" + CONFIG_PID + "] upon update, using default config", e);
				// Falling back to defaults here resizes running pools to 4 and 1 if other sizes
				// were in use.
				props = getDefaultConfig();
			}
			try {
				updated(props);
			} catch (ConfigurationException e) {
				log.warn("Caught exception while activating configuration from PID [" + CONFIG_PID + "]", e);
			}
		}
	}
	
	/**
	 * Also the ManagedService callback; a null dictionary returns at once without touching the
	 * pools. Each size starts from its current value, so a missing key leaves it unchanged; for
	 * executorPoolSize, "8" gives 8, while "0" and "eight" both give 4.
	 */
	@Override
	public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
		if (log.isDebugEnabled())
			log.debug("updated called with properties [{}].", properties);
		if (properties == null)
			return;

		int newExecutorPoolSize = executorPoolSize;
		int newScheduledCorePoolSize = scheduledCorePoolSize;
		
		// Configure the pool sizes of both executor services
		Object executorPoolSizeValue = properties.get("executorPoolSize");
		if (executorPoolSizeValue != null) {
			try {
				// toString lets String and Integer values parse alike; a padded value such as " 8"
				// throws NumberFormatException and falls back to the default.
				newExecutorPoolSize = Integer.parseInt(executorPoolSizeValue.toString());
				if (log.isDebugEnabled())
					log.debug("Parameter executorPoolSize parsed to [{}].", newExecutorPoolSize);
				if (newExecutorPoolSize < 1) {
					newExecutorPoolSize = DEFAULT_EXECUTOR_POOL_SIZE;
					log.error("Number [{}] less than one given for option executorPoolSize, using default value [{}] instead.", executorPoolSizeValue, newExecutorPoolSize);
				}
			} catch (NumberFormatException e) {
				newExecutorPoolSize = DEFAULT_EXECUTOR_POOL_SIZE;
				log.error("Non-number [{}] given for option executorPoolSize, using default value [{}] instead.", executorPoolSizeValue, newExecutorPoolSize);
			}
		}
		Object scheduledCorePoolSizeValue = properties.get("scheduledCorePoolSize");
		if (scheduledCorePoolSizeValue != null) {
			try {
				newScheduledCorePoolSize = Integer.parseInt(scheduledCorePoolSizeValue.toString());
				if (log.isDebugEnabled())
					log.debug("Parameter scheduledCorePoolSize parsed to [{}].", newScheduledCorePoolSize);
				if (newScheduledCorePoolSize < 1) {
					newScheduledCorePoolSize = DEFAULT_SCHEDULED_CORE_POOL_SIZE;
					log.error("Number [{}] less than one given for option scheduledCorePoolSize, using default value [{}] instead.", scheduledCorePoolSizeValue, newScheduledCorePoolSize);
				}
			} catch (NumberFormatException e) {
				newScheduledCorePoolSize = DEFAULT_SCHEDULED_CORE_POOL_SIZE;
				log.error("Non-number [{}] given for option scheduledCorePoolSize, using default value [{}] instead.", scheduledCorePoolSizeValue, newScheduledCorePoolSize);
			}
		}

		// All synchronized
		synchronized (this) {
			// Restart on changed pool size, start if not running
			if (newExecutorPoolSize != executorPoolSize) {
				// Perform change
				executorPoolSize = newExecutorPoolSize;
				// A soft shutdown: the old pool takes no new tasks but finishes queued and running
				// ones, while startInternals below builds a replacement at the new size. Its
				// registration goes first so the probe does not find it.
				shutdownInternals(false);
			} 
			// Also reached when no pool exists yet or an earlier start was skipped for a matching
			// service, in which case the probe runs again.
			if (executor == null) {
				startInternals();
			} 

			if (newScheduledCorePoolSize != scheduledCorePoolSize) {
				// Perform change
				scheduledCorePoolSize = newScheduledCorePoolSize;
				shutdownScheduledInternals(false);
			} 
			if (scheduledExecutor == null) {
				startScheduledInternals();
			}
		}
	}
	
	/**
	 * Does nothing while a pool exists. A probe failing with a syntax error is only logged and the
	 * pool is still created.
	 */
	protected void startInternals() {
		if (executor == null) {
			// Search for a previously registered executor service
			try {
				Collection<ServiceReference<ExecutorService>> references = bundle.getBundleContext().getServiceReferences(ExecutorService.class, SERVICE_FILTER);
				// A match from elsewhere leaves executor null and registers nothing here.
				if (references != null && references.size() > 0) {
					log.info("Found a previously registered ExecutorService with filter [{}], not starting our own ExecutorService instance.", SERVICE_FILTER);
					return;
				}
			} catch (InvalidSyntaxException e) {
				log.warn("Probe for previously registered ExecutorService with filter [" + SERVICE_FILTER + "] failed",  e);
			}
			
			// Create an executor service
			log.info("Starting executor service with pool size [{}].", executorPoolSize);
			executor = Executors.newFixedThreadPool(executorPoolSize);
			
			// Register the service 
			executorRegistration = bundle.getBundleContext().registerService(ExecutorService.class, executor, properties);
		}
	}

	/**
	 * hard selects shutdownNow, which interrupts running tasks and drops queued ones, over
	 * shutdown. Returns the pool that was running, or null, so destroy can wait on it; updated
	 * discards it. A second call does nothing more, since both fields are nulled.
	 */
	protected ExecutorService shutdownInternals(boolean hard) {
		if (executorRegistration != null) {
			executorRegistration.unregister();
			executorRegistration = null;
		}
		ExecutorService ret = executor;
		if (executor != null) {
			if (hard) {
				log.info("Shutting down executor service upon bundle stop.");
				executor.shutdownNow();
			} else {
				log.info("Shutting down executor service upon change of configuration.");
				executor.shutdown();
			}
			executor = null;
		}
		return ret;
	}

	/**
	 * Unlike startInternals, it probes the registry before checking whether a pool already exists;
	 * updated only calls it while scheduledExecutor is null.
	 */
	protected void startScheduledInternals() {
		// Search for a previously registered scheduled executor service
		try {
			Collection<ServiceReference<ScheduledExecutorService>> references = bundle.getBundleContext().getServiceReferences(ScheduledExecutorService.class, SERVICE_FILTER);
			if (references != null && references.size() > 0) {
				log.info("Found a previously registered ScheduledExecutorService with filter [{}], not starting our own ScheduledExecutorService instance.", SERVICE_FILTER);
				return;
			}
		} catch (InvalidSyntaxException e) {
			log.warn("Probe for previously registered ScheduledExecutorService with filter [" + SERVICE_FILTER + "] failed",  e);
		}
		if (scheduledExecutor == null) {
			// Create a scheduled executor service
			log.info("Starting scheduled executor service with core pool size [{}].", scheduledCorePoolSize);
			scheduledExecutor = Executors.newScheduledThreadPool(scheduledCorePoolSize);
			scheduledExecutorRegistration = bundle.getBundleContext().registerService(ScheduledExecutorService.class, scheduledExecutor, properties);
		}
	}

	/**
	 * Same contract as shutdownInternals, for the scheduled pool, returned under its
	 * ExecutorService type.
	 */
	protected ExecutorService shutdownScheduledInternals(boolean hard) {
		if (scheduledExecutorRegistration != null) {
			scheduledExecutorRegistration.unregister();
			scheduledExecutorRegistration = null;
		}
		ExecutorService ret = scheduledExecutor;
		if (scheduledExecutor != null) {
			if (hard) {
				log.info("Shutting down scheduled executor service upon bundle stop.");
				scheduledExecutor.shutdownNow();
			} else {
				log.info("Shutting down scheduled executor service upon change of configuration.");
				scheduledExecutor.shutdown();
			}
			scheduledExecutor = null;
		}
		return ret;
	}
	
	/**
	 * Hard-stops both pools, then waits a bounded time for them to terminate and logs whether they
	 * did.
	 */
	public void destroy() {
		ExecutorService executorToWait;
		ExecutorService scheduledToWait;
		int waitRounds = 0;
		// Only the shutdown holds the lock; the waiting loop runs outside it, so updated is not
		// blocked during the wait.
		synchronized (this) {
			executorToWait = shutdownInternals(true);
			scheduledToWait = shutdownScheduledInternals(true);
		}
		try {
			// Each pass of the loop counts one round per service still pending, with a cap of 30
			// rounds in all. Each service waits 1 second per round. If only one hangs, the wait
			// lasts about 30 seconds. If both hang, each gets about 15 rounds, so about 30 seconds.
			do {
				if (executorToWait != null) {
					if (executorToWait.isTerminated()) {
						log.info("All jobs of executor service have finished upon bundle stop.");
						executorToWait = null;
					} else {
						log.info("Waiting for all jobs of executor service to finish upon bundle stop...");
						++waitRounds;
						if (executorToWait.awaitTermination(1, TimeUnit.SECONDS)) {
							log.info("All jobs of executor service have finished upon bundle stop.");
							executorToWait = null;
						} else {
							log.warn("Not all jobs of executor service have finished upon bundle stop, will wait another second...");
						}
					}
				}
	
				if (scheduledToWait != null) {
					if (scheduledToWait.isTerminated()) {
						log.info("All jobs of scheduled executor service have finished upon bundle stop.");
						scheduledToWait = null;
					} else {
						log.info("Waiting for all jobs of scheduled executor service to finish upon bundle stop...");
						++waitRounds;
						if (scheduledToWait.awaitTermination(1, TimeUnit.SECONDS)) {
							log.info("All jobs of scheduled executor service have finished upon bundle stop.");
							scheduledToWait = null;
						} else {
							log.warn("Not all jobs of scheduled executor service have finished upon bundle stop, will wait another second...");
						}
					}
				}
			} while ((executorToWait != null || scheduledToWait != null) && waitRounds < 30);
			// Reached when both pools ended or when the 30-round cap was hit with at least one
			// still running.
			if (executorToWait == null && scheduledToWait == null)
				log.info("All scheduler services have successfully been shut down upon bundle stop.");
			else
				log.warn("Not all scheduler services could be shut down upon bundle stop, scheduler threads may be pending.");
		} catch (InterruptedException e) {
			log.warn("Wait for termination of all scheduled jobs upon bundle stop has been interrupted.");
			// Restores the interrupt flag that the thrown exception cleared, so the caller can see
			// it; the remaining wait is abandoned.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Both setters must run before createDefaultConfig or any configuration callback, which use
	 * bundle and configurationAdmin without null checks.
	 */
	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * Read by createDefaultConfig and configurationEvent to fetch the PID's stored properties.
	 */
	public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = configurationAdmin;
	}
}
