/*
 * Holder of three values. Equality and hash are computed over all three with Objects.equals and
 * Objects.hash.
 */
package org.evdevia.util.lang;

import java.io.Serializable;
import java.util.Objects;

/**
 * Three values; any may be null.
 */
public class Triple<A, B, C> implements Serializable {
	private static final long serialVersionUID = 2009060601L;

	/**
	 * There are no setters, so the values come only from the constructors; the no-argument one
	 * leaves all three null.
	 */
	private A first;
	private B second;
	private C third;

	public Triple() {
	}

	public Triple(final A first, final B second, final C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public Triple(final Triple<A, B, C> t) {
		this(t.getFirst(), t.getSecond(), t.getThird());
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public C getThird() {
		return third;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		// Type arguments are erased, so equality depends only on the member values.
		if (!(o instanceof Triple<?, ?, ?>))
			return false;
		final Triple<?, ?, ?> t = (Triple<?, ?, ?>) o;
		return Objects.equals(first, t.first) && Objects.equals(second, t.second) && Objects.equals(third, t.third);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second, third);
	}

	@Override
	public String toString() {
		// Prints as (a, b, c), with a null member shown as null, e.g. (1, null, x).
		return "(" + first + ", " + second + ", " + third + ")";
	}
}
