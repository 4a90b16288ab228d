package org.evdevia.util.formula;

/**
 * Shared rules of the evaluator and the formula tree: booleans as numbers and the brace rules of
 * FormattingFormulaNodeVisitor.
 */
public final class FormulaHelper {
	private FormulaHelper() {
	}

	public static double booleanToDouble(final boolean b) {
		return b ? 1.0 : 0.0;
	}

	/**
	 * ^ (8) and ?: (1) group to the right, so an operand of equal precedence needs braces on the
	 * left side of these two only.
	 */
	private static boolean isRightAssociative(final int precedence) {
		return precedence == 8 || precedence == 1;
	}

	/**
	 * Leaves (precedence below zero) never need braces.
	 */
	public static boolean needLeftBraces(final int parentPrecedence, final int childPrecedence) {
		if (childPrecedence < 0)
			return false;
		return childPrecedence < parentPrecedence
				|| (childPrecedence == parentPrecedence && isRightAssociative(parentPrecedence));
	}

	public static boolean needRightBraces(final int parentPrecedence, final int childPrecedence) {
		if (childPrecedence < 0)
			return false;
		return childPrecedence < parentPrecedence
				|| (childPrecedence == parentPrecedence && !isRightAssociative(parentPrecedence));
	}
}
