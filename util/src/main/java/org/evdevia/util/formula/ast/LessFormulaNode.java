/*
 * Strict less-than comparison node at precedence 5, the relational level between equality and
 * addition.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.FormulaHelper;
import org.evdevia.util.formula.SymbolValues;

public class LessFormulaNode extends BinaryOpFormulaNode {
	private static final long serialVersionUID = -9078658939205039319L;

	public LessFormulaNode(FormulaNode lhs, FormulaNode rhs) {
		super(lhs, rhs);
	}

	@Override
	public String getOperator() {
		return "<";
	}

	@Override
	public int getPrecedence() {
		return 5;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// The left operand is evaluated before the right. A NaN on either side makes the result
		// false, and so does 3 < 3.
		return FormulaHelper.booleanToDouble(getLhs().evaluate(symbols) < getRhs().evaluate(symbols));
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}

}
