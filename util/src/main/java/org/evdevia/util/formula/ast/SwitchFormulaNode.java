/*
 * Conditional node holding a condition plus two branches, which reuse the binary lhs and rhs. At
 * precedence 1 it is the loosest-binding node.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.SymbolValues;

public class SwitchFormulaNode extends BinaryOpFormulaNode {
	private static final long serialVersionUID = 6075427372742958682L;

	private final FormulaNode condition;

	public SwitchFormulaNode(FormulaNode condition, FormulaNode lhs, FormulaNode rhs) {
		super(lhs, rhs);
		this.condition = condition;
	}

	@Override
	public String getOperator() {
		return "?:";
	}

	@Override
	public int getPrecedence() {
		return 1;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// Only one branch is evaluated. A nonzero condition, including NaN, picks lhs, and exactly
		// 0.0 picks rhs.
		return (condition.evaluate(symbols) != 0.0) ? getLhs().evaluate(symbols) : getRhs().evaluate(symbols);
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		// Overrides the binary form to include the condition, printing [?:,cond,lhs,rhs].
		return '[' + getOperator() + ',' + getCondition() + ',' + getLhs() + ',' + getRhs() + ']';
	}

	public FormulaNode getCondition() {
		return condition;
	}
}
