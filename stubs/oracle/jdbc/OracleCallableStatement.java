/*
 * Stand-in for the repository database's JDBC driver (not available here): a callable statement
 * with the driver's cursor, RAW and ARRAY accessors.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.RAW;

public interface OracleCallableStatement extends CallableStatement
{
  public ResultSet getCursor(int parameterIndex) throws SQLException;

  public RAW getRAW(int parameterIndex) throws SQLException;

  public void setARRAY(int parameterIndex, ARRAY array) throws SQLException;
}
