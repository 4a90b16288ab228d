/*
 * Declares a copy operation for one type that may refuse by throwing CloneNotSupportedException.
 */
package org.evdevia.util.reflect;

public interface Cloner<T> {
	
	T clone(T original) throws CloneNotSupportedException;

}
