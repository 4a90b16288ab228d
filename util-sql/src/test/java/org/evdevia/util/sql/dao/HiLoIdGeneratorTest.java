/*
 * Checks the two hi/lo generators against an ID_GENERATOR table in H2 with a block size of 3. The
 * tests cover the ids handed out per block, the blocks that several instances over the same table
 * reserve, resuming after destroy, and a reservation made inside a transaction that is rolled
 * back.
 */
package org.evdevia.util.sql.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.evdevia.util.sql.transactionprovider.ClosableTransaction;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HiLoIdGeneratorTest {
	private Database db;

	@BeforeEach
	void setUp() throws SQLException {
		db = new Database("hilo");
		// LO_ID is passed to a generator only when generator() is called with withLo true.
		db.execute("CREATE TABLE ID_GENERATOR (NEXT_ID BIGINT, LO_ID BIGINT)");
	}

	/**
	 * initialize runs after all setters, so the generator starts with the data source, the block
	 * size of 3 and the optional lo column already set.
	 */
	private <G extends AbstractHiLoIdGenerator> G generator(G g, boolean withLo) throws SQLException {
		g.setDataSource(db.dataSource);
		g.setBlockSize(3);
		if (withLo)
			g.setLoIdColumnName("LO_ID");
		g.initialize();
		return g;
	}

	private static List<Long> next(IdGenerator g, int n) {
		final Long[] ids = new Long[n];
		for (int i = 0; i < n; i++)
			ids[i] = g.generateNext();
		return List.of(ids);
	}

	@Test
	void hiLoHandsOutBlocksAndResumesPersistedLo() throws SQLException {
		final HiLoIdGenerator g = generator(new HiLoIdGenerator(), true);
		// a second instance started during the first block takes hi 6: ids 3, 4, 5
		assertEquals(List.of(3L), next(generator(new HiLoIdGenerator(), true), 1));
		// initial hi 3, lo from -2: ids 1, 2; then hi 9: ids 6, 7, 8
		assertEquals(List.of(1L, 2L, 6L, 7L), next(g, 4));
		g.destroy();
		final HiLoIdGenerator resumed = generator(new HiLoIdGenerator(), true);
		// g handed out 6 and 7 before destroy, so the resumed instance continues with 8, the last
		// id of that block, and then 9 from the next block.
		assertEquals(List.of(8L, 9L), next(resumed, 2));
	}

	@Test
	void hibernateHiLoAndTwoGeneratorsNeverCollide() throws SQLException {
		final HibernateHiLoIdGenerator a = generator(new HibernateHiLoIdGenerator(), false);
		final HibernateHiLoIdGenerator b = generator(new HibernateHiLoIdGenerator(), false);
		// hi counts blocks of 3: a reserves hi 2 (ids 3..5), b hi 3 (ids 6..8), a hi 4 (ids 9..11)
		assertEquals(List.of(3L, 4L, 5L), next(a, 3));
		assertEquals(List.of(6L, 7L), next(b, 2));
		assertEquals(List.of(9L), next(a, 1));
		final Set<Long> ids = new HashSet<>();
		// Twenty more rounds from each instance must give forty distinct ids, because each block
		// is reserved by one instance only.
		for (int i = 0; i < 20; i++) {
			assertTrue(ids.add(a.generateNext()));
			assertTrue(ids.add(b.generateNext()));
		}
	}

	@Test
	void blockReservedInABoundTransactionOutlivesItsRollback() throws SQLException {
		final HiLoIdGenerator g = generator(new HiLoIdGenerator(), false);
		g.setThreadLocalKey(Database.KEY);
		// Setting the provider's key ties the generator to this transaction's binding; the check
		// after the block shows the reservation was kept despite willRollback.
		try (ClosableTransaction tx = db.transactions.getTransaction(java.sql.Connection.TRANSACTION_SERIALIZABLE)) {
			assertEquals(3L, g.generateNext());
			tx.willRollback();
		}
		// g keeps ids 4 and 5, so another generator starts after them
		assertEquals(List.of(6L), next(generator(new HiLoIdGenerator(), false), 1));
	}
}
