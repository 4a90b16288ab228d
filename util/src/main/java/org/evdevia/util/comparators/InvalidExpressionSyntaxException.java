package org.evdevia.util.comparators;

/**
 * A comparator expression that cannot be parsed or that names a missing property.
 */
public class InvalidExpressionSyntaxException extends Exception {
	private static final long serialVersionUID = 5183940224066417729L;

	public InvalidExpressionSyntaxException(String expression, String message) {
		super(message + " Expression: [" + expression + "]");
	}

	public InvalidExpressionSyntaxException(String expression, String message, Throwable cause) {
		super(message + " Expression: [" + expression + "]", cause);
	}
}
