package org.evdevia.util.sql.criteria;

/**
 * One column of an ORDER BY clause and its direction.
 */
public final class SQLOrder {
	private final SQLValue column;
	private final boolean ascending;

	public SQLOrder(SQLValue column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public String toSQL() {
		return column.toSQL() + (ascending ? " ASC" : " DESC");
	}
}
