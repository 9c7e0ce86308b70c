/*
 * Stand-in for the repository database's JDBC driver (not available here): accepts its
 * jdbc:oracle:thin:@ and jdbc:oracle:oci:@ URLs, with a connect descriptor
 * "(DESCRIPTION=...(HOST=h)(PORT=p)...(SID=s)...)" or "h:p:s", and opens the PostgreSQL database s
 * on h:p with the user name in lower case. The connection it returns is a Session.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver
{
  private static final String[] PREFIXES = {"jdbc:oracle:thin:@", "jdbc:oracle:oci:@"};

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url)
  {
    for (String p : PREFIXES)
      if (url != null && url.startsWith(p))
        return true;
    return false;
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    String d = url.substring(url.indexOf('@') + 1).trim();
    String host, port, sid;
    if (d.startsWith("("))
    {
      host = part(d, "HOST");
      port = part(d, "PORT");
      sid = part(d, "SID");
      if (sid == null)
        sid = part(d, "SERVICE_NAME");
    }
    else
    {
      String[] p = d.split(":");
      host = p[0];
      port = p.length == 3 ? p[1] : null;
      sid = p.length == 3 ? p[2] : null;
    }
    // A TNS alias or the //host:port/service form ends here with ORA-12154, though the Oracle thin
    // driver accepts both.
    if (host == null || port == null || sid == null)
      throw Session.error(12154, "TNS:could not resolve the connect identifier specified");

    Properties props = new Properties();
    String user = info.getProperty("user");
    if (user != null)
      props.setProperty("user", user.toLowerCase());
    if (info.getProperty("password") != null)
      props.setProperty("password", info.getProperty("password"));
    if (info.getProperty("oracle.jdbc.implicitStatementCacheSize") != null)
      props.setProperty("preparedStatementCacheQueries", info.getProperty("oracle.jdbc.implicitStatementCacheSize"));
    try
    {
      Driver pg = (Driver) Class.forName("org.postgresql.Driver").getDeclaredConstructor().newInstance();
      return new Session(pg.connect("jdbc:postgresql://" + host + ":" + port + "/" + sid, props)).m_proxy;
    }
    catch (SQLException e)
    {
      // PostgreSQL refused the user or password (SQL states 28xxx)
      if (e.getSQLState() != null && e.getSQLState().startsWith("28"))
        throw new SQLException("ORA-01017: invalid username/password; logon denied", "28000", 1017, e);
      throw e;
    }
    catch (ReflectiveOperationException e)
    {
      throw new SQLException("PostgreSQL driver not found", e);
    }
  }

  /** The value of (NAME=value) in a connect descriptor, any case. */
  private static String part(String descriptor, String name)
  {
    Matcher m = Pattern.compile("\\(\\s*" + name + "\\s*=\\s*([^()\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE).matcher(descriptor);
    return m.find() ? m.group(1) : null;
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 10;
  }

  public int getMinorVersion()
  {
    return 2;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}
