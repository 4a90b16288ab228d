/*
 * Visitor over the formula tree nodes, reached through each node's accept. Every binary operator
 * type defaults to visitBinary, so one override handles all of them. Constants, symbols,
 * functions, Neg, Not and Switch have no default and must be implemented.
 */
package org.evdevia.util.formula.ast;

public interface FormulaNodeVisitor {
	void visit(ConstFormulaNode constFormulaNode);

	void visit(SymbolFormulaNode symbolFormulaNode);

	default void visitBinary(BinaryOpFormulaNode binaryOpFormulaNode) {
		// Without an override, visiting any binary operator node throws here.
		throw new UnsupportedOperationException();
	}

	default void visit(PlusFormulaNode plusFormulaNode) {
		visitBinary(plusFormulaNode);
	}

	default void visit(MinusFormulaNode minusFormulaNode) {
		visitBinary(minusFormulaNode);
	}

	default void visit(MultiplyFormulaNode multiplyFormulaNode) {
		visitBinary(multiplyFormulaNode);
	}

	default void visit(DivideFormulaNode divideFormulaNode) {
		visitBinary(divideFormulaNode);
	}

	default void visit(PowerFormulaNode powerFormulaNode) {
		visitBinary(powerFormulaNode);
	}

	default void visit(AndFormulaNode andFormulaNode) {
		visitBinary(andFormulaNode);
	}

	default void visit(OrFormulaNode orFormulaNode) {
		visitBinary(orFormulaNode);
	}

	default void visit(LessFormulaNode lessFormulaNode) {
		visitBinary(lessFormulaNode);
	}

	default void visit(LeqFormulaNode leqFormulaNode) {
		visitBinary(leqFormulaNode);
	}

	default void visit(GreaterFormulaNode greaterFormulaNode) {
		visitBinary(greaterFormulaNode);
	}

	default void visit(GeqFormulaNode geqFormulaNode) {
		visitBinary(geqFormulaNode);
	}

	default void visit(EqualsFormulaNode equalsFormulaNode) {
		visitBinary(equalsFormulaNode);
	}

	default void visit(NeqFormulaNode neqFormulaNode) {
		visitBinary(neqFormulaNode);
	}

	void visit(FunctionFormulaNode functionFormulaNode);

	void visit(NegFormulaNode negFormulaNode);

	void visit(NotFormulaNode notFormulaNode);

	/**
	 * SwitchFormulaNode extends the binary base, but its accept passes a SwitchFormulaNode, so
	 * Java picks this more specific overload and never reaches visitBinary.
	 */
	void visit(SwitchFormulaNode switchFormulaNode);
}
