package oracle.jdbc;

import static org.junit.Assert.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.conf.EmKeyException;
import oracle.sysman.test.Fixture;

import org.junit.Test;

public class OracleDriverTest
{
  private static final String URL = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)"
      + "(HOST=localhost)(PORT=5432)))(CONNECT_DATA=(SID=emrep)))";
  private static final String UNLOCK = "begin MGMT_TIME_SYNC.unlockTimeCoff(?); end;";
  private static final String SET = "begin MGMT_TIME_SYNC.setTimeCoff(?); end;";
  private static final String ADD = "BEGIN EM_SEC.ADD_IPW(?,?,?,?,?); END;";
  private static final String EMKEY = "select encode(emkey, 'hex') from mgmt_emkey";

  private static OracleConnection open() throws SQLException
  {
    return (OracleConnection) DriverManager.getConnection(URL, "SYSMAN", Fixture.REPO_PWD);
  }

  /** Runs a procedure with IN values: 0 when done, else the ORA number it failed with. */
  private static int call(Connection c, String sql, Object... in) throws SQLException
  {
    try (CallableStatement s = c.prepareCall(sql))
    {
      for (int i = 0; i < in.length; i++)
        s.setObject(i + 1, in[i]);
      s.execute();
      return 0;
    }
    catch (SQLException e)
    {
      if (e.getErrorCode() == 0)
        throw e;
      return e.getErrorCode();
    }
  }

  @Test
  public void wrongPasswordRefusedAndPlainSqlPassed() throws Exception
  {
    try
    {
      DriverManager.getConnection("jdbc:oracle:oci:@localhost:5432:emrep", "SYSMAN", "wrong");
      fail();
    }
    catch (SQLException e)
    {
      assertEquals(1017, e.getErrorCode());
    }
    try (OracleConnection c = open(); ResultSet rs = c.prepareStatement(
        "select version, component_mode from mgmt_versions where component_name='CORE'").executeQuery())
    {
      assertTrue(rs.next());
      assertEquals("CENTRAL", rs.getString(2));
    }
  }

  @Test
  public void emKeyMatchedRemovedAndRestored() throws Exception
  {
    String key = Fixture.query(EMKEY).get(0).get(0);
    String other = "0".repeat(64);
    try (OracleConnection c = open())
    {
      assertEquals(key.toUpperCase(), ConfigManager.startupEmKey(c, null));
      assertEquals(20249, call(c, SET, other));
      assertEquals(20249, call(c, SET, "not a key"));
      assertEquals(0, call(c, "begin MGMT_TIME_SYNC.lockTimeCoff; end;"));
      assertNull(Fixture.query(EMKEY).get(0).get(0));
      try
      {
        ConfigManager.startupEmKey(c, null);
        fail();
      }
      catch (EmKeyException e)
      {
        assertEquals(2, e.getErrorCode());
      }
      assertEquals(20248, call(c, "BEGIN EM_SEC.REMOVE_IPW(?); END;", "none"));
      assertEquals(0, call(c, SET, key));
      assertEquals(0, call(c, "BEGIN EM_SEC.REMOVE_IPW(?); END;", "none"));
      assertEquals(20249, call(c, UNLOCK, other));
      assertEquals(0, call(c, UNLOCK, key.toUpperCase()));
      assertEquals(key, Fixture.query(EMKEY).get(0).get(0));
    }
    finally
    {
      Fixture.update("update mgmt_emkey set emkey = decode(?, 'hex')", key);
    }
  }

  @Test
  public void ipwRowAddedListedRemovedInTransaction() throws Exception
  {
    Date expiry = Date.valueOf("2031-05-06");
    Object[] row = {"idxT", "md5T", "test row", "one-time", expiry};
    try (OracleConnection c = open())
    {
      c.setAutoCommit(false);
      assertEquals(0, call(c, ADD, row));
      c.rollback();
      assertTrue(Fixture.query("select 1 from mgmt_ipw where ipw_index = ?", "idxT").isEmpty());
      assertEquals(0, call(c, ADD, row));
      c.commit();
      boolean listed = false;
      try (OracleCallableStatement s = (OracleCallableStatement) c.prepareCall("BEGIN EM_SEC.GET_IPW_INFO(?); END;"))
      {
        s.registerOutParameter(1, OracleTypes.CURSOR);
        s.execute();
        ResultSet rs = s.getCursor(1);
        while (rs.next())
          listed |= rs.getString(1).equals("idxT") && expiry.toString().equals(String.valueOf(rs.getDate(5)));
      }
      assertTrue(listed);
      assertEquals(0, call(c, "BEGIN EM_SEC.REMOVE_IPW(?); END;", "idxT"));
      c.commit();
      assertTrue(Fixture.query("select 1 from mgmt_ipw where ipw_index = ?", "idxT").isEmpty());
    }
    finally
    {
      Fixture.update("delete from mgmt_ipw where ipw_index = ?", "idxT");
    }
  }
}
