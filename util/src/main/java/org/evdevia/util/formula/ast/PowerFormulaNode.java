/*
 * Exponent node at precedence 8, which binds tighter than multiplication and looser than unary
 * negation and NOT.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.SymbolValues;

public class PowerFormulaNode extends BinaryOpFormulaNode {
	private static final long serialVersionUID = -1498295536379057113L;

	public PowerFormulaNode(FormulaNode lhs, FormulaNode rhs) {
		super(lhs, rhs);
	}

	@Override
	public String getOperator() {
		return "^";
	}

	@Override
	public int getPrecedence() {
		return 8;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// Math.pow takes lhs as the base and rhs as the exponent. For example, pow(2,3) is 8.0,
		// and a negative base with a fractional exponent, as in pow(-8, 1/3.0), gives NaN.
		return Math.pow(getLhs().evaluate(symbols), getRhs().evaluate(symbols));
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}
}
