/*
 * Declares a callback that fills the insert values of a PreparedStatement.
 */
package org.evdevia.util.sql.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface StatementPreparer {
	public void fillInsertValues(PreparedStatement ps) throws SQLException;
}
