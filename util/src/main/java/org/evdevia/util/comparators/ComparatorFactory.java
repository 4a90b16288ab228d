package org.evdevia.util.comparators;

import java.util.Comparator;

/**
 * Chooses the comparator for the values of a class.
 */
public interface ComparatorFactory {
	Comparator getComparator(Class clazz);
}
