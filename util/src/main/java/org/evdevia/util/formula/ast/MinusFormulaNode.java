/*
 * Subtraction node at precedence 6, shared with addition. It differs from NegFormulaNode, which
 * also reports "-" but has precedence 9 and one operand.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.SymbolValues;

public class MinusFormulaNode extends BinaryOpFormulaNode {
	private static final long serialVersionUID = 8473728985545789926L;

	public MinusFormulaNode(FormulaNode lhs, FormulaNode rhs) {
		super(lhs, rhs);
	}

	@Override
	public String getOperator() {
		return "-";
	}

	@Override
	public int getPrecedence() {
		return 6;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// Operand placement decides the result: Minus(Minus(5,3),1) gives 1, but
		// Minus(5,Minus(3,1)) gives 3.
		return getLhs().evaluate(symbols) - getRhs().evaluate(symbols);
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}
}
