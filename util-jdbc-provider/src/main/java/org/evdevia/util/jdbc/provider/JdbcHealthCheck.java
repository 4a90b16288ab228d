/*
 * Health check for one pooled datasource: each execute borrows a connection, validates it within
 * DataSourceHelper's timeout and runs the optional health query. Closing the connection hands it
 * back to the pool.
 */
package org.evdevia.util.jdbc.provider;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.felix.hc.api.HealthCheck;
import org.apache.felix.hc.api.Result;

/**
 * OK while a connection of the datasource is valid and the health query, if any, runs; CRITICAL
 * otherwise.
 */
public class JdbcHealthCheck implements HealthCheck {
	private final String displayName;
	private final DataSourceRecord record;
	private final String healthQuery;

	public JdbcHealthCheck(String name, String displayName, DataSourceRecord record, String healthQuery) {
		this.displayName = displayName;
		this.record = record;
		this.healthQuery = healthQuery;
	}

	@Override
	public Result execute() {
		try (Connection c = record.getDataSource().getConnection()) {
			if (!c.isValid(DataSourceHelper.VALIDATION_TIMEOUT_SECONDS))
				return new Result(Result.Status.CRITICAL, "JDBC datasource [" + displayName + "] has no valid connection.");
			if (healthQuery != null) {
				try (Statement s = c.createStatement()) {
					s.execute(healthQuery);
				}
			}
			return new Result(Result.Status.OK, "JDBC datasource [" + displayName + "] is healthy.");
		} catch (Exception e) {
			return new Result(Result.Status.CRITICAL, "JDBC datasource [" + displayName + "] failed: " + e.getMessage(), e);
		}
	}
}
