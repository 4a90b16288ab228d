/*
 * Base for nodes with a single operand stored as rhs. The binary base also uses this field for its
 * right operand.
 */
package org.evdevia.util.formula.ast;

public abstract class UnaryOpFormulaNode extends FormulaNode {
	private static final long serialVersionUID = 2565312409937642220L;
	private final FormulaNode rhs;

	public UnaryOpFormulaNode(FormulaNode rhs) {
		this.rhs = rhs;
	}

	public FormulaNode getRhs() {
		return rhs;
	}
}
