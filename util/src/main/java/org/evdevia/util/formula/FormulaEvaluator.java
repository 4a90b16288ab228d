/*
 * Evaluates arithmetic, comparison, logical and conditional formulas in one left-to-right
 * shift-reduce pass, or builds a FormulaNode tree from the same grammar instead. Each public entry
 * point creates its own evaluator, then alternates pushToken, which shifts one token read at a
 * ParsePosition, with reduce or reduceNode, run until neither can shrink the token stack. After
 * the end-of-stream token, a last reduction round must leave exactly one value followed by that
 * token. Numbers are read with the locale's NumberFormat, and identifiers resolve either to
 * builtin functions or through SymbolValues. The check and parse entry points use a recording
 * SymbolValues that answers NaN for any name, so they accept every symbol and collect the names
 * seen.
 */
package org.evdevia.util.formula;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.evdevia.util.formula.ast.AndFormulaNode;
import org.evdevia.util.formula.ast.ConstFormulaNode;
import org.evdevia.util.formula.ast.DivideFormulaNode;
import org.evdevia.util.formula.ast.EqualsFormulaNode;
import org.evdevia.util.formula.ast.FormulaNode;
import org.evdevia.util.formula.ast.FunctionFormulaNode;
import org.evdevia.util.formula.ast.GeqFormulaNode;
import org.evdevia.util.formula.ast.GreaterFormulaNode;
import org.evdevia.util.formula.ast.LeqFormulaNode;
import org.evdevia.util.formula.ast.LessFormulaNode;
import org.evdevia.util.formula.ast.MinusFormulaNode;
import org.evdevia.util.formula.ast.MultiplyFormulaNode;
import org.evdevia.util.formula.ast.NegFormulaNode;
import org.evdevia.util.formula.ast.NeqFormulaNode;
import org.evdevia.util.formula.ast.NotFormulaNode;
import org.evdevia.util.formula.ast.OrFormulaNode;
import org.evdevia.util.formula.ast.PlusFormulaNode;
import org.evdevia.util.formula.ast.PowerFormulaNode;
import org.evdevia.util.formula.ast.SwitchFormulaNode;
import org.evdevia.util.formula.ast.SymbolFormulaNode;

public class FormulaEvaluator {
	/**
	 * Looked up before the standard names when LEGACY_BUILTINS is set, so under that option "log"
	 * maps to the base-10 code 'L', while otherwise it maps to the natural-log code 'l'; "ln" and
	 * "sgn" exist only here.
	 */
	private static final Map<String, Character> LEGACY_BUILTIN_FUNCTIONS = new HashMap<String, Character>();
	/**
	 * Maps each builtin function name to the single-char operator code stored in its token; reduce
	 * switches on these codes.
	 */
	private static final Map<String, Character> BUILTIN_FUNCTIONS = new HashMap<String, Character>();
	/**
	 * Lets reduceNode name the function in a FunctionFormulaNode; legacy names share codes, so a
	 * tree built from "ln" names it "log".
	 */
	private static final Map<Character, String> REV_BUILTIN_FUNCTIONS = new HashMap<Character, String>();

	static {
		LEGACY_BUILTIN_FUNCTIONS.put("ln", Character.valueOf('l'));
		LEGACY_BUILTIN_FUNCTIONS.put("log", Character.valueOf('L'));
		LEGACY_BUILTIN_FUNCTIONS.put("sgn", Character.valueOf('A'));

		BUILTIN_FUNCTIONS.put("sqrt", Character.valueOf('2'));
		BUILTIN_FUNCTIONS.put("exp", Character.valueOf('e'));
		BUILTIN_FUNCTIONS.put("log", Character.valueOf('l'));
		BUILTIN_FUNCTIONS.put("log10", Character.valueOf('L'));
		BUILTIN_FUNCTIONS.put("sin", Character.valueOf('s'));
		BUILTIN_FUNCTIONS.put("cos", Character.valueOf('c'));
		BUILTIN_FUNCTIONS.put("tan", Character.valueOf('t'));
		BUILTIN_FUNCTIONS.put("asin", Character.valueOf('S'));
		BUILTIN_FUNCTIONS.put("acos", Character.valueOf('C'));
		BUILTIN_FUNCTIONS.put("atan", Character.valueOf('T'));
		BUILTIN_FUNCTIONS.put("abs", Character.valueOf('a'));
		BUILTIN_FUNCTIONS.put("signum", Character.valueOf('A'));

		REV_BUILTIN_FUNCTIONS.put(Character.valueOf('2'), "sqrt");
		REV_BUILTIN_FUNCTIONS.put(Character.valueOf('e'), "exp");
		REV_BUILTIN_FUNCTIONS.put(Character.valueOf('l'), "log");
		REV_BUILTIN_FUNCTIONS.put(Character.valueOf('L'), "log10");
		REV_BUILTIN_FUNCTIONS.put(Character.valueOf('s'), "sin");
		REV_BUILTIN_FUNCTIONS.put(Character.valueOf('c'), "cos");
		REV_BUILTIN_FUNCTIONS.put(Character.valueOf('t'), "tan");
		REV_BUILTIN_FUNCTIONS.put(Character.valueOf('S'), "asin");
		REV_BUILTIN_FUNCTIONS.put(Character.valueOf('C'), "acos");
		REV_BUILTIN_FUNCTIONS.put(Character.valueOf('T'), "atan");
		REV_BUILTIN_FUNCTIONS.put(Character.valueOf('a'), "abs");
		REV_BUILTIN_FUNCTIONS.put(Character.valueOf('A'), "signum");
	}

	/**
	 * "!=", "<=" and ">=" are folded into these single chars so that reduce can switch on one
	 * operator char; the signs themselves are also accepted in the input.
	 */
	private static final char NE = (char) 0x2260;
	private static final char LE = (char) 0x2264;
	private static final char GE = (char) 0x2265;

	/**
	 * One entry of the shift-reduce stack. Precedence -1 marks a value, 0 marks ')' or the
	 * end-of-stream token, 15 marks '(' or a function call, and 1 to 9 the operators from ?: up to
	 * !.
	 */
	private static final class Token {
		public final char operator;
		public final int precedence;
		/**
		 * Mutable so reductions can write results in place; for '(' and function tokens it holds
		 * the sign multiplier 1.0 or -1.0, and for plain operators it stays 1.0 and is unused.
		 */
		public double value;

		public Token(final char operator, final int precedence) {
			this.operator = operator;
			this.precedence = precedence;
			this.value = 1.0;
		}

		/**
		 * Builds a function or negated-'(' token whose sign is multiplied into the result when its
		 * ')' is reduced.
		 */
		public Token(final char operator, final double sign) {
			this.operator = operator;
			this.precedence = 15;
			this.value = sign;
		}

		public Token(final double value) {
			this.operator = ' ';
			this.precedence = -1;
			this.value = value;
		}

		@Override
		public String toString() {
			// The end-of-stream token is the only one made with operator '\0'.
			if (this.operator == 0) {
				return "EOS";
			} else if (this.precedence < 0) {
				return String.valueOf(this.value);
			} else {
				return String.valueOf(this.operator);
			}
		}
	}

	private final String expr;
	private final List<Token> stack;
	/**
	 * Present only in tree mode. Keys are value tokens; Token does not override equals or
	 * hashCode, so lookups go by identity, which is why each reduction keeps the surviving value
	 * token object as the key.
	 */
	private final Map<Token, FormulaNode> nodeStack;
	/**
	 * Held per evaluator because pushToken toggles its integer-only flag while reading an
	 * exponent.
	 */
	private final NumberFormat numberFormat;
	private final SymbolValues symValues;
	private final int options;

	private FormulaEvaluator(final Locale locale, final String expr, final SymbolValues symValues, final int options,
			final boolean nodesEnabled) {
		this.expr = expr;
		this.stack = new ArrayList<Token>(16);
		this.numberFormat = NumberFormat.getInstance(locale);
		// Without grouping, a locale's grouping separator ends the number instead of being
		// absorbed into it.
		this.numberFormat.setGroupingUsed(false);
		this.symValues = symValues;
		this.options = options;
		this.nodeStack = nodesEnabled ? new HashMap<Token, FormulaNode>(16) : null;
	}

	private final boolean isIdentifierPart(final char c) {
		if (Character.isJavaIdentifierPart(c))
			return true;
		// For example, "contract.ubr" reads as one identifier only with DOT_IDENTIFIERS; the first
		// character must still be a Java identifier start.
		if ((this.options & FormulaOptions.DOT_IDENTIFIERS) != 0 && c == '.')
			return true;
		if ((this.options & FormulaOptions.BRACKET_IDENTIFIERS) != 0 && (c == '[' || c == ']'))
			return true;
		return false;
	}

	/**
	 * Shifts exactly one token and advances pos past it, returning false only after it has
	 * appended the end-of-stream token; parse errors carry the offset in expr.
	 */
	private boolean pushToken(final ParsePosition pos) throws ParseException {
		// numberFormat.parse records an error index on failure, and clearing it here keeps a stale
		// index from an earlier call out of this one.
		pos.setErrorIndex(-1);
		while (pos.getIndex() < this.expr.length() && Character.isWhitespace(this.expr.charAt(pos.getIndex()))) {
			pos.setIndex(pos.getIndex() + 1);
		}
		if (pos.getIndex() >= this.expr.length()) {
			// The end-of-stream token, with precedence 0, is the final lookahead that lets pending
			// reductions fire.
			this.stack.add(new Token('\0', 0));
			return false;
		}
		int oidx = pos.getIndex();
		char c = this.expr.charAt(oidx);
		Token token = null;
		double sign = 1.0;
		switch (c) {
		case '?':
		case ':':
			token = new Token(c, 1);
			break;
		case '|':
			// A single '|' or '&' leaves token null, fails the number parse below and is reported
			// as an unknown operator.
			if ((oidx + 1) < this.expr.length() && this.expr.charAt(oidx + 1) == '|') {
				oidx++;
				token = new Token('|', 2);
			}
			break;
		case '&':
			if ((oidx + 1) < this.expr.length() && this.expr.charAt(oidx + 1) == '&') {
				oidx++;
				token = new Token('&', 3);
			}
			break;
		case '=':
		case '!':
			if ((oidx + 1) < this.expr.length() && this.expr.charAt(oidx + 1) == '=') {
				oidx++;
				// A lone '=' likewise ends as an unknown operator, while a lone '!' is logical not
				// with precedence 9.
				token = new Token(c == '=' ? '=' : NE, 4);
			} else if (c == '!') {
				token = new Token(c, 9);
			}
			break;
		case NE:
			token = new Token(c, 4);
			break;
		case '<':
		case '>':
			if ((oidx + 1) < this.expr.length() && this.expr.charAt(oidx + 1) == '=') {
				oidx++;
				token = new Token(c == '<' ? LE : GE, 5);
			} else
				token = new Token(c, 5);
			break;
		case LE:
		case GE:
			token = new Token(c, 5);
			break;
		case '(':
			token = new Token(c, 15);
			break;
		case ')':
			token = new Token(c, 0);
			break;
		case '-':
			// The top token is always the last one shifted, and a precedence of 0 or less there
			// means a value or ')', so the minus is binary; at the start or after any operator,
			// '(' or function it is unary.
			if (this.stack.size() > 0 && this.stack.get(this.stack.size() - 1).precedence <= 0) {
				// Binary minus after a value or a closing brace.
				token = new Token(c, 6);
				break;
			}
			// Unary minus: the sign is applied to the following operand.
			oidx++;
			while (oidx < this.expr.length() && Character.isWhitespace(this.expr.charAt(oidx)))
				oidx++;
			if (oidx >= this.expr.length()) {
				throw new ParseException("Unexpected end of formula [" + this.expr + "] after minus sign.", oidx);
			}
			// The sign is carried into the next operand token, and c and pos now point at that
			// operand so the code below parses it from there; for "-x" with x = 2 the value token
			// gets -2.0.
			sign = -1.0;
			c = this.expr.charAt(oidx);
			if (c == '-') // Do not allow multiple minus signs
				throw new ParseException("Formula [" + this.expr + "] contains superfluous minus signs.", oidx);
			pos.setIndex(oidx);
			// "-(a+b)" becomes a '(' token with value -1 and precedence 15, multiplied in when the
			// group is reduced; any other operand leaves token null and falls through.
			if (c == '(') // Negated opening brace
				token = new Token(c, sign);
			break;
		case '+':
			token = new Token(c, 6);
			break;
		case '*':
		case '/':
			token = new Token(c, 7);
			break;
		case '^':
			token = new Token(c, 8);
			break;
		}
		if (token == null) {
			if (Character.isJavaIdentifierStart(c)) {
				int idx = oidx + 1;
				while (idx < this.expr.length() && isIdentifierPart(this.expr.charAt(idx))) {
					idx++;
				}
				pos.setIndex(idx);
				final String identifier = this.expr.substring(oidx, idx);

				// Allows one '[' and one ']' with the '[' first: "a[1]" passes, "a[1][2]" fails on
				// two open brackets, and "a[1" fails as misaligned because fic is -1.
				if ((this.options & FormulaOptions.BRACKET_IDENTIFIERS) != 0) {
					int fio = identifier.indexOf('[');
					int lio = identifier.lastIndexOf('[');
					int fic = identifier.indexOf(']');
					int lic = identifier.lastIndexOf(']');
					if (fio != lio)
						throw new ParseException("Identifier [" + identifier + "] contains two open brackets.",
								oidx + fio);
					if (fic != lic)
						throw new ParseException("Identifier [" + identifier + "] contains two closing brackets.",
								oidx + fic);
					if (fio != -1 && fio >= fic)
						throw new ParseException("Identifier [" + identifier + "] contains misaligned brackets.",
								oidx + fic);
				}

				Character builtin = null;
				if ((this.options & FormulaOptions.LEGACY_BUILTINS) != 0)
					builtin = LEGACY_BUILTIN_FUNCTIONS.get(identifier);
				if (builtin == null)
					builtin = BUILTIN_FUNCTIONS.get(identifier);

				if (builtin == null) {
					// A null SymbolValues makes every non-builtin identifier unknown.
					final Number v = this.symValues == null ? null : this.symValues.getSymbolValue(identifier);
					if (v == null)
						throw new ParseException("Unknown symbol [" + identifier + "] specified.", oidx);
					token = new Token(sign * v.doubleValue());
					if (this.nodeStack != null) {
						// In tree mode the sign is kept as a NegFormulaNode around the symbol
						// rather than folded into a number.
						FormulaNode node = new SymbolFormulaNode(identifier);
						if (sign < 0)
							node = new NegFormulaNode(node);
						this.nodeStack.put(token, node);
					}
				} else {
					// A function name must be followed by '(' (whitespace allowed); the '(' is
					// consumed here, so the function token itself opens the group and is later
					// closed by ')'.
					while (idx < this.expr.length() && Character.isWhitespace(this.expr.charAt(idx)))
						idx++;
					if (idx >= this.expr.length() || this.expr.charAt(idx) != '(')
						throw new ParseException("Builtin function [" + identifier + "] not followed by an open brace.",
								idx);
					idx++;
					pos.setIndex(idx);
					token = new Token(builtin.charValue(), sign);
				}
			} else {
				// Parses from pos using the locale's decimal separator, e.g. "2,5" reads as 2.5
				// under a German locale; if nothing parses, pos stays at oidx and token remains
				// null.
				final Number n = this.numberFormat.parse(this.expr, pos);
				if (pos.getIndex() > oidx) {
					double v = n.doubleValue();

					// Check for exponential notation with an explicit plus sign.
					if (pos.getIndex() < this.expr.length()) {
						final char followup = this.expr.charAt(pos.getIndex());
						if (followup == 'e' || followup == 'E') {
							final String mantissa = this.expr.substring(oidx, pos.getIndex());
							// Handles only "e+" or "E+" directly after a mantissa with no exponent
							// of its own: "2e+3" parses 3 as the exponent and gives 2 × 10^3 =
							// 2000.
							if (mantissa.indexOf('e') < 0 && mantissa.indexOf('E') < 0 && (pos.getIndex() + 1) < this.expr.length()
									&& this.expr.charAt(pos.getIndex() + 1) == '+') {
								final int sidx = pos.getIndex() + 2;
								pos.setIndex(sidx);
								// Integer-only so the exponent stops at any decimal separator; the
								// flag is restored before the digit check so later numbers parse
								// fractions again.
								numberFormat.setParseIntegerOnly(true);
								final Number exp = numberFormat.parse(this.expr, pos);
								numberFormat.setParseIntegerOnly(false);
								if (pos.getIndex() > sidx)
									v *= Math.pow(10.0, exp.doubleValue());
								else
									throw new ParseException("No digits after exponent [" + followup + "+]", sidx);
							}
						}
					}

					token = new Token(sign * v);
					if (this.nodeStack != null)
						this.nodeStack.put(token, new ConstFormulaNode(sign * v));
				}
			}
		} else
			pos.setIndex(oidx + 1);
		if (token == null)
			throw new ParseException("Unknown operator [" + c + "]", oidx);
		this.stack.add(token);
		return true;
	}

	/**
	 * Reduces the evaluation stack by one operation according to Operator
	 * precedence rules.
	 * 
	 * @return <code>true</code> if the stack could be reduced by one item.
	 */
	private boolean reduce() {
		// l indexes the lookahead token, which each rule needs on top so that it can see what
		// follows before reducing.
		final int l = this.stack.size() - 1;
		if (l < 2)
			return false;

		final Token last, last1, last2;
		last = this.stack.get(l);
		last1 = this.stack.get(l - 1);
		last2 = this.stack.get(l - 2);
		// Reduce ! value
		if (last2.precedence == 9 && last1.precedence < 0 && last.precedence < 9) {
			// Logical not rewrites the operand token in place with FormulaHelper's encoding of
			// whether it was 0, then drops the '!'; because 9 exceeds every binary precedence,
			// this happens before any following binary operator applies.
			last1.value = FormulaHelper.booleanToDouble(last1.value == 0);
			this.stack.remove(l - 2);
			return true;
		}
		if (l < 3)
			return false;

		final Token last3;
		last3 = this.stack.get(l - 3);
		// Reduce value ? value : value
		if (l >= 5 && last2.precedence == 1 && last2.operator == ':' && (last.precedence < 1 || last.operator == ':')
				&& last3.precedence < 0 && last1.precedence < 0) {
			// The conditional needs cond ? a : b plus a lookahead of ')', end-of-stream or another
			// ':'; the last case closes an inner conditional that is the middle branch of an outer
			// one. Both branches are already computed, and the chosen one is copied into the
			// condition token, so "1 ? 4 : 5" yields 4.
			final Token last4 = this.stack.get(l - 4);
			final Token last5 = this.stack.get(l - 5);
			if (last4.precedence == 1 && last4.operator == '?' && last5.precedence < 0) {
				last5.value = last5.value != 0 ? last3.value : last1.value;
				// Removing from the highest index down keeps the lower indices valid; the
				// lookahead slides down next to the condition token.
				this.stack.remove(l - 1);
				this.stack.remove(l - 2);
				this.stack.remove(l - 3);
				this.stack.remove(l - 4);
				return true;
			}
		}
		// Reduce ( value ) or function( value )
		if (last3.precedence == 15 && last2.precedence < 0 && last1.operator == ')') {
			// Closing a group needs one token after ')', so "(2)" collapses only once the next
			// token arrives. The '(' or function token's value is the sign: "-sqrt(4)" gives -1 ×
			// 2 = -2, and a plain '(' multiplies by 1.0 in the default branch.
			switch (last3.operator) {
			case 's':
				last2.value = last3.value * Math.sin(last2.value);
				break;
			case 'c':
				last2.value = last3.value * Math.cos(last2.value);
				break;
			case 't':
				last2.value = last3.value * Math.tan(last2.value);
				break;
			case 'S':
				last2.value = last3.value * Math.asin(last2.value);
				break;
			case 'C':
				last2.value = last3.value * Math.acos(last2.value);
				break;
			case 'T':
				last2.value = last3.value * Math.atan(last2.value);
				break;
			case '2':
				last2.value = last3.value * Math.sqrt(last2.value);
				break;
			case 'e':
				last2.value = last3.value * Math.exp(last2.value);
				break;
			case 'l':
				last2.value = last3.value * Math.log(last2.value);
				break;
			case 'L':
				last2.value = last3.value * Math.log10(last2.value);
				break;
			case 'a':
				last2.value = last3.value * Math.abs(last2.value);
				break;
			case 'A':
				last2.value = last3.value * Math.signum(last2.value);
				break;
			default:
				last2.value *= last3.value;
			}
			// Moves the value into the '(' slot and the lookahead right after it, then drops the
			// leftover slot, leaving value and lookahead on top.
			this.stack.set(l - 3, last2);
			this.stack.set(l - 2, this.stack.remove(l));
			this.stack.remove(l - 1);
			return true;
		}
		// Reduce value operation value NEXT_OPERATOR
		if (last3.precedence < 0 && last1.precedence < 0) {
			// With "1 + 2 *" the '*' binds tighter, so the addition waits; equal precedence
			// reduces at once, making + - * / and comparisons left-associative, e.g. "8 - 3 - 1"
			// gives 4.
			if (last2.precedence < last.precedence)
				return false; // Reduce later.
			// Two '^' in a row wait so that the right side reduces first: "2 ^ 3 ^ 2" computes 3^2
			// = 9, then 2^9 = 512.
			if (last.precedence == 8 && last2.precedence == 8) {
				// Exponentiation is right-to-left.
				return false;
			}
			switch (last2.operator) {
			case '+':
				last3.value += last1.value;
				break;
			case '-':
				last3.value -= last1.value;
				break;
			case '*':
				last3.value *= last1.value;
				break;
			case '/':
				last3.value /= last1.value;
				break;
			case '^':
				last3.value = Math.pow(last3.value, last1.value);
				break;
			case '<':
				last3.value = FormulaHelper.booleanToDouble(last3.value < last1.value);
				break;
			case LE:
				last3.value = FormulaHelper.booleanToDouble(last3.value <= last1.value);
				break;
			case '>':
				last3.value = FormulaHelper.booleanToDouble(last3.value > last1.value);
				break;
			case GE:
				last3.value = FormulaHelper.booleanToDouble(last3.value >= last1.value);
				break;
			case '=':
				last3.value = FormulaHelper.booleanToDouble(last3.value == last1.value);
				break;
			case NE:
				last3.value = FormulaHelper.booleanToDouble(last3.value != last1.value);
				break;
			case '&':
				// Operands count as true when nonzero; both sides are already evaluated, so there
				// is no short-circuit.
				last3.value = FormulaHelper.booleanToDouble(last3.value != 0 && last1.value != 0);
				break;
			case '|':
				last3.value = FormulaHelper.booleanToDouble(last3.value != 0 || last1.value != 0);
				break;
			// '?' and ':' arrive here and are left for the conditional rule.
			default:
				// Do not reduce
				return false;
			}
			// The result stays in last3; the lookahead moves into the operator slot and the right
			// operand's slot is removed.
			this.stack.set(l - 2, this.stack.remove(l));
			this.stack.remove(l - 1);
			return true;
		}
		return false;
	}

	private double getValue() throws ParseException {
		// A full reduction leaves exactly one value token and the end-of-stream token; anything
		// else, such as "1 +" leaving [1, +, EOS], is reported at the last character.
		if (this.stack.size() == 2 && this.stack.get(0).precedence == -1 && this.stack.get(1).operator == 0)
			return this.stack.get(0).value;
		throw new ParseException("Cannot reduce formula [" + this.expr + "].", this.expr.length() - 1);
	}

	/**
	 * Applies the same rules and stack moves as reduce, but instead of computing, it stores under
	 * the surviving value token a new node built from its operands' nodes, leaving token values
	 * alone. A rule changed in one method needs the same change in the other.
	 */
	private boolean reduceNode() {
		final int l = this.stack.size() - 1;
		if (l < 2)
			return false;

		final Token last, last1, last2;
		last = this.stack.get(l);
		last1 = this.stack.get(l - 1);
		last2 = this.stack.get(l - 2);
		// Reduce ! value
		if (last2.precedence == 9 && last1.precedence < 0 && last.precedence < 9) {
			this.nodeStack.put(last1, new NotFormulaNode(this.nodeStack.get(last1)));
			this.stack.remove(l - 2);
			return true;
		}
		if (l < 3)
			return false;

		final Token last3;
		last3 = this.stack.get(l - 3);
		// Reduce value ? value : value
		if (l >= 5 && last2.precedence == 1 && last2.operator == ':' && (last.precedence < 1 || last.operator == ':')
				&& last3.precedence < 0 && last1.precedence < 0) {
			final Token last4 = this.stack.get(l - 4);
			final Token last5 = this.stack.get(l - 5);
			if (last4.precedence == 1 && last4.operator == '?' && last5.precedence < 0) {
				// The condition token survives, so the switch node is stored under it.
				this.nodeStack.put(last5, new SwitchFormulaNode(this.nodeStack.get(last5), this.nodeStack.get(last3),
						this.nodeStack.get(last1)));
				this.stack.remove(l - 1);
				this.stack.remove(l - 2);
				this.stack.remove(l - 3);
				this.stack.remove(l - 4);
				return true;
			}
		}
		// Reduce ( value ) or function( value )
		if (last3.precedence == 15 && last2.precedence < 0 && last1.operator == ')') {
			// A plain '(' has no entry, so a group passes its inner node through unchanged unless
			// the group is negated.
			final String f = REV_BUILTIN_FUNCTIONS.get(last3.operator);
			if (f != null) {
				FormulaNode node = new FunctionFormulaNode(f, this.nodeStack.get(last2));
				if (last3.value < 0.0)
					node = new NegFormulaNode(node);
				this.nodeStack.put(last2, node);
			} else if (last3.value < 0.0)
				this.nodeStack.put(last2, new NegFormulaNode(this.nodeStack.get(last2)));
			this.stack.set(l - 3, last2);
			this.stack.set(l - 2, this.stack.remove(l));
			this.stack.remove(l - 1);
			return true;
		}
		// Reduce value operation value NEXT_OPERATOR
		if (last3.precedence < 0 && last1.precedence < 0) {
			if (last2.precedence < last.precedence)
				return false; // Reduce later.
			if (last.precedence == 8 && last2.precedence == 8) {
				// Exponentiation is right-to-left.
				return false;
			}
			switch (last2.operator) {
			case '+':
				// The left operand token survives, so the combined node is stored under it; the
				// right operand's map entry remains, but its token leaves the stack.
				this.nodeStack.put(last3, new PlusFormulaNode(this.nodeStack.get(last3), this.nodeStack.get(last1)));
				break;
			case '-':
				this.nodeStack.put(last3, new MinusFormulaNode(this.nodeStack.get(last3), this.nodeStack.get(last1)));
				break;
			case '*':
				this.nodeStack
						.put(last3, new MultiplyFormulaNode(this.nodeStack.get(last3), this.nodeStack.get(last1)));
				break;
			case '/':
				this.nodeStack.put(last3, new DivideFormulaNode(this.nodeStack.get(last3), this.nodeStack.get(last1)));
				break;
			case '^':
				this.nodeStack.put(last3, new PowerFormulaNode(this.nodeStack.get(last3), this.nodeStack.get(last1)));
				break;
			case '<':
				this.nodeStack.put(last3, new LessFormulaNode(this.nodeStack.get(last3), this.nodeStack.get(last1)));
				break;
			case LE:
				this.nodeStack.put(last3, new LeqFormulaNode(this.nodeStack.get(last3), this.nodeStack.get(last1)));
				break;
			case '>':
				this.nodeStack.put(last3, new GreaterFormulaNode(this.nodeStack.get(last3), this.nodeStack.get(last1)));
				break;
			case GE:
				this.nodeStack.put(last3, new GeqFormulaNode(this.nodeStack.get(last3), this.nodeStack.get(last1)));
				break;
			case '=':
				this.nodeStack.put(last3, new EqualsFormulaNode(this.nodeStack.get(last3), this.nodeStack.get(last1)));
				break;
			case NE:
				this.nodeStack.put(last3, new NeqFormulaNode(this.nodeStack.get(last3), this.nodeStack.get(last1)));
				break;
			case '&':
				this.nodeStack.put(last3, new AndFormulaNode(this.nodeStack.get(last3), this.nodeStack.get(last1)));
				break;
			case '|':
				this.nodeStack.put(last3, new OrFormulaNode(this.nodeStack.get(last3), this.nodeStack.get(last1)));
				break;
			default:
				// Do not reduce
				return false;
			}
			this.stack.set(l - 2, this.stack.remove(l));
			this.stack.remove(l - 1);
			return true;
		}
		return false;
	}

	private FormulaNode getNodeValue() throws ParseException {
		if (this.stack.size() == 2 && this.stack.get(0).precedence == -1 && this.stack.get(1).operator == 0)
			return this.nodeStack.get(this.stack.get(0));
		throw new ParseException("Cannot reduce formula [" + this.expr + "].", this.expr.length() - 1);
	}

	public static double evaluate(final Locale locale, final String expr, final SymbolValues symValues)
			throws ParseException {
		// Defaults to legacy builtins and dotted identifiers, so here "log" is base 10 and "ln" is
		// natural.
		return evaluate(locale, expr, symValues, FormulaOptions.LEGACY_BUILTINS | FormulaOptions.DOT_IDENTIFIERS);
	}

	public static double evaluate(final Locale locale, final String expr, final SymbolValues symValues,
			final int options) throws ParseException {
		final FormulaEvaluator e = new FormulaEvaluator(locale, expr, symValues, options, false);
		final ParsePosition pos = new ParsePosition(0);
		// pushToken returns false right after shifting the end-of-stream token, without the inner
		// loop running, so the trailing loop performs the reductions that token enables.
		while (e.pushToken(pos)) {
			while (e.reduce())
				;
		}
		while (e.reduce())
			;
		return e.getValue();
	}

	/**
	 * Accepts any non-builtin identifier by answering NaN and recording its name, so check and
	 * parse succeed for unknown symbols and report which ones were used.
	 */
	private static final class RecordingSymbolValues implements SymbolValues {
		private final Set<String> symbols;

		public RecordingSymbolValues() {
			this.symbols = new HashSet<String>();
		}

		public RecordingSymbolValues(final Set<String> symbols) {
			// Keeps the caller's set itself, so parse adds names into it directly.
			this.symbols = symbols;
		}

		@Override
		public Number getSymbolValue(final String sym) {
			symbols.add(sym);
			// NaN carries through the arithmetic, so the value computed during check is
			// meaningless and only whether the formula reduces matters.
			return Double.NaN;
		}

		public Set<String> getSymbols() {
			return this.symbols;
		}
	}

	public static Set<String> check(final Locale locale, final String expr) throws ParseException {
		return check(locale, expr, FormulaOptions.LEGACY_BUILTINS | FormulaOptions.DOT_IDENTIFIERS);
	}

	public static Set<String> check(final Locale locale, final String expr, final int options) throws ParseException {
		final RecordingSymbolValues r = new RecordingSymbolValues();
		final FormulaEvaluator e = new FormulaEvaluator(locale, expr, r, options, false);
		final ParsePosition pos = new ParsePosition(0);
		while (e.pushToken(pos)) {
			while (e.reduce())
				;
		}
		while (e.reduce())
			;
		// Called only for its exception when the formula does not reduce; the value is discarded.
		e.getValue();
		// Holds each distinct non-builtin identifier, including ones after a unary minus.
		return r.getSymbols();
	}

	public static FormulaNode parse(final Locale locale, final String expr, final Set<String> symbols)
			throws ParseException {
		return parse(locale, expr, symbols, FormulaOptions.LEGACY_BUILTINS | FormulaOptions.DOT_IDENTIFIERS);
	}

	public static FormulaNode parse(final Locale locale, final String expr, final Set<String> symbols, final int options)
			throws ParseException {
		// A null set gets a fresh one, whose contents the caller never sees.
		final RecordingSymbolValues r = symbols == null ? new RecordingSymbolValues() : new RecordingSymbolValues(
				symbols);
		// In tree mode, constants and symbols register their nodes as they are shifted.
		final FormulaEvaluator e = new FormulaEvaluator(locale, expr, r, options, true);
		final ParsePosition pos = new ParsePosition(0);
		while (e.pushToken(pos)) {
			while (e.reduceNode())
				;
		}
		while (e.reduceNode())
			;
		return e.getNodeValue();
	}
}
