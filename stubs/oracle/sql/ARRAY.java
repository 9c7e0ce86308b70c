/*
 * Stand-in for the repository database's JDBC driver (not available here): a collection value of
 * a database collection type, passed as IN parameter of a procedure.
 */
package oracle.sql;

import java.sql.Connection;

public class ARRAY
{
  private final Object[] m_elements;

  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object[] elements)
  {
    // The descriptor and connection are ignored here, unlike the driver, which converts elements
    // by them.
    m_elements = elements.clone();
  }

  /** The elements, an Object[]. */
  public Object getArray()
  {
    return m_elements.clone();
  }
}
