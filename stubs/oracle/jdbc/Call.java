/*
 * Stand-in for the repository database's JDBC driver (not available here): the callable statement
 * of a repository procedure that the stand-in does in Java (see Session). It keeps the IN values
 * and the registered OUT parameters, runs the procedure on execute and answers its OUT values.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class Call implements InvocationHandler
{
  final OracleCallableStatement m_proxy;
  private final Session m_session;
  private final String m_proc;
  /** Number of parameter markers in the SQL text. */
  private final int m_count;
  private final Map<Integer, Object> m_in = new HashMap<>();
  private final Set<Integer> m_outParams = new HashSet<>();
  private final Map<Integer, Object> m_out = new HashMap<>();
  private boolean m_closed;

  Call(Session session, String proc, String sql)
  {
    m_session = session;
    m_proc = proc;
    m_count = (int) sql.chars().filter(c -> c == '?').count();
    m_proxy = (OracleCallableStatement) Proxy.newProxyInstance(OracleCallableStatement.class.getClassLoader(),
        new Class<?>[] {OracleCallableStatement.class}, this);
  }

  public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
  {
    String n = m.getName();
    int argc = a == null ? 0 : a.length;
    boolean indexed = argc > 0 && a[0] instanceof Integer;
    if (n.equals("close"))
    {
      closeCursors();
      m_closed = true;
      return null;
    }
    if (n.equals("equals"))
      return proxy == a[0];
    if (n.equals("hashCode"))
      return System.identityHashCode(proxy);
    if (n.equals("toString"))
      return "OracleCallableStatement " + m_proc;
    if (m_closed)
      throw Session.error(17009, "Closed Statement");
    if (n.equals("clearParameters"))
      m_in.clear();
    else if (n.equals("registerOutParameter") && indexed)
      m_outParams.add((Integer) a[0]);
    else if (n.startsWith("set") && indexed && argc >= 2)
      m_in.put((Integer) a[0], n.equals("setNull") ? null : a[1]);
    else if (argc == 0 && n.equals("execute"))
    {
      execute();
      return Boolean.FALSE;
    }
    else if (n.startsWith("get") && indexed && argc == 1)
    {
      Object v = m_out.get(a[0]);
      // A value whose class does not match the getter's return type gives ORA-17004 here, so
      // getString on a numeric OUT value fails, while the Oracle driver converts it.
      if (v != null && !m.getReturnType().isInstance(v))
        throw Session.error(17004, "Invalid column type");
      return v;
    }
    else
      throw new SQLFeatureNotSupportedException(n);
    return null;
  }

  private void execute() throws SQLException
  {
    closeCursors();
    m_out.clear();
    if (m_count != Session.PROCEDURES.get(m_proc))
      throw Session.error(6550, "PLS-00306: wrong number or types of arguments in call to '" + m_proc + "'");
    for (int i = 1; i <= m_count; i++)
      if (!m_in.containsKey(i) && !m_outParams.contains(i))
        throw Session.error(17041, "Missing IN or OUT parameter at index:: " + i);
    m_session.run(m_proc, m_in, m_out);
  }

  private void closeCursors() throws SQLException
  {
    for (Object v : m_out.values())
      if (v instanceof ResultSet)
        ((ResultSet) v).close();
  }
}
