package org.evdevia.util.sql.transactionprovider;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.sql.helper.JDBCHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionProviderBlueprintImpl implements TransactionProvider {
    /**
     * Not one of the JDBC isolation constants, which are all zero or positive, so it can mean
     * "leave the level unchanged".
     */
    private static final int DEFAULT_ISOLATION_LEVEL = -1;

    private static final Logger log = LoggerFactory.getLogger(TransactionProviderBlueprintImpl.class);

    private DataSource dataSource;
    private String threadLocalKey;

    public void setDataSource(final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setThreadLocalKey(final String threadLocalKey) {
        this.threadLocalKey = threadLocalKey;
    }

    /**
     * Begins a new transaction with default ThreadLocalKey and isolation level. The returned {@link ClosableTransaction} can be used to mark the
     * transaction to be rolled back or committed.
     *
     * If an exception is thrown from the transactional code, the transaction will be rolled back.
     *
     * @return A ClosableTransaction that must be closed after the transaction has finished.
     */
    @Override
    public ClosableTransaction getTransaction() {
        return getTransaction(threadLocalKey, DEFAULT_ISOLATION_LEVEL);
    }

    /**
     * Begins a new transaction with the default ThreadLocalKey {@link #threadLocalKey}. The returned {@link ClosableTransaction}
     * can be used to mark the transaction to be rolled back or committed.
     *
     * If an exception is thrown from the transactional code, the transaction will be rolled back.
     *
     * @param isolationLevel
     *            Transaction isolation level, or -1 to use the default isolation level.
     * @return A ClosableTransaction that must be closed after the transaction has finished.
     */
    @Override
    public ClosableTransaction getTransaction(final int isolationLevel) {
        return getTransaction(threadLocalKey, isolationLevel);
    }

    /**
     * Begins a new transaction. Like the other getTransaction methods, but it is also possible to specify a differing
     * ThreadLocalKey to be used.
     *
     * @param useThreadLocalKey
     *            The ThreadLocalKey to be used in the {@link ThreadLocalManager}.
     * @return A ClosableTransaction that must be closed after the transaction has finished.
     */
    @Override
    public ClosableTransaction getTransaction(final String useThreadLocalKey) {
        return getTransaction(useThreadLocalKey, DEFAULT_ISOLATION_LEVEL);
    }

    /**
     * Begins a new transaction. Like the other getTransaction methods, but it is also possible to specify a differing
     * ThreadLocalKey to be used and the isolation level.
     *
     * @param useThreadLocalKey
     *            The ThreadLocalKey to be used in the {@link ThreadLocalManager}.
     * @param isolationLevel
     *            Transaction isolation level, or -1 to use the default isolation level.
     * @return A ClosableTransaction that must be closed after the transaction has finished.
     */
    @Override
    public ClosableTransaction getTransaction(final String useThreadLocalKey, final int isolationLevel) {
        // Checked before a connection is obtained. getTransaction() and getTransaction(int) also
        // end here when setThreadLocalKey() was never called.
        if (useThreadLocalKey == null)
            throw new IllegalArgumentException("threadLocalKeyOverride");

        final Connection connection = getConnection();

        // Read before anything is changed, because these are the values ClosableTransactionImpl
        // restores on close.
        boolean previousAutoCommit = getPreviousAutoCommit(connection);
        int previousIsolationLevel = getPreviousIsolationLevel(connection);

        /* We disable autocommit and set the requested isolation level; the previous values are restored when the transaction is closed. */
        try {
            setNoAutoCommit(connection);
            setIsolationLevel(connection, isolationLevel);
        } catch (final TransactionException e) {
            // Not bound, so nothing else would release the connection.
            try {
                connection.close();
            } catch (final SQLException e2) {
                log.warn("Error closing JDBC connection", e2);
            }
            throw e;
        }

        // Bound only after both settings succeeded. close() of the returned transaction unbinds
        // the connection by this same key.
        ThreadLocalManager.bindResource(useThreadLocalKey, connection);

        return new ClosableTransactionImpl(useThreadLocalKey, previousIsolationLevel, previousAutoCommit);
    }

    private boolean getPreviousAutoCommit(final Connection connection) {
        try {
            return connection.getAutoCommit();
        } catch (final SQLException e) {
            log.warn("SQLExcption while reading previous autoCommit and isolationLevel", e);
            // Fallback when the driver cannot report the value; close() will then set autocommit
            // back to true.
            return true;
        }
    }

    private int getPreviousIsolationLevel(final Connection connection) {
        try {
            return connection.getTransactionIsolation();
        } catch (final SQLException e) {
            log.warn("SQLExcption while reading previous autoCommit and isolationLevel", e);
            // Fallback when the driver cannot report the value; close() will then set
            // READ_COMMITTED on the connection.
            return Connection.TRANSACTION_READ_COMMITTED;
        }
    }

    private void setIsolationLevel(final Connection connection, final int isolationLevel) {
        try {
            // -1 keeps the connection's current level, and an equal level skips the setter call.
            if (isolationLevel != DEFAULT_ISOLATION_LEVEL) {
                if (log.isDebugEnabled())
                    log.debug("Starting JDBC transaction with isolation level [{}].", JDBCHelper.formatIsolationLevel(isolationLevel));

                final int originalIsolationLevel = connection.getTransactionIsolation();
                if (originalIsolationLevel != isolationLevel)
                    connection.setTransactionIsolation(isolationLevel);
            }
        } catch (final SQLException e) {
            throw new TransactionException("Error while setting isolation level.", e);
        }
    }

    @Override
    public boolean isActive() {
        // Only tells whether a data source was set, not whether it can supply connections.
        return dataSource != null;
    }

    private Connection getConnection() {
        try {
            return dataSource.getConnection();
        } catch (final SQLException e) {
            throw new TransactionException("Error while attempting to obtain a connection.", e);
        }
    }

    private void setNoAutoCommit(final Connection connection) {
        try {
            connection.setAutoCommit(false);
        } catch (final SQLException e) {
            throw new TransactionException("Error while disabling autocommit.", e);
        }
    }
}
