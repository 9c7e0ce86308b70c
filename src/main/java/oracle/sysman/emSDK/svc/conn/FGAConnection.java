/*
 * Adds fgaClose to EMConnection; unlike close, fgaClose always gives the connection back, even a
 * request's connection.
 */
package oracle.sysman.emSDK.svc.conn;

import java.sql.SQLException;

import oracle.sysman.util.jdbc.EMConnection;

/**
 * A connection handed out by an FGAConnectionCache. fgaClose rolls back uncommitted work and
 * gives the connection back to its pool.
 */
public interface FGAConnection extends EMConnection
{
  public void fgaClose() throws SQLException;
}
