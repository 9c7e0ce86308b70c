package oracle.sysman.util.jdbc;

import oracle.jdbc.OracleConnection;

/**
 * A repository connection that carries end-to-end metrics.
 */
public interface EMConnection extends OracleConnection
{
  /** A metric given as this value keeps its previous value. */
  public static final String E2E_METRIC_NOCHANGE = "$$NOCHANGE$$";

  /**
   * @param metrics client info, module, action and client id
   */
  public void setE2EMetrics(String[] metrics);
}
