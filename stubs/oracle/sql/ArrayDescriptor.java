/*
 * Stand-in for the repository database's JDBC driver (not available here): the descriptor of a
 * collection type of the database. The stand-in's procedures take any collection, so the type
 * name is not kept.
 */
package oracle.sql;

import java.sql.Connection;

public class ArrayDescriptor
{
  public static ArrayDescriptor createDescriptor(String typeName, Connection conn)
  {
    // This never looks up typeName, unlike the driver, which fails on unknown types.
    return new ArrayDescriptor();
  }
}
