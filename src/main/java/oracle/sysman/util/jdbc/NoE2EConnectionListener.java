/*
 * A ConnectionListener that does nothing, so connections stay untagged until their users call
 * setE2EMetrics.
 */
package oracle.sysman.util.jdbc;

/**
 * Leaves new connections untagged: their users tag them (the default pool's connections are
 * tagged per request by ConnectionService.getConnection).
 */
public class NoE2EConnectionListener implements ConnectionListener
{
  public void connectionCreated(EMConnection conn)
  {
    // nothing to tag when the connection is made
  }
}
