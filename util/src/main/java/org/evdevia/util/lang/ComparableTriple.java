package org.evdevia.util.lang;

/**
 * A triple of comparables, ordered by the first element, then by the second
 * element and then by the third element.
 * 
 * You must take care of null elements on access!
 * 
 * @param <A> The type of first element.
 * @param <B> The type of the second element.
 * @param <C> The type of the third element.
 */
public class ComparableTriple<A extends Comparable<A>, B extends Comparable<B>, C extends Comparable<C>> extends
		Triple<A, B, C> implements Comparable<ComparableTriple<A, B, C>> {
	
	private static final long serialVersionUID = 2009060601L;
	
	/**
	 * Ordered lexicographically: the second elements count only when the first are equal, the
	 * third only when both earlier pairs are equal, yet all three comparisons run every time. A
	 * null element of o fails the instanceof test and throws ClassCastException.
	 */
	@Override
	public int compareTo(ComparableTriple<A, B, C> o) {
		if (o != null) {
			if ((o.getFirst() instanceof Comparable<?>) && (o.getSecond() instanceof Comparable<?>) &&
					(o.getThird() instanceof Comparable<?>)) {
				// Assume matching types
				@SuppressWarnings("unchecked")
				int resA = ((Comparable<A>) getFirst()).compareTo(o.getFirst());
				@SuppressWarnings("unchecked")
				int resB = ((Comparable<B>) getSecond()).compareTo(o.getSecond());
				@SuppressWarnings("unchecked")
				int resC = ((Comparable<C>) getThird()).compareTo(o.getThird());
				if (resA == 0) {
					if (resB == 0) {
						return resC;
					}
					return resB;
				} else {
					return resA;
				}
				
			} else {
				throw new ClassCastException("Objects contained by ComparableTriple must implement Comparable");
			}
		} else {
			throw new ClassCastException("Cannot compare null with ComparableTriple");
		}
	}
	
	public ComparableTriple() {
		super();
	}
	
	public ComparableTriple(A a, B b, C c) {
		super(a, b, c);
	}
	
	public ComparableTriple(Triple<A, B, C> p) {
		super(p);
	}
}
