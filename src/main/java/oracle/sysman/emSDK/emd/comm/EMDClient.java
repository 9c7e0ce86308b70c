/*
 * Holds the local agent's URL, home, version and handshake host in static fields that the whole
 * JVM shares. Both setters lock the class, and the URL, home and version are always replaced
 * together in one locked step.
 */
package oracle.sysman.emSDK.emd.comm;

import oracle.sysman.eml.app.LocalEMDHandshakeHost;

/**
 * Client of the local agent. The console in singleNode mode gives it the agent's URL and home
 * for its later calls to the agent.
 */
public class EMDClient
{
  private static String s_emdUrl;
  private static String s_oracleHome;
  private static String s_version;
  private static LocalEMDHandshakeHost s_handshakeHost;

  public static synchronized void setEmdConnParams(String emdUrl, String oracleHome, String version)
  {
    s_emdUrl = emdUrl;
    s_oracleHome = oracleHome;
    s_version = version;
  }

  public static synchronized void setHandshakeHost(LocalEMDHandshakeHost host)
  {
    s_handshakeHost = host;
  }
}
