/*
 * Reads and writes registration password rows and agent keys in the repository through EM_SEC
 * stored procedures. Each call gets its own connection, either from the connection service or
 * opened from connect details with the emkey set, and always closes it. Write methods commit,
 * since connections come with auto-commit off. Reads return rows as lists. Some failures are
 * reported as return values and others as exceptions.
 */
package oracle.sysman.eml.sec.rep;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.util.jdbc.ConnectionHelper;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

/**
 * Repository side of the registration passwords and agent keys. A registration password row is
 * [index, MD5 password, description, type, java.sql.Date expiry or null].
 */
public class SecRepOperation implements SecConstants {

	public static final Category m_log = Category.getInstance("sec.SecRepOperation");

	/**
	 * A private connection of the connection service, or one opened on connectStr with the emkey
	 * set when given. Auto-commit is off: writes commit.
	 */
	private Connection getConnection(boolean useConnSrv, String connectStr, String user, String pwd,
			ConnectionService connSrv, String emKey) throws Exception {
		// The service's connection skips the auto-commit and emKey steps taken below.
		if (useConnSrv)
			return connSrv.getPrivateConnection();
		Connection conn = ConnectionHelper.getConnection(connectStr, user, pwd);
		try {
			conn.setAutoCommit(false);
			if (emKey != null)
				ConfigManager.setEmKeyInConnection(conn, emKey);
		} catch (Exception e) {
			// Closing on failure keeps a half-set-up connection from being left open.
			JDBCUtil.close(conn);
			throw e;
		}
		return conn;
	}

	/** Adds (or replaces) the row of ipwInfo {index, md5, desc, type}; true when committed. */
	public boolean ipwWrite(String connectStr, String user, String pwd, String[] ipwInfo, Date expiry,
			String emKey) throws Exception {
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			conn = getConnection(false, connectStr, user, pwd, null, emKey);
			stmt = conn.prepareCall("BEGIN EM_SEC.ADD_IPW(?,?,?,?,?); END;");
			// ipwInfo needs at least four entries, in the order index, md5, desc, type.
			for (int i = 0; i < 4; i++)
				stmt.setString(i + 1, ipwInfo[i]);
			stmt.setDate(5, expiry);
			stmt.execute();
			// The commit is required, since auto-commit is off.
			conn.commit();
		} finally {
			JDBCUtil.close(conn, stmt);
		}
		// Failures throw, so the method never returns false.
		return true;
	}

	public boolean isIpwInstalled(boolean useConnSrv, String connectStr, String user, String pwd,
			ConnectionService connSrv, String emKey) throws Exception {
		// All rows are fetched just to test whether any exist.
		return getIpwRows(useConnSrv, connectStr, user, pwd, connSrv, emKey).size() > 0;
	}

	public ArrayList getIpwRows(boolean useConnSrv, String connectStr, String user, String pwd,
			ConnectionService connSrv, String emKey) throws Exception {
		ArrayList rows = new ArrayList();
		Connection conn = null;
		OracleCallableStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection(useConnSrv, connectStr, user, pwd, connSrv, emKey);
			stmt = (OracleCallableStatement) conn.prepareCall("BEGIN EM_SEC.GET_IPW_INFO(?); END;");
			// The procedure returns its rows as a ref cursor in its only parameter.
			stmt.registerOutParameter(1, OracleTypes.CURSOR);
			stmt.execute();
			rs = stmt.getCursor(1);
			while (rs.next()) {
				ArrayList row = new ArrayList();
				// Columns 1 to 4 are read as strings and column 5 as a date, matching the row
				// layout.
				for (int i = 1; i <= 4; i++)
					row.add(rs.getString(i));
				row.add(rs.getDate(5));
				rows.add(row);
			}
		} finally {
			JDBCUtil.close(conn, stmt, rs);
		}
		return rows;
	}

	/** Deletes the row of index; false when that failed. */
	public boolean removeIpwRow(String index, boolean useConnSrv, String connectStr, String user, String pwd,
			ConnectionService connSrv, String emKey) {
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			conn = getConnection(useConnSrv, connectStr, user, pwd, connSrv, emKey);
			stmt = conn.prepareCall("BEGIN EM_SEC.REMOVE_IPW(?); END;");
			stmt.setString(1, index);
			stmt.execute();
			conn.commit();
			return true;
		} catch (Exception e) {
			m_log.error("removeIpwRow: " + e);
			return false;
		} finally {
			JDBCUtil.close(conn, stmt);
		}
	}

	/** 0 when the repository accepts the credentials, else 2. */
	public int checkSysmanPwd(String connectStr, String user, String pwd) {
		Connection conn = null;
		try {
			// Opening a connection is the whole test. Any SQLException, even an unreachable
			// repository, gives 2.
			conn = ConnectionHelper.getConnection(connectStr, user, pwd);
			return 0;
		} catch (SQLException e) {
			m_log.info("checkSysmanPwd: " + e.getMessage());
			return 2;
		} finally {
			JDBCUtil.close(conn);
		}
	}

	/** "OK" when the agent's key is stored, else "Repository Storage Error: " and the reason. */
	public String storeAgentKey(String host, String port, String key, ConnectionService connSrv) {
		Connection conn = null;
		try {
			conn = connSrv.getPrivateConnection();
			AgentKeyUtil.storeInRepository(conn, host, port, key);
			// The commit makes the stored key permanent before the connection is closed.
			conn.commit();
			return "OK";
		} catch (Exception e) {
			m_log.error("storeAgentKey: " + e);
			// Any failure becomes the error text instead of an exception.
			return "Repository Storage Error: " + e.getMessage();
		} finally {
			JDBCUtil.close(conn);
		}
	}
}
