/*
 * Applies a named one-argument math function to the value of its single child node. The name is
 * matched against a fixed set of java.lang.Math operations on each evaluation.
 */
package org.evdevia.util.formula.ast;

import org.evdevia.util.formula.SymbolValues;

/**
 * A builtin function under its current name (e.g. "log10"), with its argument as rhs.
 */
public class FunctionFormulaNode extends UnaryOpFormulaNode {
	private static final long serialVersionUID = -2954466404906916305L;
	private final String function;

	public FunctionFormulaNode(String function, FormulaNode rhs) {
		super(rhs);
		this.function = function;
	}

	@Override
	public String getOperator() {
		return function;
	}

	@Override
	public int getPrecedence() {
		// Same as the function token of the evaluator; the argument is always bracketed.
		return 15;
	}

	@Override
	public double evaluate(SymbolValues symbols) {
		// The argument is evaluated before the name is checked. So an unknown symbol in the
		// argument throws before an unknown function name would.
		final double v = getRhs().evaluate(symbols);
		switch (function) {
		case "sqrt":
			return Math.sqrt(v);
		case "exp":
			return Math.exp(v);
		case "log":
			return Math.log(v);
		case "log10":
			return Math.log10(v);
		case "sin":
			return Math.sin(v);
		case "cos":
			return Math.cos(v);
		case "tan":
			return Math.tan(v);
		case "asin":
			return Math.asin(v);
		case "acos":
			return Math.acos(v);
		case "atan":
			return Math.atan(v);
		case "abs":
			return Math.abs(v);
		case "signum":
			return Math.signum(v);
		// Names match case-sensitively, and the constructor accepts any string. So a name such as
		// "Sqrt" fails only here, at evaluation time.
		default:
			throw new IllegalStateException("Unknown function [" + function + "].");
		}
	}

	@Override
	public void accept(FormulaNodeVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		// Prints as [name,argument], e.g. [sqrt,x] for sqrt applied to the symbol x.
		return '[' + function + ',' + getRhs() + ']';
	}
}
