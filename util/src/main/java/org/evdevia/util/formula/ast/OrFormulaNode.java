/*
 * Logical OR node with the lowest binary precedence, 2, which sits just above the conditional at
 * 1.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.FormulaHelper;
import org.evdevia.util.formula.SymbolValues;

public class OrFormulaNode extends BinaryOpFormulaNode {
	private static final long serialVersionUID = 1050204384451596501L;

	public OrFormulaNode(FormulaNode lhs, FormulaNode rhs) {
		super(lhs, rhs);
	}

	@Override
	public String getOperator() {
		return "||";
	}

	@Override
	public int getPrecedence() {
		return 2;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// Short-circuits, so rhs is not evaluated once lhs is nonzero. NaN compares unequal to
		// 0.0, so it counts as true.
		return FormulaHelper.booleanToDouble((getLhs().evaluate(symbols) != 0.0) || (getRhs().evaluate(symbols) != 0.0));
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}
}
