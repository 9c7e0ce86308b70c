/*
 * Checks ConnectionService against a live repository reached through Fixture. setUp saves the
 * repository's emkey as hex, points ORACLE_HOME at the fixture home and starts a ConfigManager
 * over the shared attrs map with both worker limits at 1, then initializes the service. tearDown
 * destroys the service and restores the version row and the saved key, so any test may change
 * both. The tests cover repository verification, per-request connections that keep the key, pool
 * limits, encryption properties, credential checks and the idle shrinking of an
 * FGAConnectionCache.
 */
package oracle.sysman.emSDK.svc.conn;

import static oracle.sysman.emSDK.conf.ConfigManagerTest.fake;
import static org.junit.Assert.*;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.conf.ConfigManagerTest;
import oracle.sysman.test.Fixture;
import oracle.sysman.util.jdbc.DefaultConnectionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnectionServiceTest
{
  private static final String REPO = "localhost:5432:emrep";
  /**
   * Attributes shared by ConfigManagerTest.start and the context given to init; the encryption
   * test reads back from here the connection properties that init stores.
   */
  private final Map<String, Object> attrs = new HashMap<>();
  private ConfigManager cm;
  private ConnectionService cs;
  private String key;

  @Before
  public void setUp() throws Exception
  {
    // Kept as hex text so tearDown can write the exact bytes back with decode, since tests null or
    // replace the key.
    key = Fixture.query("select encode(emkey, 'hex') from mgmt_emkey").get(0).get(0);
    System.setProperty("ORACLE_HOME", Fixture.oracleHome().getPath());
    cm = ConfigManagerTest.start(attrs);
    // With both limits at 1, one held private connection is enough to reach the limit, as the pool
    // test expects.
    cm.setProperty("oracle.sysman.emRep.dbConn.maxConnForJobWorkers", "1");
    cm.setProperty("oracle.sysman.emRep.dbConn.maxConnForDataLoad", "1");
    cs = new ConnectionService();
    cs.init(fake(ServletContext.class, attrs));
  }

  @After
  public void tearDown() throws Exception
  {
    cs.destroy();
    // Puts back the version and mode that verifyRepository accepts, since verifyRepository's test
    // changes both.
    Fixture.update("update mgmt_versions set version = '10.2.0.5.0', component_mode = 'CENTRAL'");
    Fixture.update("update mgmt_emkey set emkey = decode(?, 'hex')", key);
  }

  /**
   * Reads the first column of the first row; callers pass queries that return a single value.
   */
  private static String first(Connection c, String sql) throws SQLException
  {
    ResultSet rs = c.createStatement().executeQuery(sql);
    rs.next();
    return rs.getString(1);
  }

  private static void removeIpw(Connection c) throws SQLException
  {
    // EM_SEC calls succeed only on a session that has the key set, so this call proves that the
    // reused request connection still carries it.
    CallableStatement st = c.prepareCall("BEGIN EM_SEC.REMOVE_IPW(?); END;");
    st.setString(1, "none");
    st.execute();
  }

  @Test
  public void verifyRepository() throws Exception
  {
    // With the rows tearDown restores, verification succeeds; lowering the version or switching
    // the mode to SYSAUX then gives a distinct failure code for each.
    assertEquals(ConnectionService.VRFY_SUCCESS, cs.blockUntilValid());
    // the OMS had no key file: verification wrote the repository's key
    assertEquals(key, cm.readEmKey().toLowerCase());
    Fixture.update("update mgmt_versions set version = '10.2.0.4.0'");
    assertEquals(ConnectionService.VRFY_UNSUPPORTED_REPOS_VER, cs.verifyRepository());
    Fixture.update("update mgmt_versions set version = '10.2.0.5.0', component_mode = 'SYSAUX'");
    assertEquals(ConnectionService.VRFY_UNSUPPORTED_REPOS_MODE, cs.verifyRepository());
  }

  @Test
  public void verifyWithoutAnyEmKey() throws Exception
  {
    Fixture.update("update mgmt_emkey set emkey = null");
    assertEquals(ConnectionService.VRFY_EM_KEY_ERROR, cs.verifyRepository());
    // A failed key check leaves no emkey.ora in the config directory.
    assertFalse(new File(cm.getConfigDirectory(), "emkey.ora").exists());
  }

  @Test
  public void requestConnectionsKeepTheEmKeyUntilReturned() throws Exception
  {
    assertEquals(ConnectionService.VRFY_SUCCESS, cs.verifyRepository());
    // with the key removed, EM_SEC calls work only in sessions that have it set
    Fixture.update("update mgmt_emkey set emkey = null");
    HttpServletRequest req = fake(HttpServletRequest.class, new HashMap<>());
    // Closing a request connection does not end it: the same object comes back for the same
    // request until returnConnection is called.
    Connection c = cs.getConnection(req);
    c.close();
    assertSame(c, cs.getConnection(req));
    removeIpw(c);
    Connection v = cs.getViewConnection(req);
    // The view connection runs its statements as mgmt_view.
    assertEquals("mgmt_view", first(v, "select current_user"));
    // returnConnection is static and closes both the normal and the view connection held for the
    // request.
    ConnectionService.returnConnection(req);
    assertTrue(c.isClosed() && v.isClosed());
  }

  @Test
  public void boundedPoolFailsAndWaitPoolWaitsAtTheLimit() throws Exception
  {
    // With the limit at 1, a second no-wait request fails at once with SQLException; closing the
    // first frees the slot for another.
    Connection a = cs.getPrivateConnectionNoWait();
    try {
      cs.getPrivateConnectionNoWait();
      fail();
    } catch (SQLException e) {
      a.close();
    }
    cs.getPrivateConnectionNoWait().close();

    Connection w = cs.getPrivateConnectionWait();
    // Sessions of the wait pool carry the application_name CacheModeWaitPool:oms1.
    assertEquals("CacheModeWaitPool:oms1", first(w, "select current_setting('application_name')"));
    // This thread blocks in getPrivateConnectionWait while w holds the only slot; the 500 ms join
    // shows it is waiting, and closing w must wake it within 5 s.
    Thread t = new Thread(() -> {
      try {
        cs.getPrivateConnectionWait().close();
      } catch (SQLException e) {
        throw new RuntimeException(e);
      }
    });
    t.start();
    t.join(500);
    assertTrue(t.isAlive());
    w.close();
    t.join(5000);
    assertFalse(t.isAlive());
  }

  @Test
  public void encryptionWithoutConfiguredTypesRequestsStrongAlgorithms() throws Exception
  {
    cm.setProperty("oracle.sysman.emRep.dbConn.enableEncryption", "true");
    // init runs again so that the enableEncryption setting takes effect; with no types configured,
    // AES256 and SHA1 end up in the properties stored under EMD_REP_CONN_PROPS.
    cs.init(fake(ServletContext.class, attrs));
    Properties props = (Properties) attrs.get(ConnectionService.EMD_REP_CONN_PROPS);
    assertEquals("( AES256 )", props.getProperty("oracle.net.encryption_types_client"));
    assertEquals("( SHA1 )", props.getProperty("oracle.net.crypto_checksum_types_client"));
  }

  @Test
  public void validateCredential() throws Exception
  {
    cs.validateCredential("SYSMAN", "sysman_pw");
    try {
      cs.validateCredential("SYSMAN", "wrong");
      fail();
    } catch (SQLException e) {
      // A refused login throws SQLException with vendor error code 1017.
      assertEquals(1017, e.getErrorCode());
    }
  }

  @Test
  public void idleConnectionsCloseDownToTheMinimum() throws Exception
  {
    // A standalone cache of at most 3 connections; a timeout and wake-up interval of 1 are short
    // enough that sessions above the minimum of 1 are closed within the 3 s sleep.
    FGAConnectionCache cache = new FGAConnectionCache(REPO, "SYSMAN", "sysman_pw", null, 3,
        new DefaultConnectionListener("IdleTest", "t"));
    cache.setMinLimit(1);
    cache.setCacheInactivityTimeout(1);
    cache.setThreadWakeUpInterval(1);
    Connection[] c = new Connection[3];
    for (int i = 0; i < 3; i++)
      c[i] = cache.getFGAConnection("u", false, false, null);
    for (int i = 0; i < 3; i++)
      c[i].close();
    // Counts server sessions by application_name, which the listener builds from its two names
    // joined by a colon.
    String sessions = "select count(*) from pg_stat_activity where application_name = 'IdleTest:t'";
    assertEquals("3", Fixture.query(sessions).get(0).get(0));
    Thread.sleep(3000);
    assertEquals("1", Fixture.query(sessions).get(0).get(0));
    Connection leaked = cache.getFGAConnection("u", true, false, null);
    // The connection taken with the second flag true is never closed by the test;
    // checkLeakedConnections closes it.
    cache.checkLeakedConnections();
    assertTrue(leaked.isClosed());
  }
}
