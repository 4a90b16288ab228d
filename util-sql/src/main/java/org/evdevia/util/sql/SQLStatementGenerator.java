package org.evdevia.util.sql;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.criteria.SQLOrder;
import org.evdevia.util.sql.criteria.SQLValue;

/**
 * Writes the statements of the DAOs for one dialect. INSERT lists and SET clauses name bare
 * columns and take one bind marker per column, in the order of the column list; conditions
 * follow, so an UPDATE binds its SET values first and then the condition's values.
 */
public class SQLStatementGenerator {
	private final SQLDialect dialect;

	public SQLStatementGenerator(SQLDialect dialect) {
		this.dialect = dialect;
	}

	public SQLDialect getDialect() {
		return dialect;
	}

	public String insert(String tableName, SQLValue columns) {
		return "INSERT INTO " + tableName + " (" + String.join(", ", columns.getColumnNames()) + ") VALUES ("
				+ String.join(", ", Collections.nCopies(columns.getColumnNames().size(), "?")) + ")";
	}

	public String select(String tableName, SQLValue columns, SQLCondition condition, SQLOrder[] orders) {
		return select(tableName, columns, condition, orders, "");
	}

	public String select(String tableName, SQLValue columns, SQLCondition condition) {
		return select(tableName, columns, condition, null);
	}

	/**
	 * The select that locks the rows it reads; SQL Server takes a table hint instead of FOR
	 * UPDATE.
	 */
	public String selectForUpdate(String tableName, SQLValue columns, SQLCondition condition, SQLOrder[] orders) {
		if (dialect == SQLDialect.SQL_SERVER)
			return select(tableName + " WITH (UPDLOCK, ROWLOCK)", columns, condition, orders, "");
		return select(tableName, columns, condition, orders, " FOR UPDATE");
	}

	private String select(String from, SQLValue columns, SQLCondition condition, SQLOrder[] orders, String suffix) {
		final StringBuilder sql = new StringBuilder("SELECT ").append(columns.toSQL()).append(" FROM ").append(from);
		where(sql, condition);
		if (orders != null && orders.length > 0)
			sql.append(" ORDER BY ")
					.append(Arrays.stream(orders).map(SQLOrder::toSQL).collect(Collectors.joining(", ")));
		return sql.append(suffix).toString();
	}

	public String update(String tableName, SQLValue columns, SQLCondition condition) {
		final StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ")
				.append(columns.getColumnNames().stream().map(c -> c + " = ?").collect(Collectors.joining(", ")));
		return where(sql, condition).toString();
	}

	public String delete(String tableName, SQLCondition condition) {
		return where(new StringBuilder("DELETE FROM ").append(tableName), condition).toString();
	}

	private StringBuilder where(StringBuilder sql, SQLCondition condition) {
		if (condition != null)
			sql.append(" WHERE ").append(condition.toSQL(dialect));
		return sql;
	}
}
