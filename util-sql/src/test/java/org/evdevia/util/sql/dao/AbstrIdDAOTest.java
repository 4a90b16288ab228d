/*
 * Exercises the id-keyed DAO base class on a fresh H2 database per test through two test DAOs:
 * ItemDAO, with ids from the database or from an IdGenerator, and NoteDAO, with String ids. The
 * DAO calls run inside transactions from the Database's provider, which binds under the same key
 * the DAOs are given. Row counts are read afterwards over a separate connection, so they show only
 * what was committed. The tests cover saving, reading, paging, counting, unique reads, updates,
 * deletes, ids containing quotes, and commit, rollback and double close of transactions.
 */
package org.evdevia.util.sql.dao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.evdevia.util.aop.DAOException;
import org.evdevia.util.sql.dao.NoteDAO.Note;
import org.evdevia.util.sql.transactionprovider.ClosableTransaction;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AbstrIdDAOTest {
	private Database db;
	/**
	 * With writeId false the insert lists only name, so H2's AUTO_INCREMENT assigns ids 1, 2, 3
	 * and so on in each new database.
	 */
	private final ItemDAO generatedKeys = new ItemDAO(Database.KEY, false);
	private final NoteDAO notes = new NoteDAO(Database.KEY);

	@BeforeEach
	void setUp() throws SQLException {
		// A new Database drops all objects first, so every test starts with empty tables and the
		// identity counter back at 1.
		db = new Database("dao");
	}

	/**
	 * Items get null ids so that the DAO under test has to assign them.
	 */
	private static List<Item> items(String... names) {
		final List<Item> l = new ArrayList<>();
		for (String n : names)
			l.add(new Item(null, n));
		return l;
	}

	private static String names(List<Item> l) {
		return l.stream().map(Item::getName).collect(Collectors.joining(","));
	}

	@Test
	void savesWithDatabaseKeysGeneratorAndUuids() throws SQLException {
		try (ClosableTransaction tx = db.transactions.getTransaction()) {
			final Item a = generatedKeys.save(new Item(null, "a"));
			assertEquals(1L, a.getId());
			final List<Item> batch = generatedKeys.saveBatch(items("b", "c"));
			assertEquals(List.of(2L, 3L), batch.stream().map(Item::getId).collect(Collectors.toList()));

			// This DAO writes the id itself, taking it from the generator set below; it shares the
			// item table, so generatedKeys can read its rows by those ids.
			final ItemDAO withGenerator = new ItemDAO(Database.KEY, true);
			withGenerator.setIdGenerator(new IdGenerator() {
				long next = 100;

				@Override
				public Long generateNext() {
					return next++;
				}
			});
			assertEquals(100L, withGenerator.save(new Item(null, "d")).getId());
			withGenerator.saveBatch(items("e", "f"));
			// d took 100 and the batch took 101 and 102 in list order, so e is found under 101.
			assertEquals("e", generatedKeys.get(101L).getName());

			final Note n = notes.save(new Note(null, "first"));
			// No id was given, so the DAO assigned one 36 characters long, the length of a textual
			// UUID.
			assertEquals(36, n.getId().length());
			final List<Note> ns = notes.saveBatch(List.of(new Note(null, "x"), new Note(null, "y")));
			assertEquals("y", notes.get(ns.get(1).getId()).getText());
			tx.willCommit();
		}
		// Counted after commit over a new connection: a to f in item and first, x, y in note.
		assertEquals(6, db.count("item"));
		assertEquals(3, db.count("note"));
	}

	@Test
	void readsUpdatesAndDeletes() throws SQLException {
		try (ClosableTransaction tx = db.transactions.getTransaction()) {
			generatedKeys.saveBatch(items("a", "b", "b", "b", "c"));
			final Item a = generatedKeys.get(1L);
			a.setName("A");
			assertEquals(1, generatedKeys.update(a));
			// Offset 0 with count -1 returns all three matches, ordered by id descending.
			final List<Item> bs = generatedKeys.byName("b", 0, -1);
			bs.forEach(i -> i.setName("B"));
			assertArrayEquals(new int[] { 1, 1, 1 }, generatedKeys.updateBatch(bs));
			assertEquals("A,B,B,B,c", names(generatedKeys.getAll()));
			// Ids 1 and 5 exist and 99 does not; the missing id is left out of the result rather
			// than raising an error.
			assertEquals("A,c", names(generatedKeys.getBatch(1L, 5L, 99L)));

			// ids descending 4, 3, 2: skip one, take one
			assertEquals(List.of(3L), generatedKeys.byName("B", 1, 1).stream().map(Item::getId).collect(Collectors.toList()));
			assertEquals(3, generatedKeys.countByName("B"));
			assertEquals(0, generatedKeys.countByName("none"));
			assertEquals("c", generatedKeys.uniqueByName("c").getName());
			assertNull(generatedKeys.uniqueByName("none"));
			// Three rows match B, so the unique read fails with DAOException instead of choosing
			// one.
			assertThrows(DAOException.class, () -> generatedKeys.uniqueByName("B"));

			assertTrue(generatedKeys.delete(1L));
			assertArrayEquals(new int[] { 1, 1 }, generatedKeys.deleteBatch(List.of(2L, 3L)));
			assertEquals("B,c", names(generatedKeys.getAll()));

			// From here the caller supplies note ids, and the saved notes keep them.
			notes.setIdProvided(true);
			notes.save(new Note("o'neil", "quoted"));
			notes.save(new Note("plain", "p"));
			// The third id is matched as one literal string, not as SQL, so only the two saved
			// notes come back.
			assertEquals(2, notes.getBatch("o'neil", "plain", "x' OR '1'='1").size());
			assertEquals("quoted", notes.getBatch("o'neil").get(0).getText());
			tx.willCommit();
		}
	}

	@Test
	void transactionsCommitOrRollBack() throws SQLException {
		try (ClosableTransaction tx = db.transactions.getTransaction()) {
			generatedKeys.save(new Item(null, "kept"));
			tx.willCommit();
		}
		try (ClosableTransaction tx = db.transactions.getTransaction()) {
			generatedKeys.save(new Item(null, "dropped"));
			tx.willRollback();
		}
		// The exception leaves the block before willCommit or willRollback is called, and the row
		// is not kept, so only kept remains in the count below.
		assertThrows(IllegalStateException.class, () -> {
			try (ClosableTransaction tx = db.transactions.getTransaction()) {
				generatedKeys.save(new Item(null, "dropped by exception"));
				throw new IllegalStateException();
			}
		});
		assertEquals(1, db.count("item"));
		final ClosableTransaction tx = db.transactions.getTransaction();
		tx.willCommit();
		tx.close();
		tx.close(); // only warns
		assertThrows(DAOException.class, () -> generatedKeys.getAll()); // nothing bound any more
	}

	@Test
	void jdbcTransactionCommitsAndRollsBack() throws SQLException {
		// JDBCTransaction used directly, outside the provider; its commit makes c visible to the
		// count's separate connection.
		try (org.evdevia.util.sql.helper.JDBCTransaction t = new org.evdevia.util.sql.helper.JDBCTransaction(db.dataSource)) {
			t.getConnection().createStatement().execute("INSERT INTO item (name) VALUES ('c')");
			t.commit();
		}
		final org.evdevia.util.sql.helper.JDBCTransaction t = new org.evdevia.util.sql.helper.JDBCTransaction(db.dataSource);
		t.getConnection().createStatement().execute("INSERT INTO item (name) VALUES ('r')");
		// Rolled back without a close; r is discarded, leaving c as the only row.
		t.rollback();
		assertEquals(1, db.count("item"));
	}
}
