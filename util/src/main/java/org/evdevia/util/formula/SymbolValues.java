package org.evdevia.util.formula;

/**
 * Returning null makes tokenizing fail with an unknown-symbol ParseException.
 */
public interface SymbolValues {
	/**
	 * Returns the value for a symbol.
	 * 
	 * @param sym
	 *            Symbol identifier to retrieve.
	 * @return <code>Number</code> representing the value or <code>null</code>
	 *         if the symbol is unknown.
	 */
	Number getSymbolValue(String sym);
}
