/*
 * Binds a fresh H2 in-memory connection under KEY before each test, then unbinds and closes it
 * afterwards, so the DAO finds a connection on the test thread. The test queries a missing table
 * and expects the SQLException to arrive as the cause of a DAOException.
 */
package org.evdevia.util.aop.jdbc;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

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
        ThreadLocalManager.bindResource(KEY, connection);
        dao.setThreadLocalKey(KEY);
    }

    @AfterEach
    void unbind() throws SQLException {
        ThreadLocalManager.unbindResource(KEY);
        connection.close();
    }

    @Test
    void sqlFailuresBecomeDAOExceptions() {
        // The missing table can fail at prepare or at executeQuery, and perform wraps both cases
        // the same way.
        final DAOException failed = assertThrows(DAOException.class,
                () -> dao.performWithPreparedStatement("SELECT * FROM missing", ps -> ps.executeQuery()));
        assertInstanceOf(SQLException.class, failed.getCause());
    }
}
