package org.evdevia.util.sql.transactionprovider;

/**
 * A transaction could not be begun or finished.
 */
public class TransactionException extends RuntimeException {
	private static final long serialVersionUID = -4510394773861207519L;

	public TransactionException(String message) {
		super(message);
	}

	public TransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
