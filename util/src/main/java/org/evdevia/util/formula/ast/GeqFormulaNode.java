/*
 * Greater-or-equal comparison node at precedence 5, the same level as < and >.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.FormulaHelper;
import org.evdevia.util.formula.SymbolValues;

public class GeqFormulaNode extends BinaryOpFormulaNode {
	private static final long serialVersionUID = -1038190725147922315L;

	public GeqFormulaNode(FormulaNode lhs, FormulaNode rhs) {
		super(lhs, rhs);
	}

	@Override
	public String getOperator() {
		return ">=";
	}

	@Override
	public int getPrecedence() {
		return 5;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// Any comparison involving NaN is false, so NaN >= NaN yields the false result of
		// booleanToDouble, while 2 >= 2 yields true.
		return FormulaHelper.booleanToDouble(getLhs().evaluate(symbols) >= getRhs().evaluate(symbols));
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}

}
