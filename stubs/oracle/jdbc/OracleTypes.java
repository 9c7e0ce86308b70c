/*
 * Stand-in for the repository database's JDBC driver (not available here): its extra SQL types.
 */
package oracle.jdbc;

public class OracleTypes
{
  /** An OUT parameter that returns a result set. */
  public static final int CURSOR = -10;
}
