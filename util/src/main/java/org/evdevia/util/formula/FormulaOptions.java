package org.evdevia.util.formula;

/**
 * Bit flags for the options argument, combined with |. DEFAULT enables none.
 */
public interface FormulaOptions {
	/**
	 * No options selected
	 */
	public static final int DEFAULT = 0;
	/**
	 * Supports legacy builtins like ln for natural logarithm.
	 */
	public static final int LEGACY_BUILTINS = 0x01;
	/**
	 * Supports dots in identifiers ("contract.ubr").
	 */
	public static final int DOT_IDENTIFIERS = 0x02;
	/**
	 * Supports brackets in identifiers ("contract.ubr[1]").
	 */
	public static final int BRACKET_IDENTIFIERS = 0x04;
}
