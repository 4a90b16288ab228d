/*
 * Abstract Cloner factory whose newInstance returns the first implementation registered with
 * ServiceLoader, and throws NoSuchElementException when none is registered.
 */
package org.evdevia.util.reflect;

import java.util.ServiceLoader;

public abstract class ClonerFactory implements IClonerFactory {

	public static ClonerFactory newInstance() {
		return ServiceLoader.load(ClonerFactory.class).iterator().next();
	}
		
	@Override
	public abstract <T> Cloner<T> newCloner(Class<T> clazz);

}
