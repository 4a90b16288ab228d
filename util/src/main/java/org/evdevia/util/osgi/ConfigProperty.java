/*
 * Immutable holder of one configuration value with its property name and configuration PID, handed
 * to the Blueprint converter for typing; toString leaves the value out.
 */
package org.evdevia.util.osgi;

public class ConfigProperty {
	private final String configurationPid;
	private final String propName;
	private final String propValue;

	public ConfigProperty(String configurationPid, String propName, String propValue) {
		this.configurationPid = configurationPid;
		this.propName = propName;
		this.propValue = propValue;
	}

	public String getConfigurationPid() {
		return configurationPid;
	}

	public String getPropName() {
		return propName;
	}

	public String getPropValue() {
		return propValue;
	}

	@Override
	public String toString() {
		return "ConfigProperty [pid=" + configurationPid + ", key=" + propName + "]";
	}
	
}
