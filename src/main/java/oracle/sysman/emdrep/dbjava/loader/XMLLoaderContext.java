/*
 * Wraps a loader's connection and caches one callable statement per exact SQL text, so repeated
 * calls reuse a prepared statement.
 */
package oracle.sysman.emdrep.dbjava.loader;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.jdbc.OracleCallableStatement;

/**
 * A loader's repository context: its connection and the callable statements prepared on it, one
 * per SQL, reused. The caller that opened the connection closes it, which closes the statements.
 * LoadCoordinator.logPerformance does not commit: give it a connection in auto-commit (the JDBC
 * default) or commit after it.
 */
public class XMLLoaderContext
{
  private Connection m_conn;
  private HashMap m_stmts = new HashMap();  // SQL -> OracleCallableStatement

  public XMLLoaderContext(Connection conn)
  {
    m_conn = conn;
  }

  public Connection getConnection()
  {
    return m_conn;
  }

  /**
   * The lock stops two threads from preparing the same SQL twice. A statement is shared by every
   * caller of that SQL.
   */
  public synchronized OracleCallableStatement getCallableStatement(String sql)
    throws SQLException
  {
    OracleCallableStatement stmt = (OracleCallableStatement) m_stmts.get(sql);
    if (stmt == null)
    {
      stmt = (OracleCallableStatement) m_conn.prepareCall(sql);
      m_stmts.put(sql, stmt);
    }
    return stmt;
  }
}
