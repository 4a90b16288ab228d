package org.evdevia.util.lifecycle;

/**
 * An object that a Recycler pools under the key it was created with.
 */
public interface Recyclable<T> extends ObjectCreatable<T> {
	void setKey(T key);
}
