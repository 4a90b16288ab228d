/*
 * Loads the password hasher factory through ServiceLoader and checks its three known hashers. Each
 * hash carries an upper-case {ALGORITHM} prefix that HashTools reads back, and each verifies the
 * right password and rejects one differing only in case. Unknown names, and text without a prefix,
 * yield no hasher.
 */
package org.evdevia.util.sec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

class HasherFactoryTest {
	/**
	 * orElseThrow fails when no provider is registered.
	 */
	private final PasswordHasherFactory factory = ServiceLoader.load(PasswordHasherFactory.class).findFirst()
			.orElseThrow();

	@Test
	void serviceLoaderFindsHasherFactory() {
		assertInstanceOf(HasherFactory.class, factory);
		assertEquals(3, factory.getKnownPasswordHashers().size());
	}

	@Test
	void hashesAndChecksEachAlgorithm() {
		// The lower-case "ssha1" is still found, while its prefix comes out upper-case.
		for (String alg : new String[] { "PLAIN", "ssha1", "CRYPT" }) {
			final PasswordHasher hasher = factory.getPasswordHasher(alg);
			final String hashed = hasher.hashPassword("secret");
			assertTrue(hashed.startsWith("{" + alg.toUpperCase() + "}"), hashed);
			assertEquals(alg.toUpperCase(), HashTools.parseAlorithmName(hashed));
			assertTrue(hasher.checkPassword("secret", hashed), alg);
			assertFalse(hasher.checkPassword("Secret", hashed), alg);
		}
		// traditional crypt(3) of "secret" with salt "ab"
		assertEquals("{CRYPT}abNANd1rDfiNc", factory.getPasswordHasher("CRYPT").hashPassword("secret", "ab"));
	}

	@Test
	void unknownAlgorithmHasNoHasher() {
		assertNull(factory.getPasswordHasher("MD5"));
		// The name parsed from text without a prefix maps to no hasher.
		assertNull(factory.getPasswordHasher(HashTools.parseAlorithmName("no-prefix")));
	}
}
