package org.evdevia.util.aop.jdbc;

import java.sql.PreparedStatement;

/**
 * The work done with a statement that JdbcDAOSupport prepared.
 */
public interface JdbcPreparedStatementAction<T> {
    T perform(PreparedStatement statement) throws Exception;
}
