package org.evdevia.util.sql;

/**
 * The database products whose SQL differs where this library writes SQL.
 */
public enum SQLDialect {
	DERBY, POSTGRES, MYSQL, ORACLE, HSQL, H2, SQL_SERVER
}
