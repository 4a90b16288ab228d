/*
 * Presents another map through converting functions instead of copying it. Each lookup turns the
 * caller's key back into an underlying key with reverseKeyMapper and runs valueMapper on the
 * stored value, while iteration maps each underlying entry forward with keyMapper and valueMapper.
 * Nothing is cached, so the view follows changes to the underlying map and repeats the conversions
 * on every read.
 */
package org.evdevia.util.lang;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public class MappedMap<K, KM, V, VM> extends AbstractMap<KM, VM> {

	private final Map<K, V> underlying;
	private final Function<V, VM> valueMapper;
	private final Function<K, KM> keyMapper;
	/**
	 * Turns a mapped key back into an underlying key; it takes Object because get and containsKey
	 * accept any object.
	 */
	private final Function<Object, Object> reverseKeyMapper;

	private MappedMap(Map<K, V> underlying, Function<V, VM> valueMapper, Function<K, KM> keyMapper,
			Function<Object, Object> reverseKeyMapper) {
		super();
		this.underlying = underlying;
		this.valueMapper = valueMapper;
		this.keyMapper = keyMapper;
		this.reverseKeyMapper = reverseKeyMapper;
	}

	@Override
	public boolean containsKey(Object key) {
		return underlying.containsKey(reverseKeyMapper.apply(key));
	}

	@Override
	public boolean containsValue(Object value) {
		return values().contains(value);
	}

	@Override
	public Set<Map.Entry<KM, VM>> entrySet() {
		return new AbstractSet<Map.Entry<KM, VM>>() {

			Set<Map.Entry<K, V>> underlyingSet = underlying.entrySet();
			// Each step of iteration builds a new SimpleImmutableEntry, so calling setValue on an
			// iterated entry throws UnsupportedOperationException.
			Function<Map.Entry<K, V>, Map.Entry<KM, VM>> entryMapper = entry -> 
				new SimpleImmutableEntry<>(keyMapper.apply(entry.getKey()), 
						valueMapper.apply(entry.getValue()));

			@Override
			public boolean contains(Object o) {
				if (!(o instanceof Map.Entry<?, ?>))
					return false;

				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
				Object mappedKey = reverseKeyMapper.apply(entry.getKey());
				if (!underlying.containsKey(mappedKey))
					return false;

				// The stored value is converted before comparing, so an entry matches only if its
				// value equals the converted value, and Objects.equals also lets two nulls match.
				VM value = valueMapper.apply(underlying.get(mappedKey));

				return Objects.equals(value, entry.getValue());
			}

			@Override
			public Iterator<Map.Entry<KM, VM>> iterator() {
				return new MappedIterator<>(underlyingSet.iterator(), entryMapper);
			}

			@Override
			public int size() {
				return underlyingSet.size();
			}
		};
	}

	@Override
	public VM get(Object key) {
		Object mappedKey = reverseKeyMapper.apply(key);
		// This check separates an absent key, which returns null without calling valueMapper, from
		// a key stored with a null value, which is still passed to valueMapper.
		if (!underlying.containsKey(mappedKey))
			return null;

		return valueMapper.apply(underlying.get(mappedKey));
	}

	@Override
	public Set<KM> keySet() {
		return MappedSet.newInstance(underlying.keySet(), 
				keyMapper, reverseKeyMapper);
	}

	@Override
	public int size() {
		return underlying.size();
	}

	@Override
	public Collection<VM> values() {
		return MappedCollection.newInstance(underlying.values(),
				valueMapper);
	}

	/**
	 * Keys pass through unchanged; for example, a map {"a"=1} with valueMapper v -> v * 2 gives
	 * get("a") = 2.
	 */
	public static <K, V, VM> MappedMap<K, K, V, VM> newInstance(
			Map<K, V> underlying, Function<V, VM> valueMapper) {
		return new MappedMap<K, K, V, VM>(underlying, valueMapper, 
				Function.identity(), Function.identity());
	}

	public static <K, KM, V, VM> MappedMap<K, KM, V, VM> newInstance(
			Map<K, V> underlying, Function<V, VM> valueMapper, 
			Function<K, KM> keyMapper,
			Function<Object, Object> reverseKeyMapper) {
		return new MappedMap<K, KM, V, VM>(underlying, 
				valueMapper, keyMapper, reverseKeyMapper);
	}

}
