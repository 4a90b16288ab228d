/*
 * Passes hasNext straight through and applies the mapper to each element as next hands it out.
 */
package org.evdevia.util.lang;

import java.util.Iterator;
import java.util.function.Function;

/**
 * Read-only iterator that maps each element of the underlying iterator.
 */
public class MappedIterator<E, EM> implements Iterator<EM> {
	private final Iterator<E> underlying;
	private final Function<E, EM> mapper;

	public MappedIterator(Iterator<E> underlying, Function<E, EM> mapper) {
		this.underlying = underlying;
		this.mapper = mapper;
	}

	@Override
	public boolean hasNext() {
		return underlying.hasNext();
	}

	@Override
	public EM next() {
		// remove is not overridden, so the Iterator default throws UnsupportedOperationException.
		return mapper.apply(underlying.next());
	}
}
