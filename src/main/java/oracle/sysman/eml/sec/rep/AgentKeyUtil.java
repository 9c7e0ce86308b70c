package oracle.sysman.eml.sec.rep;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;

import oracle.jdbc.OracleCallableStatement;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.eml.sec.util.Obfuscate;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.crypt.Verifier;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

public class AgentKeyUtil implements SecConstants {

	private static final String STORE_IN_REP_OPTION = "-storeinrep";

	private static final String GET_FROM_REP_OPTION = "-getfromrep";

	private static final String STORE_TO_AGENT_OPTION = "-storetoagent";

	private static final String GET_FROM_AGENT_OPTION = "-getfromagent";

	public final static Category m_log = Category
			.getInstance("sec.AgentKeyUtil");

	/**
	 * Binds host, port and key as parameters 1 to 3, in that order, and returns true only after
	 * execute completes. Any SQLException propagates to the caller, and the statement is closed in
	 * finally either way. The caller owns conn and closes it, as main does.
	 */
	public static boolean storeInRepository(Connection conn, String agtHost,
			String agtPort, String agtKey) throws SQLException {
		boolean retVal = false;
		OracleCallableStatement cStmt = null;
		try {
			cStmt = (OracleCallableStatement) conn
					.prepareCall("BEGIN EM_SEC.SET_AGENT_KEY(?,?,?); END;");
			cStmt.clearParameters();
			cStmt.setString(1, agtHost);
			cStmt.setString(2, agtPort);
			cStmt.setString(3, agtKey);
			cStmt.execute();
			retVal = true;
		} finally {
			JDBCUtil.close(cStmt);
		}
		return retVal;
	}

	public static String getFromRepository() {
		return null;
	}

	/**
	 * Appends "/repoconn.ora" to the wallet directory, so "/a/wallet" becomes
	 * "/a/wallet/repoconn.ora". A null directory is logged and returns false without writing
	 * anything.
	 */
	public static boolean storeOnAgent(String walletDir, String agtKey)
			throws Exception {
		boolean retVal = false;
		String agtStore = walletDir;
		if (agtStore != null) {
			agtStore = agtStore + "/repoconn.ora";
			retVal = Obfuscate.storeObfuscatedKey(agtStore, agtKey);
		} else {
			m_log.info("storeOnAgent: no key store location.");
		}
		return retVal;
	}

	public static String getFromAgent() {
		return null;
	}

	/**
	 * Reads the repository properties file named by the "repositoryPropertiesFile" system property
	 * and the encoded password from the "rootPassword" system property. Either one missing or
	 * empty throws before any driver is loaded.
	 */
	private static Connection getConnection() throws SQLException, Exception {
		String server = null;
		String port = null;
		String sid = null;
		String connectDescriptor = null;
		String userName = null;
		String userPassword = null;
		String obfUserPassword = null;
		Properties repProp = null;
		Connection conn = null;

		String emKeyFile = null;
		String emKey = null;

		String repostoryProperties = (String) System.getProperties().get(
				"repositoryPropertiesFile");
		if (repostoryProperties != null && repostoryProperties.length() > 0) {
			repProp = ConfigManager.processProperties(repostoryProperties);

			connectDescriptor = repProp
					.getProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor");
			// Without an explicit descriptor, one is built from the server, port and SID
			// properties in the TCP template.
			if (connectDescriptor == null || connectDescriptor.length() < 1) {
				server = repProp.getProperty("oracle.sysman.eml.mntr.emdRepServer");
				port = repProp.getProperty("oracle.sysman.eml.mntr.emdRepPort");
				sid = repProp.getProperty("oracle.sysman.eml.mntr.emdRepSID");
				connectDescriptor = MessageFormat
						.format(
								"(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST={0})(PORT={1})))(CONNECT_DATA=(SID={2})))",
								server, port, sid);
			}
			userName = repProp.getProperty("oracle.sysman.eml.mntr.emdRepUser");
			obfUserPassword = System.getProperty("rootPassword");
			if (obfUserPassword != null && obfUserPassword.length() > 0) {
				userPassword = Verifier.decypher(obfUserPassword);
			} else {
				throw new Exception("EM repository password not provided");
			}
			Class.forName("oracle.jdbc.OracleDriver");
			conn = DriverManager
					.getConnection("jdbc:oracle:thin:@" + connectDescriptor,
							userName, userPassword);
			// A failure to read or apply the emkey file is only logged at debug level, so the open
			// connection is still returned.
			try {
				emKeyFile = repProp.getProperty("oracle.sysman.emkeyfile");
				emKey = ConfigManager.readEmKeyFromFile(emKeyFile);

				if (emKey != null)
					ConfigManager.setEmKeyInConnection(conn, emKey);
			} catch (Exception emk) {
				m_log
						.debug("emkey not found in file system, emkey should be present in repository "
								+ emk.toString());
			}
		} else {
			throw new Exception("Repository details not provided");
		}

		return conn;
	}

	/**
	 * Loads the agent properties file named by the "propertiesFile" system property and reads
	 * "emdWalletDest".
	 */
	private static String getWalletDestination() throws Exception {
		Properties agtProps = new Properties();
		String walletDestination = null;

		String agtPropsFileName = System.getProperty("propertiesFile");
		File agtPropsFile = new File(agtPropsFileName);

		FileInputStream fis = new FileInputStream(agtPropsFile);
		try {
			agtProps.load(fis);
		} finally {
			fis.close();
		}

		walletDestination = (String) agtProps.get("emdWalletDest");
		// Removes the last 12 characters, which are the 11 of "ewallet.p12" plus the separator
		// before it, so "/a/wallet/ewallet.p12" becomes "/a/wallet". A value that does not end
		// that way is returned unchanged.
		if (walletDestination.endsWith("ewallet.p12"))
			walletDestination = walletDestination.substring(0, walletDestination
					.length()
					- 12);
		return walletDestination;
	}

	public static void main(String[] args) {
		Connection conn = null;
		SecUtil.initLogging();
		if (args.length == 0) {
			m_log.info("AgentKeyUtil : missing parameters");
			System.exit(1);
		} else if (STORE_IN_REP_OPTION.equalsIgnoreCase(args[0])) {
			if (args.length >= 4) {
				String agtHost = args[1];
				String agtPort = args[2];
				String obfAgtKey = args[3];
				try {
					// The key is decoded before connecting, so a bad key fails without opening a
					// connection.
					String agtKey = Verifier.decypher(obfAgtKey);
					conn = getConnection();
					storeInRepository(conn, agtHost, agtPort, agtKey);
				} catch (Exception e) {
					m_log.error("Exception while storing agent key to rep: "
							+ e.getMessage());
					System.exit(1);
				} finally {
					JDBCUtil.close(conn);
				}
			} else {
				m_log.info("AgentKeyUtil : invalid parameters");
				System.exit(1);
			}
		} else if (GET_FROM_REP_OPTION.equalsIgnoreCase(args[0])) {
			// accepted, nothing to do
		} else if (STORE_TO_AGENT_OPTION.equalsIgnoreCase(args[0])) {
			if (args.length >= 2) {
				String obfAgtKey = args[1];
				try {
					String agtKey = Verifier.decypher(obfAgtKey);
					String walletDest = getWalletDestination();
					storeOnAgent(walletDest, agtKey);
				} catch (Exception e) {
					m_log.error("Exception while storing agent key to agent: "
							+ e.getMessage());
					System.exit(1);
				}
			} else {
				m_log.info("AgentKeyUtil : invalid parameters");
				System.exit(1);
			}
		} else if (GET_FROM_AGENT_OPTION.equalsIgnoreCase(args[0])) {
			// accepted, nothing to do
		} else {
			m_log.info("AgentKeyUtil : invalid parameters");
			System.exit(1);
		}
	}
}
