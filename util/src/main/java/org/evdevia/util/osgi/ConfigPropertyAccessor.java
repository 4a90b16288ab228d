package org.evdevia.util.osgi;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.service.blueprint.container.ComponentDefinitionException;
import org.osgi.service.blueprint.container.ServiceUnavailableException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to inject properties organized using the
 * {@link org.osgi.service.cm.ConfigurationAdmin} Service.<br/>
 * This makes it easy to inject these beans via Blueprint.
 * Each Bean specifies only the
 * configuration PID it is responsible for, this implies values from different files
 * can be managed separately and organized into places with different permissions or strategies.
 * 
 * Moreover, this bean handles default values and / or restarts of the blueprint bundle
 * in the event of property changes.
 */
public class ConfigPropertyAccessor implements ConfigurationListener {
	private static final Logger log = LoggerFactory.getLogger(ConfigPropertyAccessor.class);
	/**
	 * We need the blueprint bundle to stop and start it.
	 */
	private Bundle blueprintBundle;
	/**
	 * This OSGi service is a prerequisite to manage configuration file properties in a bundle.
	 * We need it both to get the initial defaults from a PID injected via blueprint into our
	 * target objects or to reconfigure this values in the case they are specified in the
	 * defaultValues of this bean and no configuration file is installed as part
	 * of the bundle.
	 */
	private ConfigurationAdmin configurationAdmin;
	/**
	 * The PID of the configuration file this manager object is responsible for.
	 */
	private String configurationPid;

        /**
         * Map of default values with key names. This property map
         * is provided to the createDefaultConfig method to specify the
         * default values which must be set in the configuration file.
         * Containing null as value can provide the fact that properties
         * must be configured, but no default may be specified. This even
         * helps to document needed configuration entries and helps error
         * handling by the createDefaultConfig method.
         */
	private Map<String, String> defaultValues;
        /**
         * String to place in properties set from the defaultValues
         * property if the default is <code>null</code>. This property
         * is used when the bundle depends on some properties, which
         * have no meaningful default and must be set by the administrator.
         * In these cases, we want to force these setting at least to some
         * standard value so the administrator needs only to edit such
         * properties.
         */
	private String mandatoryPlaceholderValue;
	private Pattern restartPropertyRegex = null;

	private List<ManagedService> managedServices;
	private Dictionary<String, Object> lastKnownValues;
	private BiFunction<String,String,String> secretsService;

	/**
	 * Blueprint init method. It writes missing defaults into the stored configuration, checks
	 * mandatory keys and pushes the result to the ManagedService instances. This call also fills
	 * lastKnownValues, which checkForRestart relies on.
	 */
	public void createDefaultConfig() throws IOException, ComponentDefinitionException {
		if (defaultValues == null) {
			log.warn("Default configuration cannot be created, because no defaultValues are set.");
			return;
		}
		if (log.isDebugEnabled())
			log.debug("Starting default configuration check/update... Loading configuration.");
		final Configuration config = configurationAdmin.getConfiguration(configurationPid);
		Dictionary<String, Object> props = config.getProperties();
		if (props == null) {
			props = new Hashtable<String, Object>();
		}
		int nadded = 0;
		int nmissingMandatory = 0;
		// An existing value equal to the placeholder counts as still missing. A null default with
		// no placeholder set leaves the key absent and is not counted.
		for (final String defKey : defaultValues.keySet()) {
			final Object ov = props.get(defKey);
			if (log.isDebugEnabled())
				log.debug("Checking existing configuration against defaults... key=[" + defKey + "] value=[" + ov + "]");
			if (ov != null) {
				if (ov.equals(mandatoryPlaceholderValue)) {
					nmissingMandatory++;
					log.warn("Mandatory key [" + defKey + "] is still set to placeholder value [" + mandatoryPlaceholderValue + "]");
				}
			} else {
				String nv = defaultValues.get(defKey);
				if (nv == null) {
					if (mandatoryPlaceholderValue != null) {
						nv = mandatoryPlaceholderValue;
						nmissingMandatory++;
						log.warn("Mandatory key [" + defKey + "] set to placeholder value [" + mandatoryPlaceholderValue + "]");
					}
				} else
					log.info("Mandatory key [" + defKey + "] set to default value     [" + nv + "]");
				if (nv != null) {
					props.put(defKey, nv);
					nadded++;
				}
			}
		}
		// The store is only written when something was added. It is written before the mandatory
		// check throws, so the placeholders stay in the configuration for the administrator to
		// edit.
		if (nadded > 0) {
			log.info("Updating configuration File for PID [" + configurationPid + "]. [" + nadded + "] values added");
			config.update(props);
		}
		// Throwing here skips propagation, so no ManagedService receives a configuration with
		// mandatory keys unset.
		if (nmissingMandatory > 0)
			throw new ComponentDefinitionException("There are [" + nmissingMandatory
					+ "] missing mandatory configuration options for PID ["
					+ configurationPid + "]");
		if (managedServices != null)
			log.info("Propagating initial values to [{}] registered ManagedService instances.", managedServices.size());	
		propagateLastKnownProps(props);
	}
	
	/**
	 * Stores props as the baseline for later change checks, then hands the same dictionary to
	 * every ManagedService. The first ConfigurationException stops the loop and is rethrown
	 * unchecked.
	 */
	protected void propagateLastKnownProps(Dictionary<String, Object> props) {
		synchronized (this) {
			lastKnownValues = props;
		}
		if (managedServices != null) {
			for (ManagedService ms : managedServices) {
				try {
					ms.updated(props);
				} catch (ConfigurationException e) {
					throw new ComponentDefinitionException("Error propagating properties of PID [" + configurationPid
							+ "] to ManageService delegate", e);
				}
			}
		}
	}
	
	/**
	 * Current stored values with every non-null default filled in for absent keys. An unset
	 * configuration yields only the defaults.
	 */
	protected Dictionary<String, Object> getPropertiesFromConfigManager() throws IOException {
		Dictionary<String, Object> ret = configurationAdmin.getConfiguration(configurationPid).getProperties();
		if (ret == null) {
			ret = new Hashtable<String, Object>();
		}
		if (defaultValues != null) {
			for (String key: defaultValues.keySet()) {
				String dv = defaultValues.get(key);
				if (dv == null) {
					continue;
				}
				
				Object ov = ret.get(key);
				if (ov == null) {
					ret.put(key, dv);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns true when the bundle must be restarted. Returns false when only keys not matching
	 * restartPropertyRegex changed, and in that case the new values have already been propagated.
	 */
	protected boolean checkForRestart() {
		if (restartPropertyRegex == null) {
			/*
			 * All configuration keys require restart, no check needed at all.
			 */
			return true;
		}
		
		final Dictionary<String, Object> props;
		synchronized (this) {
			// Without a baseline no comparison is possible, so a restart is requested.
			if (this.lastKnownValues == null) {
				log.warn("restartPropertyRegex set, but "
							+ "createDefaultConfig() has not been called, please add an init-method to"
							+ " your blueprint definition.");
				return true;
			}
			try {
				props = getPropertiesFromConfigManager();
			} catch (IOException e) {
				log.info("Error fetching configuration of PID [" + configurationPid + "], "
						+ "restarting bundle in doubt.", e);
				return true;
			}
			// Both directions are compared so that removed keys and added keys are both detected.
			// For example, {a=1} against {a=1, b=2} differs only in the second loop.
			Enumeration<String> keys = lastKnownValues.keys();
			while (keys.hasMoreElements()) {
				final String key = keys.nextElement();
				if (!restartPropertyRegex.matcher(key).matches()) {
					continue;
				}
				Object ov = this.lastKnownValues.get(key);
				Object nv = props.get(key);
				if (ov == null) {
					if (nv != null) {
						return true;
					}
				} else if (!ov.equals(nv)) {
					return true;
				}
			}
			keys = props.keys();
			while (keys.hasMoreElements()) {
				final String key = keys.nextElement();
				if (!restartPropertyRegex.matcher(key).matches()) {
					continue;
				}
				Object ov = this.lastKnownValues.get(key);
				Object nv = props.get(key);
				if (ov == null) {
					if (nv != null) {
						return true;
					}
				} else if (!ov.equals(nv)) {
					return true;
				}
			}
		}
		if (managedServices == null)
			log.warn("Configuration PID [{}] changed, no ManagedService instaces registered, this change is "
					+ "likely to have no effect.", configurationPid);
		else {
			log.info("Configuration PID [{}] changed, propagating new values to [{}] registered "
					+ "ManagedService instances.", configurationPid, managedServices.size());
		}
		// Also replaces lastKnownValues, so the next event is compared against these values.
		propagateLastKnownProps(props);
		return false;	
	}

	/**
	 * Ignores events for other PIDs. A restart happens only if checkForRestart asks for it, a
	 * bundle is set and that bundle is ACTIVE.
	 */
	public void configurationEvent(ConfigurationEvent event) {
		if (log.isDebugEnabled())
			log.debug("Received ConfigurationEvent for PID [" + event.getPid() + "].");
		if (!event.getPid().equals(configurationPid)) {
			return;
		}
		if (checkForRestart()) {
			if (blueprintBundle == null) {
				log.warn("Configuration PID [{}] changed, but no blueprintBundle registered, consider "
					+ "a manual restart of affected bundles.", configurationPid);
				return;
			}
			if (blueprintBundle.getState() != Bundle.ACTIVE) {
				if (log.isDebugEnabled())
					log.debug("Bundle [{}] is not active upon change of configuration PID [{}].",
						blueprintBundle.getBundleId(), configurationPid);
				return;
			}
			log.info("Restarting bundle [{}] upon change of configuration PID [{}]...",
					blueprintBundle.getBundleId(), configurationPid);
			try {
				// STOP_TRANSIENT leaves the bundle's persistent autostart setting unchanged.
				blueprintBundle.stop(Bundle.STOP_TRANSIENT);
			} catch (BundleException e) {
				log.error("Cannot stop bundle [" + blueprintBundle.getBundleId() + "] upon change of configuration "
						+ "PID [" + configurationPid + "]", e);
				return;
			}
			try {
				blueprintBundle.start();
			} catch (BundleException e) {
				log.error("Cannot start bundle [" + blueprintBundle.getBundleId() + "] upon change of configuration "
						+ "PID [" + configurationPid + "]", e);
				return;
			}
			log.info("Successfully restarted bundle [{}] upon change of configuration PID [{}].",
					blueprintBundle.getBundleId(), configurationPid);
		}
	}

	/**
	 * Returns the cached dictionary itself once it is set, not a copy. The first call loads it
	 * with the defaults merged in.
	 */
	public synchronized Dictionary<String, Object> getProperties()
			throws IOException {
		if (lastKnownValues != null) {
			return lastKnownValues;
		}
		final Dictionary<String, Object> ret = getPropertiesFromConfigManager();
		lastKnownValues = ret;
		return ret;
	}
    
    /**
     * Resolves only when both the default and the current value start with the secret:: prefix.
     * The text after the 8-character prefix is the secret name, so "secret::db" looks up "db" for
     * this PID. Returns null when the value is to be used as is.
     */
    protected ConfigProperty resolveSecret(String key, String stringValue, String defaultValue) {
        if (secretsService == null) {
            return null;
        }
        
        if (defaultValue != null && defaultValue.startsWith("secret::") && stringValue.startsWith("secret::")) {
            String skey = stringValue.substring(8);
            try {
                String ret = secretsService.apply(configurationPid, skey);
                log.info("Resolved password secret [{}] from OSGi secrets service.", skey);
                return new ConfigProperty(configurationPid, key, ret);
            } catch (ServiceUnavailableException e) {
                log.warn("Cannot resolve password secret with no secrets service available.");
            }
        }
        
        return null;
    }


	/**
	 * Never returns null. An absent property gives a ConfigProperty with a null value.
	 */
	public ConfigProperty getProperty(String propName) throws IOException {
		final Dictionary<String, Object> props = getProperties();
        final Object ret = props.get(propName);
        log.info("Fetching configuration property [{}] with value [{}].", propName, ret);
        if (ret != null) {
            final ConfigProperty resolved = resolveSecret(propName, ret.toString(),
                    defaultValues == null ? null : defaultValues.get(propName));
            if (resolved != null) {
                return resolved;
            }
        }
		return new ConfigProperty(configurationPid, propName, ret == null ? null : ret.toString());
	}

	public String getConfigurationPid() {
		return configurationPid;
	}

	public void setConfigurationPid(String configurationPid) {
		this.configurationPid = configurationPid;
	}

	public Map<String,String> getDefaultValues() {
		return defaultValues;
	}

	public void setDefaultValues(Map<String,String> defaultValues) {
		this.defaultValues = defaultValues;
	}

	public String getMandatoryPlaceholderValue() {
		return mandatoryPlaceholderValue;
	}

	public void setMandatoryPlaceholderValue(String mandatoryPlaceholderValue) {
		this.mandatoryPlaceholderValue = mandatoryPlaceholderValue;
	}

	public ConfigurationAdmin getConfigurationAdmin() {
		return configurationAdmin;
	}

	public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = configurationAdmin;
	}

	public Bundle getBlueprintBundle() {
		return blueprintBundle;
	}

	public void setBlueprintBundle(Bundle blueprintBundle) {
		this.blueprintBundle = blueprintBundle;
	}

	public Pattern getRestartPropertyRegex() {
		return restartPropertyRegex;
	}

	public void setRestartPropertyRegex(Pattern restartPropertyRegex) {
		this.restartPropertyRegex = restartPropertyRegex;
	}

	public List<ManagedService> getManagedServices() {
		return managedServices;
	}

	public void setManagedServices(List<ManagedService> managedServices) {
		this.managedServices = managedServices;
	}

    public void setSecretsService(BiFunction<String,String,String> secretsService) {
        this.secretsService = secretsService;
    }    
}
