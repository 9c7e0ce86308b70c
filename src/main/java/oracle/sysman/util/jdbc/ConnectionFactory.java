/*
 * Opens Oracle JDBC connections through DriverManager and hands them out as EMConnection proxies.
 * Each call assembles the connection properties and prefixes the service with a thin or OCI URL.
 * It then applies ConnectionWrapper's session parameters to the raw connection, wraps it, and
 * finally tells the optional listener, which may tag it with end-to-end metrics.
 */
package oracle.sysman.util.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens repository connections: "jdbc:oracle:thin:@" (or "jdbc:oracle:oci:@" for thick JDBC)
 * followed by the service, a connect descriptor or "host:port:sid". Each connection gets the
 * session parameters of ConnectionWrapper, becomes an EMConnection and is shown to the listener.
 */
public class ConnectionFactory
{
  static
  {
    try
    {
      // registers the driver with DriverManager also where its service file is not seen
      Class.forName("oracle.jdbc.OracleDriver");
    }
    catch (ClassNotFoundException e)
    {
      // Throwing an Error makes class initialisation fail, so every later use of ConnectionFactory
      // throws NoClassDefFoundError.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private final ConnectionListener m_listener;

  public ConnectionFactory(ConnectionListener listener)
  {
    m_listener = listener;
  }

  public EMConnection createConnection(String service, String user, String pwd, String role)
    throws SQLException
  {
    return createConnection(service, user, pwd, role, false, null);
  }

  public EMConnection createConnection(String service, String user, String pwd, String role,
                                       boolean useThickJDBC)
    throws SQLException
  {
    return createConnection(service, user, pwd, role, useThickJDBC, null);
  }

  /**
   * @param role the role to log on with (connection property "internal_logon"), or null
   * @param props further connection properties, or null
   */
  public EMConnection createConnection(String service, String user, String pwd, String role,
                                       boolean useThickJDBC, Properties props)
    throws SQLException
  {
    // Caller properties go in first, so explicit user, password and role override same-named
    // entries in props, while null arguments leave those entries as props had them.
    Properties info = new Properties();
    if (props != null)
      info.putAll(props);
    if (user != null)
      info.setProperty("user", user);
    if (pwd != null)
      info.setProperty("password", pwd);
    if (role != null)
      info.setProperty("internal_logon", role);

    // For example, service host:1521:orcl with thin JDBC gives jdbc:oracle:thin:@host:1521:orcl.
    String url = (useThickJDBC ? "jdbc:oracle:oci:@" : "jdbc:oracle:thin:@") + service;
    Connection conn = DriverManager.getConnection(url, info);
    try
    {
      ConnectionWrapper.setSessionParameters(conn);
    }
    catch (SQLException e)
    {
      // A connection whose session setup fails is closed before the error is rethrown, so the
      // caller never receives a half-configured connection.
      JDBCUtil.close(conn);
      throw e;
    }
    EMConnection emConn = ConnectionWrapper.wrap(conn);
    // The listener sees the wrapped connection, so its setE2EMetrics call reaches
    // ConnectionWrapper.
    if (m_listener != null)
      m_listener.connectionCreated(emConn);
    return emConn;
  }
}
