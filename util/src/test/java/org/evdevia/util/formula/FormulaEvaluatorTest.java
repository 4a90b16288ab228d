/*
 * Tests the formula parser and evaluator: precedence and associativity, the ternary operator,
 * comparisons and logic with truth as 1.0, functions, locale decimal separators, and dotted symbol
 * names resolved through a lookup function. It also checks that check() returns the referenced
 * symbols and that bad input throws ParseException. Formatting a parsed tree and parsing that text
 * again must give the same tree and value.
 */
package org.evdevia.util.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.evdevia.util.formula.ast.FormattingFormulaNodeVisitor;
import org.evdevia.util.formula.ast.FormulaNode;
import org.junit.jupiter.api.Test;

class FormulaEvaluatorTest {
	/**
	 * VALUES::get serves as the symbol lookup. "x.y" shows that a dotted name is one symbol.
	 */
	private static final Map<String, Double> VALUES = Map.of("a", 2.0, "b", 3.0, "c", 5.0, "x.y", 0.5);

	@Test
	void evaluatesWithPrecedenceAndSymbols() throws ParseException {
		// 2 + 3*4 = 14: multiplication binds tighter.
		assertEquals(14.0, FormulaEvaluator.evaluate(Locale.ENGLISH, "a + b * 4", VALUES::get), 1e-12);
		// Subtraction groups left: (2-3)-5 = -6.
		assertEquals(2.0 - 3.0 - 5.0, FormulaEvaluator.evaluate(Locale.ENGLISH, "a-b-c", VALUES::get), 1e-12);
		// Power groups right: 2^(3^2) = 2^9 = 512, not (2^3)^2 = 64.
		assertEquals(Math.pow(2, 9), FormulaEvaluator.evaluate(Locale.ENGLISH, "a^b^2", VALUES::get), 1e-9);
		// 2*(3+1) = 8 > 7 is true, so the result is sqrt(16) = 4.
		assertEquals(4.0, FormulaEvaluator.evaluate(Locale.ENGLISH, "a*(b+1) > 7 ? sqrt(16) : 0", VALUES::get), 1e-12);
		// log is base 10 here: log(100) = 2, and 2 - 1 = 1.
		assertEquals(1.0, FormulaEvaluator.evaluate(Locale.ENGLISH, "log(100) - 1", VALUES::get), 1e-12);
		// German uses the comma as the decimal separator: 1.5 * 1.5 = 2.25.
		assertEquals(2.25, FormulaEvaluator.evaluate(Locale.GERMAN, "1,5 * 1,5", VALUES::get), 1e-12);
		// !(2 <= 3) is false and 0.5 == 0.5 is true, so the OR gives 1.0.
		assertEquals(1.0, FormulaEvaluator.evaluate(Locale.ENGLISH, "!(a <= b) || x.y == 0.5", VALUES::get), 0);
	}

	@Test
	void checkReturnsSymbols() throws ParseException {
		// The constant 1 is not reported; only the two symbol names are.
		assertEquals(Set.of("a", "x.y"), FormulaEvaluator.check(Locale.ENGLISH, "a * x.y + 1"));
	}

	@Test
	void reportsErrors() {
		// zz has no value in the lookup, and evaluation reports this as ParseException.
		assertThrows(ParseException.class, () -> FormulaEvaluator.evaluate(Locale.ENGLISH, "a + zz", VALUES::get));
		assertThrows(ParseException.class, () -> FormulaEvaluator.evaluate(Locale.ENGLISH, "(a + b", VALUES::get));
		assertThrows(ParseException.class, () -> FormulaEvaluator.evaluate(Locale.ENGLISH, "a + b)", VALUES::get));
		// A single = is not an operator here; equality is ==.
		assertThrows(ParseException.class, () -> FormulaEvaluator.check(Locale.ENGLISH, "a = b"));
	}

	private static String format(Locale locale, FormulaNode node) {
		final FormattingFormulaNodeVisitor v = new FormattingFormulaNodeVisitor(locale);
		node.accept(v);
		return v.toString();
	}

	@Test
	void parseFormatParseRoundTrip() throws ParseException {
		// The pairs differ only in their parentheses or unary minus, for example a-(b-c) against
		// (a-b)-c, and -a^b against -(a^b). The formatter must therefore keep every parenthesis
		// that changes grouping.
		final String[] formulas = { "a-(b-c)", "(a-b)-c", "a/(b*c)", "a/b*c", "(a^b)^c", "a^b^c", "-(a+b)*c",
				"-a^b", "-(a^b)", "a--b", "!(a<b) && (c>=a || b!=c)", "a<=b == c>b", "a?b:c?a:b", "(a?b:c)?a:b",
				"a?(b?c:a):b", "(a?b:c)+1", "sqrt(a*a+b)-log10(c)", "-abs(a-c)", "2.5*a+0.1-1E-7", "a*-3" };
		for (String f : formulas) {
			final Set<String> symbols = new HashSet<>();
			final FormulaNode tree = FormulaEvaluator.parse(Locale.ENGLISH, f, symbols);
			final String text = format(Locale.ENGLISH, tree);
			final FormulaNode reparsed = FormulaEvaluator.parse(Locale.ENGLISH, text, null);
			// Trees are compared by their toString text.
			assertEquals(tree.toString(), reparsed.toString(), f + " -> " + text);
			final double expected = FormulaEvaluator.evaluate(Locale.ENGLISH, f, VALUES::get);
			// Evaluating the parsed tree must match the one-step evaluate, and so must evaluating
			// the reparsed tree.
			assertEquals(expected, tree.evaluate(VALUES::get), 1e-12, f);
			assertEquals(expected, reparsed.evaluate(VALUES::get), 1e-12, text);
		}
	}

	@Test
	void germanRoundTripAndShortestConstants() throws ParseException {
		final FormulaNode tree = FormulaEvaluator.parse(Locale.GERMAN, "1,5 * x ^ 2 + 0,1 + 2", null);
		// Constants come out in shortest form with the comma, 2 without a fraction, and with no
		// spaces around operators.
		assertEquals("1,5*x^2+0,1+2", format(Locale.GERMAN, tree));
		assertEquals(tree.toString(),
				FormulaEvaluator.parse(Locale.GERMAN, format(Locale.GERMAN, tree), null).toString());
		// A formatter built from a German NumberFormat yields the same text for this tree.
		final FormattingFormulaNodeVisitor decimal = new FormattingFormulaNodeVisitor(NumberFormat.getInstance(Locale.GERMAN), 0);
		tree.accept(decimal);
		assertEquals("1,5*x^2+0,1+2", decimal.toString());
	}
}
