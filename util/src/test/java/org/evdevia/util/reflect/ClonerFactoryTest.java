/*
 * Checks that ClonerFactory.newInstance returns the provider registered in the test resources'
 * service configuration. Its newCloner returns null, and only its type is asserted.
 */
package org.evdevia.util.reflect;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

class ClonerFactoryTest {

	/** Registered in the test resources' META-INF/services. */
	public static class RegisteredFactory extends ClonerFactory {
		@Override
		public <T> Cloner<T> newCloner(Class<T> clazz) {
			return null;
		}
	}

	@Test
	void newInstanceFindsTheRegisteredProvider() {
		assertInstanceOf(RegisteredFactory.class, ClonerFactory.newInstance());
	}
}
