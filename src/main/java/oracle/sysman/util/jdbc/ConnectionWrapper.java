/*
 * Turns a JDBC Connection into an EMConnection with a dynamic proxy. The proxy forwards every call
 * to the real connection except setE2EMetrics, which it handles itself. A static ordered map holds
 * the NLS session parameters that ConnectionFactory applies to each new connection before wrapping
 * it. Metrics persist per connection, so a later call can change only some of them.
 */
package oracle.sysman.util.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Makes a repository connection an EMConnection, and keeps the session parameters that every
 * new connection sets.
 * The end-to-end metrics of a connection are sent to the database as its client info
 * "ApplicationName", "module:action".
 */
public class ConnectionWrapper implements InvocationHandler
{
  /**
   * Insertion order decides the order in which parameters are set. A name that is added again
   * keeps its place but takes the new value.
   */
  private static final Map s_sessionParams = new LinkedHashMap();

  private final Connection m_conn;

  private final String[] m_metrics = new String[4];

  private ConnectionWrapper(Connection conn)
  {
    m_conn = conn;
  }

  /**
   * Remembers a session parameter (such as NLS_NUMERIC_CHARACTERS) for every later connection.
   */
  public static void addSessionParameter(String name, String value)
  {
    synchronized (s_sessionParams)
    {
      s_sessionParams.put(name, value);
    }
  }

  static void setSessionParameters(Connection conn) throws SQLException
  {
    Map params;
    synchronized (s_sessionParams)
    {
      // Copying under the lock lets the database calls below run without holding it.
      params = new LinkedHashMap(s_sessionParams);
    }
    for (Iterator it = params.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry param = (Map.Entry)it.next();
      // Each parameter is passed to DBMS_SESSION.SET_NLS as bind values. The first failure stops
      // the loop and propagates, and parameters already set stay set.
      CallableStatement stmt = conn.prepareCall("BEGIN DBMS_SESSION.SET_NLS(?, ?); END;");
      try
      {
        stmt.setString(1, (String)param.getKey());
        stmt.setString(2, (String)param.getValue());
        stmt.execute();
      }
      finally
      {
        stmt.close();
      }
    }
  }

  static EMConnection wrap(Connection conn)
  {
    return (EMConnection)Proxy.newProxyInstance(EMConnection.class.getClassLoader(),
        new Class[] {EMConnection.class}, new ConnectionWrapper(conn));
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    if (method.getName().equals("setE2EMetrics"))
    {
      setE2EMetrics((String[])args[0]);
      return null;
    }
    try
    {
      return method.invoke(m_conn, args);
    }
    catch (InvocationTargetException e)
    {
      // Rethrowing the cause gives the caller the connection's own exception, such as
      // SQLException, instead of a reflection wrapper.
      throw e.getCause();
    }
  }

  private synchronized void setE2EMetrics(String[] metrics)
  {
    for (int i = 0; i < m_metrics.length; i++)
    {
      // A slot holding E2E_METRIC_NOCHANGE keeps its stored value; any other value, null included,
      // replaces it. The array needs at least four entries.
      if (!EMConnection.E2E_METRIC_NOCHANGE.equals(metrics[i]))
        m_metrics[i] = metrics[i];
    }
    // Only module and action are sent, and an unset value becomes empty. For example, module pool
    // and action oms give pool:oms.
    String name = (m_metrics[1] == null ? "" : m_metrics[1]) + ":" +
                  (m_metrics[2] == null ? "" : m_metrics[2]);
    try
    {
      m_conn.setClientInfo("ApplicationName", name);
    }
    catch (SQLException e)
    {
      // A refused client info is only logged, so tagging never fails the caller.
      s_log.warn("Can't set the end-to-end metrics " + name + ": " + e.getMessage());
    }
  }

  private static final Category s_log = Category.getInstance(ConnectionWrapper.class);
}
