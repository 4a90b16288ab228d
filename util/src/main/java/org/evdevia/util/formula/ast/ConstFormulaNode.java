/*
 * Leaf node holding a fixed double. Evaluation ignores the symbols, and the node has no operator
 * text.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.SymbolValues;

public class ConstFormulaNode extends FormulaNode {
	private static final long serialVersionUID = 88448795885137941L;
	private final double value;

	public ConstFormulaNode(double value) {
		this.value = value;
	}

	@Override
	public String getOperator() {
		return null;
	}

	@Override
	public int getPrecedence() {
		// -1 is below every operator precedence. The formatter's Neg and Not checks need
		// precedence >= 0 before adding parentheses, so constants print bare.
		return -1;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		return value;
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	public double getValue() {
		return value;
	}
}
