/*
 * Presents a set's elements through a mapping function. Iteration maps forward with mapper, while
 * membership tests map back with reverseMapper and query the underlying set.
 */
package org.evdevia.util.lang;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Function;

/**
 * Read-only view that maps every element of the underlying set on access. contains goes through
 * reverseMapper, which must invert mapper.
 */
public class MappedSet<E, EM> extends AbstractSet<EM> {
	private final Set<E> underlying;
	private final Function<E, EM> mapper;
	private final Function<Object, Object> reverseMapper;

	private MappedSet(Set<E> underlying, Function<E, EM> mapper, Function<Object, Object> reverseMapper) {
		this.underlying = underlying;
		this.mapper = mapper;
		this.reverseMapper = reverseMapper;
	}

	@Override
	public boolean contains(Object o) {
		// E.g. with mapper String::toUpperCase and reverseMapper lower-casing its argument,
		// contains("A") asks the underlying set for "a".
		return underlying.contains(reverseMapper.apply(o));
	}

	@Override
	public Iterator<EM> iterator() {
		return new MappedIterator<>(underlying.iterator(), mapper);
	}

	@Override
	public int size() {
		// Matches the number of mapped elements only when mapper gives distinct results for
		// distinct elements.
		return underlying.size();
	}

	public static <E, EM> MappedSet<E, EM> newInstance(Set<E> underlying, Function<E, EM> mapper,
			Function<Object, Object> reverseMapper) {
		return new MappedSet<E, EM>(underlying, mapper, reverseMapper);
	}
}
