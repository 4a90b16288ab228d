package org.evdevia.util.lifecycle;

/**
 * An object made by an ObjectFactory, which links it back to itself.
 */
public interface ObjectCreatable<T> {
	void setObjectFactory(ObjectFactory<T> objectFactory);
}
