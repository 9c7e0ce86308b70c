/*
 * Hands out repository database connections from several FGAConnectionCache pools, each built on
 * first use from settings that init() reads through ConfigManager or that initialize() sets
 * directly. getConnection and getViewConnection store their connection as a request attribute, so
 * repeated calls within one request get the same connection. The static returnConnection must run
 * at the end of the request to fgaClose those connections and clear the attributes.
 * verifyRepositoryEx checks the repository version and component mode against this OMS, then syncs
 * the emKey into m_emKey, which every pool call that sets the key passes along; blockUntilValid
 * repeats that check with growing sleeps until it passes, and destroy leak-checks and drops each
 * pool.
 */
package oracle.sysman.emSDK.svc.conn;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.jdbc.OracleConnection;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.sec.auth.LoginUtil;
import oracle.sysman.emSDK.svc.Service;
import oracle.sysman.emSDK.svlt.EMServletUtil;
import oracle.sysman.emSDK.util.jdk.VersionUtil;
import oracle.sysman.util.jdbc.ConnectionFactory;
import oracle.sysman.util.jdbc.ConnectionListener;
import oracle.sysman.util.jdbc.ConnectionWrapper;
import oracle.sysman.util.jdbc.DefaultConnectionListener;
import oracle.sysman.util.jdbc.EMConnection;
import oracle.sysman.util.jdbc.JDBCUtil;
import oracle.sysman.util.jdbc.NoE2EConnectionListener;

import org.apache.log4j.Category;

/**
 * This class provides

   <OL COMPACT>
   <LI>Methods to get connection to DB from the connection pools
   <LI>Methods to verify repository version matched OMS version.
   <LI>Methods to initialize repository connection cache (using init() method of Service)
   </OL>

  Connections obtained for a request are kept as request attributes and are
  handed back to their pool by returnConnection(HttpServletRequest).
 */
public class ConnectionService implements Service
{
  /**
   * Verification status codes. Only VRFY_SUCCESS is ever returned directly; each failure code
   * travels inside a RepositoryVerificationException, and verifyRepository turns it back into a
   * plain int through getErrorCode.
   */
  public final static int VRFY_SUCCESS = 0;
  public final static int VRFY_UNSUPPORTED_REPOS_VER = 1;
  public final static int VRFY_INVALID_REPOS_DETAILS = 2;
  public final static int VRFY_UNSUPPORTED_REPOS_MODE = 3;
  public final static int VRFY_EM_KEY_ERROR = 4;

  /**
   * Contains the delimiter which will be added in between the DB session id 
   * and the thread name. 
   * The session id is added to the thread name to find the DB session
   * belonging to the current thread which is using the DB connection.
   */
  public static final String SESSIONID_DEL = "::";
  
  /**
   * mode name for GRID CONSOLE
   */
  public static final String GRIDCONSOLE_MODE = "CENTRAL";
  /**
   * mode name for DB CONSOLE
   */
  public static final String DBCONSOLE_MODE   = "SYSAUX";
  
  /**
   * Property used to get the Connection Properties object
   */
  public static final String EMD_REP_CONN_PROPS = "oracle.sysman.eml.mntr.emdRepConnectionProperties";
  /**
   * Configuration key for the statement cache size of every pool; init clamps the value read with
   * Math.max(0, ...), so a negative setting becomes 0 instead of reaching setStmtCache.
   */
  private static final String STATEMENT_CACHE_SIZE = "oracle.sysman.emRep.dbConn.statementCacheSize";
  private static final int DEFAULT_STATEMENT_CACHE_SIZE = 30;

  /**
   * Oracle Net client property names. They go into m_connectionProps only when enableEncryption is
   * true, and each value can be overridden by a configuration property with the same name.
   */
  private static final String ENCRYPTION_CLIENT_PROPKEY = "oracle.net.encryption_client";
  private static final String ENCRYPTION_TYPES_CLIENT_PROPKEY = "oracle.net.encryption_types_client";
  private static final String CRYPTO_CHECKSUM_CLIENT_PROPKEY = "oracle.net.crypto_checksum_client";
  private static final String CRYPTO_CHECKSUM_TYPES_CLIENT_PROPKEY = "oracle.net.crypto_checksum_types_client";

  /**
   * Fallback values for the four encryption properties above, used when the configuration does not
   * define the matching key.
   */
  private static final String DEFAULT_ENCRYPTION_CLIENT = "REQUESTED";
  private static final String DEFAULT_ENCRYPTION_TYPES_CLIENT = "( AES256 )";
  private static final String DEFAULT_CRYPTO_CHECKSUM_CLIENT = "REQUESTED";
  private static final String DEFAULT_CRYPTO_CHECKSUM_TYPES_CLIENT = "( SHA1 )";

  /**
   * Session parameter that init always registers, after all session parameters taken from the
   * configuration, so it applies even when the configuration sets none.
   */
  private static final String NLS_NUMERIC_CHARACTERS = "NLS_NUMERIC_CHARACTERS";
  private static final String NLS_NUMERIC_CHARACTERS_DEFAULT = ".,";
  
  /**
   * CTOR
   */
  public ConnectionService() { 
    // Holds no usable state yet; the pools need the descriptor and credentials that init or
    // initialize supply before any connection call.
    super();
  }

  /**
   * This method obtains a connection for the root component.
   * <p>
   * @param service the name of the database service being accessed
   * @param username the name of the user used to access the service
   * @param password the password of the user used to access the service
   * @param role the method of authentication
   * @return A newly created connection for the root component
   * @exception SQLException
   */
  public java.sql.Connection createConnection(String service, String username, String password, String role) throws SQLException
  {
    // init a connection factory by RootComponent.
    ConnectionFactory factory = _getConnectionFactory();
    
    // obtain the connection.
    return factory.createConnection(service, username, password, role);
  }

  /**
   * Opens a standalone connection through the shared factory rather than a pool, passing
   * useThickJDBC through; validateCredential uses this overload with false. The factory and its
   * listener are built once, so the component and OMS names captured on the first call stay in
   * force even if initialize changes them later.
   */
  public java.sql.Connection createConnection(String service, String username, String password, String role, boolean useThickJDBC) throws SQLException
  {
    // init a connection factory by RootComponent.
    ConnectionFactory factory = _getConnectionFactory();
    
    // obtain the connection.
    return factory.createConnection(service, username, password, role, useThickJDBC);
  }

  /**
   * Method returns a connection for accessing MGMT_VIEW data
   * The Connection thus obtained can be used to access data from the FGA views.
   * The view connection user will contain rows only available to the user based on logical
   * security checks.
   * @return Connection to be used to access only views from the repository.
   */
  public java.sql.Connection getViewConnection (HttpServletRequest req)
    throws SQLException
  {
    // Get viewConnection from the request
    Connection vConn = (Connection)req.getAttribute(_sVIEW_CONNECTION_ATTR_NAME);

    // Only the first call in a request builds a connection; later calls return the stored
    // attribute as is, without checking whether it is still open.
    if (vConn == null)
    {
      // On first use this cache runs a stored procedure on a private connection to fetch the view
      // credentials, so the first call in the process can fail with that SQLException.
      FGAConnectionCache cache = _getFGAViewConnectionCache();
      
      // Get user id
      String trueUserName = LoginUtil.getUserName(req.getSession());
      
      // Connects as m_viewUser but passes the logged-in user name and m_emKey to the cache;
      // m_emKey stays null until verifyEmKey has succeeded.
      vConn = cache.getFGAViewConnection (trueUserName,
                                          m_viewUser,
                                          m_viewPwd,
                                          m_emKey);
     
      // Storing it here is what lets returnConnection find the view connection and release it at
      // the end of the request.
      req.setAttribute(_sVIEW_CONNECTION_ATTR_NAME, vConn);
    }

    // Return the connection
    return vConn;

  }

  /**
   * Method returns a connection for accessing data from the repository.
   * The Connection thus obtained can be used to access data from all the
   * data from the repository.
   *
   * @param req servlet request, this is to avoid duplicate connection request
   * @return Connection Connection to be used to access data from
   * repository.
   */
  public java.sql.Connection getConnection(HttpServletRequest req)
    throws SQLException
  {
    // HttpServletRequest.getSession() creates a session when none exists, so this overload always
    // passes a non-null session to the two-argument form.
    return this.getConnection(req, req.getSession());
  }

  /**
   * Takes a plain ServletRequest so callers without an HTTP request can share the per-request
   * caching; end-to-end tagging is applied only when the request is an HttpServletRequest.
   */
  public java.sql.Connection getConnection(ServletRequest req, HttpSession session)
    throws SQLException
  {
    // Get connection from the request
    Connection conn = (Connection)req.getAttribute(_sCONNECTION_ATTR_NAME);

    if (conn == null)
    {
      FGAConnectionCache cache = _getConnectionCache();

      // Get user id
      String trueUserName = LoginUtil.getUserName(session);

      // The user name comes from the login session rather than m_username, and the second argument
      // is true here, unlike every private-connection call in this class.
      conn = cache.getFGAConnection(trueUserName, true, true, m_emKey);

      req.setAttribute(_sCONNECTION_ATTR_NAME, conn);
      if (req instanceof HttpServletRequest)
      {
        HttpServletRequest r = (HttpServletRequest)req;
        // Setup end_to_end tagging
        String[] e2eMetrics = new String[4];
        // Four tag slots: pool label, module (the request path info), action (the OMS name) and
        // client id. returnConnection overwrites all four before the connection goes back to the
        // pool.
        e2eMetrics[0] = "OEM.DefaultPool";
        e2eMetrics[1] = r.getPathInfo(); // module
        e2eMetrics[2] = m_omsName; // action, now OMS name
        e2eMetrics[3] = LoginUtil.getClientId(r);

        ((EMConnection)conn).setE2EMetrics(e2eMetrics);
      }

      // Only when debug logging is on, this runs an extra query for the session id and prefixes
      // the thread name with it; for example, session 123 on thread worker-7 becomes
      // 123::worker-7. _stripSessionID undoes this in returnConnection.
      if (s_log.isDebugEnabled())
      {
        String sessionID = getSessionID(conn);
        String threadName = Thread.currentThread().getName();
        Thread.currentThread().setName(sessionID + SESSIONID_DEL + threadName);
        s_log.debug("DB session id is " + sessionID);
      }
    }

    // Row prefetch default
    ((OracleConnection)conn).setDefaultRowPrefetch(m_fetchSizeOfUIConns);

    // Return the connection
    return conn;

  }
  
  /**
   * This method gets the DB sesion identifier, the sid of the current database user
   * session is returned.
   * @param conn the database connection
   * @return session identifier 
   */
  private String getSessionID(Connection conn) {
    // Returned when the lookup fails; the error is logged and not rethrown, so a failure here
    // never blocks getConnection.
    String sessionID = "Unknown";
    // Every row of v$mystat belongs to the current session, so one row is enough to read its sid;
    // rownum < 2 limits the result to that row.
    String sqlString = "select sid from v$mystat where rownum < 2";
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(sqlString);
      rs = ps.executeQuery();
      // If no row comes back, next() returns false and getInt throws SQLException, which the catch
      // below turns into "Unknown".
      rs.next();
      sessionID = String.valueOf(rs.getInt(1));
    } 
    catch (SQLException e) {
      s_log.error("Fail to retrieve session id. Error is "+e.getMessage());
    }
    finally {
      JDBCUtil.close(ps, rs);
    }
    
    return sessionID;
  }


  /**
   * Get current repository version and component mode
   * return value: element 0 version
   *               element 1 component mode
   */
  private String[] getRepositoryVersionAndMode() throws SQLException, RepositoryVerificationException
  {
    // Reads through a private connection without the emKey, because verifyRepositoryEx calls this
    // before verifyEmKey has set m_emKey.
    Connection conn = null;
    String versionSql =
        "select version, component_mode from mgmt_versions where component_name='CORE'";
    PreparedStatement ps = null;
    ResultSet rs = null;
    // Slot 0 holds the version string and slot 1 holds the component mode, both read from the
    // single CORE row.
    String[] ret = new String[2];

    try
    {
      conn = getPrivateConnection(false);
      ps = conn.prepareStatement(versionSql);
      rs = ps.executeQuery();
      // With no CORE row, next() is false and getString throws SQLException, which propagates to
      // verifyRepositoryEx and becomes VRFY_INVALID_REPOS_DETAILS.
      rs.next();
      ret[0] = rs.getString(1);
      ret[1] = rs.getString(2);
    }
    finally
    {
      // Runs on success and on failure alike, closing the connection together with the statement
      // and result set.
      JDBCUtil.close(conn, ps, rs);
    }

    return ret;
  }

  /*
   * Reads the emKey of the OMS, syncs it with the repository and keeps the
   * repository emKey. The OMS emKey is written if it did not exist yet.
   * Any failure rolls back the transaction and is reported as VRFY_EM_KEY_ERROR.
   */
  public void verifyEmKey() throws RepositoryVerificationException
  {
    Connection conn = null;

    String omsEmKey = null;
    String reposEmKey = null;

    // Needs m_servletContext, so init must run first; after only initialize() the context passed
    // here is null.
    ConfigManager configManager = ConfigManager.getInstance(m_servletContext);

    try
    {
      //
      // Get the omsEmKey
      //
      try
      {
        // Any failure while reading leaves omsEmKey null, and the code below treats that the same
        // as a key that is missing from the OMS.
        omsEmKey = configManager.readEmKey();
      }
      catch (Exception e)
      {
        // emKey does not exist in the OMS
      }
      // No emKey is set on this connection, since m_emKey may not exist yet during startup
      // verification.
      conn = getPrivateConnection(false);
      // Hands the OMS key, possibly null, to startupEmKey and keeps the key that it returns as the
      // one this service uses from now on.
      reposEmKey = ConfigManager.startupEmKey(conn, omsEmKey);

      //
      // Handle the retrieval of the emKey
      //
      if (omsEmKey == null)
      {
        // The OMS copy is written only when it was missing; an existing OMS key is never
        // overwritten here.
        configManager.writeEmKey(reposEmKey);
      }
      // Commits before m_emKey is assigned, so a failed commit leaves m_emKey at its earlier
      // value.
      conn.commit();
      m_emKey = reposEmKey;
    }
    catch (Exception e)
    {
      // Any exception, including one from writeEmKey or commit, rolls back the transaction and is
      // reported as VRFY_EM_KEY_ERROR carrying the original message.
      JDBCUtil.forceTransactionRollback(conn);

      throw new RepositoryVerificationException(VRFY_EM_KEY_ERROR, e.getMessage());
    }
    finally
    {
      JDBCUtil.close(conn);
    }
  }

  /**
   * This method verifies that the OMS version is compatible with the repository version.
   * The return value indicates success or failure. If it returns an error code,
   * that error code will be contained in the exception.
   * @exception RepositoryVerificationException
   * @return Status VRFY_SUCCESS on successful completion.
   */
  public int verifyRepositoryEx() throws RepositoryVerificationException
  {   
    // Starts at success; each check either throws or keeps this value, so a normal return is
    // always VRFY_SUCCESS.
    int retVal = VRFY_SUCCESS;

    // Get OMS Version
    String omsVer = VersionUtil.getVersion("oracle.sysman.eml.app");
    String reposInfo[]=null;


    try
    {
      // Get Repository Version, component mode
      reposInfo = getRepositoryVersionAndMode();

      // Check the versions.
      if(VersionUtil.compareVersions(reposInfo[0], omsVer) != 0)
      {
        // The OMS Version is different than the repository version.
        s_log.error("OMS version "+omsVer+" is not compatible with repository version "+reposInfo[0]);
        // The versions must compare exactly equal, so a repository that is either older or newer
        // than the OMS fails with its own version string attached.
        throw new RepositoryVerificationException(VRFY_UNSUPPORTED_REPOS_VER, reposInfo[0]);
      }
      else
      {
        retVal = VRFY_SUCCESS;
      }
      // Check the modes.
      // For dbconsole, component_mode must be SYSAUX
      // For grid control, component_mode must be CENTRAL

      if (!((EMServletUtil.isEmbeddedDBConsoleMode(m_servletContext) && DBCONSOLE_MODE.equals(reposInfo[1])) ||
          (EMServletUtil.isEnterpriseMode(m_servletContext) && GRIDCONSOLE_MODE.equals(reposInfo[1])))){

          // Reached when neither pairing holds: embedded DB console with SYSAUX, or enterprise
          // mode with CENTRAL. For example, enterprise mode against a SYSAUX repository fails, as
          // does any repository when the context is in neither mode.
          s_log.error("OMS mode is not match with repository "+reposInfo[1]);
          throw new RepositoryVerificationException(VRFY_UNSUPPORTED_REPOS_MODE,reposInfo[1]);
      }
      else
      {
        retVal = VRFY_SUCCESS;
      }
      // At this point, the status will be VRFY_SUCCESS indicating that
      // everything is ok.
      // now check that EM Key is same as in the OMS and Repos
      if(retVal == VRFY_SUCCESS)
      {
        // The emKey sync runs only after version and mode have passed; its
        // RepositoryVerificationException is not a SQLException, so it passes through the catch
        // below unchanged.
        verifyEmKey();
      }

    }
    catch(SQLException se)
    {
      s_log.error("Invalid Connection Pool. ERROR = " + se.getMessage());
      // Any SQLException, whether from getting the pooled connection or from the version query, is
      // reported as invalid repository details.
      throw new RepositoryVerificationException(VRFY_INVALID_REPOS_DETAILS, se.getMessage());
    }

    return retVal;
  } // verifyRepositoryEx

  /**
   * This method verifies that the connection pool is valid by looking up a version info from a repository and compares it with the version
   * of the OMS. It returns VRFY_SUCCESS, if everything matches. Else a failure status is returned.
   * For the actual status, see the error codes defined in the class.
   * @return status value indicating pass or the kind of failure encountered
   */
  public int verifyRepository()
  {
    int retStatus = VRFY_SUCCESS;
    try
    {
      // Wraps verifyRepositoryEx for callers that want a status code; no
      // RepositoryVerificationException escapes this method.
      retStatus = verifyRepositoryEx();
    }
    catch(RepositoryVerificationException rve)
    {
      // The code carried by the exception becomes the return value, for example
      // VRFY_UNSUPPORTED_REPOS_MODE when the component mode does not match.
      retStatus = rve.getErrorCode();
    }
    return retStatus;
  }
  /**
   * This method performs operation similar to verifyRepository. But in case of failure it blocks,
   * until either the connection information is not changed to the valid repository, or the
   * connectivity to a valid repository is restored.
   * @return status value indicating pass or the kind of failure encountered
   */
  public int blockUntilValid()
  {
    // With sleepTime doubling from 1 s after each failed attempt, the waits run 1, 2, 4, 8, 16,
    // 32, 64, 128 and 256 seconds, then stay at 256, because doubling stops once 256000 ms is
    // reached.
    boolean loggedError = false;
    int sleepTime = 1000; // 1 sec
    int svcStatus = VRFY_SUCCESS;
    final int MAX_SLEEP_TIME = 1000 * 256; // 256 seconds
    // Other callers block on this lock for the whole retry loop, including every sleep, and then
    // see m_isValid already true.
    synchronized(m_checkValidSync) // Only one thread should verify at a time
    {
      // After one success, later calls return VRFY_SUCCESS at once without querying the
      // repository; nothing in this class sets m_isValid back to false.
      if(!m_isValid)
      {
        // Try till you succeed
        do
        {
          svcStatus = verifyRepository();
          if(svcStatus != VRFY_SUCCESS)
          {
            if(s_log.isDebugEnabled())
              s_log.debug("Connection pool is not valid. "+"status ="+svcStatus);
            // Log the error only the first time.
            if(!loggedError)
            {
              // Only the first failure is logged at error level; later failed attempts appear only
              // in the debug log.
              s_log.error("Connection pool is not valid. "+"status ="+svcStatus);
              if(svcStatus == VRFY_UNSUPPORTED_REPOS_VER)
                s_log.error("  OMS version is not compatible with repository version.");
              else if(svcStatus == VRFY_INVALID_REPOS_DETAILS)
                s_log.error("  Repository connection details are invalid.");
              // loggedError variable ensures that this error is logged only once
              loggedError = true;
            }
            try
            {
              // Sleeps while holding m_checkValidSync; an interrupt only ends this wait early and
              // does not stop the loop.
              Thread.sleep(sleepTime);
            }
            catch(Exception ex)
            {
              // interruption only shortens the wait before the next attempt
            }
            // Increase the sleep time if necessary.
            if(sleepTime < MAX_SLEEP_TIME)
              sleepTime = sleepTime * 2;
          }
        }while(svcStatus != VRFY_SUCCESS);
        // Verified successfully
        m_isValid = true;
      }
    }
    // The loop exits only on success, so this always returns VRFY_SUCCESS.
    return svcStatus;
  }

   /**
    * This method returns the Connection to the connection pool.
    * @param req Request object which caused the generation of connection using
    * getConnection() call. Connection which is in this request object
    * is used to return the session.
    */
  public static void returnConnection(HttpServletRequest req)
  {
    // Get connection back from the request
    FGAConnection conn = (FGAConnection)req.getAttribute(_sCONNECTION_ATTR_NAME);
    // Static, so any caller holding the request can release its connections; the attribute must
    // hold an FGAConnection, otherwise the cast above throws ClassCastException.
    if (conn != null)
    {
      // Setup end_to_end tagging
      String[] e2eMetrics = new String[4];
      // Clears the module and client id, and marks the pool label and action as unchanged, so the
      // next borrower does not inherit this request's tags.
      e2eMetrics[0] = EMConnection.E2E_METRIC_NOCHANGE;
      e2eMetrics[1] = ""; // module
      e2eMetrics[2] = EMConnection.E2E_METRIC_NOCHANGE; // action, now OMS name
      e2eMetrics[3] = "";

      ((EMConnection)conn).setE2EMetrics(e2eMetrics);

      try
      {
        // An SQLException from fgaClose is swallowed, so the attribute is still removed and the
        // view connection is still released.
        conn.fgaClose();
      }
      catch (SQLException e )
      {
      }
    }
    // Removed even when no connection was stored, so a later getConnection in the same request
    // always obtains a fresh connection.
    req.removeAttribute(_sCONNECTION_ATTR_NAME);

    if (s_log.isDebugEnabled())
    {
      s_log.debug ("Return database connection to pool");
      // Mirrors the debug-only renaming done in getConnection, restoring the thread name before
      // the thread is reused.
      _stripSessionID();
    }

    // Get viewConnection from the request
    FGAConnection vConn = (FGAConnection)req.getAttribute(_sVIEW_CONNECTION_ATTR_NAME);
    try
    {
      // Only the view connection is checked with isClosed before fgaClose; an already closed one
      // is just dropped from the request.
      if (vConn != null && !vConn.isClosed())
        vConn.fgaClose();
    }
    catch (SQLException e )
    {
    }
    req.removeAttribute(_sVIEW_CONNECTION_ATTR_NAME);

    if (s_log.isDebugEnabled())
    {
      s_log.debug ("Return database view connection to pool");
    }
  }

  /**
   * This method strips off the session id part from the
   * name of the current thread.
   */
  private static void _stripSessionID() {
    // Strips everything up to the first SESSIONID_DEL. For example, 123::worker-7 gives index 3
    // and substring(5), so the name becomes worker-7; a name without the delimiter is left
    // unchanged.
    String threadName = Thread.currentThread().getName();
    int index = threadName.indexOf(ConnectionService.SESSIONID_DEL);
    if (index != -1) {
      threadName = threadName.substring(index+ConnectionService.SESSIONID_DEL.length());
      Thread.currentThread().setName(threadName);
    }
  }

  /**
   * Method returns a private connection from the default pool for the
   * repository user.
   *
   * @param setEmKey whether the emKey is set on the connection
   * @return Connection Connection to be used to access data from
   * repository.
   *
   */
  private java.sql.Connection getPrivateConnection(boolean setEmKey)
    throws SQLException
  {
    FGAConnectionCache cache = _getConnectionCache();
    Connection conn = null;

    // True passes the current m_emKey to the cache; false passes null, which is used during
    // verification, before the key is known.
    if (setEmKey)
    {
      conn = cache.getFGAConnection(m_username, false, true, m_emKey);
    }
    else
    {
      conn = cache.getFGAConnection(m_username, false, false, null);
    }
    return conn;
  }

  /**
   * Method returns a private connection from the default pool for the
   * repository user, with the emKey set.
   *
   * @return Connection Connection to be used to access data from
   * repository.
   *
   */
  public java.sql.Connection getPrivateConnection()
    throws SQLException
  {
    // Uses the default pool under the repository user and sets the current m_emKey; the caller
    // must close the connection, because it is not stored on any request.
    return getPrivateConnection(true);
  }

  /**
   * Borrows from the CacheModeWait pool, which is sized by maxConnForJobWorkers and timed by the
   * job worker settings.
   */
  public java.sql.Connection getPrivateConnectionWait()
    throws SQLException
  {
    FGAConnectionCache cache = _getConnectionCacheModeWait();
    return cache.getFGAConnection(m_username, false, true, m_emKey);
  }

  /**
   * Same pool as above, but the connection is obtained under the given user name instead of
   * m_username.
   */
  public java.sql.Connection getPrivateConnectionWait( String userName )
    throws SQLException
  {
    FGAConnectionCache cache = _getConnectionCacheModeWait();
    return cache.getFGAConnection(userName, false, true, m_emKey);
  }


  /**
   * Borrows from the CacheModeWaitn pool, which is sized by maxConnForNotifications and timed by
   * the notification settings.
   */
  public java.sql.Connection getPrivateConnectionWaitn()
    throws SQLException
  {
    FGAConnectionCache cache = _getConnectionCacheModeWaitn();
    return cache.getFGAConnection(m_username, false, true, m_emKey);
  }

  /**
   * Borrows from the bounded pool, which is sized by maxConnForDataLoad.
   */
  public java.sql.Connection getPrivateConnectionNoWait()
    throws SQLException
  {
    FGAConnectionCache cache = _getBoundedConnectionCache();
    return cache.getFGAConnection(m_username, false, true, m_emKey);
  }

  /**
   * Borrows from the system pool; when debug logging is on, it logs how many milliseconds the
   * borrow took.
   */
  public java.sql.Connection getSystemConnection()
    throws SQLException
  {
    FGAConnectionCache cache = _getSystemConnectionCache();
    long beforeTime = 0;
    if (s_log.isDebugEnabled())
    {
      beforeTime = System.currentTimeMillis();
      s_log.debug ("Before get connection from system pool");
    }    
    Connection conn = cache.getFGAConnection(m_username, false, true, m_emKey);
    if (s_log.isDebugEnabled())
    {
      s_log.debug("Time to get connection from system pool: " + (System.currentTimeMillis() - beforeTime));
    }
    return conn;    
  }

  /**
   * Default pool under the logged-in user from the request; unlike getConnection, nothing is
   * stored on the request, so returnConnection never releases this connection and the caller must
   * close it.
   */
  public java.sql.Connection getPrivateConnection(HttpServletRequest req) throws SQLException {
    FGAConnectionCache cache = _getConnectionCache();
    String trueUserName = LoginUtil.getUserName(req);
    return cache.getFGAConnection(trueUserName, false, true, m_emKey);
  }

  public void validateCredential(String username, String password, String role)
    throws SQLException
  {
    Connection conn = null;
    try
    {
      // A role of "normal", in any letter case, is treated like no role, which makes it match the
      // two-argument overload.
      if (role != null && role.equalsIgnoreCase("normal")) role = null;
      // Opens a direct, non-pooled connection and closes it straight away; success means the
      // credentials were accepted, and any rejection surfaces as the SQLException thrown by
      // createConnection.
      conn = createConnection(_getRepositoryService(),
          username, password, role, false);
    }
    finally
    {
      JDBCUtil.close(conn);
    }
  }

  public void validateCredential(String username, String password)
    throws SQLException
  {
    validateCredential(username, password, null);
  }

  /**
  * Initializes the servlet.
  */
  public void init(ServletContext context) throws Exception {
    // Used only when no full connect descriptor is configured.
    String sid  = "";
    String port = "";
    String host = "";
    m_servletContext = context;

    ConfigManager mgr = ConfigManager.getInstance(context);
    m_connectDescriptor = mgr.getProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor");
    // A null or empty descriptor is assembled from server, port and SID. For example, host h, port
    // 1521 and SID s give
    // (DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1521)))(CONNECT_DATA=(SID=s)));
    // a missing property is rendered by MessageFormat as the text null.
    if (m_connectDescriptor == null || m_connectDescriptor.length() < 1)
    {
      host = mgr.getProperty ("oracle.sysman.eml.mntr.emdRepServer");
      port = mgr.getProperty ("oracle.sysman.eml.mntr.emdRepPort");
      sid  = mgr.getProperty ("oracle.sysman.eml.mntr.emdRepSID");

      //
      // Assemble the connect descriptor from the parameters obtained above
      //
      m_connectDescriptor = MessageFormat.format("(DESCRIPTION=" +
          "(ADDRESS_LIST=" +
          "(ADDRESS=(PROTOCOL=TCP)(HOST={0})(PORT={1})))" +
          "(CONNECT_DATA=(SID={2})))",
          new Object[] {host, port, sid});
    }

    m_username = mgr.getProperty("oracle.sysman.eml.mntr.emdRepUser");
    m_password = mgr.getProperty("oracle.sysman.eml.mntr.emdRepPwd");
    m_omsName = mgr.getProperty("oracle.sysman.emSDK.svlt.ConsoleServerName");
    // Lower bound for every pool size below; each call passes the field's preset value as the
    // default, so an absent key keeps values such as 25 or 100.
    Integer min = new Integer(1);
    
    // get Connections for UI load
    m_noOfConns = mgr.getIntProperty("oracle.sysman.emRep.dbConn.numConnForUILoad", m_noOfConns, min, null);
    
    // get fetch size for UI connections
    m_fetchSizeOfUIConns = mgr.getIntProperty("oracle.sysman.emRep.dbConn.fetchSizeForUIConns", m_fetchSizeOfUIConns, new Integer(10), null);
    
    // get Connections for Data load. Defaults to number of UI connections
    m_boundedNumConns = mgr.getIntProperty("oracle.sysman.emRep.dbConn.maxConnForDataLoad", m_noOfConns, min, null);

    // get connections for Job Workers
    m_jobWorkersNumConns = mgr.getIntProperty("oracle.sysman.emRep.dbConn.maxConnForJobWorkers",
                                              m_jobWorkersNumConns, min, null);

    // get connections for Notifications
    m_numNotificationConns = mgr.getIntProperty("oracle.sysman.emRep.dbConn.maxConnForNotifications",
                                                m_numNotificationConns, min, null);

    // Lower bounds of 60 seconds for all inactivity timeouts and wakeup intervals read below.
    Integer inactivityMin = new Integer (MIN_CACHE_INACTIVITY_TIMEOUT);  // value is in secs
    Integer wakeupMin     = new Integer (MIN_CACHE_THREAD_WAKEUP_INTERVAL);  // value is in secs

    // get Inactivity Timeout for System Pool
    m_sysInactivityTimeout = mgr.getIntProperty("oracle.sysman.emRep.dbConn.sysInactiveTimeout",
                                                m_sysInactivityTimeout, inactivityMin, null);

    // get Wakeup interval for System Pool
    m_sysWakeUpInterval = mgr.getIntProperty("oracle.sysman.emRep.dbConn.sysWakeupInterval",
                                             m_sysWakeUpInterval, wakeupMin, null);

    // get Inactivity Timeout for Default Pool
    m_defaultInactivityTimeout = mgr.getIntProperty ("oracle.sysman.emRep.dbConn.defaultInactiveTimeout",
                                                     m_defaultInactivityTimeout, inactivityMin, null);

    // get Wakeup interval for Default Pool
    m_defaultWakeUpInterval = mgr.getIntProperty("oracle.sysman.emRep.dbConn.defaultWakeupInterval",
                                                 m_defaultWakeUpInterval, wakeupMin, null);

    // get Inactivity Timeout for Bounded Pool
    m_boundedInactivityTimeout = mgr.getIntProperty("oracle.sysman.emRep.dbConn.boundedInactiveTimeout",
                                                    m_boundedInactivityTimeout, inactivityMin, null);

    // get Wakeup interval for Bounded Pool
    m_boundedWakeUpInterval = mgr.getIntProperty("oracle.sysman.emRep.dbConn.boundedWakeupInterval",
                                                 m_boundedWakeUpInterval, wakeupMin, null);


    // get inactivity timeout for job workers pool
    m_jobWorkerInactivityTimeout = mgr.getIntProperty("oracle.sysman.emRep.dbConn.jobWorkerInactiveTimeout",
                                                      m_jobWorkerInactivityTimeout, inactivityMin, null);

    // get wakeup interval for job workers pool
    m_jobWorkerWakeUpInterval = mgr.getIntProperty("oracle.sysman.emRep.dbConn.jobWorkerWakeupInterval",
                                                   m_jobWorkerWakeUpInterval, wakeupMin, null);

    // get inactivity timeout for notification pool
    m_notifyInactivityTimeout = mgr.getIntProperty("oracle.sysman.emRep.dbConn.notifyWorkerInactiveTimeout",
                                                   m_notifyInactivityTimeout, inactivityMin, null);

    // get wakeup interval for notification pool
    m_notifyWakeUpInterval = mgr.getIntProperty("oracle.sysman.emRep.dbConn.notifyWorkerWakeupInterval",
                                                m_notifyWakeUpInterval, wakeupMin, null);

    // get minimum connections in System pool
    m_minSystemConns = mgr.getIntProperty("oracle.sysman.emRep.dbConn.sysMinConnection",
        m_minSystemConns, min, null);


    // Statement cache size. If no statement cache size is set in the
    // configuration file, default is 30;
    m_stmtCacheSize = Math.max(0, mgr.getIntProperty(STATEMENT_CACHE_SIZE, DEFAULT_STATEMENT_CACHE_SIZE));

    // Encryption properties

    m_connectionProps = new Properties();

    // Encryption is off unless this flag is set; when it is off, m_connectionProps stays empty.
    m_encryptionEnabled = mgr.getBooleanProperty("oracle.sysman.emRep.dbConn.enableEncryption", Boolean.FALSE);

    // Check if encryption is enabled
    if (m_encryptionEnabled.booleanValue())
    {
      // Each encryption entry takes the value configured under the same key, or the class default
      // when that key is absent.
      m_connectionProps.put(ENCRYPTION_CLIENT_PROPKEY,
                            mgr.getProperty(ENCRYPTION_CLIENT_PROPKEY, DEFAULT_ENCRYPTION_CLIENT));

      m_connectionProps.put(ENCRYPTION_TYPES_CLIENT_PROPKEY,
                            mgr.getProperty(ENCRYPTION_TYPES_CLIENT_PROPKEY, DEFAULT_ENCRYPTION_TYPES_CLIENT));

      m_connectionProps.put(CRYPTO_CHECKSUM_CLIENT_PROPKEY,
                            mgr.getProperty(CRYPTO_CHECKSUM_CLIENT_PROPKEY, DEFAULT_CRYPTO_CHECKSUM_CLIENT));

      m_connectionProps.put(CRYPTO_CHECKSUM_TYPES_CLIENT_PROPKEY,
                            mgr.getProperty(CRYPTO_CHECKSUM_TYPES_CLIENT_PROPKEY, DEFAULT_CRYPTO_CHECKSUM_TYPES_CLIENT));
    }

    // Logs the effective settings once at startup, including every connection property and its
    // value.
    if (s_log.isInfoEnabled())
    {
      s_log.info ("Properties being used:");
      s_log.info ("Repository Connect Descriptor = " + m_connectDescriptor);
      s_log.info ("Connections for UI Load = " + m_noOfConns);
      s_log.info ("Connections for Data Load = " + m_boundedNumConns);
      s_log.info ("Connections for Job workers = " + m_jobWorkersNumConns);
      s_log.info ("Connections for Notifications = " + m_numNotificationConns);
      s_log.info ("Statement Cache Size = " + m_stmtCacheSize);
      s_log.info ("Encryption enabled = " + m_encryptionEnabled.booleanValue());
      s_log.info ("Connection properties being used:");

      // Print connection properties
      for (Enumeration cpEnum = m_connectionProps.propertyNames();
           cpEnum.hasMoreElements(); )
      {
        String propName = (String)cpEnum.nextElement();
        s_log.info ("  prop Name = " + propName + "  value = " +
          m_connectionProps.getProperty(propName));
      }
    }

    // Publishes the effective descriptor, user, password, pool sizes and connection properties as
    // context attributes for use outside this class.
    m_servletContext.setAttribute("oracle.sysman.eml.mntr.emdRepConnectDescriptor",
                                  m_connectDescriptor);
    m_servletContext.setAttribute("oracle.sysman.eml.mntr.emdRepUser", m_username);
    m_servletContext.setAttribute("oracle.sysman.emRep.dbConn.numConnForUILoad",
                                  Integer.toString (m_noOfConns));
    m_servletContext.setAttribute("oracle.sysman.emRep.dbConn.maxConnForDataLoad",
                                  Integer.toString (m_boundedNumConns));
    m_servletContext.setAttribute("oracle.sysman.emRep.dbConn.maxConnForJobWorkers",
                                  Integer.toString (m_jobWorkersNumConns));
    m_servletContext.setAttribute("oracle.sysman.eml.mntr.emdRepPwd", m_password);

    m_servletContext.setAttribute(EMD_REP_CONN_PROPS, m_connectionProps);

    // get repository session parameters
    Enumeration propNames = mgr.getPropertyNames();
    while (propNames.hasMoreElements())
    {
      String prop = (String)propNames.nextElement();
      // Every configuration key that starts with the session-parameter prefix becomes a session
      // parameter for pooled connections; for example, the prefix followed by NAME registers
      // parameter NAME with that key's value.
      if (prop.startsWith(_sSESSION_PARAM_PROPERTY))
      {
        String sessionParam = prop.substring(_sSESSION_PARAM_PROPERTY.length(), prop.length());
        String value = mgr.getProperty(prop);

        ConnectionWrapper.addSessionParameter(sessionParam, value);
        s_log.info ("Setting session parameter name -" + sessionParam+
          "- value -"+value+"-");
      }
    }

    // Registered after the configured parameters.
    ConnectionWrapper.addSessionParameter(NLS_NUMERIC_CHARACTERS, NLS_NUMERIC_CHARACTERS_DEFAULT);
    s_log.info ("Setting session parameter name -" + NLS_NUMERIC_CHARACTERS+
          "- value -"+NLS_NUMERIC_CHARACTERS_DEFAULT+"-");
  }

  //
  // Cleans up the servlet.
  // Called once when the servlet is unloaded
  // Checks the connection caches for leaked connections and drops them
  //
  public void destroy()
  {
    // Each pool that exists is checked for leaked connections and then nulled, so a later request
    // for that pool builds a new one; the connection factory is left in place.
    if (m_connCache != null)
    {
      m_connCache.checkLeakedConnections();
      m_connCache = null;
    }
    
    if (m_boundedConnCache != null) {
      m_boundedConnCache.checkLeakedConnections();
      m_boundedConnCache = null;
    }
    
    if (m_sysConnCache != null) {
      m_sysConnCache.checkLeakedConnections();
      m_sysConnCache = null;
    }
    
    if (m_connCacheModeWait != null) {
      m_connCacheModeWait.checkLeakedConnections();
      m_connCacheModeWait = null;
    }

    if (m_connCacheModeWaitn != null) {
      m_connCacheModeWaitn.checkLeakedConnections();
      m_connCacheModeWaitn = null;
    }

    if (m_FGAViewConnCache != null) {
      m_FGAViewConnCache.checkLeakedConnections();
      m_FGAViewConnCache = null;
    }
  }

  /**
   * Initializes a <code>ConnectionService</code> to connect to a repository
   * with the information given by the parameters.
   * <p>
   * The OMS name is left unset (null).
   *
   * @param username The name of the user used to access the repository
   * @param password The password of the user used to access the repository
   * @param host The name of the host computer on which the repository resides
   * @param port The port used to access the host computer
   * @param sid the DBMS SID of the repository instance
   * @param noOfConns The number of connections to open in the connection pool
   * @param componentName The name of the component through which all db connections
   *              will be accessed
   * @throws Exception If the properties object cannot be retrieved or if
   * the connection pool cannot be initialized correctly.
   */
  public void initialize (String username,
                          String password,
                          String host,
                          int port,
                          String sid,
                          int noOfConns,
                          String componentName) throws Exception
  {
    // Delegates with a null OMS name.
    initialize(username, password, host, port, sid, noOfConns, componentName, null);
  }

  /**
   * Initializes a <code>ConnectionService</code> to connect to a repository
   * with the information given by the parameters.
   *
   * @param username The name of the user used to access the repository
   * @param password The password of the user used to access the repository
   * @param host The name of the host computer on which the repository resides
   * @param port The port used to access the host computer
   * @param sid the DBMS SID of the repository instance
   * @param noOfConns The number of connections to open in the connection pool
   * @param componentName The name of the component through which all db connections
   *              will be accessed
   * @param omsName The name of the Oms to be uniquely identify where the repository session
   *              comes from
   * @throws Exception If the properties object cannot be retrieved or if
   * the connection pool cannot be initialized correctly.
   */
  public void initialize (String username,
                          String password,
                          String host,
                          int port,
                          String sid,
                          int noOfConns,
                          String componentName,
                          String omsName) throws Exception
  {
    // Only sets fields; pools already built keep their old settings, and m_servletContext and
    // m_connectionProps keep whatever values they already had.
    m_username = username;
    m_password = password;
    m_noOfConns = noOfConns;

    // Uses the short host:port:sid form instead of a full descriptor, for example h:1521:s.
    m_connectDescriptor = host + ":" + port + ":" + sid;
    m_componentName = componentName;
    m_omsName = omsName;
  }

  // Get the FGA cache
  private FGAConnectionCache _getFGAViewConnectionCache() throws SQLException
  {
    // create datasource if required
    if (m_FGAViewConnCache == null)
    {
      // Runs only while no view pool exists; the view credentials must be fetched before the pool
      // can be built with them.
      Connection conn = null;
      CallableStatement stmt = null;

      try
      {
        // Get view user/pwd from the repository.
        String sqlString = "begin mgmt_view_priv.get_view_user_creds(?, ?); end;";
        // This private connection carries m_emKey, so the credential lookup happens with the key
        // set.
        conn = getPrivateConnection();
        stmt = conn.prepareCall(sqlString);
        stmt.registerOutParameter (1, Types.VARCHAR);
        stmt.registerOutParameter (2, Types.VARCHAR);
        stmt.execute();
        // The view user and password come back as two VARCHAR out parameters and are kept in
        // fields, which getViewConnection later passes on every call.
        m_viewUser = stmt.getString(1);
        m_viewPwd = stmt.getString(2);
      }
      finally
      {
        JDBCUtil.close(conn, stmt);
      }

      // The view pool is created with a size argument of 1 and its own labelled listener.
      m_FGAViewConnCache = new FGAConnectionCache(_getRepositoryService(),
                                                  m_viewUser,
                                                  m_viewPwd,
                                                  m_connectionProps,
                                                  1,
                                                  new DefaultConnectionListener ("FGAViewPool", m_omsName));
      m_FGAViewConnCache.setName("FGAViewPool");
    }


    return m_FGAViewConnCache;
  }

  private FGAConnectionCache _getBoundedConnectionCache()
    throws SQLException
  {

    // Built on first use; before that, the bounded pool does not exist.
    if (m_boundedConnCache == null)
    {
      // create datasource if required
      m_boundedConnCache = new FGAConnectionCache(_getRepositoryService(),
                                                  m_username,
                                                  m_password,
                                                  m_connectionProps,
                                                  m_boundedNumConns,
                                                  new DefaultConnectionListener ("BoundedPool", m_omsName));
      m_boundedConnCache.setName("BoundedPool");
      // This pool gets a minimum limit only outside embedded DB console mode, and that limit comes
      // from the fixed m_minBoundedConns.
      m_boundedConnCache.setCacheScheme(3);

      // grid control console needs this setting, but dbconsole does not need this setting
      if ( !EMServletUtil.isEmbeddedDBConsoleMode(m_servletContext))
      {
        m_boundedConnCache.setMinLimit(m_minBoundedConns);
      }

      m_boundedConnCache.setStmtCache(m_stmtCacheSize);

      // set the thread sleep time  (in secs)
      m_boundedConnCache.setThreadWakeUpInterval (m_boundedWakeUpInterval);

      // set the inactivity timeout  (in secs)
      m_boundedConnCache.setCacheInactivityTimeout (m_boundedInactivityTimeout);

      if (s_log.isDebugEnabled())
      {
        s_log.debug ("Bounded cache has inactivity timeout " + m_boundedInactivityTimeout +
          " and the cache thread wakeup intercal is " + m_boundedWakeUpInterval);
      }

    }

    return m_boundedConnCache;
  }

  /**
   * Sized differently by mode: DB console uses m_minSystemConns, while grid control uses one more;
   * for example, 3 gives 4, with the minimum limit set to 3 in both modes.
   */
  private FGAConnectionCache _getSystemConnectionCache()
    throws SQLException
  {
    if (m_sysConnCache == null)
    {
      // create datasource if required
      if (EMServletUtil.isEmbeddedDBConsoleMode(m_servletContext))
      {
        if(s_log.isDebugEnabled())
        {
          s_log.debug("Create system pool for dbconsole");
        }
        
        m_sysConnCache = new FGAConnectionCache(_getRepositoryService(),
                                                m_username,
                                                m_password,
                                                m_connectionProps,
                                                m_minSystemConns,
                                                new DefaultConnectionListener ("SystemPool", m_omsName));
        m_sysConnCache.setCacheScheme(2);
      }
      else
      {
        if(s_log.isDebugEnabled())
        {
          s_log.debug("Create system pool for grid control");
        }
        
        m_sysConnCache = new FGAConnectionCache(_getRepositoryService(),
                                                m_username,
                                                m_password,
                                                m_connectionProps,
                                                m_minSystemConns + 1,
                                                new DefaultConnectionListener ("SystemPool", m_omsName));
        m_sysConnCache.setCacheScheme(1);
      }

      m_sysConnCache.setName("SystemPool");
      // Applied in both modes, after the mode-specific size and cache scheme have been chosen.
      m_sysConnCache.setMinLimit(m_minSystemConns);

      m_sysConnCache.setStmtCache(m_stmtCacheSize);
      m_sysConnCache.setThreadWakeUpInterval (m_sysWakeUpInterval);
      m_sysConnCache.setCacheInactivityTimeout (m_sysInactivityTimeout);
    }
    
    return m_sysConnCache;
  }

  /**
   * Built on first use with the job worker size and the job worker timeouts.
   */
  private FGAConnectionCache _getConnectionCacheModeWait()
    throws SQLException
  {
    if (m_connCacheModeWait == null)
    {
      // create datasource if required
      m_connCacheModeWait = new FGAConnectionCache(_getRepositoryService(),
                                                   m_username,
                                                   m_password,
                                                   m_connectionProps,
                                                   m_jobWorkersNumConns,
                                                   new DefaultConnectionListener ("CacheModeWaitPool", m_omsName));
      m_connCacheModeWait.setName("CacheModeWaitPool");
      m_connCacheModeWait.setCacheScheme(2);
      m_connCacheModeWait.setStmtCache(m_stmtCacheSize);

      // set the thread sleep time  (in secs)
      m_connCacheModeWait.setThreadWakeUpInterval (m_jobWorkerWakeUpInterval);

      // set the inactivity timeout  (in secs)
      m_connCacheModeWait.setCacheInactivityTimeout (m_jobWorkerInactivityTimeout);

      if (s_log.isDebugEnabled())
      {
        s_log.debug ("CacheModeWaitPool has inactivity timeout " + m_jobWorkerInactivityTimeout +
          " and the cache thread wakeup intercal is " + m_jobWorkerWakeUpInterval);
      }
    }
    
    return m_connCacheModeWait;
  }

  //Creates a Connection Cache for notification requests.
  private FGAConnectionCache _getConnectionCacheModeWaitn()
    throws SQLException
  {
    // Built on first use with the notification size and the notification timeouts.
    if (m_connCacheModeWaitn == null)
    {
      // create datasource if required
      m_connCacheModeWaitn = new FGAConnectionCache(_getRepositoryService(),
                                                   m_username,
                                                   m_password,
                                                   m_connectionProps,
                                                   m_numNotificationConns,
                                                   new DefaultConnectionListener ("CacheModeWaitnPool", m_omsName));
      m_connCacheModeWaitn.setName("CacheModeWaitnPool");
      m_connCacheModeWaitn.setCacheScheme(2);
      m_connCacheModeWaitn.setStmtCache(m_stmtCacheSize);

      // set the thread sleep time  (in secs)
      m_connCacheModeWaitn.setThreadWakeUpInterval (m_notifyWakeUpInterval);

      // set the inactivity timeout  (in secs)
      m_connCacheModeWaitn.setCacheInactivityTimeout (m_notifyInactivityTimeout);
      if (s_log.isDebugEnabled())
      {
        s_log.debug ("CacheModeWaitnPool has inactivity timeout " + m_notifyInactivityTimeout +
          " and the cache thread wakeup intercal is " + m_notifyWakeUpInterval);
      }
    }
    
    return m_connCacheModeWaitn;
  }

  private FGAConnectionCache _getConnectionCache()
    throws SQLException
  {
    // The default pool is the only one given a NoE2EConnectionListener; getConnection sets its
    // end-to-end tags itself instead.
    if (m_connCache == null)
    {
      // create datasource if required
      m_connCache = new FGAConnectionCache(_getRepositoryService(),
                                           m_username,
                                           m_password,
                                           m_connectionProps,
                                           m_noOfConns,
                                           new NoE2EConnectionListener());
      m_connCache.setName("DefaultPool");
      m_connCache.setCacheScheme(1);

      m_connCache.setStmtCache(m_stmtCacheSize);

        // set the thread sleep time  (in secs)
        m_connCache.setThreadWakeUpInterval (m_defaultWakeUpInterval);

        // set the inactivity timeout  (in secs)
        m_connCache.setCacheInactivityTimeout (m_defaultInactivityTimeout);

        if (s_log.isDebugEnabled())
        {
          s_log.debug ("Default cache has inactivity timeout " + m_defaultInactivityTimeout +
            " and the cache thread wakeup intercal is " + m_defaultWakeUpInterval);
        }

    }

    return m_connCache;
  }

  /**
   * This method obtains the connection factory for the root component.
   * <p>
   * @return A connection factory for the root component
   * @exception SQLException
   */
  private ConnectionFactory _getConnectionFactory() throws SQLException
  {
    // Created once and shared by every createConnection call.
    if(m_connFactory == null)
    {
      m_connFactory = new ConnectionFactory(_getDefaultConnectionListener());
    }

    return m_connFactory;
  }

  private ConnectionListener _getDefaultConnectionListener()
    throws SQLException
  {
    if(m_connListener == null)
    {
      // Captures m_componentName and m_omsName as they are on the first call; later changes to
      // them do not reach this listener.
      m_connListener = new DefaultConnectionListener(m_componentName, m_omsName);
    }
    
    return m_connListener;
  }

  /**
   * Either the full descriptor that init resolves or the short host:port:sid form that initialize
   * sets.
   */
  private String _getRepositoryService()
  {
    return m_connectDescriptor;
  }


  /**
   * Set only by init; verifyEmKey, verifyRepositoryEx and the pool builders all read it.
   */
  private ServletContext m_servletContext = null;
  
  /**
   * Null until verifyEmKey succeeds; every pool borrow that sets the key passes this value.
   */
  private String m_emKey = null;

  /**
   * Each pool field stays null until its getter first builds it, and destroy sets it back to null.
   */
  private FGAConnectionCache m_connCache = null;

  private FGAConnectionCache m_boundedConnCache = null;
  
  private FGAConnectionCache m_sysConnCache = null;
  
  private FGAConnectionCache m_connCacheModeWait = null;
  
  private FGAConnectionCache m_connCacheModeWaitn = null;

  private FGAConnectionCache m_FGAViewConnCache = null;

  /**
   * Built on first use by _getConnectionFactory and shared by all direct connections.
   */
  private ConnectionFactory m_connFactory = null;
  
  private ConnectionListener m_connListener = null;
  
  /**
   * Repository user and password, used by every pool except the view pool.
   */
  private String m_username;
  
  private String m_password;
  
  /**
   * View credentials, filled when the view pool is first built and reused by getViewConnection.
   */
  private String m_viewUser;
  
  private String m_viewPwd;
  
  /**
   * Full descriptor or host:port:sid, depending on whether init or initialize set it.
   */
  private String m_connectDescriptor;
  
  /**
   * Null until init reads it.
   */
  private Boolean m_encryptionEnabled;
  
  /**
   * Replaced by a new instance in init; the pools and direct connections built afterwards use it.
   */
  private Properties m_connectionProps = new Properties();

  // Default connection pool size
  private int m_noOfConns = 25;
  
  // Connection pool size for bounded connection cache
  private int m_boundedNumConns = 25;

  // Max Connection pool size for job workers connection cache
  private int m_jobWorkersNumConns = 25;

  // Max Connection pool size for notification connection cache
  private int m_numNotificationConns = 25;
  
  // UI connections fetch size
  private int m_fetchSizeOfUIConns = 100;
  
  /**
   * Minimum size and minimum limit of the system pool; configurable through sysMinConnection, with
   * a lower bound of 1.
   */
  private int m_minSystemConns = 3;
  
  /**
   * Minimum limit of the bounded pool outside DB console mode; init reads no property for it.
   */
  private int m_minBoundedConns = 2;

  /**
   * Shared defaults and lower bounds, in seconds, for each pool's wakeup interval and inactivity
   * timeout.
   */
  private static final int DEFAULT_CACHE_THREAD_WAKEUP_INTERVAL = 300;  // in seconds
  private static final int DEFAULT_CACHE_INACTIVITY_TIMEOUT = 290;  // in seconds
  private static final int MIN_CACHE_THREAD_WAKEUP_INTERVAL = 60;  // in seconds
  private static final int MIN_CACHE_INACTIVITY_TIMEOUT = 60;  // in seconds

  // Systam cache thread wakeup interval. Defaults to 5 mins
  private int m_sysWakeUpInterval = DEFAULT_CACHE_THREAD_WAKEUP_INTERVAL;
  // Systam inactivity timeout. Defaults to 4 mins 50 seconds (slightly less than wakeup interval)
  private int m_sysInactivityTimeout = DEFAULT_CACHE_INACTIVITY_TIMEOUT;

  // default cache thread wakeup interval. Defaults to 5 mins
  private int m_defaultWakeUpInterval = DEFAULT_CACHE_THREAD_WAKEUP_INTERVAL;
  // default inactivity timeout. Defaults to 4 mins 50 seconds (slightly less than wakeup interval)
  private int m_defaultInactivityTimeout = DEFAULT_CACHE_INACTIVITY_TIMEOUT;

  // bounded cache thread wakeup interval. Defaults to 5 mins
  private int m_boundedWakeUpInterval = DEFAULT_CACHE_THREAD_WAKEUP_INTERVAL;
  // bounded inactivity timeout. Defaults to 4 mins 50 seconds (slightly less than wakeup interval)
  private int m_boundedInactivityTimeout = DEFAULT_CACHE_INACTIVITY_TIMEOUT;


  // Job workers cache thread wakeup interval. Defaults to 5 mins
  private int m_jobWorkerWakeUpInterval = DEFAULT_CACHE_THREAD_WAKEUP_INTERVAL;
  // Job workers inactivity timeout. Defaults to 4 mins 50 seconds (slightly less than wakeup interval)
  private int m_jobWorkerInactivityTimeout = DEFAULT_CACHE_INACTIVITY_TIMEOUT;

  // Notification cache thread wakeup interval. Defaults to 5 mins
  private int m_notifyWakeUpInterval = DEFAULT_CACHE_THREAD_WAKEUP_INTERVAL;
  // Notification inactivity timeout. Defaults to 4 mins 50 seconds (slightly less than wakeup interval)
  private int m_notifyInactivityTimeout = DEFAULT_CACHE_INACTIVITY_TIMEOUT;

  /**
   * Set once the repository has been verified successfully by blockUntilValid().
   */
  private boolean m_isValid = false;

  /**
   * The synchronization object that is used to synchronize operations related to CheckValid.
   */
  private Object m_checkValidSync = new Object();

  /**
   * Starts at the default of 30; init replaces it with the configured value, clamped at 0.
   */
  private int m_stmtCacheSize = DEFAULT_STATEMENT_CACHE_SIZE;

  /**
   * Component name given to the direct-connection listener; initialize can replace it.
   */
  private String m_componentName = _sDEFAULT_COMPONENT;

  private String m_omsName = null;

  /**
   * Request attribute keys shared by getConnection, getViewConnection and returnConnection; they
   * must match for the connections to be released.
   */
  private static final String _sCONNECTION_ATTR_NAME =
    "oracle.sysman.eml.ConnectionService.connection";

  private static final String _sVIEW_CONNECTION_ATTR_NAME =
    "oracle.sysman.eml.ConnectionService.viewConnection";

  private static final String _sDEFAULT_COMPONENT = "Console";

  /**
   * Prefix that init strips from configuration keys to get session parameter names.
   */
  private static final String _sSESSION_PARAM_PROPERTY = "oracle.sysman.eml.mntr.emdRepParam.";

  private static final Category s_log =
      Category.getInstance(ConnectionService.class);

}
