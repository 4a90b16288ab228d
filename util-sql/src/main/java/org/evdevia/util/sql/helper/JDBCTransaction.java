/*
 * The transaction's state lives in its fields. Each constructor obtains or receives a connection
 * and then calls startTransaction, which records the original isolation level and auto-commit
 * before changing them. commit() and close() both end in dropConnection, which restores what was
 * recorded and sets connection to null, so isOpen() turns false and any later close() does
 * nothing. In try-with-resources, a commit() at the end of the block makes the automatic close() a
 * no-op, while an exception before it leads to a rollback.
 */
package org.evdevia.util.sql.helper;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one JDBC transaction with auto-commit off, and close() without a prior commit() rolls back.
 * The connection is closed at the end only when it was fetched from a DataSource; a
 * caller-supplied connection stays open. An isolation level of -1 keeps the connection's current
 * level. The previous isolation level and auto-commit are restored at the end.
 */
public class JDBCTransaction implements AutoCloseable {
	private static final Logger log = LoggerFactory.getLogger(JDBCTransaction.class);

	private final int isolationLevel;
	private final boolean doCloseConnection;
	private Connection connection;
	/**
	 * -1 means no level was recorded; dropConnection resets only when this differs from
	 * isolationLevel, so with -1 in both, or with a requested level equal to the original one,
	 * nothing is reset.
	 */
	private int originalIsolationLevel = -1;
	private boolean originalAutoCommit;
	
	
	/**
	 * On failure a connection fetched from a DataSource is closed, since no close() will follow.
	 */
	protected void startTransaction() throws SQLException {
		try {
			if (isolationLevel != -1) {
				if (log.isDebugEnabled())
					log.debug("Starting JDBC transaction with isolation level [{}].", JDBCHelper.formatIsolationLevel(isolationLevel));
				originalIsolationLevel = connection.getTransactionIsolation();
				if (originalIsolationLevel != isolationLevel)
					connection.setTransactionIsolation(isolationLevel);
			} else if (log.isDebugEnabled()) {
				log.debug("Starting JDBC transaction with default isolation level.");
			}
			// Recorded before switching off, so dropConnection turns auto-commit back on only when
			// it was on to begin with.
			originalAutoCommit = connection.getAutoCommit();
			connection.setAutoCommit(false);
		} catch (final SQLException e) {
			if (doCloseConnection)
				connection.close();
			throw e;
		}
	}

	/**
	 * Each restore step logs and swallows its own SQLException, so the later steps, including
	 * closing a fetched connection, still run and the result of the commit or rollback is not
	 * masked.
	 */
	protected void dropConnection() {
		if (originalIsolationLevel != isolationLevel) {
			try {
				connection.setTransactionIsolation(originalIsolationLevel);
			} catch (final SQLException e) {
				log.warn("Error resetting isolation level from [" + JDBCHelper.formatIsolationLevel(isolationLevel)
						+ "] to [" + JDBCHelper.formatIsolationLevel(originalIsolationLevel) + "]", e);
			}
		}
		if (originalAutoCommit) {
			try {
				connection.setAutoCommit(true);
			} catch (final SQLException e) {
				log.warn("Error resetting auto-commit", e);
			}
		}
		if (doCloseConnection) {
			try {
				connection.close();
			} catch (final SQLException e) {
				log.warn("Error closing JDBC connection", e);
			}
		}
		connection = null;
	}

	protected static Connection fetchConnection(final DataSource dataSource) throws SQLException {
		final Connection connection;
		// The fetch is timed only when trace logging is enabled, so the usual path makes no clock
		// calls.
		if (log.isTraceEnabled()) {
			long now = System.currentTimeMillis();
			log.trace("Fetching connection from datasource [{}].", dataSource);
			connection = dataSource.getConnection();
			long duration = System.currentTimeMillis() - now;
			log.trace("Opening transaction for datasource [{}], fetch took [{}] milliseconds.", dataSource,
					duration);
		} else
			connection = dataSource.getConnection();
		return connection;
	}

	public JDBCTransaction(final DataSource dataSource) throws SQLException {
		connection = fetchConnection(dataSource);
		doCloseConnection = true;
		isolationLevel = -1;
		originalIsolationLevel = -1;
		startTransaction();
	}

	public JDBCTransaction(final DataSource dataSource, final int isolationLevel) throws SQLException {
		connection = fetchConnection(dataSource);
		doCloseConnection = true;
		this.isolationLevel = isolationLevel;
		startTransaction();
	}

	public JDBCTransaction(final Connection connection) throws SQLException {
		this.connection = connection;
		doCloseConnection = false;
		isolationLevel = -1;
		originalIsolationLevel = -1;
		startTransaction();
	}

	public JDBCTransaction(final Connection connection, final int isolationLevel) throws SQLException {
		this.connection = connection;
		doCloseConnection = false;
		this.isolationLevel = isolationLevel;
		startTransaction();
	}

	public boolean isOpen() {
		return connection != null;
	}

	public Connection getConnection() {
		return connection;
	}

	public void commit() throws SQLException {
		if (log.isDebugEnabled())
			log.debug("Committing JDBC transaction.");
		// If commit throws, dropConnection is skipped and connection stays set, so a following
		// close() still rolls back and releases it.
		connection.commit();
		dropConnection();
	}

	public void rollback() throws SQLException {
		close();
	}

	@Override
	public void close() throws SQLException {
		if (connection != null) {
			if (log.isDebugEnabled())
				log.debug("Rolling back JDBC transaction.");
			try {
				// The finally block restores settings and releases the connection even when
				// rollback throws; the rollback exception then propagates to the caller.
				connection.rollback();
			} finally {
				dropConnection();
			}
		}
	}
}
