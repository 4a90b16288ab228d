/*
 * An unchecked exception for data-access failures, so callers need not declare it; it can carry a
 * message, a cause, or both.
 */
package org.evdevia.util.aop;

/**
 * A failure of data access.
 */
public class DAOException extends RuntimeException {
    private static final long serialVersionUID = -3791625880451237754L;

    public DAOException(String message) {
        super(message);
    }

    public DAOException(String message, Throwable cause) {
        super(message, cause);
    }

    public DAOException(Throwable cause) {
        super(cause);
    }
}
