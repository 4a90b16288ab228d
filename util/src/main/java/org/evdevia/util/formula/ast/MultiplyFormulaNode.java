/*
 * Multiplication node at precedence 7, the same level as division and above addition and
 * subtraction at 6.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.SymbolValues;

public class MultiplyFormulaNode extends BinaryOpFormulaNode {
	private static final long serialVersionUID = 2843416314295271189L;

	public MultiplyFormulaNode(FormulaNode lhs, FormulaNode rhs) {
		super(lhs, rhs);
	}

	@Override
	public String getOperator() {
		return "*";
	}

	@Override
	public int getPrecedence() {
		return 7;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// Plain double product: overflow gives Infinity, and 0 times Infinity gives NaN, with no
		// exception.
		return getLhs().evaluate(symbols) * getRhs().evaluate(symbols);
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}
}
