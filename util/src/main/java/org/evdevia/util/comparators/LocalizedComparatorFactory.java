package org.evdevia.util.comparators;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Compares Strings by the Collator of a locale, nulls first; other types as
 * DefaultComparatorFactory does.
 */
public class LocalizedComparatorFactory implements ComparatorFactory {
	private final Comparator<Object> stringComparator;

	public LocalizedComparatorFactory(Locale locale) {
		this.stringComparator = Comparator.nullsFirst(Collator.getInstance(locale));
	}

	public Comparator getComparator(Class clazz) {
		if (clazz == String.class)
			return stringComparator;
		return DefaultComparatorFactory.getInstance().getComparator(clazz);
	}
}
