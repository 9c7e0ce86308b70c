/*
 * Stand-in for the repository database (not available here): a session of the stand-in driver, an
 * OracleConnection around a PostgreSQL connection. Plain SQL goes to PostgreSQL; the repository's
 * procedure calls (EM_SEC, MGMT_TIME_SYNC, EMD_LOADER, mgmt_view_priv) are done here in Java on the
 * stand-in's tables, in the connection's transaction; their errors carry the ORA number as error
 * code. DBMS_SESSION.SET_NLS is accepted and has no effect.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialBlob;

import oracle.sql.ARRAY;
import oracle.sql.RAW;

class Session implements InvocationHandler
{
  /** "BEGIN [? :=] PACKAGE.PROCEDURE[(...)]; END;" in any case; group 1 is the name. */
  private static final Pattern CALL = Pattern.compile(
      "\\s*begin\\s+(?:\\?\\s*:=\\s*)?(\\w+\\s*\\.\\s*\\w+)\\s*(?:\\(.*\\))?\\s*;\\s*end\\s*;?\\s*",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /** The procedures done here, with their number of parameters (a function's result counts). */
  static final Map<String, Integer> PROCEDURES = new HashMap<>();

  static
  {
    String[] p = {"EM_SEC.SET_AGENT_KEY 3", "EM_SEC.ADD_IPW 5", "EM_SEC.REMOVE_IPW 1", "EM_SEC.GET_IPW_INFO 1",
        "EM_SEC.GET_IPW 5", "EM_SEC.SET_CA 4", "EM_SEC.GET_CA 3", "MGMT_TIME_SYNC.STARTUPSYNC 2",
        "MGMT_TIME_SYNC.SETTIMECOFF 1", "MGMT_TIME_SYNC.LOCKTIMECOFF 0", "MGMT_TIME_SYNC.UNLOCKTIMECOFF 1",
        "EMD_LOADER.LOG_PERFORMANCE 5", "MGMT_VIEW_PRIV.GET_VIEW_USER_CREDS 2", "DBMS_SESSION.SET_NLS 2"};
    for (String s : p)
      PROCEDURES.put(s.split(" ")[0], Integer.valueOf(s.split(" ")[1]));
  }

  final OracleConnection m_proxy;
  private final Connection m_conn;
  /** The emkey set by MGMT_TIME_SYNC.setTimeCoff, null when none. */
  private byte[] m_emKey;
  private int m_prefetch;

  Session(Connection conn)
  {
    m_conn = conn;
    m_proxy = (OracleConnection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
        new Class<?>[] {OracleConnection.class}, this);
  }

  static SQLException error(int code, String message)
  {
    return new SQLException(String.format("ORA-%05d: %s", code, message), null, code);
  }

  public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
  {
    String n = m.getName();
    if (n.equals("setDefaultRowPrefetch"))
    {
      m_prefetch = (Integer) a[0];
      return null;
    }
    if (n.equals("prepareCall"))
    {
      Matcher c = CALL.matcher((String) a[0]);
      String name = c.matches() ? c.group(1).replaceAll("\\s", "").toUpperCase() : null;
      // Only blocks that call a listed procedure are done here; prepareCall of any other block
      // falls through to PostgreSQL, while the Oracle driver sends every PL/SQL block to the
      // database.
      if (PROCEDURES.containsKey(name))
        return new Call(this, name, (String) a[0]).m_proxy;
    }
    if (n.equals("equals"))
      return proxy == a[0];
    if (n.equals("hashCode"))
      return System.identityHashCode(proxy);
    Object r;
    try
    {
      // All other methods go to the PostgreSQL connection unchanged, so plain SQL runs in
      // PostgreSQL's dialect: a query on DUAL fails here though it runs on Oracle.
      r = m.invoke(m_conn, a);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
    if (r instanceof Statement && m_prefetch > 0)
      ((Statement) r).setFetchSize(m_prefetch);
    return r;
  }

  /** Runs a procedure: in holds the IN values by index, out receives the OUT values. */
  void run(String proc, Map<Integer, Object> in, Map<Integer, Object> out) throws SQLException
  {
    if (proc.startsWith("EM_SEC.") && m_emKey == null
        && row("select 1 from mgmt_emkey where emkey is not null") == null)
      throw error(20248, "the emkey is not set in the session and not stored in the repository");
    Object[] r;
    switch (proc)
    {
    case "MGMT_TIME_SYNC.STARTUPSYNC":
      if (in.get(2) == null)
      {
        r = row("select emkey from mgmt_emkey where emkey is not null");
        if (r == null)
          throw error(20248, "the emkey is not stored in the repository");
        out.put(1, new RAW((byte[]) r[0]));
      }
      else
        out.put(1, new RAW(verified(in.get(2))));
      break;
    case "MGMT_TIME_SYNC.SETTIMECOFF":
      m_emKey = verified(in.get(1));
      break;
    case "MGMT_TIME_SYNC.LOCKTIMECOFF":
      update("update mgmt_emkey set emkey = null");
      break;
    case "MGMT_TIME_SYNC.UNLOCKTIMECOFF":
      update("update mgmt_emkey set emkey = ?", verified(in.get(1)));
      break;
    case "EM_SEC.SET_AGENT_KEY":
      update("insert into mgmt_agent_keys values (?, ?, ?) on conflict (agent_host, agent_port)"
          + " do update set agent_key = excluded.agent_key", str(in, 1), str(in, 2), str(in, 3));
      break;
    case "EM_SEC.ADD_IPW":
      Object expiry = in.get(5) instanceof java.util.Date ? new java.sql.Date(((java.util.Date) in.get(5)).getTime()) : null;
      update("insert into mgmt_ipw values (?, ?, ?, ?, ?) on conflict (ipw_index) do update set ipw_md5 = excluded.ipw_md5,"
          + " description = excluded.description, ipw_type = excluded.ipw_type, expiry = excluded.expiry",
          str(in, 1), str(in, 2), str(in, 3), str(in, 4), expiry);
      break;
    case "EM_SEC.REMOVE_IPW":
      update("delete from mgmt_ipw where ipw_index = ?", str(in, 1));
      break;
    case "EM_SEC.GET_IPW_INFO":
      PreparedStatement ps = prepare("select ipw_index, ipw_md5, description, ipw_type, expiry from mgmt_ipw order by ipw_index");
      if (m_prefetch > 0)
        ps.setFetchSize(m_prefetch);
      out.put(1, ps.executeQuery());
      ps.closeOnCompletion();
      break;
    case "EM_SEC.GET_IPW":
      r = row("select ipw_md5, description, ipw_type, expiry from mgmt_ipw where ipw_index = ?", str(in, 1));
      if (r == null)
        throw error(1403, "no data found");
      for (int i = 0; i < 4; i++)
        out.put(i + 2, r[i]);
      break;
    case "EM_SEC.SET_CA":
      boolean reset = in.get(4) instanceof Number && ((Number) in.get(4)).intValue() != 0;
      if (update("insert into mgmt_ca values (1, ?, ?, ?) on conflict (id) do update set ca_key = excluded.ca_key,"
          + " ca_pwd = excluded.ca_pwd, ca_cert = excluded.ca_cert where ?", in.get(1), str(in, 2), in.get(3), reset) == 0)
        throw error(20250, "a CA is already stored and reset was not asked");
      break;
    case "EM_SEC.GET_CA":
      r = row("select ca_key, ca_pwd, ca_cert from mgmt_ca");
      if (r == null)
        r = new Object[3];
      // BLOB OUT values are in-memory SerialBlob copies here that stay readable after the
      // connection closes, whereas the Oracle driver returns LOB locators that work only while
      // their connection is open.
      out.put(1, r[0] == null ? null : new SerialBlob((byte[]) r[0]));
      out.put(2, r[1]);
      out.put(3, r[2] == null ? null : new SerialBlob((byte[]) r[2]));
      break;
    case "EMD_LOADER.LOG_PERFORMANCE":
      Object[][] v = new Object[4][];
      for (int i = 0; i < 4; i++)
      {
        if (!(in.get(i + 2) instanceof ARRAY))
          throw error(6531, "Reference to uninitialized collection");
        v[i] = (Object[]) ((ARRAY) in.get(i + 2)).getArray();
        if (v[i].length != v[0].length)
          throw error(6533, "Subscript beyond count");
      }
      try (PreparedStatement ins = m_conn.prepareStatement(
          "insert into mgmt_loader_perf (oms_name, module, name, value, duration) values (?, ?, ?, ?, ?)"))
      {
        for (int j = 0; j < v[0].length; j++)
        {
          ins.setString(1, str(in, 1));
          for (int i = 0; i < 4; i++)
            ins.setObject(i + 2, v[i][j]);
          ins.addBatch();
        }
        ins.executeBatch();
      }
      break;
    case "MGMT_VIEW_PRIV.GET_VIEW_USER_CREDS":
      r = row("select view_user, view_pwd from mgmt_view_user_creds");
      if (r == null)
        throw error(1403, "no data found");
      out.put(1, r[0]);
      out.put(2, r[1]);
      break;
    // Oracle's DBMS_SESSION.SET_NLS sets the named NLS parameter for the rest of the session; here
    // no setting changes.
    default: // DBMS_SESSION.SET_NLS: no effect
    }
  }

  /** The key (64 hex digits, either case) as bytes when it matches the repository's verifier; else ORA-20249. */
  private byte[] verified(Object key) throws SQLException
  {
    byte[] k = key instanceof String && ((String) key).matches("\\p{XDigit}{64}") ? HexFormat.of().parseHex((String) key) : null;
    if (k == null || row("select 1 from mgmt_emkey where verifier = sha256(?)", k) == null)
      throw error(20249, "the emkey does not match the repository's verifier");
    return k;
  }

  private static String str(Map<Integer, Object> in, int i)
  {
    return in.get(i) == null ? null : in.get(i).toString();
  }

  private PreparedStatement prepare(String sql, Object... params) throws SQLException
  {
    PreparedStatement ps = m_conn.prepareStatement(sql);
    for (int i = 0; i < params.length; i++)
      ps.setObject(i + 1, params[i]);
    return ps;
  }

  private int update(String sql, Object... params) throws SQLException
  {
    try (PreparedStatement ps = prepare(sql, params))
    {
      return ps.executeUpdate();
    }
  }

  /** The first row of a query, null when there is none. */
  private Object[] row(String sql, Object... params) throws SQLException
  {
    try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery())
    {
      if (!rs.next())
        return null;
      Object[] r = new Object[rs.getMetaData().getColumnCount()];
      for (int i = 0; i < r.length; i++)
        r[i] = rs.getObject(i + 1);
      return r;
    }
  }
}
