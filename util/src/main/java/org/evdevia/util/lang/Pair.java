/*
 * Mutable holder of two values. Equality and hash are computed from both members with
 * Objects.equals and Objects.hash.
 */
package org.evdevia.util.lang;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values; either may be null.
 */
public class Pair<A, B> implements Serializable {
	private static final long serialVersionUID = 2009060601L;

	private A first;
	private B second;

	public Pair() {
	}

	public Pair(final A first, final B second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * Copies the references only, so both pairs share the same member objects.
	 */
	public Pair(final Pair<A, B> p) {
		this(p.getFirst(), p.getSecond());
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	/**
	 * Only second has a setter; first can be given only through a constructor.
	 */
	public void setSecond(final B second) {
		this.second = second;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		// instanceof ignores type arguments, so pairs with different declared types but equal
		// values are equal.
		if (!(o instanceof Pair<?, ?>))
			return false;
		final Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
