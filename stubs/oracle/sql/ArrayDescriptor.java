/*
 * Stand-in for the repository database's JDBC driver (not available here): the descriptor of a
 * collection type of the database, by name.
 */
package oracle.sql;

import java.sql.Connection;

public class ArrayDescriptor
{
  private final String m_name;

  private ArrayDescriptor(String name)
  {
    m_name = name;
  }

  public static ArrayDescriptor createDescriptor(String typeName, Connection conn)
  {
    return new ArrayDescriptor(typeName);
  }

  public String getName()
  {
    return m_name;
  }
}
