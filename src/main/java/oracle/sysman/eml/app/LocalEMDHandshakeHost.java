/*
 * Holds the console's home and version for the handshake with the local agent that EMDClient
 * keeps.
 */
package oracle.sysman.eml.app;

/**
 * The console end of the handshake with the local agent: the console's home and version.
 */
public class LocalEMDHandshakeHost
{
	private String m_oracleHome;
	private String m_version;

	public LocalEMDHandshakeHost(String oracleHome, String version)
	{
		m_oracleHome = oracleHome;
		m_version = version;
	}
}
