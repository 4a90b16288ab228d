/*
 * Hands out Long ids from blocks reserved in a one-row database table, so several instances can
 * issue ids without clashing. generateNext draws ids from an in-memory State and, once its lo
 * offset reaches zero, runs withTransaction to raise the stored hi and start a fresh block.
 * Subclasses choose the initial hi, the hi step and how hi maps to an id base. With a lo column
 * set, initialize resumes a partly used block that destroy stored. Each transaction works on a
 * copy of State, which replaces the field only after the work succeeds.
 */
package org.evdevia.util.sql.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Savepoint;
import java.sql.Statement;

import javax.sql.DataSource;

import org.evdevia.util.aop.DAOException;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.sql.SQLDialectFactory;
import org.evdevia.util.sql.helper.JDBCHelper;
import org.evdevia.util.sql.helper.JDBCTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHiLoIdGenerator implements IdGenerator {
    /**
     * Every subclass logs under the HiLoIdGenerator category, because the logger is keyed by that
     * class.
     */
    private static final Logger log = LoggerFactory.getLogger(HiLoIdGenerator.class);

    public static final String DEFAULT_ID_TABLE_NAME = "ID_GENERATOR";
    public static final String DEFAULT_NEXT_ID_COL_NAME = "NEXT_ID";

    private String idTableName;

    private String nextIdColumnName;

    /**
     * Optional column holding an unused lo remainder; while it is null, blocks are never resumed
     * across restarts and destroy does nothing.
     */
    private String loIdColumnName;

    /**
     * Ids per block, 100 unless set; read on each block reservation and when a stored lo value is
     * checked for validity.
     */
    private long blockSize;

    private DataSource dataSource;
    
    /**
     * Key used to look up a thread-bound Connection for joined transactions; null disables joining
     * entirely.
     */
    private String threadLocalKey;

    /**
     * hiValue is the block's hi as read from the table, null until first read; loValue is a
     * negative offset that counts up, and the block is used up once it reaches 0.
     */
    private final class State {
        private Long hiValue;
        private long loValue;
        
        public State(Long hiValue, long loValue) {
			super();
			this.hiValue = hiValue;
			this.loValue = loValue;
		}
                
        /**
         * Gives each transaction attempt a scratch state, so changes from a rolled-back attempt
         * never reach the live field.
         */
        public State copy() {
            return new State(hiValue, loValue);
        }
    }
    
    @FunctionalInterface
    private static interface TransactionFn {
        void accept(State state, Statement t) throws SQLException;
    }
    
    /**
     * A null hi makes the first generateNext reserve a block.
     */
    private State state = new State(null, 0);

    /**
     * Hi value inserted by initialize when the table has no row.
     */
    protected abstract Long getInitialHiValue();

    /**
     * Amount added to the stored hi for each new block.
     */
    protected abstract Long getHiStepSize();

    /**
     * Offset that generated ids are built on: each id is this base plus the current lo.
     */
    protected abstract Long getBaseId();

    /**
     * Walks the cause chain, so a serialization failure wrapped in other exceptions still triggers
     * a retry.
     */
    private boolean isRetryable(Throwable e) {
        if (e == null)
            return false;
        
        if (e instanceof SQLException) {
            SQLException sqlE = (SQLException) e;
            // SQLState 40001 is the standard serialization-failure class.
            if ("40001".equals(sqlE.getSQLState()))
                return true;

            if (sqlE.getErrorCode() == 8177)
                return true;
        }
        
        return isRetryable(e.getCause());
    }
    
    /**
     * Decides whether a joined connection can lock the id table with select for update; any
     * dialect not listed yields false.
     */
    public boolean supportSelectForUpdate(Connection conn) throws SQLException {
        switch (SQLDialectFactory.getSQLDialect(conn)) {
            case DERBY:
            case POSTGRES:
            case MYSQL:
            case ORACLE:
                return true;
            case HSQL:
            case H2:
            case SQL_SERVER:
                return false;
        }
        return false;
    }
    
    /**
     * If join is set and a thread-bound connection exists and is serializable or can lock rows, the
     * work joins its transaction under a savepoint and is not retried. Otherwise a fresh serializable
     * transaction is opened and rerun on serialization failures, with no retry limit. A block, the
     * first one included, is never reserved in a joined transaction: a rollback there would hand it
     * out again.
     */
    private void withTransaction(boolean join, TransactionFn fn) throws SQLException {
        
        // Joining happens only when asked and a key is configured; otherwise the null connection
        // selects a fresh transaction.
        Connection existingConnection = join && threadLocalKey != null ? (Connection)ThreadLocalManager.getBoundResource(threadLocalKey) : null;
        boolean useSavepoint = existingConnection != null && (existingConnection.getTransactionIsolation() == Connection.TRANSACTION_SERIALIZABLE || supportSelectForUpdate(existingConnection)); 

        if (!useSavepoint) {
            while (true) {
                // A new copy on each pass discards whatever the failed attempt wrote into the
                // previous copy.
                State newState = state.copy();
                try {
                    try (
                        JDBCTransaction txn = openSerializableTransaction();
                        Statement statement = txn.getConnection().createStatement();
                    ) {
                        fn.accept(newState, statement);
                        txn.commit();
                    }
                    // The live state changes only after the commit succeeds.
                    state = newState;
                    break;
                } catch (Exception e) {
                    // Only serialization conflicts loop; any other failure propagates and ends the
                    // loop.
                    if (isRetryable(e))
                        continue;
                    throw e;
                }
            }
        } else {
            // The savepoint confines a failure to this work, leaving the caller's earlier
            // statements in its transaction intact.
            Savepoint savepoint = existingConnection.setSavepoint();
            boolean successful = false;
            State newState = state.copy();
            try {
                try (Statement statement = existingConnection.createStatement()) {
                    // Locks the row before reading it, so concurrent instances cannot read the
                    // same hi.
                    lockRows(statement);
                    
                    fn.accept(newState, statement);
                }
                successful = true;
            } finally {
                if (successful) {
                    try {
                        existingConnection.releaseSavepoint(savepoint);
                    } catch (SQLFeatureNotSupportedException e) {
                        // Ignore exception, releasing savepoints is not supported by every driver.
                    }
                } else {
                    existingConnection.rollback(savepoint);
                }
            }
            // Joined work updates the in-memory state as soon as it finishes, before the caller's
            // transaction commits.
            state = newState;
        }
    }

    /**
     * The lo column stays null, so resumable blocks are off until setLoIdColumnName is called.
     */
    public AbstractHiLoIdGenerator() {
        idTableName = DEFAULT_ID_TABLE_NAME;
        nextIdColumnName = DEFAULT_NEXT_ID_COL_NAME;
        blockSize = 100;
    }

    protected JDBCTransaction openSerializableTransaction() throws SQLException {
        return new JDBCTransaction(dataSource, Connection.TRANSACTION_SERIALIZABLE);
    }
    
    /**
     * Serializable isolation already guards the reads; otherwise every row of the id table is
     * locked until the transaction ends.
     */
    private void lockRows(Statement statement) throws SQLException {
        if (statement.getConnection().getTransactionIsolation() == Connection.TRANSACTION_SERIALIZABLE)
            return;
        assert supportSelectForUpdate(statement.getConnection());
        statement.executeQuery("select * from " + idTableName + " for update");
    }

    /**
     * Reads the single stored hi; two or more rows raise DAOException, and no row leaves hiValue
     * null, which callers treat as an empty table.
     */
    protected void fetchNextId(State state, Statement statement) throws SQLException {
        ResultSet rs = statement.executeQuery(
                "select " + nextIdColumnName + " from " + idTableName);
        Long nextId = null;
        try {
            while (rs.next()) {
                if (nextId != null)
                    throw new DAOException("Id table [" + idTableName + "] contains multiple rows.");
                nextId = JDBCHelper.getLong(rs, 1);
            }
        } finally {
            rs.close();
        }
        state.hiValue = nextId;
    }

    /**
     * Reads hi and lo together. With blockSize 100, a stored lo of -40 resumes that block with 40
     * ids left and resets the stored lo to 0, so no other instance resumes it too; a stored 5 or
     * -100 is discarded and lo becomes 0, so the first generateNext reserves a new block.
     */
    protected void fetchInitialHiLoId(State state, Statement statement) throws SQLException {
        ResultSet rs = statement.executeQuery(
            "select " + nextIdColumnName + "," + loIdColumnName + " from " + idTableName);
        Long nextId = null;
        try {
            while (rs.next()) {
                if (nextId != null)
                    throw new DAOException("Id table [" + idTableName + "] contains multiple rows.");
                nextId = JDBCHelper.getLong(rs, 1);
                state.loValue = rs.getLong(2);
            }
        } finally {
            rs.close();
        }
        if (state.loValue > -blockSize && state.loValue <= 0) {
            // Valid lo value: take it over and reset the stored value to zero
            if (state.loValue != 0) {
                log.warn("Table [{}] contains valid lo value [{}], resetting table lo value to zero.", idTableName, state.loValue);
                statement.executeUpdate("update " + idTableName + " set " + loIdColumnName + " = 0");
            }
        } else {
            // Invalid lo value: discard it and start a new block
            log.warn("Table [{}] contains invalid lo value [{}], ignoring this value and starting a new block.", idTableName, state.loValue);
            state.loValue = 0;
        }
        state.hiValue = nextId;
    }

    /**
     * Raises the stored hi by the step and, with a lo column, zeroes the stored lo, so a remainder
     * saved against the old hi is not resumed later.
     */
    protected void incrementHiValue(Statement statement) throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("update ");
        sb.append(idTableName);
        sb.append(" set ");
        sb.append(nextIdColumnName);
        sb.append("=");
        sb.append(nextIdColumnName);
        sb.append("+");
        sb.append(getHiStepSize());
        if (loIdColumnName != null) {
            sb.append(", ");
            sb.append(loIdColumnName);
            sb.append("=0");
        }
        statement.executeUpdate(sb.toString());
    }

    /**
     * Reads the existing row, or inserts one when the table is empty; runs in a fresh transaction,
     * never a joined one.
     */
    public void initialize() throws SQLException {
        withTransaction(false, (state, statement) -> {
            if (loIdColumnName == null) {
                fetchNextId(state, statement);
                state.loValue = 0;
            } else {
                fetchInitialHiLoId(state, statement);
            }
            if (state.hiValue == null) {
                state.hiValue = getInitialHiValue();
                // In lo mode an empty table lets this instance use the first block directly; for
                // HiLoIdGenerator with blockSize 100, hi is 100 and lo -99, giving ids 1 to 99.
                state.loValue = (loIdColumnName == null ? 0 : 1 - blockSize);
                log.info("Id table [{}] contains no rows, inserting initial value [{}].", idTableName, state.hiValue);
                StringBuffer sb = new StringBuffer();
                sb.append("insert into ");
                sb.append(idTableName);
                sb.append(" (");
                sb.append(nextIdColumnName);
                if (loIdColumnName != null) {
                    sb.append(",");
                    sb.append(loIdColumnName);
                }
                sb.append(") values (");
                sb.append(state.hiValue);
                // The stored lo is 0: the first block is this instance's, not a remainder to resume.
                if (loIdColumnName != null) {
                    sb.append(",");
                    sb.append(0);
                }
                sb.append(")");
                statement.executeUpdate(sb.toString());
            }
        });
        if (log.isDebugEnabled())
            log.debug("Last known high value was [{}].", state.hiValue);
    }

    /**
     * Stores the lo remainder of a partly used block so a later initialize can resume it, for
     * example -70 after 30 of 100 ids were issued.
     */
    public void destroy() throws SQLException {
        if (loIdColumnName == null) {
            log.info("No low table column set, HiLo ID Generator destroy() method will do nothing.");
            return;
        }
        if (state.hiValue == null || state.loValue >= 0) {
            log.info("ID Generator did not generate an incomplete hi block, stopping ID generator now.");
            return;
        }
        withTransaction(true, (state, statement) -> {
            // The hi condition makes the update match no row once another instance has moved the
            // stored hi on.
            final int n = statement.executeUpdate("update " + idTableName + " set " + loIdColumnName + "=" + state.loValue + " where " + nextIdColumnName + "=" + state.hiValue);
            if (n == 0) {
                log.info("ID Generator generated an incomplete hi block for [hi={},lo={}], but another instance has taken yet-another hi block.", 
                        state.hiValue, state.loValue);
            } else {
                log.info("ID Generator generated an incomplete hi block for [hi={},lo={}], persisting lo value for future use.", 
                        state.hiValue, state.loValue);
            }
        });
    }

    /**
     * Synchronized so that concurrent callers on one instance share its State. With
     * HiLoIdGenerator and blockSize 100, the stored hi goes from 100 to 200 and lo to -100, giving
     * ids 200-100=100 through 199.
     */
    @Override
    public synchronized Long generateNext() {
        if (state.hiValue == null || state.loValue >= 0) {
            if (log.isDebugEnabled())
                log.debug("Generating new high value as successor to [{}].", state.hiValue);

            try {
                withTransaction(false, (state, statement) -> {
                    incrementHiValue(statement);

                    fetchNextId(state, statement);
                    // An empty table leaves hi null after the read, so the error is raised inside
                    // the transaction and nothing is committed.
                    if (state.hiValue == null)
                        throw new DAOException("Id table [" + idTableName + "] contains no rows, did you call initialize()?");

                    if (log.isDebugEnabled())
                        log.debug("New high value is [{}].", state.hiValue);
                    
                    state.loValue = -blockSize;
                }); 
            } catch (SQLException e) {
                // SQL failures are wrapped in DAOException, because generateNext declares no
                // checked exceptions.
                throw new DAOException("Error generating new High value", e);
            }
        }
        // Post-increment: the id uses the current lo, then the offset advances toward 0.
        Long ret = getBaseId() + (state.loValue++);
        if (log.isDebugEnabled())
            log.debug("Generated new ID [{}].", ret);
        return ret;
    }

    /**
     * Returns the in-memory hi, null before the first read; subclasses build the id base from it.
     */
    public Long getHiValue() {
        return state.hiValue;
    }

    public String getIdTableName() {
        return idTableName;
    }

    public void setIdTableName(String idTableName) {
        this.idTableName = idTableName;
    }

    public String getNextIdColumnName() {
        return nextIdColumnName;
    }

    public void setNextIdColumnName(String nextIdColumnName) {
        this.nextIdColumnName = nextIdColumnName;
    }

    public String getLoIdColumnName() {
        return loIdColumnName;
    }

    public void setLoIdColumnName(String loIdColumnName) {
        this.loIdColumnName = loIdColumnName;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(long blockSize) {
        this.blockSize = blockSize;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String getThreadLocalKey() {
        return threadLocalKey;
    }

    public void setThreadLocalKey(String threadLocalKey) {
        this.threadLocalKey = threadLocalKey;
    }

}
