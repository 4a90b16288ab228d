/*
 * A generic JDBC data-access base for beans keyed by one primary-key column, the first entry of
 * the column list, whose id property is read and written by reflection and must be a String (bound
 * as VARCHAR) or a Long/long (bound as BIGINT). save and saveBatch pick how the id is obtained:
 * the caller supplies it, a random UUID is assigned, the database generates it and it is read
 * back, or an IdGenerator produces it. update, get, delete and their batch forms all build a
 * statement whose condition compares the key column with one placeholder, then bind the id through
 * setIdOnStatement. setIdGenerator and setIdProvided change how later saves behave, so they take
 * effect only for saves made after they are called.
 */
package org.evdevia.util.sql.dao;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.evdevia.util.aop.DAOException;
import org.evdevia.util.aop.jdbc.JdbcPreparedStatementAction;
import org.evdevia.util.reflect.PropertyHelper;
import org.evdevia.util.sql.SQLDialect;
import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.criteria.SQLConstruct;
import org.evdevia.util.sql.criteria.SQLValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstrIdDAO<T> extends AbstrBasicDAO<T> implements IIdDAO<T> {
	private static final Logger log = LoggerFactory.getLogger(AbstrIdDAO.class);

	private final String pkColumn;
	private final Class<T> clazz;
	private final Method idGetter;
	private final Method idSetter;
	/**
	 * Set once in the constructor to either Types.VARCHAR or Types.BIGINT; every id-binding and
	 * id-generation branch below switches on it.
	 */
	private final int sqlTypeOfId;
	/**
	 * Used only for Long ids; when null, Long ids come from the database's generated keys instead.
	 */
	private IdGenerator idGenerator;
	/**
	 * When true, save and saveBatch skip every id-generation strategy and insert the DTO with the
	 * id it already carries.
	 */
	private boolean idProvided = false;

	/**
	 * Passes the same array as both the full and the writable column list.
	 */
	public AbstrIdDAO(final Class<T> clazz, String idProperty, String tableName, String... columns) {
		this(clazz, idProperty, tableName, columns, columns);
	}

	public AbstrIdDAO(final Class<T> clazz, String idProperty, String tableName, String[] columns,
			String[] writableColumns) {
		super(tableName, columns, writableColumns);
		// The first column is taken as the primary key, so callers must list the key column first.
		this.pkColumn = columns[0];
		this.clazz = clazz;
		try {
			this.idGetter = this.clazz.getMethod(PropertyHelper.getGetterName(idProperty));
			// The getter's return type decides the SQL type. Any type other than String, Long or
			// long is rejected, and that IllegalArgumentException is not caught by the
			// NoSuchMethodException handler below.
			if (this.idGetter.getReturnType().equals(String.class)) {
				sqlTypeOfId = Types.VARCHAR;
			}
			else if (this.idGetter.getReturnType().equals(Long.class)
					|| this.idGetter.getReturnType().equals(long.class)) {
				sqlTypeOfId = Types.BIGINT;
			}
			else {
				throw new IllegalArgumentException("ID property [" + idProperty + "] for bean class [" + clazz
						+ "] is not of type java.lang.Long or java.lang.String");
			}
			// The setter is looked up with exactly the getter's return type, so a bean with a long
			// getter needs a setter taking long, not Long.
			this.idSetter = this.clazz.getMethod(PropertyHelper.getSetterName(idProperty), this.idGetter.getReturnType());
		}
		catch (final NoSuchMethodException e) {
			throw new IllegalArgumentException("Invalid ID property [" + idProperty + "] for bean class [" + clazz
					+ "] specified", e);
		}
	}
	
	/**
	 * Reflection boxes a primitive long into Long, so the cast to Serializable holds for both
	 * accepted id types.
	 */
	@Override
	public Serializable getId(T dto) {
		try {
			return (Serializable) this.idGetter.invoke(dto);
		}
		catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Error getting ID property for bean class [" + this.clazz + "].", e);
		}
		catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Error getting ID property for bean class [" + this.clazz + "].", e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends Serializable> getIdClass() {
		return (Class<? extends Serializable>) this.idGetter.getReturnType();
	}

	/**
	 * String ids must be passed as String. Any Number is accepted for BIGINT ids and narrowed with
	 * longValue, so an Integer id binds as well.
	 */
	protected void setIdOnStatement(final PreparedStatement statement, int pos, final Object id) throws SQLException {
		if (this.sqlTypeOfId == Types.VARCHAR)
			statement.setString(pos, (String) id);
		else
			statement.setLong(pos, ((Number) id).longValue());
	}

	/**
	 * Fills in the DTO's id before inserting, unless ids are provided, and returns the same DTO
	 * instance.
	 */
	@Override
	public T save(final T dto) {
		if (this.idProvided)
			return super.save(dto);
		// String ids get a random UUID that generateUID has checked is not already present in the
		// table, then the ordinary insert runs.
		if (sqlTypeOfId == Types.VARCHAR) {
			try {
				this.idSetter.invoke(dto, generateUID());
			}
			catch (IllegalAccessException e) {
				throw new DAOException("Unable to set generated UUID to DTO of type [" + this.clazz + "]", e);
			}
			catch (InvocationTargetException e) {
				throw new DAOException("Unable to set generated UUID to DTO of type [" + this.clazz + "]", e);
			}
			return super.save(dto);
		}
		// Without a generator, the key column is requested back as a generated key after the
		// insert, and its first value is written into the DTO.
		if (this.idGenerator == null) {
			final String sql = getGenerator().insert(getTableName(),
					SQLValue.columnList(getTableName(), getWritableColumnNames()));
			if (log.isDebugEnabled())
				log.debug("executing query [" + sql + "]");
			if (this.sqlTypeOfId == Types.VARCHAR)
				return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<T>() {
					@Override
					public T perform(PreparedStatement statement) throws SQLException {
						fillPreparedStatementFromDto(statement, dto);
						statement.executeUpdate();
						return dto;
					}
				});
			else
				return performWithPreparedStatement(sql, new String[] { this.pkColumn },
						new JdbcPreparedStatementAction<T>() {
							@Override
							public T perform(PreparedStatement statement) throws SQLException {
								fillPreparedStatementFromDto(statement, dto);
								statement.execute();

								final ResultSet rs = statement.getGeneratedKeys();
								// A single-row insert is expected to return exactly one generated
								// key, so only the first row is read.
								rs.next();
								try {
									AbstrIdDAO.this.idSetter.invoke(dto, Long.valueOf(rs.getLong(1)));
								}
								catch (IllegalAccessException e) {
									throw new DAOException("Unable to set generated ID to DTO of type ["
											+ AbstrIdDAO.this.clazz + "]", e);
								}
								catch (InvocationTargetException e) {
									throw new DAOException("Unable to set generated ID to DTO of type ["
											+ AbstrIdDAO.this.clazz + "]", e);
								}
								return dto;
							}
						});
		}
		else {
			// With a generator, the next value is set on the DTO before the insert; it must match
			// the setter's parameter type or invoke fails and a DAOException is raised.
			try {
				this.idSetter.invoke(dto, this.idGenerator.generateNext());
			}
			catch (IllegalAccessException e) {
				throw new DAOException("Unable to set generated ID to DTO of type [" + this.clazz + "]", e);
			}
			catch (InvocationTargetException e) {
				throw new DAOException("Unable to set generated ID to DTO of type [" + this.clazz + "]", e);
			}
			return super.save(dto);
		}
	}

	/**
	 * Same strategy choice as save, applied to every DTO. An empty list is returned unchanged
	 * before any other check.
	 */
	@Override
	public List<T> saveBatch(List<T> dtos) {
		if (dtos.size() == 0)
			return dtos;
		if (this.idProvided)
			return super.saveBatch(dtos);
		if (sqlTypeOfId == Types.VARCHAR) {
			try {
				for (T dto : dtos) {
					// Unlike save, these UUIDs are not checked against the table before use.
					this.idSetter.invoke(dto, UUID.randomUUID().toString());
				}
			}
			catch (IllegalAccessException e) {
				throw new DAOException("Unable to set generated UUID to DTO of type [" + this.clazz + "]", e);
			}
			catch (InvocationTargetException e) {
				throw new DAOException("Unable to set generated UUID to DTO of type [" + this.clazz + "]", e);
			}
			return super.saveBatch(dtos);
		}
		if (this.idGenerator == null) {
			final String sql = getGenerator().insert(getTableName(),
					SQLValue.columnList(getTableName(), getWritableColumnNames()));
			if (log.isDebugEnabled())
				log.debug("executing query [" + sql + "]");
			return performWithPreparedStatement(sql, new String[] { this.pkColumn },
					new JdbcPreparedStatementAction<List<T>>() {
						@Override
						public List<T> perform(PreparedStatement statement) throws SQLException {
							for (T dto : dtos) {
								fillPreparedStatementFromDto(statement, dto);
								statement.addBatch();
							}
							// All rows go in one batch, so the generated keys for the whole batch
							// are read afterwards in insertion order.
							statement.executeBatch();
							// On the SQL Server dialect, generated keys are not read after a batch
							// insert, so the DTOs are returned without their generated IDs.
							if (AbstrIdDAO.this.getGenerator().getDialect() == SQLDialect.SQL_SERVER) {
								log.warn("Unable to retrieve auto-generated IDs for MSSQL, see 'mssql-jdbc #245 #358' for details.");
							} else {
								ResultSet rs = statement.getGeneratedKeys();
								try {
									// The loop stops at whichever ends first, the DTO list or the
									// key rows; if fewer keys come back than DTOs, the remaining
									// DTOs keep their previous ids.
									for (int i = 0; i < dtos.size() && rs.next(); i++) {
										T dto = dtos.get(i);
										if (log.isDebugEnabled())
											log.debug("Fetching auto-generated ID for [{}]", dto);
										AbstrIdDAO.this.idSetter.invoke(dto, Long.valueOf(rs.getLong(1)));
										if (log.isDebugEnabled())
											log.debug("Final DTO with auto-generated ID is [{}]", dto);
									}
								} catch (IllegalAccessException e) {
									throw new DAOException(
											"Unable to set generated ID to DTO of type [" + AbstrIdDAO.this.clazz + "]", e);
								} catch (InvocationTargetException e) {
									throw new DAOException(
											"Unable to set generated ID to DTO of type [" + AbstrIdDAO.this.clazz + "]", e);
								}
							}
							return dtos;
						}
					});
		}
		else {
			// Each DTO is assigned its generator value before the batch insert runs.
			try {
				for (T dto : dtos) {
					this.idSetter.invoke(dto, this.idGenerator.generateNext());
				}
			}
			catch (IllegalAccessException e) {
				throw new DAOException("Unable to set generated ID to DTO of type [" + this.clazz + "]", e);
			}
			catch (InvocationTargetException e) {
				throw new DAOException("Unable to set generated ID to DTO of type [" + this.clazz + "]", e);
			}
			return super.saveBatch(dtos);
		}
	}

	/**
	 * Updates every writable column of the row whose key equals the DTO's id and returns the
	 * driver's update count.
	 */
	@Override
	public int update(final T dto) {
		final String sql = getGenerator().update(getTableName(),
				SQLValue.columnList(getTableName(), getWritableColumnNames()),
				SQLCondition.eq(SQLValue.tableColumn(getTableName(), this.pkColumn), SQLValue.INSERT_VALUE));
		if (log.isDebugEnabled())
			log.debug("executing query [" + sql + "]");
		return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<Integer>() {
			@Override
			public Integer perform(PreparedStatement statement) throws Exception {
				fillPreparedStatementFromDto(statement, dto);
				// The id is bound right after the n writable-column parameters; for example, with
				// writable columns name and email the id goes to position 3.
				setIdOnStatement(statement, getWritableColumnNames().length + 1, AbstrIdDAO.this.idGetter.invoke(dto));
				statement.execute();
				return statement.getUpdateCount();
			}
		});
	}

	/**
	 * Adds one batch entry per DTO using the same parameter layout as update and returns the
	 * per-row counts from executeBatch; an empty collection returns an empty array without
	 * touching the database.
	 */
	@Override
	public int[] updateBatch(final Collection<T> dtos) {
		if (dtos.size() == 0)
			return new int[0];

		final String sql = getGenerator().update(getTableName(),
				SQLValue.columnList(getTableName(), getWritableColumnNames()),
				SQLCondition.eq(SQLValue.tableColumn(getTableName(), this.pkColumn), SQLValue.INSERT_VALUE));
		if (log.isDebugEnabled())
			log.debug("executing query [" + sql + "]");
		return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<int[]>() {
			@Override
			public int[] perform(PreparedStatement statement) throws Exception {
				for (T dto : dtos) {
					fillPreparedStatementFromDto(statement, dto);
					setIdOnStatement(statement, getWritableColumnNames().length + 1, AbstrIdDAO.this.idGetter.invoke(dto));
					statement.addBatch();
				}
				return statement.executeBatch();
			}
		});
	}

	/**
	 * Looks up one row by key; the id is bound at position 1 because it is the only placeholder in
	 * the condition.
	 */
	@Override
	public T get(final Serializable id) {
		SQLCondition cond = SQLCondition.eq(SQLValue.tableColumn(getTableName(), this.pkColumn), SQLValue.INSERT_VALUE);
		return super.getUniqueWithCondition(cond, new StatementPreparer() {
			@Override
			public void fillInsertValues(PreparedStatement statement) throws SQLException {
				setIdOnStatement(statement, 1, id);
			}
		});
	}

	@Override
	public List<T> getBatch(Serializable... ids) {
		return getBatch(Arrays.asList(ids));
	}

	/**
	 * The ids are written into an IN list as literal SQL values instead of placeholders, so the
	 * statement preparer below binds nothing. An empty collection returns an empty list without a
	 * query.
	 */
	@Override
	public List<T> getBatch(Collection<? extends Serializable> ids) {
		if (ids.size() == 0)
			return new ArrayList<T>();
		SQLValue[] idValues = new SQLValue[ids.size()];
		int n = 0;
		for (Serializable id : ids) {
			idValues[n] = getSQLValueForId(id);
			++n;
		}
		SQLCondition condition = SQLCondition.in(SQLValue.tableColumn(getTableName(), this.pkColumn), SQLConstruct.commaParenthesis(idValues));
		return super.getListWithCondition(condition, new StatementPreparer() {
			@Override
			public void fillInsertValues(PreparedStatement statement) throws SQLException {
			}
		});
	}
	
	/**
	 * For BIGINT keys the id must be a Long, since it is cast directly; other Number types fail
	 * the cast. Otherwise its toString form is used.
	 */
	protected SQLValue getSQLValueForId(Serializable id) {
		if (sqlTypeOfId != Types.BIGINT) {
			return SQLValue.stringValue(id.toString());
		} else {
			Long idAsLong = (Long) id;
			return SQLValue.integerValue(idAsLong);
		}
	}

	/**
	 * Returns true whenever the statement executes without an exception, including when no row
	 * matched the id.
	 */
	@Override
	public boolean delete(final Serializable id) {
		final String sql = getGenerator().delete(getTableName(),
				SQLCondition.eq(SQLValue.tableColumn(getTableName(), this.pkColumn), SQLValue.INSERT_VALUE));
		if (log.isDebugEnabled())
			log.debug("executing query [" + sql + "]");
		return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<Boolean>() {
			@Override
			public Boolean perform(PreparedStatement statement) throws Exception {
				setIdOnStatement(statement, 1, id);
				statement.execute();
				return true;
			}
		});
	}
	

	/**
	 * Adds one batch entry per id and returns the per-statement counts from executeBatch; an empty
	 * collection returns an empty array without a query.
	 */
	@Override
	public int[] deleteBatch(Collection<? extends Serializable> ids) {
		if (ids.size() == 0) {
			return new int[0];
		}
		final String sql = getGenerator().delete(getTableName(),
				SQLCondition.eq(SQLValue.tableColumn(getTableName(), this.pkColumn), SQLValue.INSERT_VALUE));
		if (log.isDebugEnabled())
			log.debug("executing query [" + sql + "]");
		return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<int[]>() {
			@Override
			public int[] perform(PreparedStatement statement) throws Exception {
				for (Serializable id : ids) {
					setIdOnStatement(statement, 1, id);
					statement.addBatch();
				}
				return statement.executeBatch();
			}
		});
	}


	/**
	 * Repeats the key lookup with fresh random UUIDs, using one prepared statement, until a UUID
	 * matches no existing row, and returns that UUID.
	 */
	protected String generateUID() {
		final String sql = getGenerator().select(getTableName(),
				SQLValue.valueList(SQLValue.tableColumn(getTableName(), pkColumn)),
				SQLCondition.eq(SQLValue.tableColumn(getTableName(), pkColumn), SQLValue.INSERT_VALUE));
		if (log.isDebugEnabled())
			log.debug("executing query [" + sql + "]");
		return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<String>() {
			@Override
			public String perform(PreparedStatement statement) throws Exception {
				String uid = null;
				// Each iteration draws a new UUID; a found row closes its result set and the loop
				// continues, while an empty result ends it.
				while (true) {
					uid = UUID.randomUUID().toString();
					statement.setString(1, uid);
					ResultSet rs = statement.executeQuery();
					if (rs.next())
						rs.close();
					else
						return uid;
				}
			}
		});
	}

	public String getPkColumn() {
		return pkColumn;
	}

	public Class<T> getEntityClass() {
		return clazz;
	}

	public IdGenerator getIdGenerator() {
		return idGenerator;
	}

	/**
	 * For String ids the generator is stored but never consulted, because save and saveBatch
	 * return from the UUID branch first; the warning records that.
	 */
	public void setIdGenerator(IdGenerator idGenerator) {
		this.idGenerator = idGenerator;
		if (idGenerator != null && this.sqlTypeOfId != Types.BIGINT) {
			log.warn("The provided ID generator will be ignored for IDs of type String, UUID-generation will be used instead.");
		}
	}

	/**
	 * Set this before saving when callers assign ids themselves, so that no generated value
	 * overwrites them.
	 */
	public void setIdProvided(boolean idProvided) {
		this.idProvided = idProvided;
	}
}
