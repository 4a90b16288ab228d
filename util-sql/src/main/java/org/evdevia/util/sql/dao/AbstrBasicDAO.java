package org.evdevia.util.sql.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.evdevia.util.aop.DAOException;
import org.evdevia.util.aop.jdbc.JdbcDAOSupport;
import org.evdevia.util.aop.jdbc.JdbcPreparedStatementAction;
import org.evdevia.util.sql.SQLStatementGenerator;
import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.criteria.SQLOrder;
import org.evdevia.util.sql.criteria.SQLValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class AbstrBasicDAO.
 * 
 * @param <T>
 *            the generic type
 */
public abstract class AbstrBasicDAO<T> extends JdbcDAOSupport implements IBasicDAO<T> {

	/** The log. */
	private static final Logger log = LoggerFactory.getLogger(AbstrBasicDAO.class);

	/** The table name. */
	private final String tableName;

	/** The column names. */
	private final String[] columnNames;

	/** The writable column names. */
	private final String[] writableColumnNames;

	/** The generator. */
	private SQLStatementGenerator generator;

	/**
	 * Instantiates a new abstr basic dao.
	 * 
	 * @param tableName
	 *            the table name
	 * @param columnNames
	 *            the column names
	 */
	public AbstrBasicDAO(final String tableName, final String... columnNames) {
		// With this constructor every column is also writable, and both fields share the same
		// array.
		this(tableName, columnNames, columnNames);
	}
	
	/**
	 * Instantiates a new abstr basic dao.
	 * 
	 * @param tableName
	 *            the table name
	 * @param columnNames
	 *            the column names
	 * @param writableColumnNames
	 *            the writable column names
	 */
	public AbstrBasicDAO(final String tableName, final String[] columnNames, final String[] writableColumnNames) {
		this.tableName = tableName;
		this.columnNames = columnNames;
		this.writableColumnNames = writableColumnNames;
	}

	@Override
	public abstract int update(T dto);

	@Override
	public int[] updateBatch(final Collection<T> dtos) {
		// Batch updates are not supported unless a subclass overrides this.
		throw new UnsupportedOperationException();
	}

	/**
	 * Save.
	 * 
	 * @param dto
	 *            the dto
	 * @return the t
	 */
	@Override
	public T save(final T dto) {
		// The insert lists only the writable columns, so fillPreparedStatementFromDto must bind
		// exactly those, in this order.
		final String sql = this.getGenerator().insert(this.getTableName(), SQLValue.columnList(getTableName(), getWritableColumnNames()));
		if (AbstrBasicDAO.log.isDebugEnabled()) {
			AbstrBasicDAO.log.debug("executing query [" + sql + "]");
		}
		return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<T>() {

			@Override
			public T perform(final PreparedStatement statement) throws SQLException {
				AbstrBasicDAO.this.fillPreparedStatementFromDto(statement, dto);
				statement.executeUpdate();
				// The same DTO instance is returned; no generated keys are read back into it.
				return dto;
			}
		});
	}

	/**
	 * Save batch.
	 * 
	 * @param dtos
	 *            the dtos
	 * @return the dtos
	 */
	@Override
	public List<T> saveBatch(final List<T> dtos) {
		// An empty list is returned as is, without opening a statement.
		if (dtos.size() == 0)
			return dtos;
		final String sql = this.getGenerator().insert(this.getTableName(), SQLValue.columnList(getTableName(), getWritableColumnNames()));
		if (AbstrBasicDAO.log.isDebugEnabled()) {
			AbstrBasicDAO.log.debug("executing query [" + sql + "]");
		}
		return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<List<T>>() {

			@Override
			public List<T> perform(final PreparedStatement statement) throws SQLException {
				for (final T dto : dtos) {
					// Parameters are bound per row and then queued, so each DTO must set every
					// writable column placeholder in order.
					fillPreparedStatementFromDto(statement, dto);
					statement.addBatch();
				}
				statement.executeBatch();
				return dtos;
			}
		});
	}

	/**
	 * Fill dto from result set.
	 * 
	 * @param rs
	 *            the rs
	 * @return the t
	 * @throws SQLException
	 *             the sQL exception
	 */
	protected abstract T fillDtoFromResultSet(final ResultSet rs) throws SQLException;

	/**
	 * Fill prepared statement from dto.
	 * 
	 * @param st
	 *            the st
	 * @param dto
	 *            the dto
	 * @throws SQLException
	 *             the sQL exception
	 */
	protected abstract void fillPreparedStatementFromDto(final PreparedStatement st, final T dto) throws SQLException;

	/**
	 * Gets the select sql for condition.
	 * 
	 * @param cond
	 *            the cond
	 * @return the select sql for condition
	 */
	protected String getSelectSqlForCondition(final SQLCondition cond, SQLOrder[] orders) {
		return this.getGenerator().select(this.getTableName(), SQLValue.columnList(getTableName(), getColumnNames()), cond, orders);
	}

	/**
	 * Same as the plain select, but built by the generator's selectForUpdate so matching rows are
	 * locked for update.
	 */
	protected String getSelectForUpdateSqlForCondition(SQLCondition cond, SQLOrder[] orders) {
		return this.getGenerator().selectForUpdate(this.getTableName(), SQLValue.columnList(getTableName(), getColumnNames()), cond, orders);
	}

	/**
	 * Gets the select sql for condition.
	 * 
	 * @param cond
	 *            the cond
	 * @return the select sql for condition
	 */
	protected String getSelectSqlForCondition(final SQLCondition cond) {
		// No ordering is applied, so row order is whatever the database returns.
		return this.getSelectSqlForCondition(cond, null);
	}

	protected String getSelectForUpdateSqlForCondition(final SQLCondition cond) {
		return this.getSelectForUpdateSqlForCondition(cond, null);
	}

	/**
	 * Gets the list with condition.
	 * 
	 * @param cond
	 *            the cond
	 * @param preparer
	 *            the preparer
	 * @return the list with condition
	 */
	protected List<T> getListWithCondition(final SQLCondition cond, final StatementPreparer preparer) {
		// Offset and count of -1 mean no skipping and no limit.
		return getSubList(cond, preparer, null, -1, -1);
	}

	protected List<T> getListWithConditionForUpdate(final SQLCondition cond, final StatementPreparer preparer) {
		return getSubListForUpdate(cond, preparer, null, -1, -1);
	}
	
	/**
	 * Gets the list with sql.
	 * 
	 * @param sql
	 *            the sql
	 * @param preparer
	 *            the preparer
	 * @return the list with sql
	 */
	protected List<T> getListWithSql(final String sql, final StatementPreparer preparer) {
		return getSubListWithSql(sql, preparer, -1, -1);
	}

	/**
	 * Gets the list size.
	 * 
	 * @param cond
	 *            the cond
	 * @param preparer
	 *            the preparer
	 * @return the list size
	 */
	protected long getListSize(final SQLCondition cond, final StatementPreparer preparer) {
		final StringBuffer sql = new StringBuffer();
		sql.append("SELECT COUNT(1) FROM ");
		sql.append(this.getTableName());
		if (cond != null) {
			sql.append(" WHERE ");
			// The condition is rendered in the generator's dialect; its placeholders must be
			// filled by the preparer in the same order.
			sql.append(cond.toSQL(this.getGenerator().getDialect()));
		}
		return performWithPreparedStatement(sql.toString(), new JdbcPreparedStatementAction<Long>() {

			@Override
			public Long perform(final PreparedStatement statement) throws Exception {
				if (preparer != null) {
					preparer.fillInsertValues(statement);
				}
				// The count query yields one row; a null result set or an empty one is reported as
				// 0.
				final ResultSet rs = statement.executeQuery();
				if (rs == null)
					return 0L;
				if (!rs.next())
					return 0L;
				return rs.getLong(1);
			}
		});
	}

	/**
	 * Gets the sub list.
	 * 
	 * @param cond
	 *            the cond
	 * @param preparer
	 *            the preparer
	 * @param offset
	 *            the offset
	 * @param count
	 *            the count
	 * @return the sub list
	 */
	protected List<T> getSubList(final SQLCondition cond, final StatementPreparer preparer, SQLOrder[] orders, final int offset, final int count) {
		return getSubListWithSql(getSelectSqlForCondition(cond, orders), preparer, offset, count);
	}

	protected List<T> getSubListForUpdate(final SQLCondition cond, final StatementPreparer preparer, SQLOrder[] orders, final int offset, final int count) {
		return getSubListWithSql(getSelectForUpdateSqlForCondition(cond, orders), preparer, offset, count);
	}
	
	/**
	 * Gets the sub list.
	 * 
	 * @param sql
	 *            the sql
	 * @param preparer
	 *            the preparer
	 * @param offset
	 *            the offset
	 * @param count
	 *            the count
	 * @return the sub list
	 */
	protected List<T> getSubListWithSql(final String sql, final StatementPreparer preparer, final int offset, final int count) {
		// The initial capacity is at least 10, so the unlimited case (count -1) still gets a small
		// buffer.
		final List<T> list = new ArrayList<T>(Math.max(count, 10));
		final IEntityConsumer<T> entityConsumer = new AppendListEntityConsumer<T>(list);
		streamSubListWithSql(entityConsumer, sql, preparer, offset, count);
		return list;
	}

	protected int streamListWithCondition(IEntityConsumer<T> entityConsumer, final SQLCondition cond, final StatementPreparer preparer) {
		return streamSubList(entityConsumer, cond, preparer, null, -1, -1);
	}

	protected int streamListWithSql(IEntityConsumer<T> entityConsumer, String sql, final StatementPreparer preparer) {
		return streamSubListWithSql(entityConsumer, sql, preparer, -1, -1);
	}

	protected int streamSubList(IEntityConsumer<T> entityConsumer, final SQLCondition cond, final StatementPreparer preparer, SQLOrder[] orders, final int offset,
			final int count) {
		return streamSubListWithSql(entityConsumer, getSelectSqlForCondition(cond, orders), preparer, offset, count);
	}

	protected int streamSubListForUpdate(IEntityConsumer<T> entityConsumer, final SQLCondition cond, final StatementPreparer preparer, SQLOrder[] orders,
			final int offset, final int count) {
		return streamSubListWithSql(entityConsumer, getSelectForUpdateSqlForCondition(cond, orders), preparer, offset, count);
	}

	protected int streamSubListWithSql(final IEntityConsumer<T> entityConsumer, final String sql, final StatementPreparer preparer, final int offset,
			final int count) {
		// A scroll-insensitive result set is requested only when rows must be skipped, because
		// rs.absolute() below needs a scrollable cursor; otherwise a forward-only cursor is
		// enough.
		return performWithPreparedStatement(sql, ((offset > 0) ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY), ResultSet.CONCUR_READ_ONLY,
				new JdbcPreparedStatementAction<Integer>() {

					@Override
					public Integer perform(final PreparedStatement statement) throws Exception {
						if (preparer != null) {
							preparer.fillInsertValues(statement);
						}
						if (count >= 0) {
							// A count of 0 still passes a fetch size of 1, since a fetch size of 0
							// only tells the driver to use its default.
							statement.setFetchSize(count == 0 ? 1 : count);
							if (offset > 0) {
								// The row cap covers the skipped rows plus the wanted rows; for
								// offset 20 and count 10 the statement returns at most 30 rows.
								statement.setMaxRows(offset + count);
							}
						}
						final ResultSet rs = statement.executeQuery();
						if (offset > 0) {
							// This positions the cursor on row number offset, so the first next()
							// lands on row offset + 1; offset 20 starts reading at row 21.
							rs.absolute(offset);
						}
						int nEntities = 0;
						// rs.next() is called before the count check, so when the limit is reached
						// the cursor has already moved one row further; a negative count reads
						// every remaining row.
						while (rs.next() && (count < 0 || nEntities < count)) {
							entityConsumer.consumeEntity(AbstrBasicDAO.this.fillDtoFromResultSet(rs));
							++nEntities;
						}
						return nEntities;
					}
				});
	}

	/**
	 * Gets the unique with sql.
	 * 
	 * @param sql
	 *            the sql
	 * @param preparer
	 *            the preparer
	 * @return the unique with sql
	 */
	protected T getUniqueWithSql(final String sql, final StatementPreparer preparer) {
		return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<T>() {

			@Override
			public T perform(final PreparedStatement statement) throws Exception {
				if (preparer != null) {
					preparer.fillInsertValues(statement);
				}
				final ResultSet rs = statement.executeQuery();
				T ret = null;
				// Returns null when no row matches; a DAOException is thrown as soon as a second
				// row is found.
				while (rs.next()) {
					if (ret != null)
						throw new DAOException("getUniqueWithSql found multiple  instances of [" + AbstrBasicDAO.this.getTableName() + "] where at most one was expected.");
					ret = AbstrBasicDAO.this.fillDtoFromResultSet(rs);
				}
				return ret;
			}
		});
	}

	/**
	 * Gets the unique with condition.
	 * 
	 * @param cond
	 *            the cond
	 * @param preparer
	 *            the preparer
	 * @return the unique with condition
	 */
	protected T getUniqueWithCondition(final SQLCondition cond, final StatementPreparer preparer) {
		final String sql = this.getSelectSqlForCondition(cond);
		return this.getUniqueWithSql(sql, preparer);
	}

	protected T getUniqueWithConditionForUpdate(final SQLCondition cond, final StatementPreparer preparer) {
		final String sql = this.getSelectForUpdateSqlForCondition(cond);
		return this.getUniqueWithSql(sql, preparer);
	}

	/**
	 * Delete with condition.
	 * 
	 * @param cond
	 *            the cond
	 * @param preparer
	 *            the preparer
	 * @return the number of deleted rows
	 */
	protected int deleteWithCondition(final SQLCondition cond, final StatementPreparer preparer) {
		final String sql = this.getGenerator().delete(this.getTableName(), cond);
		return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<Integer>() {

			@Override
			public Integer perform(final PreparedStatement statement) throws Exception {
				if (preparer != null) {
					preparer.fillInsertValues(statement);
				}
				return statement.executeUpdate();
			}
		});
	}

	/**
	 * Gets the all.
	 * 
	 * @return the all
	 */
	@Override
	public List<T> getAll() {
		// A null condition selects every row of the table.
		return this.getSubList(null, null, null, -1, -1);
	}

	@Override
	public List<T> getAllForUpdate() {
		return this.getSubListForUpdate(null, null, null, -1, -1);
	}

	/**
	 * Sets the generator.
	 * 
	 * @param generator
	 *            the new generator
	 */
	public void setGenerator(final SQLStatementGenerator generator) {
		// The generator must be set before any method that builds SQL; until then getGenerator()
		// returns null and those methods fail.
		this.generator = generator;
	}

	/**
	 * Gets the generator.
	 * 
	 * @return the generator
	 */
	public SQLStatementGenerator getGenerator() {
		return this.generator;
	}

	public String getTableName() {
		return tableName;
	}

	public String[] getColumnNames() {
		// Returns the internal array itself, so changes by callers affect all later statements.
		return columnNames;
	}

	public String[] getWritableColumnNames() {
		return writableColumnNames;
	}

	public String getColumnName(int i) {
		return columnNames[i];
	}

	public int getColumnCount() {
		return columnNames.length;
	}
}
