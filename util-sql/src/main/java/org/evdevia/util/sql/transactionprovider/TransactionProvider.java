package org.evdevia.util.sql.transactionprovider;

/**
 * Begins transactions whose connection is bound in the ThreadLocalManager until the returned
 * ClosableTransaction is closed.
 */
public interface TransactionProvider {
	ClosableTransaction getTransaction();

	/**
	 * @param isolationLevel
	 *            a JDBC isolation level, or -1 to keep the connection's own.
	 */
	ClosableTransaction getTransaction(int isolationLevel);

	ClosableTransaction getTransaction(String useThreadLocalKey);

	ClosableTransaction getTransaction(String useThreadLocalKey, int isolationLevel);

	boolean isActive();
}
