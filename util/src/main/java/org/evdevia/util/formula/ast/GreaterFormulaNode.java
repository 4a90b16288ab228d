/*
 * Strict greater-than comparison node at precedence 5, above equality (4) and below addition (6).
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.FormulaHelper;
import org.evdevia.util.formula.SymbolValues;

public class GreaterFormulaNode extends BinaryOpFormulaNode {
	private static final long serialVersionUID = -3635080301878944765L;

	public GreaterFormulaNode(FormulaNode lhs, FormulaNode rhs) {
		super(lhs, rhs);
	}

	@Override
	public String getOperator() {
		return ">";
	}

	@Override
	public int getPrecedence() {
		return 5;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// A NaN on either side makes this false. Unlike >=, it is also false for equal values such
		// as 2 > 2.
		return FormulaHelper.booleanToDouble(getLhs().evaluate(symbols) > getRhs().evaluate(symbols));
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}
}
