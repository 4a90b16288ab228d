package org.evdevia.util.aop.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

import org.evdevia.util.aop.DAOException;
import org.evdevia.util.aop.ThreadLocalManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JdbcDAOSupportTest {
    private static final String KEY = "test-connection";
    private Connection connection;
    private final JdbcDAOSupport dao = new JdbcDAOSupport();

    @BeforeEach
    void bind() throws SQLException {
        connection = DriverManager.getConnection("jdbc:h2:mem:aop");
        connection.createStatement().execute("CREATE TABLE item (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))");
        ThreadLocalManager.bindResource(KEY, connection);
        dao.setThreadLocalKey(KEY);
    }

    @AfterEach
    void unbind() throws SQLException {
        ThreadLocalManager.unbindResource(KEY);
        connection.close();
    }

    @Test
    void insertsQueriesAndReturnsGeneratedKeys() {
        final AtomicReference<PreparedStatement> used = new AtomicReference<>();
        final long id = dao.performWithPreparedStatement("INSERT INTO item (name) VALUES (?)", new String[] { "ID" },
                ps -> {
                    used.set(ps);
                    ps.setString(1, "a");
                    ps.executeUpdate();
                    final ResultSet rs = ps.getGeneratedKeys();
                    rs.next();
                    return rs.getLong(1);
                });
        assertEquals(1L, id);
        assertTrue(isClosed(used.get()));
        dao.performWithPreparedStatement("INSERT INTO item (name) VALUES ('b')", ps -> ps.executeUpdate());
        final String last = dao.performWithPreparedStatement("SELECT name FROM item ORDER BY id",
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, ps -> {
                    final ResultSet rs = ps.executeQuery();
                    rs.last();
                    return rs.getString(1);
                });
        assertEquals("b", last);
    }

    private static boolean isClosed(PreparedStatement ps) {
        try {
            return ps.isClosed();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void failuresBecomeDAOExceptions() {
        final DAOException failed = assertThrows(DAOException.class,
                () -> dao.performWithPreparedStatement("SELECT * FROM missing", ps -> ps.executeQuery()));
        assertInstanceOf(SQLException.class, failed.getCause());
        final DAOException own = new DAOException("own");
        assertEquals(own, assertThrows(DAOException.class,
                () -> dao.performWithPreparedStatement("SELECT 1", ps -> { throw own; })));
        final JdbcDAOSupport unbound = new JdbcDAOSupport();
        unbound.setThreadLocalKey("nothing-bound");
        assertThrows(DAOException.class, () -> unbound.performWithPreparedStatement("SELECT 1", ps -> 1));
    }
}
