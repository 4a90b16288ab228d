/*
 * Addition node at precedence 6, the level shared with subtraction.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.SymbolValues;

public class PlusFormulaNode extends BinaryOpFormulaNode {
	private static final long serialVersionUID = 2889872459940074672L;

	public PlusFormulaNode(FormulaNode lhs, FormulaNode rhs) {
		super(lhs, rhs);
	}

	@Override
	public String getOperator() {
		return "+";
	}

	@Override
	public int getPrecedence() {
		return 6;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// Plain double sum: Infinity plus -Infinity gives NaN rather than an error.
		return getLhs().evaluate(symbols) + getRhs().evaluate(symbols);
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}
}
