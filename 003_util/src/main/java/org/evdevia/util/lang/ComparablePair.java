package org.evdevia.util.lang;

/**
 * A pair of comparables, ordered by the first element and then by the
 * second element.
 * 
 * You must take care of null elements on access!
 * 
 * @param <A> The type of first element.
 * @param <B> The type of the second element.
 */
public class ComparablePair<A extends Comparable<A>, B extends Comparable<B>> extends Pair<A, B> implements
		Comparable<ComparablePair<A, B>> {
	
	private static final long serialVersionUID = 2009060601L;
	
	/**
	 * The first elements decide and the second elements only break a tie, though both are compared
	 * every time. A null element of o fails the instanceof test and throws ClassCastException.
	 */
	@Override
	public int compareTo(ComparablePair<A, B> o) {
		if (o != null) {
			if ((o.getFirst() instanceof Comparable<?>) && (o.getSecond() instanceof Comparable<?>)) {
				// Assume matching types
				@SuppressWarnings("unchecked")
				int resA = ((Comparable<A>) getFirst()).compareTo(o.getFirst());
				@SuppressWarnings("unchecked")
				int resB = ((Comparable<B>) getSecond()).compareTo(o.getSecond());
				if (resA == 0) {
					return resB;
				} else {
					return resA;
				}
				
			} else {
				throw new ClassCastException("Objects contained by ComparablePair must implement Comparable");
			}
		} else {
			throw new ClassCastException("Cannot compare null with ComparablePair");
		}
	}
	
	public ComparablePair() {
		super();
	}
	
	public ComparablePair(A a, B b) {
		super(a, b);
	}
	
	public ComparablePair(Pair<A, B> p) {
		super(p);
	}
}
