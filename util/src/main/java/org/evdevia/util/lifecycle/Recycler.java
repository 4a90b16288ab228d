package org.evdevia.util.lifecycle;

/**
 * An ObjectFactory that takes objects back for reuse under their key.
 */
public interface Recycler<T> extends ObjectFactory<T> {
	void pushBack(T key, ObjectCreatable<T> obj);
}
