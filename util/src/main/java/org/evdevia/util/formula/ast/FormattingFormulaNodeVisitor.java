/*
 * Turns a formula tree into infix text by double dispatch. A node's accept calls back the matching
 * visit method, which appends to one StringBuffer held for the visitor's lifetime. Constants go
 * through the supplied Format, or through the buffer's default double text when none is given.
 * Parentheses are added only where FormulaHelper judges a child's precedence too low beside its
 * parent's. Text builds up across calls, so read it with toString and call clear before formatting
 * another formula with the same visitor.
 */
package org.evdevia.util.formula.ast;

import java.text.FieldPosition;
import java.text.Format;
import java.util.Locale;

import org.evdevia.util.formula.FormulaHelper;
import org.evdevia.util.formula.FormulaOptions;
import org.evdevia.util.ryu.RyuNumberFormat;

public class FormattingFormulaNodeVisitor implements FormulaNodeVisitor {
	final private Format numberFormat;
	final private int options;
	/**
	 * Output accumulates here across visits and is only emptied by clear.
	 */
	private final StringBuffer sb = new StringBuffer();

	public FormattingFormulaNodeVisitor(Format numberFormat, int options) {
		this.numberFormat = numberFormat;
		this.options = options;
	}

	public FormattingFormulaNodeVisitor(Locale locale, int options) {
		this(new RyuNumberFormat(locale), options);
	}

	public FormattingFormulaNodeVisitor(Locale locale) {
		this(new RyuNumberFormat(locale), 0);
	}

	/**
	 * The cast is needed because a plain null would match both the Format and the Locale
	 * constructors. With no format, a constant 2 prints as "2.0".
	 */
	public FormattingFormulaNodeVisitor() {
		this((Format) null, 0);
	}

	@Override
	public void visit(ConstFormulaNode constFormulaNode) {
		if (numberFormat == null) {
			sb.append(constFormulaNode.getValue());
		} else {
			// The double is boxed for Format.format. The FieldPosition argument is required by
			// that method, and this code never reads it.
			numberFormat.format(constFormulaNode.getValue(), sb, new FieldPosition(0));
		}
	}

	@Override
	public void visit(SymbolFormulaNode symbolFormulaNode) {
		sb.append(symbolFormulaNode.getSymbol());
	}

	@Override
	public void visitBinary(BinaryOpFormulaNode binaryOpFormulaNode) {
		final FormulaNode lhs = binaryOpFormulaNode.getLhs();
		final FormulaNode rhs = binaryOpFormulaNode.getRhs();
		// Emits lhs, operator and rhs in that order with no spaces, giving text such as a+b*c.
		// Each side is checked separately against the parent's precedence.
		if (FormulaHelper.needLeftBraces(binaryOpFormulaNode.getPrecedence(), lhs.getPrecedence())) {
			sb.append('(');
			lhs.accept(this);
			sb.append(')');
		} else {
			lhs.accept(this);
		}
		sb.append(binaryOpFormulaNode.getOperator());
		if (FormulaHelper.needRightBraces(binaryOpFormulaNode.getPrecedence(), rhs.getPrecedence())) {
			sb.append('(');
			rhs.accept(this);
			sb.append(')');
		} else {
			rhs.accept(this);
		}
	}

	@Override
	public void visit(FunctionFormulaNode functionFormulaNode) {
		final String f = functionFormulaNode.getOperator();
		// with LEGACY_BUILTINS: print conventional mathematical function names
		if ((this.options & FormulaOptions.LEGACY_BUILTINS) != 0) {
			// Maps the internal names to their conventional spellings: log10 becomes "log", log
			// becomes "ln", and signum becomes "sgn". Any other name passes through unchanged.
			switch (f) {
			case "log10":
				sb.append("log");
				break;
			case "log":
				sb.append("ln");
				break;
			case "signum":
				sb.append("sgn");
				break;
			default:
				sb.append(f);
				break;
			}
		} else {
			sb.append(f);
		}
		sb.append('(');
		// Functions print with exactly one argument, taken from rhs, in parentheses.
		functionFormulaNode.getRhs().accept(this);
		sb.append(')');
	}

	@Override
	public void visit(NegFormulaNode negFormulaNode) {
		final FormulaNode rhs = negFormulaNode.getRhs();
		// A child with precedence from 0 up to 8 gets parentheses: Neg over a+b prints -(a+b).
		// Constants (-1) and nodes at 9 print bare, so Neg over Neg prints --x.
		if ((rhs.getPrecedence() >= 0) && (rhs.getPrecedence() < negFormulaNode.getPrecedence())) {
			sb.append("-(");
			negFormulaNode.getRhs().accept(this);
			sb.append(')');
		} else {
			sb.append('-');
			negFormulaNode.getRhs().accept(this);
		}
	}

	@Override
	public void visit(NotFormulaNode notFormulaNode) {
		final FormulaNode rhs = notFormulaNode.getRhs();
		// The same rule as negation: Not over a&&b prints !(a&&b), while Not over Not prints !!x.
		if ((rhs.getPrecedence() >= 0) && (rhs.getPrecedence() < notFormulaNode.getPrecedence())) {
			sb.append("!(");
			notFormulaNode.getRhs().accept(this);
			sb.append(')');
		} else {
			sb.append('!');
			notFormulaNode.getRhs().accept(this);
		}
	}

	@Override
	public void visit(SwitchFormulaNode switchOpFormulaNode) {
		final FormulaNode cond = switchOpFormulaNode.getCondition();
		final FormulaNode lhs = switchOpFormulaNode.getLhs();
		final FormulaNode rhs = switchOpFormulaNode.getRhs();
		// Prints as cond?a:b. The condition and the true branch use the left-side check, and only
		// the false branch uses the right-side check.
		if (FormulaHelper.needLeftBraces(switchOpFormulaNode.getPrecedence(), cond.getPrecedence())) {
			sb.append('(');
			cond.accept(this);
			sb.append(')');
		} else {
			cond.accept(this);
		}
		sb.append('?');
		if (FormulaHelper.needLeftBraces(switchOpFormulaNode.getPrecedence(), lhs.getPrecedence())) {
			sb.append('(');
			lhs.accept(this);
			sb.append(')');
		} else {
			lhs.accept(this);
		}
		sb.append(':');
		if (FormulaHelper.needRightBraces(switchOpFormulaNode.getPrecedence(), rhs.getPrecedence())) {
			sb.append('(');
			rhs.accept(this);
			sb.append(')');
		} else {
			rhs.accept(this);
		}
	}

	@Override
	public String toString() {
		return sb.toString();
	}

	/**
	 * Empties the buffer while keeping the format and options, so one visitor can format several
	 * formulas in turn.
	 */
	public void clear() {
		sb.setLength(0);
	}
}
