/*
 * Abstract base of the formula tree. Each node reports its operator text and precedence, computes
 * a double from symbol values, and dispatches itself to a visitor.
 */
package org.evdevia.util.formula.ast;

import java.io.Serializable;

import org.evdevia.util.formula.SymbolValues;

public abstract class FormulaNode implements Serializable {
	private static final long serialVersionUID = 4079346188178220859L;

	public abstract String getOperator();

	public abstract int getPrecedence();

	public abstract double evaluate(SymbolValues symbols);

	public abstract void accept(FormulaNodeVisitor visitor);
}
