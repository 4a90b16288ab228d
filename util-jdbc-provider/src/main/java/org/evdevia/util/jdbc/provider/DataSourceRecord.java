/*
 * Holds a datasource's configuration keys with the DBCP pool built from them; both are fixed at
 * construction and returned as given, without copying the map.
 */
package org.evdevia.util.jdbc.provider;

import java.util.Map;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * One datasource: its configuration (the keys after "datasource.&lt;name&gt;.") and its pool.
 */
public class DataSourceRecord {
	private final Map<String, String> configProps;
	private final BasicDataSource dataSource;

	public DataSourceRecord(Map<String, String> configProps, BasicDataSource dataSource) {
		this.configProps = configProps;
		this.dataSource = dataSource;
	}

	public Map<String, String> getConfigProps() {
		return configProps;
	}

	public BasicDataSource getDataSource() {
		return dataSource;
	}
}
