package org.evdevia.util.jdbc.provider;

import java.util.Map;

import org.osgi.service.cm.ConfigurationException;

/**
 * Keeps the configured datasources by name.
 */
public interface IDataSourceKeeper {
	/**
	 * @return the record of the datasource, or null for an unknown name.
	 */
	DataSourceRecord getDataSourceRecord(String name);

	/**
	 * @return every datasource by name, with whether it is active (registered as a service).
	 */
	Map<String, Boolean> listDataSources();

	/**
	 * Closes the pool of the datasource and activates a new one; false for an unknown name or a
	 * failed activation.
	 */
	boolean restartDataSource(String name) throws ConfigurationException;
}
