package org.evdevia.util.reflect;

import javax.imageio.spi.ServiceRegistry;

public abstract class ClonerFactory implements IClonerFactory {

	public static ClonerFactory newInstance() {
		// Uses the first registered provider; next() throws NoSuchElementException when no
		// provider is registered.
		return ServiceRegistry.lookupProviders(ClonerFactory.class).next();
	}
		
	@Override
	public abstract <T> Cloner<T> newCloner(Class<T> clazz);

}
