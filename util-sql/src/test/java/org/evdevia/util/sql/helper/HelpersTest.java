/*
 * Tests the JDBC helpers on a fresh H2 database with a scratch table t(i, s). The tests cover
 * null-aware int and I18nString mapping, how JDBCTransaction and the provider treat connections,
 * QueryHelper's sync and LIMIT clause over ItemDAO, and MockIdDAO's nested in-memory transactions.
 * The pooled-connection checks use the pool's active count to show that a failed transaction start
 * gives its connection back.
 */
package org.evdevia.util.sql.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.evdevia.util.aop.DAOException;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.aop.i18n.I18nString;
import org.evdevia.util.sql.dao.Database;
import org.evdevia.util.sql.dao.Item;
import org.evdevia.util.sql.dao.ItemDAO;
import org.evdevia.util.sql.dao.MockIdDAO;
import org.evdevia.util.sql.transactionprovider.ClosableTransaction;
import org.evdevia.util.sql.transactionprovider.TransactionException;
import org.evdevia.util.sql.transactionprovider.TransactionProviderBlueprintImpl;
import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HelpersTest {
	private Database db;

	@BeforeEach
	void setUp() throws SQLException {
		db = new Database("helpers");
		// Scratch table for the JDBCHelper round trips; rows are read back sorted by i with the
		// null first.
		db.execute("CREATE TABLE t (i INT, s VARCHAR(200))");
	}

	@Test
	void jdbcHelperMapsNullsAndI18nStrings() throws SQLException {
		try (Connection c = db.dataSource.getConnection()) {
			final PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?, ?)");
			// A null Integer is written as SQL NULL and read back below as null, not 0.
			JDBCHelper.setInt(ps, 1, null);
			final I18nString s = new I18nString();
			s.setTranslation("de", "Haus");
			// A backslash and double quotes in a translation must survive the write and the read,
			// as the assertion below checks.
			s.setTranslation("en", "a \\ in \"the\" house");
			JDBCHelper.setI18nString(ps, 2, s);
			ps.executeUpdate();
			JDBCHelper.setInt(ps, 1, 7);
			ps.setString(2, "plain text");
			ps.executeUpdate();
			JDBCHelper.setInt(ps, 1, 8);
			// A null I18nString goes in as SQL NULL and reads back as null.
			JDBCHelper.setI18nString(ps, 2, null);
			ps.executeUpdate();
			final ResultSet rs = c.createStatement().executeQuery("SELECT i, s FROM t ORDER BY i NULLS FIRST");
			rs.next();
			assertNull(JDBCHelper.getInt(rs, 1));
			final I18nString read = JDBCHelper.getI18nString(rs, 2);
			assertEquals("Haus", read.getTranslation("de"));
			assertEquals("a \\ in \"the\" house", read.getTranslation("en"));
			rs.next();
			assertEquals(7, JDBCHelper.getInt(rs, 1));
			// plain text needs the fallback locale bound for the thread
			assertThrows(DAOException.class, () -> JDBCHelper.getI18nString(rs, 2));
			// Text not written by setI18nString is read as a single translation under the bound
			// fallback locale, here French.
			ThreadLocalManager.bindResource(ThreadLocalManager.FALLBACK_LOCALE_KEY, Locale.FRENCH);
			try {
				assertEquals("plain text", JDBCHelper.getI18nString(rs, 2).getTranslation("fr"));
			} finally {
				// Unbinding in finally keeps the locale from leaking into later tests on this
				// thread.
				ThreadLocalManager.unbindResource(ThreadLocalManager.FALLBACK_LOCALE_KEY);
			}
			rs.next();
			assertNull(JDBCHelper.getI18nString(rs, 2));
		}
	}

	@Test
	void jdbcTransactionRestoresOrReleasesTheConnection() throws SQLException {
		try (Connection c = db.dataSource.getConnection()) {
			// -1 keeps the connection's own isolation level; after close, autocommit is on again.
			try (JDBCTransaction t = new JDBCTransaction(c, -1)) {
				t.commit();
			}
			assertTrue(c.getAutoCommit());
		}
		// A pool is used so the test can check whether a failed start returns its connection: the
		// active count must be 0 afterwards.
		final JdbcConnectionPool pool = JdbcConnectionPool.create(db.dataSource.getURL(), "", "");
		// 12345 is not one of the JDBC isolation constants, so the constructor fails with
		// SQLException.
		assertThrows(SQLException.class, () -> new JDBCTransaction(pool, 12345));
		assertThrows(TransactionException.class, () -> {
			final TransactionProviderBlueprintImpl provider = new TransactionProviderBlueprintImpl();
			provider.setDataSource(pool);
			// Through the provider, the same bad level fails with TransactionException instead.
			provider.getTransaction("key", 12345);
		});
		assertEquals(0, pool.getActiveConnections());
		pool.dispose();
	}

	@Test
	void syncWithDatabaseInsertsUpdatesAndDeletesAndLimitClause() {
		final ItemDAO dao = new ItemDAO(Database.KEY, false);
		try (ClosableTransaction tx = db.transactions.getTransaction()) {
			// The two saved rows are the database state that the sync below starts from.
			final List<Item> old = dao.saveBatch(new ArrayList<>(List.of(new Item(null, "keep"), new Item(null, "drop"))));
			final Item keep = new Item(old.get(0).getId(), "kept");
			// Against old, new1 with a null id and new2 with an id not in old end up stored, keep
			// is stored as kept, and drop, missing from the new list, is gone afterwards; the
			// result keeps the order of the new list.
			final SyncWithDBResult<Item> r = QueryHelper.syncWithDatabase(dao,
					List.of(new Item(null, "new1"), keep, new Item(99L, "new2")), old);
			assertEquals("new1,kept,new2", r.getInstances().stream().map(Item::getName).collect(Collectors.joining(",")));
			assertTrue(r.getNotDeletableIds().isEmpty());
			assertEquals("kept,new1,new2", dao.getAll().stream().map(Item::getName).sorted().collect(Collectors.joining(",")));
			// The count is passed as a String and appears in the clause unchanged.
			assertEquals("LIMIT 1\n", QueryHelper.getLimitClause(dao, "1"));
			tx.willCommit();
		}
	}

	@Test
	void mockIdDaoNestsTransactions() {
		// Built from an id getter, an id setter, a copy function and the id class; the test shows
		// the stored value is a separate copy, because renaming changed after update leaves a2 in
		// place.
		final MockIdDAO<Item, Long> dao = new MockIdDAO<>(Item::getId, Item::setId,
				i -> new Item(i.getId(), i.getName()), Long.class);
		try (ClosableTransaction outer = dao.getTransaction()) {
			final Item a = dao.save(new Item(null, "a"));
			try (ClosableTransaction inner = dao.getTransaction()) {
				dao.save(new Item(null, "b"));
				// the inner layer's update and delete win over the outer layer's value
				final Item changed = new Item(a.getId(), "a2");
				dao.update(changed);
				changed.setName("later");
				assertEquals("a2", dao.get(a.getId()).getName());
				dao.delete(a.getId());
				assertNull(dao.get(a.getId()));
				inner.willCommit();
			}
			// The inner commit carried into the outer layer: b was added and a is gone.
			assertEquals(List.of("b"), dao.getAll().stream().map(Item::getName).collect(Collectors.toList()));
			// Rolling back the outer layer also discards what the inner layer committed into it.
			outer.willRollback();
		}
		assertTrue(dao.getAll().isEmpty());
		try (ClosableTransaction t = dao.transactionProvider().getTransaction()) {
			// While this transaction is open, a second one from the provider is refused with
			// TransactionException, whereas dao.getTransaction nested above.
			assertThrows(TransactionException.class, () -> dao.transactionProvider().getTransaction());
			dao.save(new Item(null, "c"));
			t.willCommit();
		}
		assertEquals(1, dao.getAll().size());
	}
}
