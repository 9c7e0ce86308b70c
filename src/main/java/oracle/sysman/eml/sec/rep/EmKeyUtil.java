/*
 * Manages the emkey that the EM repository connection needs, from the command line. "-config" sets
 * the key on the connection from the repository, from an encoded key, or from an existing file,
 * writes the key file and records its path. It can also copy the key into the repository or remove
 * it from there. "-verify" combines the file and repository status codes from ConfigManager into
 * one status, prints its message and exits with that code. The constructor reads emoms.properties
 * for connection and file settings, which getConnection and the config helpers then share. Exit
 * codes are 0 for success, 1 for failure, 2 for a usage error and 4 for an unexpected exception.
 */
package oracle.sysman.eml.sec.rep;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import oracle.jdbc.OracleConnection;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.conf.EmKeyException;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.resources.MntrResourceBundle;

public class EmKeyUtil implements SecConstants {

	private static final String CONFIG_OPTION = "-config";

	private static final String VERIFY_OPTION = "-verify";

	private static final String COPY_TO_REPOS_OPTION = "-copy_to_repos";

	private static final String REMOVE_FROM_REPOS_OPTION = "-remove_from_repos";

	private static final String REPOS_OPTION = "-repos";

	private static final String EM_KEY_OPTION = "-emkey";

	private static final String EM_KEY_FILE_OPTION = "-emkeyfile";

	private static final String NO_EM_KEY_FILE_OPTION = "-no_emkeyfile";

	private static final String FORCE_OPTION = "-force";

	/**
	 * Used as a plain prefix with no separator added, so it must end in a separator: "/x/config/"
	 * gives "/x/config/emoms.properties".
	 */
	private String m_configDir = null;

	private Properties m_repProp = null;

	private String m_connectDescriptor = null;

	private String m_username = null;

	/**
	 * The emkey file already configured in emoms.properties, or null when none is configured.
	 * checkEmKeyFile and isForceOptionRequired both consult it.
	 */
	private String m_emkeyfile = null;

	private ResourceBundle m_resourceBundle = null;

	/**
	 * The verify results below also serve as the process exit codes of "-verify".
	 */
	private static final int EMKEY_STATUS_OK = 0;

	private static final int EMKEY_STATUS_UNSECURE = 1;

	private static final int EMKEY_STATUS_IN_REPOS = 2;

	private static final int EMKEY_STATUS_ERROR = 3;

	private static final int EMKEY_STATUS_FATAL = 4;

	/**
	 * Codes 0 to 6 are results of "-config", and codes 7 to 12 are the results of remove and copy.
	 * Each one selects a message in getConfigEmKeyMessage.
	 */
	private static final int EMKEY_CONFIG_DONE = 0;

	private static final int EMKEY_CONFIG_FILE_ERROR = 1;

	private static final int EMKEY_CONFIG_FILE_EMKEY_ERROR = 2;

	private static final int EMKEY_CONFIG_EMKEY_ERROR = 3;

	private static final int EMKEY_CONFIG_REPOS_ERROR = 4;

	private static final int EMKEY_CONFIG_FORCE_ERROR = 5;

	private static final int EMKEY_CONFIG_FAILED = 6;

	private static final int REMOVE_EMKEY_DONE = 7;

	private static final int REMOVE_EMKEY_ERROR = 8;

	private static final int EMKEY_ALREADY_REMOVED = 9;

	private static final int COPY_EMKEY_DONE = 10;

	private static final int COPY_EMKEY_ERROR = 11;

	private static final int EMKEY_ALREADY_COPIED = 12;

	/**
	 * Requires the "ConfigDir" system property, and throws when it is null or empty. Builds the
	 * connect descriptor the same way as the explicit-or-template rule, and loads the message
	 * bundle using NLS settings taken from the same properties.
	 */
	public EmKeyUtil() throws Exception {
		m_configDir = (String) System.getProperties().get("ConfigDir");
		if (m_configDir != null && m_configDir.length() > 0) {
			m_repProp = ConfigManager.processProperties(m_configDir
					+ "emoms.properties");

			m_connectDescriptor = m_repProp
					.getProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor");
			if (m_connectDescriptor == null
					|| m_connectDescriptor.length() < 1) {
				String server = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepServer");
				String port = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepPort");
				String sid = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepSID");
				m_connectDescriptor = MessageFormat
						.format(
								"(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST={0})(PORT={1})))(CONNECT_DATA=(SID={2})))",
								server, port, sid);
			}
			m_username = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepUser");
			m_emkeyfile = m_repProp.getProperty("oracle.sysman.emkeyfile");
			EmctlNlsUtil emctlNlsUtil = new EmctlNlsUtil(m_repProp);
			m_resourceBundle = emctlNlsUtil
					.getBundle(MntrResourceBundle.class.getName());
		} else {
			throw new Exception("ConfigDir property not set");
		}
	}

	/**
	 * FATAL and unknown codes use fixed English text instead of the bundle.
	 */
	public String getStatusEmKeyMessage(int status) {
		String message = null;

		switch (status) {
		case EMKEY_STATUS_OK:
			message = m_resourceBundle.getString("EMKEY_STATUS_OK");
			break;
		case EMKEY_STATUS_UNSECURE:
			message = m_resourceBundle.getString("EMKEY_STATUS_UNSECURE");
			break;
		case EMKEY_STATUS_IN_REPOS:
			message = m_resourceBundle.getString("EMKEY_STATUS_IN_REPOS");
			break;
		case EMKEY_STATUS_ERROR:
			message = m_resourceBundle.getString("EMKEY_STATUS_ERROR");
			break;
		case EMKEY_STATUS_FATAL:
			message = "FATAL ERROR";
			break;
		default:
			message = "ERROR : MESSAGE NOT FOUND";
			break;
		}
		return message;
	}

	/**
	 * Only the two file errors put emKeyFile into {0}. FORCE_ERROR fills {0} with the literal
	 * "<options>", and every other code ignores emKeyFile.
	 */
	public String getConfigEmKeyMessage(int error, String emKeyFile) {
		String message = null;

		switch (error) {
		case EMKEY_CONFIG_DONE:
			message = m_resourceBundle.getString("EMKEY_CONFIG_DONE");
			break;
		case EMKEY_CONFIG_FILE_ERROR:
			message = MessageFormat.format(m_resourceBundle
					.getString("EMKEY_CONFIG_FILE_ERROR"), emKeyFile);
			break;
		case EMKEY_CONFIG_FILE_EMKEY_ERROR:
			message = MessageFormat.format(m_resourceBundle
					.getString("EMKEY_CONFIG_FILE_EMKEY_ERROR"), emKeyFile);
			break;
		case EMKEY_CONFIG_EMKEY_ERROR:
			message = m_resourceBundle
					.getString("EMKEY_CONFIG_EMKEY_ERROR");
			break;
		case EMKEY_CONFIG_REPOS_ERROR:
			message = m_resourceBundle
					.getString("EMKEY_CONFIG_REPOS_ERROR");
			break;
		case EMKEY_CONFIG_FORCE_ERROR:
			message = MessageFormat.format(m_resourceBundle
					.getString("EMKEY_CONFIG_FORCE_ERROR"), "<options>");
			break;
		case EMKEY_CONFIG_FAILED:
			message = m_resourceBundle
					.getString("EMKEY_CONFIG_FAILED");
			break;
		case REMOVE_EMKEY_DONE:
			message = m_resourceBundle
					.getString("REMOVE_EMKEY_DONE");
			break;
		case REMOVE_EMKEY_ERROR:
			message = m_resourceBundle
					.getString("REMOVE_EMKEY_ERROR");
			break;
		case EMKEY_ALREADY_REMOVED:
			message = m_resourceBundle
					.getString("EMKEY_ALREADY_REMOVED");
			break;
		case COPY_EMKEY_DONE:
			message = m_resourceBundle
					.getString("COPY_EMKEY_DONE");
			break;
		case COPY_EMKEY_ERROR:
			message = m_resourceBundle
					.getString("COPY_EMKEY_ERROR");
			break;
		case EMKEY_ALREADY_COPIED:
			message = m_resourceBundle
					.getString("EMKEY_ALREADY_COPIED");
			break;
		default:
			message = "ERROR : MESSAGE NOT FOUND";
			break;
		}
		return message;
	}

	private String getSecureEmKeyMessage(String messageId) {
		return m_resourceBundle.getString(messageId);
	}

	// ConfigManager status codes: file 0 = emkey ok;
	// repository 1 = emkey present, 2 = emkey not present, 3 = error
	private int statusEmKey(OracleConnection conn) throws Exception {
		// Repository 2 with file 0 gives OK. Repository 1 with file 0 gives UNSECURE, because the
		// key is in both places. Repository 1 with any other file code gives IN_REPOS, and
		// repository 3 gives FATAL. Every other combination keeps ERROR. For example, file 0 and
		// repository 1 give 1.
		int statusEmKey = EMKEY_STATUS_ERROR;
		int emKeyStatusInFile = ConfigManager.statusEmKeyInFile(conn);
		int emKeyStatusInRepos = ConfigManager.statusEmKeyInRepos(conn);
		if (emKeyStatusInRepos == 2) {
			if (emKeyStatusInFile == 0) {
				statusEmKey = EMKEY_STATUS_OK;
			} else {
				statusEmKey = EMKEY_STATUS_ERROR;
			}
		} else if (emKeyStatusInRepos == 1) {
			if (emKeyStatusInFile == 0) {
				statusEmKey = EMKEY_STATUS_UNSECURE;
			} else {
				statusEmKey = EMKEY_STATUS_IN_REPOS;
			}
		} else if (emKeyStatusInRepos == 3) {
			statusEmKey = EMKEY_STATUS_FATAL;
		}
		return statusEmKey;
	}

	/**
	 * Passes the chosen path under "oracle.sysman.emkeyfile" to ConfigManager.processProperties,
	 * together with the emoms.properties path.
	 */
	private void addEmKeyFileProperty(String emKeyFile) {
		Properties newProps = new Properties();
		newProps.setProperty("oracle.sysman.emkeyfile", emKeyFile);
		newProps = ConfigManager.processProperties(m_configDir
				+ "emoms.properties", null, newProps);
	}

	/**
	 * The key is applied to the connection before the file is written, so if applying it throws,
	 * no file is written and no property is recorded.
	 */
	private void configEmKey(OracleConnection conn, String emKeyFile,
			String encEmKey) throws EmKeyException, SQLException {
		String emKey = ConfigManager.decypherEmKey(encEmKey);
		ConfigManager.setEmKeyInConnection(conn, emKey);
		ConfigManager.writeEmKeyToFile(emKeyFile, emKey);
		addEmKeyFileProperty(emKeyFile);
	}

	private void configEmKeyFile(OracleConnection conn, String emKeyFile)
			throws EmKeyException, SQLException {
		try {
			String emKey = ConfigManager.readEmKeyFromFile(emKeyFile);
			ConfigManager.setEmKeyInConnection(conn, emKey);
		} catch (EmKeyException e) {
			// Codes 6 and 3 are rethrown as code 5, so main reports the file-specific
			// FILE_EMKEY_ERROR with the file name. Other codes are rethrown unchanged.
			if (e.getErrorCode() == 6
					|| e.getErrorCode() == 3)
				throw new EmKeyException("The emkey in the file is invalid", 5);

			throw e;
		}
		// The path is recorded only after the file's key was accepted by the connection.
		addEmKeyFileProperty(emKeyFile);
	}

	private void configEmKeyFromRepos(OracleConnection conn, String emKeyFile)
			throws EmKeyException, SQLException {
		// Takes the key from the repository through the connection, then writes it to the file and
		// records the file path.
		String reposEmKey = ConfigManager.startupEmKey(conn, null);
		ConfigManager.writeEmKeyToFile(emKeyFile, reposEmKey);
		addEmKeyFileProperty(emKeyFile);
	}

	private void removeEmKeyFromRepos(OracleConnection conn)
			throws EmKeyException, SQLException {
		int emkeyStatusInFile = ConfigManager.statusEmKeyInFile(conn);
		int emkeyStatusInRepos = ConfigManager.statusEmKeyInRepos(conn);
		// Removes the key only when the file holds it (0) and the repository still does (1). The
		// commit is needed because getConnection turns autocommit off. Every path ends the process
		// or throws, so main never prints its DONE message after this call.
		if ((emkeyStatusInFile == 0)
				&& (emkeyStatusInRepos == 1)) {
			ConfigManager.removeEmKeyFromRepos(conn);
			conn.commit();
			System.out.println(getConfigEmKeyMessage(REMOVE_EMKEY_DONE, null));
			System.exit(0);
		}
		if ((emkeyStatusInFile == 0)
				&& (emkeyStatusInRepos == 2)) {
			System.out
					.println(getConfigEmKeyMessage(EMKEY_ALREADY_REMOVED, null));
			System.exit(0);
		} else {
			System.out.println(getConfigEmKeyMessage(REMOVE_EMKEY_ERROR, null));
			System.exit(1);
		}
	}

	private void copyEmKeyToReposFromFiles(OracleConnection conn)
			throws EmKeyException, SQLException {
		int emkeyStatusInFile = ConfigManager.statusEmKeyInFile(conn);
		int emkeyStatusInRepos = ConfigManager.statusEmKeyInRepos(conn);
		// The same gate as removal, reversed: the key is copied only when the file holds it and
		// the repository does not (2). Repository 1 counts as already copied, and any other pair
		// exits 1.
		if ((emkeyStatusInFile == 0)
				&& (emkeyStatusInRepos == 2)) {
			ConfigManager.copyEmKeyToReposFromFiles(conn);
			System.out.println(getConfigEmKeyMessage(COPY_EMKEY_DONE, null));
			conn.commit();
			System.exit(0);
		}
		if ((emkeyStatusInFile == 0)
				&& (emkeyStatusInRepos == 1)) {
			System.out
					.println(getConfigEmKeyMessage(EMKEY_ALREADY_COPIED, null));
			System.exit(0);
		} else {
			System.out
					.println(getConfigEmKeyMessage(COPY_EMKEY_ERROR, null));
			System.exit(1);
		}
	}

	/**
	 * Exits with status 2, so no caller code runs after this call.
	 */
	private static void printUsage() {
		System.out.println("Invalid options");
		System.exit(2);
	}

	/**
	 * "-no_emkeyfile", in any case, means use the configured file or, failing that, ConfigDir plus
	 * "emkey.ora", for example "/x/config/emkey.ora". Any other argument is taken as the path
	 * itself.
	 */
	private String checkEmKeyFile(String emKeyFileArg) {
		String emKeyFile = null;
		if (!NO_EM_KEY_FILE_OPTION.equalsIgnoreCase(emKeyFileArg)) {
			emKeyFile = emKeyFileArg;
		} else {
			if (m_emkeyfile != null) {
				emKeyFile = m_emkeyfile;
			} else {
				emKeyFile = m_configDir + "emkey.ora";
			}
		}
		return emKeyFile;
	}

	/**
	 * Returns true only when "-force" is absent, a file is already configured, and the chosen file
	 * differs from it. For example, configured "/c/emkey.ora", chosen "/d/k.ora" and args[3] "-x"
	 * give true, so main prints FORCE_ERROR and exits 1.
	 */
	private boolean isForceOptionRequired(String forceOption, String emKeyFile)
			throws Exception {

		if (FORCE_OPTION.equalsIgnoreCase(forceOption))
			return false;
		if (m_emkeyfile == null)
			return false;
		if (m_emkeyfile.equals(emKeyFile))
			return false;
		return true;
	}

	/**
	 * Turns autocommit off, so repository changes persist only through the explicit commits in the
	 * remove and copy paths. Any failure here, whatever its cause, prints "Invalid Password" and
	 * exits 1.
	 */
	public OracleConnection getConnection(String password) throws Exception {
		OracleConnection conn = null;
		try {
			Class.forName("oracle.jdbc.OracleDriver");
			conn = (OracleConnection) DriverManager
					.getConnection("jdbc:oracle:thin:@" + m_connectDescriptor, m_username, password);
			conn.setAutoCommit(false);
		} catch (Exception e) {
			System.out.println("Invalid Password");
			System.out
					.println("caught Exception " + e.toString());
			System.exit(1);
		}
		return conn;
	}

	/**
	 * Layout for "-config": args[1] is the sub-option, args[2] is the file or "-no_emkeyfile",
	 * args[3] is "-force" or a placeholder, and args[4] is the encoded key. The password is read
	 * and the connection opened only when there are at least 2 arguments. The file choice and the
	 * force check happen only when there are at least 4.
	 */
	public static void main(String[] args) {

		OracleConnection conn = null;
		String emKeyFile = null;
		String sysmanPwd = null;
		try {
			EmKeyUtil emKeyUtil = new EmKeyUtil();
			if (args.length < 1) {
				printUsage();
			} else {
				if (CONFIG_OPTION.equalsIgnoreCase(args[0])) {
					if (args.length >= 2) {
						sysmanPwd = SecUtil.passwdRead("");
						conn = emKeyUtil.getConnection(sysmanPwd);
					}
					if (args.length >= 4) {
						emKeyFile = emKeyUtil.checkEmKeyFile(args[2]);
						if (emKeyUtil.isForceOptionRequired(args[3],
								emKeyFile)) {
							System.out
									.println(emKeyUtil
											.getConfigEmKeyMessage(
													EMKEY_CONFIG_FORCE_ERROR,
													emKeyFile));
							System.exit(1);
						}
					}
					try {
						// The exact argument count selects the sub-option. "-repos" and
						// "-emkeyfile" need 4 arguments, "-emkey" needs 5, and the remove and copy
						// options need exactly 2. Any other combination is a usage error.
						if (REPOS_OPTION.equalsIgnoreCase(args[1])
								&& args.length == 4) {
							emKeyUtil.configEmKeyFromRepos(conn, emKeyFile);
						} else if (EM_KEY_OPTION.equalsIgnoreCase(args[1])
								&& args.length == 5) {
							emKeyUtil.configEmKey(conn, emKeyFile, args[4]);
						} else if (EM_KEY_FILE_OPTION.equalsIgnoreCase(args[1])
								&& args.length == 4) {
							emKeyUtil.configEmKeyFile(conn, emKeyFile);
						} else if (REMOVE_FROM_REPOS_OPTION
								.equalsIgnoreCase(args[1])
								&& args.length == 2) {
							emKeyUtil.removeEmKeyFromRepos(conn);
						} else if (COPY_TO_REPOS_OPTION
								.equalsIgnoreCase(args[1])
								&& args.length == 2) {
							emKeyUtil.copyEmKeyToReposFromFiles(conn);
						} else {
							printUsage();
						}
						System.out.println(emKeyUtil.getConfigEmKeyMessage(
								EMKEY_CONFIG_DONE, emKeyFile));
					} catch (EmKeyException e) {
						// Maps EmKeyException codes to messages: 2 to REPOS, 3 and 6 to EMKEY, 4
						// to FILE, 5 to FILE_EMKEY, and anything else to FAILED. Every case then
						// exits 1.
						int configError = EMKEY_CONFIG_FILE_ERROR;

						// map EmKeyException error codes to config messages
						switch (e.getErrorCode()) {
						case 2:
							configError = EMKEY_CONFIG_REPOS_ERROR;
							break;
						case 3:
						case 6:
							configError = EMKEY_CONFIG_EMKEY_ERROR;
							break;
						case 4:
							configError = EMKEY_CONFIG_FILE_ERROR;
							break;
						case 5:
							configError = EMKEY_CONFIG_FILE_EMKEY_ERROR;
							break;
						default:
							configError = EMKEY_CONFIG_FAILED;
						}

						System.out.println(emKeyUtil.getConfigEmKeyMessage(
								configError, emKeyFile));
						System.exit(1);
					}
				} else if (VERIFY_OPTION.equalsIgnoreCase(args[0])) {
					if (args.length < 1) {
						printUsage();
					} else {
						sysmanPwd = SecUtil.passwdRead("");
						conn = emKeyUtil.getConnection(sysmanPwd);

						// The exit status equals the computed status, for example 1 for UNSECURE,
						// so scripts can test it without parsing the message.
						int statusEmKey = emKeyUtil.statusEmKey(conn);
						System.out.println(emKeyUtil
								.getStatusEmKeyMessage(statusEmKey));
						System.exit(statusEmKey);
					}
				} else {
					printUsage();
				}
			}
		} catch (Exception e) {
			System.out.println("Exception caught");
			System.err.println(e.getMessage());
			e.printStackTrace();
			// Any other exception, including one from the constructor, ends with status 4.
			System.exit(EMKEY_STATUS_FATAL);
		}
	}
}
