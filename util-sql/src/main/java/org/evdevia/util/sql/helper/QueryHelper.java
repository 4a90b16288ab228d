package org.evdevia.util.sql.helper;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.evdevia.persistence.api.dto.IPersistent;
import org.evdevia.util.aop.DAOException;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.aop.jdbc.JdbcDAOSupport;
import org.evdevia.util.sql.dao.IIdDAO;
import org.evdevia.util.sql.dao.StatementPreparer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryHelper {

	private static final Logger log = LoggerFactory.getLogger(QueryHelper.class);

	/**
	 * Zero yields "NULL" rather than an empty string, so a surrounding "IN (...)" stays valid SQL
	 * and matches no row. For 3 the result is "?, ?, ?".
	 */
	public static String getPlaceHolderSequence(int numberOfPlaceHolders) {
		if (numberOfPlaceHolders == 0)
			return "NULL";

		String placeHolderString = "";
		for (int n = 0; n < numberOfPlaceHolders; ++n) {
			placeHolderString += "?" + ((n < numberOfPlaceHolders - 1) ? ", " : "");
		}
		return placeHolderString;
	}

	/**
	 * Binds the ids to consecutive 1-based parameter positions starting at currIndex and returns
	 * the next free position. For example, currIndex 1 with three ids binds 1..3 and returns 4.
	 */
	public static int setIdsToStatement(PreparedStatement statement, int currIndex, List<Long> ids) throws SQLException {
		for (Long id : ids) {
			JDBCHelper.setLong(statement, currIndex++, id);
		}
		return currIndex;
	}

	/**
	 * Counts every '?' in the text, including ones inside string literals or comments, because the
	 * SQL is not parsed.
	 */
	public static int getNumberOfWildcards(String sql) {
		int numberOfWildcards = 0;
		int currIndex = 0;
		while (true) {
			int position = sql.indexOf("?", currIndex);
			if (position == -1)
				break;
			currIndex = position + 1;
			numberOfWildcards++;
		}
		return numberOfWildcards;
	}

	public static void checkNumberOfWildcards(String sql, int currIndex) {
		int numberOfWildcards = getNumberOfWildcards(sql);
		// currIndex is the next free position, so the number of bound parameters is currIndex - 1.
		// For example, two wildcards are complete when currIndex is 3.
		if (numberOfWildcards != currIndex - 1)
			throw new RuntimeException("Total number of wildcards: " + numberOfWildcards + "; number of set wildcards: "
					+ (currIndex - 1) + "; please find the bug.");
	}

	/**
	 * batchSize must be greater than zero, or the loop never advances. An empty id list never
	 * calls the getter. For 5 ids with batch size 2, the getter sees [0,2), [2,4) and [4,5). Each
	 * batch is a subList view backed by ids.
	 */
	public static <T, L> List<T> executeDAOGetter(List<L> ids, int batchSize, BatchedDAOGetter<T, L> getter) {
		List<T> retList = new ArrayList<T>();
		for (int currOffset = 0; currOffset < ids.size(); currOffset += batchSize) {
			List<L> currIds = ids.subList(currOffset, Math.min(currOffset + batchSize, ids.size()));
			retList.addAll(getter.execute(currIds));
		}

		return retList;
	}

	/**
	 * When batches return the same key, the later batch overwrites the earlier entry.
	 */
	public static <T, L> Map<L, T> executeDAOGetter(List<L> ids, int batchSize, BatchedDAOGetterMap<T, L> getter) {
		Map<L, T> retMap = new HashMap<L, T>();
		for (int currOffset = 0; currOffset < ids.size(); currOffset += batchSize) {
			List<L> currIds = ids.subList(currOffset, Math.min(currOffset + batchSize, ids.size()));
			retMap.putAll(getter.execute(currIds));
		}
		return retMap;
	}

	public static <L> void executeBatch(List<L> ids, int batchSize, BatchedExecutor<L> executor) {
		for (int currOffset = 0; currOffset < ids.size(); currOffset += batchSize) {
			List<L> currIds = ids.subList(currOffset, Math.min(currOffset + batchSize, ids.size()));
			executor.execute(currIds);
		}

	}

	/**
	 * Every Java platform must support UTF-8, so the catch is not expected to run.
	 */
	public static byte[] encodeStringForDatabaseBlob(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static List<Long> getPersistentIds(List<? extends IPersistent> persistents) {
		List<Long> persistentIds = new ArrayList<>();
		for (IPersistent persistent : persistents) {
			persistentIds.add(persistent.getId());
		}
		return persistentIds;
	}

	/**
	 * Duplicate ids, and any null ids, collapse into one entry, unlike getPersistentIds.
	 */
	public static Set<Long> getPersistentIdsSet(List<? extends IPersistent> persistents) {
		Set<Long> persistentIds = new HashSet<>();
		for (IPersistent persistent : persistents) {
			persistentIds.add(persistent.getId());
		}
		return persistentIds;
	}

	/**
	 * A blank or whitespace-only value becomes null, and any other value comes back trimmed.
	 */
	public static String trimOptionalFieldValue(String s) {
		s = (s != null) ? s.trim() : null;
		if (s == null || s.length() == 0)
			return null;
		return s;
	}

	public static String trimMandatoryFieldValue(String s, String fieldName) {
		s = (s != null) ? s.trim() : null;
		if (s == null || s.length() == 0)
			throw new IllegalArgumentException(
					"Field '" + fieldName + "' is mandatory, but missing.  Please provide a value.");
		return s;
	}

	public static <T> T checkMandatoryValue(T value, String fieldName) {
		if (value == null)
			throw new IllegalArgumentException(
					"Field '" + fieldName + "' is mandatory, but missing. Please provider a value.");
		return value;
	}

	/**
	 * Uses the connection bound to the current thread under the DAO's key and leaves it open for
	 * its owner. Only the statement is closed, which in JDBC also closes its ResultSet. Any
	 * failure leaves as DAOException, while a failed close is only logged.
	 */
	public static <T> List<T> getListWithSql(JdbcDAOSupport dao, String sql, ResultSetMapper<T> mapper,
			StatementPreparer preparer) {
		Connection con = (Connection) ThreadLocalManager.getBoundResource(dao.getThreadLocalKey());
		PreparedStatement statement = null;
		try {
			statement = con.prepareStatement(sql);
			preparer.fillInsertValues(statement);
			List<T> ret = new ArrayList<T>();
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				ret.add(mapper.map(rs));
			}
			return ret;
		} catch (Exception e) {
			throw new DAOException(e);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					log.warn("Error when closing prepared statement.", e);
				}
			}
		}
	}

	public static <T> List<T> getListWithSqlFiller(JdbcDAOSupport dao, String sql, ResultSetMapper<T> mapper,
			StatementPreparerUsingFiller preparer) {
		// A new StatementFiller is created for each call, so binding always starts at position 1.
		return getListWithSql(dao, sql, mapper, statement -> preparer.prepare(new StatementFiller(statement)));
	}

	/**
	 * Returns null when no row matches and throws when a second row is found.
	 */
	public static <T> T getUniqueWithSql(JdbcDAOSupport dao, String sql, ResultSetMapper<T> mapper,
			StatementPreparer preparer) {
		Connection con = (Connection) ThreadLocalManager.getBoundResource(dao.getThreadLocalKey());
		PreparedStatement statement = null;
		try {
			statement = con.prepareStatement(sql);
			preparer.fillInsertValues(statement);
			T ret = null;
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (ret != null)
					throw new DAOException("getUniqueWithCondition found multiple  instances of ["
							+ ret.getClass().getSimpleName() + "] where at most one was expected.");
				ret = mapper.map(rs);
			}
			return ret;
		} catch (Exception e) {
			throw new DAOException(e);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					log.warn("Error when closing prepared statement.", e);
				}
			}
		}
	}

	public static <T extends IPersistent> SyncWithDBResult<T> syncWithDatabase(IIdDAO<T> dao, List<T> newPersistents,
			List<T> oldPersistents) {
		return syncWithDatabase(dao, newPersistents, oldPersistents, false);
	}

	/**
	 * Updates the given list of persistent elements in the database, deleting and
	 * inserting persistents to match the new list.<br>
	 * This method only works for IPersistent instances with non-composite IDs.<BR>
	 * The method checks the list of given persistents (newPersistents) and creates
	 * and returns an updated persistent list of all instances which have actually
	 * been persisted to the database (either existing ones which have been updated
	 * or new instances which have touched IDs through database inserts). Instances
	 * of oldPersistents which have been deleted in the new list will not be part of
	 * the returned list (because there is no instance of that object anymore!)
	 * 
	 * @param dao
	 *            the DAO which these ids should be assigned to
	 * @param newPersistents
	 *            the new list of persistents
	 * @param oldPersistents
	 *            the old list of persistents
	 * @param skipDelete
	 *            if true, no persistents are deleted
	 * @return the updated list of persistents and the ids which could not be deleted
	 */
	public static <T extends IPersistent> SyncWithDBResult<T> syncWithDatabase(IIdDAO<T> dao, List<T> newPersistents,
			List<T> oldPersistents, boolean skipDelete) {

		List<T> persistentsToSave = new ArrayList<>();
		List<T> persistentsToUpdate = new ArrayList<>();
		List<Long> persistentIdsToDelete = new ArrayList<>();

		// Only ids present in the old list count as existing rows. Any other id is treated as a
		// new instance.
		Set<Long> oldPersistentIds = new HashSet<>();
		for (T oldPersistent : oldPersistents) {
			oldPersistentIds.add(oldPersistent.getId());
		}

		Set<Long> newPersistentIds = new HashSet<>();

		// Initialize the new return list (order is important!)
		List<T> retValues = new ArrayList<>();
		// A map that contains the link from the java index of the instance which was
		// saved to the index where the result should be placed in.
		Map<Integer, Integer> toSaveIndexToRetIndex = new HashMap<>();

		for (T newPersistent : newPersistents) {
			Long id = newPersistent.getId();
			if (id == null || !oldPersistentIds.contains(id)) {
				// Clears the id on the caller's instance so the DAO inserts it and assigns a new
				// one.
				newPersistent.setId(null);
				// Maps save position to result position, so saved instances return to their
				// original order. For example, with [A(old id), B(null), C(null)], save index 0
				// maps to 1 and 1 maps to 2.
				toSaveIndexToRetIndex.put(persistentsToSave.size(), retValues.size());
				persistentsToSave.add(newPersistent);
				retValues.add(newPersistent);
			} else {
				persistentsToUpdate.add(newPersistent);
				newPersistentIds.add(id);
				retValues.add(newPersistent);
			}
		}

		for (T oldPersistent : oldPersistents) {
			Long id = oldPersistent.getId();
			// newPersistentIds holds only ids that were also in the old list, so every old id not
			// updated here is deleted.
			if (!newPersistentIds.contains(id))
				persistentIdsToDelete.add(id);
		}

		if (!persistentsToSave.isEmpty()) {
			// Relies on saveBatch returning one instance per input, in input order.
			List<T> savedPersistents = dao.saveBatch(persistentsToSave);
			for (Integer toSaveIndex : toSaveIndexToRetIndex.keySet()) {
				Integer retIndex = toSaveIndexToRetIndex.get(toSaveIndex);
				retValues.set(retIndex, savedPersistents.get(toSaveIndex));
			}
		}
		if (!persistentsToUpdate.isEmpty()) {
			dao.updateBatch(persistentsToUpdate);
		}

		SyncWithDBResult<T> result = new SyncWithDBResult<>();

		// If the batch delete fails, each id is retried on its own. Ids that still fail are
		// collected in the result instead of being thrown.
		if (!skipDelete && !persistentIdsToDelete.isEmpty()) {
			try {
				dao.deleteBatch(persistentIdsToDelete);
			} catch (Exception e) {
				for (Long persistentIdToDelete : persistentIdsToDelete) {
					try {
						dao.delete(persistentIdToDelete);
					} catch (Exception e2) {
						result.addNotDeletableId(persistentIdToDelete);
					}
				}
			}
		}
		result.setInstances(retValues);

		return result;
	}

	public static <T> void syncWithDatabaseByMap(IIdDAO<T> dao, Map<Long, T> idToNewItem, Map<Long, T> idToOldItem) {
		syncWithDatabaseByMap(dao, idToNewItem, idToOldItem, false);
	}

	/**
	 * Map keys alone decide between insert, update and delete. The instances returned by saveBatch
	 * are not passed back to the caller, and delete failures propagate.
	 */
	public static <T> void syncWithDatabaseByMap(IIdDAO<T> dao, Map<Long, T> idToNewItem, Map<Long, T> idToOldItem, boolean skipDelete) {
		List<T> saveItems = new ArrayList<T>();
		List<Long> deleteIds = new ArrayList<Long>();
		List<T> updateItems = new ArrayList<T>();

		for (Long id : idToNewItem.keySet()) {
			T item = idToNewItem.get(id);
			if (idToOldItem.containsKey(id)) {
				updateItems.add(item);
			} else {
				saveItems.add(item);
			}
		}
		for (Long id : idToOldItem.keySet()) {
			if (!idToNewItem.containsKey(id)) {
				deleteIds.add(id);
			}
		}
		if (saveItems.size() > 0) {
			dao.saveBatch(saveItems);

		}
		if (updateItems.size() > 0) {
			dao.updateBatch(updateItems);
		}
		if (!skipDelete && deleteIds.size() > 0) {
			dao.deleteBatch(deleteIds);
		}

	}

	public static <T> T getUniqueWithSqlFiller(JdbcDAOSupport dao, String sql, ResultSetMapper<T> mapper,
			StatementPreparerUsingFiller preparer) {
		return getUniqueWithSql(dao, sql, mapper, statement -> preparer.prepare(new StatementFiller(statement)));
	}

	/**
	 * SQL Server names the function LEN. If the product lookup fails, the failure is logged and
	 * LENGTH is used.
	 */
	public static String getLengthFunctionName(JdbcDAOSupport dao) {
		Connection con = (Connection) ThreadLocalManager.getBoundResource(dao.getThreadLocalKey());
		try {
			if ("Microsoft SQL Server".equals(con.getMetaData().getDatabaseProductName()))
				return "LEN";
		} catch (SQLException e) {
			log.warn("Error when trying to determine database product.", e);
		}
		return "LENGTH";
	}

	/**
	 * Returns a complete limit clause for the database product of the bound
	 * connection, for a maximum of 'number' returned rows, followed by a line
	 * feed.<br>
	 * 'getLimitClause(dao, "1", true)' would for MS SQL return:
	 * 
	 * <pre>
	 * OFFSET 0 ROWS
	 * FETCH NEXT 1 ROWS ONLY
	 * </pre>
	 * 
	 * 'getLimitClause(dao, "1", false)' would for MS SQL return:
	 * 
	 * <pre>
	 * ORDER BY 0
	 * OFFSET 0 ROWS
	 * FETCH NEXT 1 ROWS ONLY
	 * </pre>
	 * 
	 * For all other databases it returns
	 * <pre>
	 * LIMIT 1
	 * </pre>
	 * 
	 * @param dao
	 *            the DAO whose bound connection determines the database product
	 * @param number
	 *            the maximum number of returned rows
	 * @param hasOrderBy
	 *            whether the query already contains an ORDER BY clause
	 * @return the limit clause
	 */
	public static String getLimitClause(JdbcDAOSupport dao, String number, boolean hasOrderBy) {
		// number is inserted verbatim into the SQL text.
		Connection con = (Connection) ThreadLocalManager.getBoundResource(dao.getThreadLocalKey());
		try {
			if ("Microsoft SQL Server".equals(con.getMetaData().getDatabaseProductName())) {
				if (hasOrderBy) {
					return "OFFSET 0 ROWS\n" + "FETCH NEXT " + number + " ROWS ONLY\n";
				} else {
					// OFFSET/FETCH requires an ORDER BY, so one is supplied when the query has
					// none.
					return "ORDER BY 0\n" +
							"OFFSET 0 ROWS\n" +
							"FETCH NEXT " + number + " ROWS ONLY\n";
				}
			}
		} catch (SQLException e) {
			log.warn("Error when trying to determine database product.", e);
		}
		return "LIMIT " + number + "\n";
	}

	/**
	 * Assumes the query already ends with its own ORDER BY.
	 */
	public static String getLimitClause(JdbcDAOSupport dao, String number) {
		return getLimitClause(dao, number, true);
	}

	@FunctionalInterface
	public interface ResultSetMapper<T> {
		/**
		 * Maps the row the ResultSet is positioned on. The caller advances the cursor.
		 */
		public T map(ResultSet rs) throws SQLException;
	}

	@FunctionalInterface
	public interface StatementPreparerUsingFiller {
		public void prepare(StatementFiller filler) throws SQLException;
	}

}
