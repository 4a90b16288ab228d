/*
 * Wraps a collection so that each element passes through a mapping function as it is iterated,
 * with no copy made.
 */
package org.evdevia.util.lang;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Function;

/**
 * Read-only view that maps every element of the underlying collection on access.
 */
public class MappedCollection<E, EM> extends AbstractCollection<EM> {
	private final Collection<E> underlying;
	private final Function<E, EM> mapper;

	private MappedCollection(Collection<E> underlying, Function<E, EM> mapper) {
		this.underlying = underlying;
		this.mapper = mapper;
	}

	@Override
	public Iterator<EM> iterator() {
		// Each call starts a fresh pass over the underlying collection and applies the mapper
		// again. Changes to the underlying collection therefore show through.
		return new MappedIterator<>(underlying.iterator(), mapper);
	}

	@Override
	public int size() {
		return underlying.size();
	}

	public static <E, EM> MappedCollection<E, EM> newInstance(Collection<E> underlying, Function<E, EM> mapper) {
		return new MappedCollection<E, EM>(underlying, mapper);
	}
}
