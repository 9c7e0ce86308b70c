/*
 * Pools repository connections for the console. checkOut opens a connection, or reuses an idle
 * one, outside the lock, and wraps it in a proxy whose Handle sends every call on to it. giveBack
 * rolls the connection back and makes it idle again, and a timer thread closes connections that
 * stay idle too long. m_open, m_idle and m_inUse are guarded by the cache's own lock, and every
 * change that frees a slot calls notifyAll so that waiting callers can proceed.
 */
package oracle.sysman.emSDK.svc.conn;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.conf.EmKeyException;
import oracle.sysman.util.jdbc.ConnectionFactory;
import oracle.sysman.util.jdbc.ConnectionListener;
import oracle.sysman.util.jdbc.EMConnection;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

/**
 * A pool of repository connections. It hands out FGAConnections with auto-commit off; fgaClose
 * rolls back what was not committed and gives the connection back. close() gives back a private
 * connection, but does nothing to a request's connection, which ConnectionService.returnConnection
 * gives back.
 * <p>
 * Cache schemes, when all max connections are in use: 1 opens more, 2 waits for one to come
 * back, 3 fails with an SQLException.
 */
public class FGAConnectionCache
{
  /**
   * m_service, m_user and m_pwd are the target and credentials of pooled connections; view
   * connections get their own credentials per call.
   */
  private final String m_service;
  private final String m_user;
  private final String m_pwd;
  private final Properties m_props = new Properties();
  private final int m_max;
  private final ConnectionFactory m_factory;

  /**
   * The name labels log messages and the timer thread, so setName must come before
   * setThreadWakeUpInterval.
   */
  private String m_name = "FGAConnectionCache";
  private int m_scheme = 1;
  private int m_min = 0;
  private long m_timeoutMs = 0;
  private Timer m_timer;

  // connections open, in use or idle (or being opened)
  private int m_open = 0;
  // idle connections, the longest idle first
  private final LinkedList m_idle = new LinkedList();
  private final Set m_inUse = new HashSet();

  public FGAConnectionCache(String service, String user, String pwd, Properties props, int max,
                            ConnectionListener listener)
  {
    m_service = service;
    m_user = user;
    m_pwd = pwd;
    // The properties are copied, so setStmtCache never changes the caller's Properties.
    if (props != null)
      m_props.putAll(props);
    m_max = max;
    m_factory = new ConnectionFactory(listener);
  }

  public void setName(String name)
  {
    m_name = name;
  }

  public synchronized void setCacheScheme(int scheme)
  {
    // Any scheme other than 1 or 3 waits like scheme 2, because checkOut only tests for 1 and 3.
    m_scheme = scheme;
  }

  /**
   * Idle connections are closed down to this number, no further.
   */
  public synchronized void setMinLimit(int min)
  {
    m_min = min;
  }

  /**
   * Size of the statement cache of the connections opened from now on.
   */
  public synchronized void setStmtCache(int size)
  {
    m_props.setProperty("oracle.jdbc.implicitStatementCacheSize", Integer.toString(size));
  }

  /**
   * Starts the cache's thread, which closes the connections idle for longer than the
   * inactivity timeout every given number of seconds.
   */
  public synchronized void setThreadWakeUpInterval(int secs)
  {
    // Cancelling the old timer keeps a single cleaning thread.
    if (m_timer != null)
      m_timer.cancel();
    // The timer is a daemon, so it never keeps the JVM alive.
    m_timer = new Timer(m_name + " cache thread", true);
    m_timer.schedule(new TimerTask()
      {
        public void run()
        {
          closeInactive();
        }
      }, secs * 1000L, secs * 1000L);
  }

  public synchronized void setCacheInactivityTimeout(int secs)
  {
    // With a timeout of 0, every idle connection is closed on each wake, down to the minimum.
    m_timeoutMs = secs * 1000L;
  }

  /**
   * Closes all idle connections, and closes and logs those still in use. The cache thread ends.
   */
  public synchronized void checkLeakedConnections()
  {
    for (Iterator it = m_inUse.iterator(); it.hasNext(); )
    {
      Handle h = (Handle)it.next();
      s_log.warn(m_name + ": connection of user " + h.m_trueUser + " was not returned; closing it");
      // Marking each handle returned makes a later giveBack a no-op and makes its proxy refuse
      // calls.
      h.m_returned = true;
      JDBCUtil.close(h.m_conn);
    }
    for (Iterator it = m_idle.iterator(); it.hasNext(); )
      JDBCUtil.close(((Idle)it.next()).m_conn);
    // Slots reserved by a checkOut still opening its connection stay counted.
    m_open -= m_inUse.size() + m_idle.size();
    m_inUse.clear();
    m_idle.clear();
    if (m_timer != null)
      m_timer.cancel();
  }

  /**
   * @param trueUser the console user the connection works for
   * @param forRequest true for a request's connection, which close() does not give back
   * @param setEmKey whether to set emKey on the connection (when it is not null)
   */
  public FGAConnection getFGAConnection(String trueUser, boolean forRequest, boolean setEmKey,
                                        String emKey)
    throws SQLException
  {
    return checkOut(trueUser, forRequest, m_user, m_pwd, setEmKey ? emKey : null);
  }

  /**
   * A request's connection as the view user; the emKey is set on it when not null.
   */
  public FGAConnection getFGAViewConnection(String trueUser, String viewUser, String viewPwd,
                                            String emKey)
    throws SQLException
  {
    return checkOut(trueUser, true, viewUser, viewPwd, emKey);
  }

  private FGAConnection checkOut(String trueUser, boolean forRequest, String user, String pwd,
                                 String emKey)
    throws SQLException
  {
    EMConnection conn = null;
    synchronized (this)
    {
      // Example: max 2, both connections in use, no idle one. Scheme 1 goes on and opens a third,
      // scheme 3 throws, and scheme 2 waits for giveBack or drop.
      while (m_idle.isEmpty() && m_open >= m_max && m_scheme != 1)
      {
        if (m_scheme == 3)
          throw new SQLException(m_name + ": all " + m_max + " connections are in use");
        try
        {
          // wait releases the lock while blocked.
          wait();
        }
        catch (InterruptedException e)
        {
          throw new SQLException(m_name + ": interrupted while waiting for a connection");
        }
      }
      if (!m_idle.isEmpty())
        conn = ((Idle)m_idle.removeLast()).m_conn;
      else
        m_open++;
    }
    try
    {
      // The connection is opened outside the lock, so a slow connect never blocks other callers.
      if (conn == null)
        conn = m_factory.createConnection(m_service, user, pwd, null, false, m_props);
      // Auto-commit is set on every loan, since an earlier borrower may have changed it.
      conn.setAutoCommit(false);
      if (emKey != null)
        ConfigManager.setEmKeyInConnection(conn, emKey);
    }
    catch (EmKeyException e)
    {
      // drop closes the connection and frees the reserved slot.
      drop(conn);
      // The emkey error code becomes the exception's vendor code.
      throw new SQLException(e.getMessage(), null, e.getErrorCode());
    }
    catch (SQLException e)
    {
      drop(conn);
      throw e;
    }
    Handle h = new Handle(conn, trueUser, forRequest);
    synchronized (this)
    {
      // Only a fully prepared connection counts as in use.
      m_inUse.add(h);
    }
    return (FGAConnection)Proxy.newProxyInstance(FGAConnection.class.getClassLoader(),
        new Class[] {FGAConnection.class}, h);
  }

  private void giveBack(Handle h)
  {
    synchronized (this)
    {
      // This check under the lock makes a second give-back of the same handle return at once.
      if (h.m_returned)
        return;
      h.m_returned = true;
      m_inUse.remove(h);
    }
    boolean reusable = false;
    try
    {
      // The rollback discards uncommitted work before another borrower gets the connection.
      if (!h.m_conn.getAutoCommit())
        h.m_conn.rollback();
      reusable = !h.m_conn.isClosed();
    }
    catch (SQLException e)
    {
      // A connection that fails to roll back is dropped, never reused.
      s_log.warn(m_name + ": dropping a connection that fails to roll back: " + e.getMessage());
    }
    synchronized (this)
    {
      if (reusable)
        m_idle.addLast(new Idle(h.m_conn));
      else
        drop(h.m_conn);
      notifyAll();
    }
  }

  private synchronized void drop(EMConnection conn)
  {
    JDBCUtil.close(conn);
    m_open--;
    notifyAll();
  }

  /**
   * Idle connections past the timeout are closed, oldest first, while more than m_min are open,
   * counting those in use. Example: m_min 2, five open, three idle and expired: all three close.
   * With m_min 4, only the first closes.
   */
  private synchronized void closeInactive()
  {
    long limit = System.currentTimeMillis() - m_timeoutMs;
    for (Iterator it = m_idle.iterator(); it.hasNext() && m_open > m_min; )
    {
      Idle idle = (Idle)it.next();
      if (idle.m_since < limit)
      {
        it.remove();
        drop(idle.m_conn);
      }
    }
  }

  private static class Idle
  {
    final EMConnection m_conn;
    /**
     * m_since is the time the connection was given back.
     */
    final long m_since = System.currentTimeMillis();

    Idle(EMConnection conn)
    {
      m_conn = conn;
    }
  }

  /**
   * One loan of a pooled connection; it no longer reaches the connection once given back.
   */
  private class Handle implements InvocationHandler
  {
    final EMConnection m_conn;
    final String m_trueUser;
    final boolean m_forRequest;
    boolean m_returned = false;

    Handle(EMConnection conn, String trueUser, boolean forRequest)
    {
      m_conn = conn;
      m_trueUser = trueUser;
      m_forRequest = forRequest;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      String name = method.getName();
      // Proxies are equal only when they are the same object.
      if (name.equals("equals"))
        return Boolean.valueOf(proxy == args[0]);
      // hashCode and toString run on the Handle, so m_inUse tells loans apart by identity.
      if (method.getDeclaringClass() == Object.class)
        return method.invoke(this, args);
      if (name.equals("fgaClose") || (name.equals("close") && !m_forRequest))
      {
        giveBack(this);
        return null;
      }
      synchronized (FGAConnectionCache.this)
      {
        // A returned loan reports closed without touching a connection that may now be lent to
        // someone else.
        if (name.equals("isClosed") && m_returned)
          return Boolean.TRUE;
        // close on a request's connection does nothing; ConnectionService.returnConnection gives
        // it back.
        if (name.equals("close"))
          return null;
        if (m_returned)
          throw new SQLException(m_name + ": the connection has been given back");
      }
      try
      {
        // The call runs outside the lock, so slow statements never block the pool.
        return method.invoke(m_conn, args);
      }
      catch (InvocationTargetException e)
      {
        // Unwrapping lets callers see the connection's own SQLException.
        throw e.getCause();
      }
    }
  }

  private static final Category s_log = Category.getInstance(FGAConnectionCache.class);
}
