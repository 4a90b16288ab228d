/*
 * Inequality test node at precedence 4, the level shared with ==.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.FormulaHelper;
import org.evdevia.util.formula.SymbolValues;

public class NeqFormulaNode extends BinaryOpFormulaNode {
	private static final long serialVersionUID = 7000283160841100762L;

	public NeqFormulaNode(FormulaNode lhs, FormulaNode rhs) {
		super(lhs, rhs);
	}

	@Override
	public String getOperator() {
		return "!=";
	}

	@Override
	public int getPrecedence() {
		return 4;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// Exact comparison: 0.0 != -0.0 is false, and NaN != NaN is true because NaN equals
		// nothing.
		return FormulaHelper.booleanToDouble(getLhs().evaluate(symbols) != getRhs().evaluate(symbols));
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}
}
