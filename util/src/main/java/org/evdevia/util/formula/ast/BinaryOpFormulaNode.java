/*
 * Adds a left operand to the rhs inherited from the unary base, so each binary node holds lhs and
 * rhs.
 */
package org.evdevia.util.formula.ast;

public abstract class BinaryOpFormulaNode extends UnaryOpFormulaNode {
	private static final long serialVersionUID = -8385048176152880155L;
	private final FormulaNode lhs;

	public BinaryOpFormulaNode(FormulaNode lhs, FormulaNode rhs) {
		super(rhs);
		this.lhs = lhs;
	}

	public FormulaNode getLhs() {
		return lhs;
	}

	@Override
	public String toString() {
		// Prefix debug form: a node for a+b prints [+,a,b], with each child's own toString nested
		// inside.
		return '[' + getOperator() + ',' + getLhs() + ',' + getRhs() + ']';
	}
}
