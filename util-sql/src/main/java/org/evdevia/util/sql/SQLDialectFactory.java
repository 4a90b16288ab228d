/*
 * Matches the lower-cased product name by substring, in a fixed order in which the first match
 * wins; H2 is taken only when the whole name equals "h2", and any other name throws SQLException.
 */
package org.evdevia.util.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Tells the dialect of a connection from its database product name.
 */
public final class SQLDialectFactory {
	private SQLDialectFactory() {
	}

	public static SQLDialect getSQLDialect(Connection connection) throws SQLException {
		final String product = connection.getMetaData().getDatabaseProductName().toLowerCase();
		if (product.contains("derby"))
			return SQLDialect.DERBY;
		if (product.contains("postgres"))
			return SQLDialect.POSTGRES;
		if (product.contains("mysql") || product.contains("mariadb"))
			return SQLDialect.MYSQL;
		if (product.contains("oracle"))
			return SQLDialect.ORACLE;
		if (product.contains("hsql"))
			return SQLDialect.HSQL;
		// An exact match, because the two letters alone could occur inside other product names.
		if (product.equals("h2"))
			return SQLDialect.H2;
		if (product.contains("sql server"))
			return SQLDialect.SQL_SERVER;
		// The message shows the name in lower case.
		throw new SQLException("Unsupported database product [" + product + "].");
	}
}
