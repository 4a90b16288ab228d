package org.evdevia.util.comparators;

import java.util.Comparator;

/**
 * The default comparator factory just uses the ComparableComparator for all
 * Objects created with this factory. The factory is a singleton, because it is
 * stateless. The getInstance() method returns a pre-created instance.
 * 
 */
public class DefaultComparatorFactory implements ComparatorFactory {
	private static DefaultComparatorFactory INSTANCE = new DefaultComparatorFactory();

	public static DefaultComparatorFactory getInstance() {
		return INSTANCE;
	}

	public Comparator getComparator(Class clazz) {
		// Primitive types other than void are accepted because their wrapper classes all implement
		// Comparable.
		if (clazz.isPrimitive()) {
			if (clazz == void.class) {
				throw new ClassCastException("Cannot create a "
						+ "comparator for void objects.");
			}
		} else {
			// Reference types must implement Comparable, or ComparableComparator would fail only
			// later, during compare.
			if (!Comparable.class.isAssignableFrom(clazz)) {
				throw new ClassCastException("The supplied class [" + clazz
						+ "] does not implement Comparable.");
			}
		}
		return ComparableComparator.getInstance();
	}
}
