package org.evdevia.util.comparators;

import java.util.Comparator;

/**
 * A comparator which is intended to be used to compare Objects which both
 * (declaredly) implement the Comparable interface.
 * 
 */
public class ComparableComparator implements Comparator {
	/**
	 * Stateless, so one shared instance serves all callers.
	 */
	private static Comparator INSTANCE = new ComparableComparator();

	public static Comparator getInstance() {
		return INSTANCE;
	}

	/**
	 * This method assumes that both arguments, o1 and o2 implement the
	 * Comparable<T> generics.
	 * 
	 * @param o1
	 *            an object implementing Comparable<T>. The reference may be
	 *            null.
	 * @param o2
	 *            an object implementing Comparable<T>. The reference may be
	 *            null.
	 * @throws ClassCastException
	 *             if the first argument does not implement Comparable<T>.
	 */
	@SuppressWarnings("unchecked")
	public int compare(Object o1, Object o2) {
		// Nulls sort before every non-null value, and two nulls compare as equal. Callers need not
		// filter nulls before sorting.
		if (o1 == null) {
			if (o2 == null) {
				return 0;
			} else {
				return -1;
			}
		} else {
			if (o1 instanceof Comparable) {
				if (o2 == null) {
					return 1;
				} else {
					// Only o1 is checked. Whether o2 fits o1's compareTo is left to that method,
					// which may throw ClassCastException.
					return ((Comparable) o1).compareTo(o2);
				}
			} else {
				throw new ClassCastException("First argument of class ["
						+ o1.getClass() + "] does not implement Comparable");
			}
		}
	}
}
