/*
 * Callback that a ConnectionFactory invokes once for each connection it opens.
 */
package oracle.sysman.util.jdbc;

/**
 * Told of every connection that a ConnectionFactory opens.
 */
public interface ConnectionListener
{
  public void connectionCreated(EMConnection conn);
}
