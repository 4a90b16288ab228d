package org.evdevia.util.sql.criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A piece of SQL that stands for a value: a column, a list of columns or values, a bind marker or
 * a literal. Column lists also keep their bare column names for INSERT lists and SET clauses.
 */
public final class SQLValue {
	/** The bind marker; the DAOs fill it through their prepared statements. */
	public static final SQLValue INSERT_VALUE = new SQLValue("?", null);

	private final String sql;
	private final List<String> columnNames;

	SQLValue(String sql, List<String> columnNames) {
		this.sql = sql;
		this.columnNames = columnNames;
	}

	public static SQLValue tableColumn(String tableName, String columnName) {
		return new SQLValue(tableName + "." + columnName, List.of(columnName));
	}

	public static SQLValue columnList(String tableName, String... columnNames) {
		return new SQLValue(Arrays.stream(columnNames).map(c -> tableName + "." + c).collect(Collectors.joining(", ")),
				List.of(columnNames));
	}

	public static SQLValue valueList(SQLValue... values) {
		List<String> columns = new ArrayList<>();
		for (SQLValue v : values)
			if (columns != null && v.columnNames != null)
				columns.addAll(v.columnNames);
			else
				columns = null;
		return new SQLValue(join(values), columns);
	}

	/** A string literal, with embedded quotes doubled. */
	public static SQLValue stringValue(String value) {
		return new SQLValue("'" + value.replace("'", "''") + "'", null);
	}

	public static SQLValue integerValue(long value) {
		return new SQLValue(Long.toString(value), null);
	}

	static String join(SQLValue... values) {
		return Arrays.stream(values).map(SQLValue::toSQL).collect(Collectors.joining(", "));
	}

	public String toSQL() {
		return sql;
	}

	/**
	 * @return the bare names of the columns that this value lists, or null when it is no list of
	 *         columns.
	 */
	public List<String> getColumnNames() {
		return columnNames;
	}
}
