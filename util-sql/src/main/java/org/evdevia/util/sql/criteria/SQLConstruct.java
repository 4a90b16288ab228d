package org.evdevia.util.sql.criteria;

/**
 * Composite SQL constructs.
 */
public final class SQLConstruct {
	private SQLConstruct() {
	}

	/** "(a, b, c)", e.g. the list of an IN condition. */
	public static SQLValue commaParenthesis(SQLValue... values) {
		return new SQLValue("(" + SQLValue.join(values) + ")", null);
	}
}
