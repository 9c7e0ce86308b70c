/*
 * A ConnectionListener that passes setE2EMetrics a four-slot array, so that ConnectionWrapper
 * reports the connection as poolName:omsName while the first and last slots keep their values.
 */
package oracle.sysman.util.jdbc;

/**
 * Tags each new connection with its pool's name as module and the OMS name as action.
 */
public class DefaultConnectionListener implements ConnectionListener
{
  private final String m_poolName;

  private final String m_omsName;

  public DefaultConnectionListener(String poolName, String omsName)
  {
    m_poolName = poolName;
    m_omsName = omsName;
  }

  public void connectionCreated(EMConnection conn)
  {
    conn.setE2EMetrics(new String[] {EMConnection.E2E_METRIC_NOCHANGE, m_poolName, m_omsName,
                                     EMConnection.E2E_METRIC_NOCHANGE});
  }
}
