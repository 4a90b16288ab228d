package org.evdevia.util.sql.dao;

/**
 * Generates sequential ids for tests that run without a database,
 * simulating the ids an actual database would provide.
 */
public class MockIdGenerator implements IdGenerator {
	/**
	 * Static, so ids are unique across all DAOs and generators in the JVM. For example, the first
	 * call returns 1 and the next returns 2.
	 */
	private static long currentId = 0L;
	@Override
	public Long generateNext() {
		return next();
	}
	
	public static long next() {
		return ++currentId;
	}
}
