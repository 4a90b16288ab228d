/*
 * Sets up a named H2 in-memory database, wipes it and recreates the item and note tables, and
 * wires a transaction provider to it under KEY. execute and count each open their own short-lived
 * connection outside any transaction, so count sees committed data only.
 */
package org.evdevia.util.sql.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.evdevia.util.sql.transactionprovider.TransactionProviderBlueprintImpl;
import org.h2.jdbcx.JdbcDataSource;

/**
 * An H2 in-memory database with the test tables, and a transaction provider over it.
 */
public final class Database {
	/**
	 * The same key is given to the provider here and to the test DAOs and generators.
	 */
	public static final String KEY = "test-db";

	public final JdbcDataSource dataSource = new JdbcDataSource();
	public final TransactionProviderBlueprintImpl transactions = new TransactionProviderBlueprintImpl();

	public Database(String name) throws SQLException {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so data outlives the per-call connections of execute and count.
		dataSource.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
		transactions.setDataSource(dataSource);
		transactions.setThreadLocalKey(KEY);
		execute("DROP ALL OBJECTS", "CREATE TABLE item (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40))",
				"CREATE TABLE note (id VARCHAR(40) PRIMARY KEY, text VARCHAR(200))");
	}

	public void execute(String... sqls) throws SQLException {
		try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
			for (String sql : sqls)
				s.execute(sql);
		}
	}

	public long count(String table) throws SQLException {
		try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
			final var rs = s.executeQuery("SELECT COUNT(*) FROM " + table);
			rs.next();
			return rs.getLong(1);
		}
	}
}
