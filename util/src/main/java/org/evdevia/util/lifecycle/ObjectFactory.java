package org.evdevia.util.lifecycle;

/**
 * Hands out an object for a key.
 */
public interface ObjectFactory<T> {
	ObjectCreatable<T> get(T key);
}
