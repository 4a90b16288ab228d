/*
 * Binds values to a PreparedStatement's parameters in order: each add call fills the next
 * position, advances the index and returns the same filler so calls can be chained. QueryHelper's
 * filler-based query methods build one per statement.
 */
package org.evdevia.util.sql.helper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StatementFiller {
	
	private PreparedStatement statement;

	/**
	 * JDBC parameter positions start at 1, so after three add calls this is 4, which
	 * checkNumberOfWildcards reads as three values set.
	 */
	private int currIndex = 1;
	
	
	public StatementFiller(PreparedStatement statement) {
		super();
		this.statement = statement;
	}
	
	public PreparedStatement getStatement() {
		return statement;
	}
	public int getCurrIndex() {
		return currIndex;
	}

	public StatementFiller addLong(Number l) throws SQLException {
		JDBCHelper.setLong(statement, currIndex++, l);
		return this;
	}

	public StatementFiller addInt(Number l) throws SQLException {
		JDBCHelper.setInt(statement, currIndex++, l);
		return this;
	}

	public StatementFiller addDouble(Number l) throws SQLException {
		JDBCHelper.setDouble(statement, currIndex++, l);
		return this;
	}

	public StatementFiller addString(String s) throws SQLException {
		statement.setString(currIndex++, s);
		return this;
	}
	
	public StatementFiller checkNumberOfWildcards(String sql) {
		QueryHelper.checkNumberOfWildcards(sql, currIndex);
		return this;
	}

}
