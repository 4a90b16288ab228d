/*
 * Division node at precedence 7, the same level as multiplication.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.SymbolValues;

public class DivideFormulaNode extends BinaryOpFormulaNode {
	private static final long serialVersionUID = 3185259180735457914L;

	public DivideFormulaNode(FormulaNode lhs, FormulaNode rhs) {
		super(lhs, rhs);
	}

	@Override
	public String getOperator() {
		return "/";
	}

	@Override
	public int getPrecedence() {
		return 7;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// Plain double division never throws: 1/0 gives Infinity, and 0/0 gives NaN.
		return getLhs().evaluate(symbols) / getRhs().evaluate(symbols);
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}
}
