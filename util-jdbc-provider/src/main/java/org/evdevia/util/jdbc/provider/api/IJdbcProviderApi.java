/*
 * Declares JDBC operations to test a URL with properties or named data sources, restart one and
 * list them, alongside the inherited job status operations.
 */
package org.evdevia.util.jdbc.provider.api;

import java.util.Map;
import java.util.UUID;

import org.evdevia.util.sched.api.IJobStatusService;

public interface IJdbcProviderApi extends IJobStatusService {
	public UUID testConnection(String url, Map<String, String> properties);

	public UUID testDataSource(String name);

	public UUID testAllDataSources();

	public UUID restartDataSource(String name);

	public Map<String, Boolean> listDataSources();
}
