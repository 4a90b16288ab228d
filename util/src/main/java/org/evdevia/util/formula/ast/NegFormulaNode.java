/*
 * Unary negation node with one operand stored as rhs. Its precedence of 9 is the highest, shared
 * with logical NOT.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.SymbolValues;

public class NegFormulaNode extends UnaryOpFormulaNode {
	private static final long serialVersionUID = 5843736225849555269L;

	public NegFormulaNode(FormulaNode rhs) {
		super(rhs);
	}

	@Override
	public String getOperator() {
		return "-";
	}

	@Override
	public int getPrecedence() {
		return 9;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// Flips the sign of the operand's value: 0.0 becomes -0.0, and NaN stays NaN.
		return -getRhs().evaluate(symbols);
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		// The prefix debug form differs from binary subtraction's by having one child: [-,x]
		// rather than [-,a,b].
		return "[-," + getRhs() + ']';
	}

}
