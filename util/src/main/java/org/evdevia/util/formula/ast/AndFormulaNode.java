/*
 * Logical AND node in the formula tree, with precedence 3: above OR (2) and below equality (4).
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.FormulaHelper;
import org.evdevia.util.formula.SymbolValues;

public class AndFormulaNode extends BinaryOpFormulaNode {
	private static final long serialVersionUID = -2273915080492177512L;

	public AndFormulaNode(FormulaNode lhs, FormulaNode rhs) {
		super(lhs, rhs);
	}

	@Override
	public String getOperator() {
		return "&&";
	}

	@Override
	public int getPrecedence() {
		return 3;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// Short-circuits, so rhs is not evaluated when lhs is 0.0. Any nonzero value counts as
		// true, and that includes NaN.
		return FormulaHelper.booleanToDouble((getLhs().evaluate(symbols) != 0.0) && (getRhs().evaluate(symbols) != 0.0));
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}
}
