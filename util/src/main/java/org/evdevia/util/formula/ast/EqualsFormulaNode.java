/*
 * Equality test node at precedence 4, a level shared with != and below the relational comparisons
 * at 5.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.FormulaHelper;
import org.evdevia.util.formula.SymbolValues;

public class EqualsFormulaNode extends BinaryOpFormulaNode {
	private static final long serialVersionUID = -6346960078573738464L;

	public EqualsFormulaNode(FormulaNode lhs, FormulaNode rhs) {
		super(lhs, rhs);
	}

	@Override
	public String getOperator() {
		return "==";
	}

	@Override
	public int getPrecedence() {
		return 4;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// Compares doubles exactly with ==, so 0.1+0.2 does not equal 0.3 and 0.0 equals -0.0. NaN
		// equals nothing, not even itself.
		return FormulaHelper.booleanToDouble(getLhs().evaluate(symbols) == getRhs().evaluate(symbols));
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}
}
