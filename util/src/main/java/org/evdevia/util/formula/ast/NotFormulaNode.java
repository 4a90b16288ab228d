/*
 * Logical NOT node at precedence 9, treating 0.0 as false and any other value as true.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.FormulaHelper;
import org.evdevia.util.formula.SymbolValues;

public class NotFormulaNode extends UnaryOpFormulaNode {
	private static final long serialVersionUID = 4115528683642557421L;

	public NotFormulaNode(FormulaNode rhs) {
		super(rhs);
	}

	@Override
	public String getOperator() {
		return "!";
	}

	@Override
	public int getPrecedence() {
		return 9;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// The result is true only when the operand equals 0.0, so -0.0 also gives true. NaN is not
		// equal to 0.0 and so gives false.
		return FormulaHelper.booleanToDouble(getRhs().evaluate(symbols) == 0.0);
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "[!," + getRhs() + ']';
	}
}
