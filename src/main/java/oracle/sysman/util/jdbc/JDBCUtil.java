/*
 * Close and rollback helpers that accept null and swallow failures, logging them only at debug
 * level. Used in finally blocks, they cannot replace the exception already in flight.
 */
package oracle.sysman.util.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Category;

/** Null-safe closing that never throws, for finally blocks. */
public class JDBCUtil {

	private static final Category m_log = Category.getInstance("util.JDBCUtil");

	private static void closeQuietly(AutoCloseable res) {
		if (res != null) {
			try {
				res.close();
			} catch (Exception e) {
				m_log.debug("close failed: " + e);
			}
		}
	}

	public static void close(Connection conn) {
		closeQuietly(conn);
	}

	public static void close(Statement stmt) {
		closeQuietly(stmt);
	}

	public static void close(ResultSet rs) {
		closeQuietly(rs);
	}

	public static void close(Connection conn, Statement stmt) {
		close(stmt);
		close(conn);
	}

	public static void close(Statement stmt, ResultSet rs) {
		close(rs);
		close(stmt);
	}

	/**
	 * Resources close in reverse order of creation: result set, then statement, then connection. A
	 * failing close does not stop the rest.
	 */
	public static void close(Connection conn, Statement stmt, ResultSet rs) {
		close(rs);
		close(stmt);
		close(conn);
	}

	public static void forceTransactionRollback(Connection conn) {
		if (conn != null) {
			try {
				conn.rollback();
			} catch (SQLException e) {
				m_log.debug("rollback failed: " + e);
			}
		}
	}
}
