/*
 * Single factory method that hands out a Cloner for a given class.
 */
package org.evdevia.util.reflect;

public interface IClonerFactory {

	<T> Cloner<T> newCloner(Class<T> clazz);

}
