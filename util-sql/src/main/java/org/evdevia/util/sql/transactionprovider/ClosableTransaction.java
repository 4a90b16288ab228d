package org.evdevia.util.sql.transactionprovider;

/**
 * <p>
 * A closable transaction is obtained from the {@link TransactionProvider}, and calling {@link ClosableTransaction#close()}
 * will clean up the transaction and remove all thread bindings.
 * </p>
 * 
 * <p>
 * If {@link ClosableTransaction#willCommit()} or {@link ClosableTransaction#willRollback()} was called, the transaction will be committed or
 * rolled back appropriately.
 * </p>
 *
 */
public interface ClosableTransaction extends AutoCloseable {
	/**
	 * Marks the transaction to be committed on close.
	 */
	public void willCommit();
	/**
	 * Marks the transaction to be rolled back on close.
	 */
	public void willRollback();
	
	
	/**
	 * Finishes the transaction with commit or rollback, cleaning up the transaction from the ThreadLocalManager and closing the
	 * underlying JDBC connection.
	 */
	@Override
	public void close() throws TransactionException;
}
