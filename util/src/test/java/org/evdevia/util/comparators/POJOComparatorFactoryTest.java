/*
 * Checks comparators that the factory builds from a property expression over a bean class. A
 * leading minus reverses the order, braces with bars chain keys that are tried in turn, and dotted
 * paths walk nested getters. A factory given a locale orders strings by that locale's collation. A
 * malformed expression or an unknown property throws InvalidExpressionSyntaxException.
 */
package org.evdevia.util.comparators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class POJOComparatorFactoryTest {
	public static class Inner {
		private final String c;

		public Inner(String c) {
			this.c = c;
		}

		public String getC() {
			return c;
		}
	}

	public static class Row {
		private final int a;
		private final Inner b;

		public Row(int a, String c) {
			this.a = a;
			this.b = new Inner(c);
		}

		public int getA() {
			return a;
		}

		public Inner getB() {
			return b;
		}

		@Override
		public String toString() {
			// Joins a and c, so the asserted list shows the order compactly: Row(2, "b") prints as
			// "2b".
			return a + b.getC();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void sortsByDescendingChain() throws InvalidExpressionSyntaxException {
		final List<Row> rows = new ArrayList<>(Arrays.asList(new Row(1, "x"), new Row(2, "a"), new Row(1, "z"),
				new Row(2, "b")));
		// The minus covers the whole chain. Rows are sorted by a descending, then by b.c
		// descending within equal a: 2b, 2a, 1z, 1x.
		rows.sort(new POJOComparatorFactory().getComparator(Row.class, "-{a|b.c}", true));
		assertEquals("[2b, 2a, 1z, 1x]", rows.toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	void localizedFactorySortsStringsByCollator() throws InvalidExpressionSyntaxException {
		final List<Row> rows = new ArrayList<>(Arrays.asList(new Row(1, "b"), new Row(1, "\u00e4"), new Row(1, "a")));
		// German collation puts ä between a and b, whereas plain char order would put it after b,
		// because U+00E4 is greater than 'b'.
		rows.sort(new POJOComparatorFactory(Locale.GERMAN).getComparator(Row.class, "b.c", true));
		assertEquals("[1a, 1\u00e4, 1b]", rows.toString());
	}

	@Test
	void rejectsBadExpressions() {
		final POJOComparatorFactory f = new POJOComparatorFactory();
		// The brace is never closed. "missing" names a property that Row lacks.
		assertThrows(InvalidExpressionSyntaxException.class, () -> f.getComparator(Row.class, "{a|b", true));
		assertThrows(InvalidExpressionSyntaxException.class, () -> f.getComparator(Row.class, "missing", true));
	}
}
