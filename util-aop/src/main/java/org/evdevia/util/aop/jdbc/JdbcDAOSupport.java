/*
 * Each performWithPreparedStatement variant only chooses how the statement is prepared and hands
 * that choice to perform. perform looks up the Connection bound under threadLocalKey, prepares the
 * statement, runs the caller's action on it and then closes the statement. Every failure reaches
 * the caller as a DAOException, and the connection stays open and bound for its binder to close.
 */
package org.evdevia.util.aop.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.evdevia.util.aop.DAOException;
import org.evdevia.util.aop.ThreadLocalManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of DAOs that work on the Connection bound in ThreadLocalManager under threadLocalKey. The
 * connection belongs to its binder; only the statements made here are closed here.
 */
public class JdbcDAOSupport {
    private static final Logger log = LoggerFactory.getLogger(JdbcDAOSupport.class);

    private String threadLocalKey;

    public String getThreadLocalKey() {
        return threadLocalKey;
    }

    public void setThreadLocalKey(String threadLocalKey) {
        this.threadLocalKey = threadLocalKey;
    }

    private interface StatementPreparer {
        PreparedStatement prepare(Connection connection) throws SQLException;
    }

    private <T> T perform(String sql, StatementPreparer preparer, JdbcPreparedStatementAction<T> action) {
        final Connection connection = (Connection) ThreadLocalManager.getBoundResource(threadLocalKey);
        // This fails before anything is prepared, so callers must bind the connection on this
        // thread first.
        if (connection == null)
            throw new DAOException("No connection bound under key [" + threadLocalKey + "].");
        PreparedStatement statement = null;
        try {
            statement = preparer.prepare(connection);
            return action.perform(statement);
        } catch (DAOException e) {
            throw e;
        } catch (Exception e) {
            throw new DAOException("Failed to perform SQL [" + sql + "].", e);
        } finally {
            // The statement is null when prepare itself threw, so there is nothing to close. A
            // failing close is only logged, so it cannot replace the result or an exception
            // already on its way out.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    log.warn("Error when closing prepared statement.", e);
                }
            }
        }
    }

    public <T> T performWithPreparedStatement(String sql, JdbcPreparedStatementAction<T> action) {
        return perform(sql, c -> c.prepareStatement(sql), action);
    }

    public <T> T performWithPreparedStatement(String sql, int resultSetType, int resultSetConcurrency,
            JdbcPreparedStatementAction<T> action) {
        return perform(sql, c -> c.prepareStatement(sql, resultSetType, resultSetConcurrency), action);
    }

    public <T> T performWithPreparedStatement(String sql, String[] generatedKeyColumns,
            JdbcPreparedStatementAction<T> action) {
        return perform(sql, c -> c.prepareStatement(sql, generatedKeyColumns), action);
    }
}
