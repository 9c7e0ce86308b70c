/*
 * Stand-in for the repository database's JDBC driver (not available here): the connection type
 * that the project casts its repository connections to.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
  public void setDefaultRowPrefetch(int rows) throws SQLException;
}
