/*
 * Finishes a transaction whose JDBC connection is bound in ThreadLocalManager under a key. close()
 * unbinds that connection, commits or rolls back according to the willCommit()/willRollback()
 * marker, then restores the saved isolation level and autocommit and closes the connection. A
 * marker set before close() decides the outcome, and the later of two calls wins. A second close()
 * only logs a warning.
 */
package org.evdevia.util.sql.transactionprovider;

import java.sql.Connection;
import java.sql.SQLException;

import org.evdevia.util.aop.ThreadLocalManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClosableTransactionImpl implements ClosableTransaction {
    private static final Logger log = LoggerFactory.getLogger(ClosableTransactionImpl.class);

    /**
     * Three states: null means no marker was called, which close() treats as a rollback.
     */
    private Boolean willCommit = null;
    private boolean wasAlreadyClosed = false;

    private final String threadLocalKey;
    private final int previousIsolationLevel;
	private final boolean previousAutoCommit;

    public ClosableTransactionImpl(final String threadLocalKey, final int previousIsolationLevel, final boolean previousAutoCommit) {
		this.threadLocalKey = threadLocalKey;
		this.previousIsolationLevel = previousIsolationLevel;
		this.previousAutoCommit = previousAutoCommit;
    }

	@Override
	public void willCommit() {
		willCommit = true;
	}

	@Override
	public void willRollback() {
		willCommit = false;
	}

	@Override
	public void close() throws TransactionException {
		if (wasAlreadyClosed) {
			log.warn("Transaction AutoClosable {} called close() twice - likely an error! ThreadLocalKey={}", getClass(), threadLocalKey);
			return;
        }
        // Set before any work, so a close() that throws is not repeated by a later call.
        wasAlreadyClosed = true;

        // Unbinding removes the binding, so this key is free for a new transaction; null means
        // nothing was bound under it.
        final Connection connection = (Connection) ThreadLocalManager.unbindResource(threadLocalKey);
        if (connection == null)
            throw new TransactionException("Lost connection object - someone removed " + threadLocalKey);

        try {
            /* If ClosableTransaction.willCommit() or ClosableTransaction.willRollback() was not called before closing, we have left that method 
             * by some exception - so we rollback. */
            if (willCommit == null) {
                log.debug("Rolling back, because neither willCommit() nor willRollback() was called (Exception).");
                doRollback(connection);
            } else if (willCommit) {
                if (log.isTraceEnabled())
                    log.trace("Committing transaction.");
                doCommit(connection);
			} else {
				log.debug("Rolling back, because willRollback() was called.");
				doRollback(connection);
			}
		} finally {
			// Runs even when commit or rollback throws, so the connection is always restored and
			// closed.
			doClose(connection);
		}
	}


	private void doRollback(Connection connection) {
		try {
			connection.rollback();
		} catch (SQLException e) {
			throw new TransactionException("Error while rolling back transaction", e);
		}
	}

	private void doCommit(Connection connection) {
		try {
			connection.commit();
		} catch (SQLException e) {
			// After a failed commit a rollback is tried; if that fails too, the rollback error is
			// the cause and the commit error is suppressed.
			try {
				connection.rollback();
			} catch (SQLException e2) {
				TransactionException transactionException = new TransactionException("Error while rolling back transaction after failed commit", e2);
				transactionException.addSuppressed(e);
				throw transactionException;
			}
			throw new TransactionException("Error while committing transaction.", e);
		}
	}

	private void doClose(Connection connection) {
		try {
			// Restores the values read before the transaction began; errors here are only logged,
			// so they never hide a commit or rollback exception.
			connection.setTransactionIsolation(previousIsolationLevel);
			connection.setAutoCommit(previousAutoCommit);
			connection.close();
		} catch (SQLException e) {
			log.warn("Error while closing connection.", e);
        }
    }
}
