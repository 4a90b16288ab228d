/*
 * Leaf node that looks up a named variable in the supplied SymbolValues at evaluation time and
 * returns it as a double.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.SymbolValues;

public class SymbolFormulaNode extends FormulaNode {
	private static final long serialVersionUID = 3202757618046612397L;
	private final String symbol;

	public SymbolFormulaNode(String symbol) {
		this.symbol = symbol;
	}

	@Override
	public String getOperator() {
		// A leaf, like ConstFormulaNode.
		return null;
	}

	@Override
	public int getPrecedence() {
		return -1;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// A null symbol table and a missing symbol are handled the same way: both throw
		// IllegalArgumentException naming the symbol.
		final Number v = symbols == null ? null : symbols.getSymbolValue(symbol);
		if (v == null)
			throw new IllegalArgumentException("Unknown symbol [" + symbol + "] specified.");
		return v.doubleValue();
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		// Prints only the bare name.
		return symbol;
	}

	public String getSymbol() {
		return symbol;
	}
}
