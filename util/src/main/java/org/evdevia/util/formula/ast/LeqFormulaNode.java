package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.FormulaHelper;
import org.evdevia.util.formula.SymbolValues;

public class LeqFormulaNode extends BinaryOpFormulaNode {
	private static final long serialVersionUID = 4490911581425931796L;

	public LeqFormulaNode(FormulaNode lhs, FormulaNode rhs) {
		super(lhs, rhs);
	}

	@Override
	public String getOperator() {
		return "<=";
	}

	@Override
	public int getPrecedence() {
		// Shares level 5 with the other relational operators, above equality.
		return 5;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// A NaN operand makes this false, so a NaN input never counts as less or equal.
		return FormulaHelper.booleanToDouble(getLhs().evaluate(symbols) <= getRhs().evaluate(symbols));
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}

}
