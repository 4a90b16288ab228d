/*
 * Builds the condition text once, at construction, from the SQL of two values joined by = or IN;
 * toSQL returns that stored text whatever dialect is passed.
 */
package org.evdevia.util.sql.criteria;

import org.evdevia.util.sql.SQLDialect;

/**
 * A WHERE condition.
 */
public final class SQLCondition {
	private final String sql;

	private SQLCondition(String sql) {
		this.sql = sql;
	}

	public static SQLCondition eq(SQLValue left, SQLValue right) {
		return new SQLCondition(left.toSQL() + " = " + right.toSQL());
	}

	public static SQLCondition in(SQLValue left, SQLValue list) {
		return new SQLCondition(left.toSQL() + " IN " + list.toSQL());
	}

	public String toSQL(SQLDialect dialect) {
		return sql;
	}
}
