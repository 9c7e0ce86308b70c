/*
 * Provides a command-line tool that reads, exports, checks and generates the root CA certificate
 * held in the management repository. The constructor loads the repository connection settings and
 * the default password into m_repProp and m_password. Reads go through getRepRootCert to the
 * EM_SEC.GET_CA call, and getRootCertB64 turns the result into PEM text. Writes go through storeCA
 * and execSQL to EM_SEC.SET_CA. main chooses one action from its first argument and passes the
 * outcome to System.exit: 0 on success, 1 by default, and 2 when generateCert cannot store the new
 * certificate.
 */
package oracle.sysman.eml.sec.rep;

import com.phaos.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.eml.sec.util.RootCert;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.crypt.Verifier;
import oracle.sysman.util.jdbc.ConnectionHelper;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

public class RepRootCert implements SecConstants
{

  private Properties m_repProp = null;
  private String m_password = null;

  public static final Category m_log = Category.getInstance("sec.RepRootCert");
  

  /**
   * The constructor fills m_repProp only when the emConsoleMode system property is set and is not
   * STANDALONE. When the property is absent it only logs, so m_repProp stays null. Every
   * repository method below reads m_repProp and therefore needs it loaded.
   */
  public RepRootCert() throws Exception
  {
    String emConsoleMode = System.getProperty("emConsoleMode");

    if (emConsoleMode != null)
    {
      if (emConsoleMode.equalsIgnoreCase("STANDALONE"))
        throw new Exception("RepRootCert " + emConsoleMode + " Mode");

      String repProps = (String)  System.getProperties().get("repositoryPropertiesFile");
      if (repProps == null || repProps.length() <= 0)
        throw new Exception("no property repositoryPropertiesFile");
      
      m_repProp = ConfigManager.processProperties(repProps);
      // At this point m_password has not yet been assigned, so it always takes the password from
      // the properties file. main can replace it later with a password given on the command line.
      if (m_password == null)
        m_password = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepPwd");

    }
    else
      m_log.info("RepRootCert " + emConsoleMode + " Mode");
  }
  
  /**
   * Returns the certificate as PEM text: the Base64 body placed between BEGIN and END CERTIFICATE
   * lines. Returns null when nothing is stored, and also when the fetch throws, because the
   * exception is only logged.
   */
  public String  getRootCertB64()
  {
    String b64Cert = null;
    try
    {
      byte[] byAryCert = this.getRepRootCert();
      if (byAryCert != null)
      {
        // get the base64 encoded cert 
        b64Cert = Utils.toBase64(byAryCert, true);
        b64Cert = "-----BEGIN CERTIFICATE-----\n" + b64Cert + "-----END CERTIFICATE-----" + "\n";
      }
    }
    catch (Exception e)
    {
      m_log.error("RepRootCert: cannot read the certificate: " + e.getMessage());
      b64Cert = null;
    }
    return b64Cert;
  }
  
  /**
   * A certificate counts as stored only when the repository fetch returns bytes. A failed
   * connection or a rejected password also gives false, so the -checkRootKey exit code cannot tell
   * a missing certificate from a failed check.
   */
  private boolean isRootCAStored()
  {
    boolean bRes = false;
    try
    {
      byte[] byAryCert = this.getRepRootCert();
      if (byAryCert != null)
        bRes = true;
    }
    catch (Exception e)
    {
      m_log.error("RepRootCert: cannot read the certificate: " + e.getMessage());
      bRes = false;
    }

    return bRes;
  }

  private byte[] getRepRootCertByRepository() throws Exception
  {
    byte[] byAryCrt = null;
    //-------------------------------
    // Database specific part follows
    //-------------------------------

    // set the username, password, server, port and SID
    String username = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepUser");
    String password = m_password;

    // A configured connect descriptor takes priority. Only when it is absent or empty is an
    // address descriptor built from the server, port and SID properties, which fill placeholders
    // {0}, {1} and {2}. The port is a String, so MessageFormat inserts it unchanged, with no
    // number grouping.
    String connectDescriptor = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor");
    if ((connectDescriptor == null) || (connectDescriptor.length()<1))
    {
      String server = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepServer");
      String port = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepPort");
      String sid = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepSID");

      connectDescriptor = MessageFormat.format ("(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST={0})(PORT={1})))(CONNECT_DATA=(SID={2})))", server, port, sid);

    }
    // read emkey from file system
    String emKey = null;
    try {
      // The em key is optional. Any failure to read the key file leaves emKey null, and the
      // connection is then used without setting a key.
      String emKeyFile = m_repProp.getProperty("oracle.sysman.emkeyfile");
      emKey = ConfigManager.readEmKeyFromFile(emKeyFile);
    } catch (Exception emk) {
      m_log.debug("emkey not found in file system , key should be present " +
          "in repository " + emk.toString());
      emKey = null;
    }


    String thin_connectString = "jdbc:oracle:thin:@" + connectDescriptor;

    // setup objects for database interaction
    OracleConnection conn = null;
    OracleCallableStatement stmt= null;

    try
    {
      // load the driver into memory
      Class.forName("oracle.jdbc.OracleDriver");

      // GET_CA registers three OUT parameters, all of which must be registered before execute.
      // Only the third, a BLOB, is read as the certificate.
      String query = "BEGIN EM_SEC.GET_CA(?,?,?); END;";

      conn = (OracleConnection)
          ConnectionHelper.getConnection(thin_connectString,
              username, password);
      if (conn != null)
      {
        if (emKey != null) {
          ConfigManager.setEmKeyInConnection(conn,emKey);
        }
        // prepare the SQLStatement for execution
        stmt = (OracleCallableStatement)
            conn.prepareCall(query);
        if ( stmt != null )
        {
          // execute the SQLStatement and you are done
          stmt.clearParameters();
          stmt.registerOutParameter(1, Types.BLOB);
          stmt.registerOutParameter(2, Types.VARCHAR);
          stmt.registerOutParameter(3, Types.BLOB);
          stmt.execute();
          Blob blobCrt = stmt.getBlob(3);
          if (blobCrt != null)
            byAryCrt = blobCrt.getBytes(1, (int)blobCrt.length());
        }
      }
    }
    catch (Exception e)
    {
      // The cause is rewrapped as a plain Exception carrying only its toString text, so callers
      // lose the original exception type and stack trace.
      throw new Exception(e.toString());
    }
    finally
    {
      // closing the connection and statement
      // object to prevent connection leak.
      JDBCUtil.close(conn, stmt);
    }

    return byAryCrt;
  }
  
  /**
   * Reads in a loop because a single read may return fewer bytes than asked for. The loop stops
   * when the array is full or read returns -1. If the file ends before its reported length is
   * reached, an IOException is thrown.
   */
  private static byte[] getBytesFromFile(File file) throws IOException {
    InputStream is = new FileInputStream(file);

    // Get the size of the file
    long length = file.length();

    // Create the byte array to hold the data
    byte[] bytes = new byte[(int)length];

    // Read in the bytes
    int offset = 0;
    int numRead = 0;
    while (offset < bytes.length
           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0)
    {
        offset += numRead;
    }

    // Ensure all the bytes have been read in
    if (offset < bytes.length)
    {
      throw new IOException("Overflow! " + file.getName());
    }

    // Close the input stream and return bytes
    is.close();
    return bytes;
}
  
  
  /**
   * Reads b64certificate.txt from the directory in the rootKeyDir system property and returns the
   * DER encoding of the first certificate in it. Returns null if the file holds no certificates,
   * and throws if the property is unset. The File object is used only for the log message.
   */
  private byte[] getRepRootCertByFilesystem() throws Exception
  {
    byte[] byAryCrt = null;
    String rootKeyDir = System.getProperty("rootKeyDir");
    if (rootKeyDir != null)
    {
      String fs = (String)System.getProperties().get("file.separator");
      
      String fn = rootKeyDir + fs + "b64certificate.txt";
      
      // read from file
      File f = new File(rootKeyDir + fs + "b64certificate.txt");
      m_log.info("RepRootCert Reading from file " + f.getAbsolutePath());
      
      Certificate[] certList = SecUtil.getCertificateList(fn);
      
      if (certList.length > 0)
        byAryCrt = certList[0].getEncoded();
      
    }
    else
      throw new Exception("missing property: rootKeyDir");
    
    return byAryCrt;
  }
  /**
   * Certificates are always read from the repository, never from the filesystem.
   */
  private byte[] getRepRootCert() throws Exception
  {
    return getRepRootCertByRepository();
  }

  
  /**
   * Builds the connection string and optional em key the same way as the read path, then stores
   * the CA through execSQL. The stored credentials are the key bytes, the CA password and the
   * certificate bytes. reset is passed through to SET_CA.
   */
  public void  storeCA(byte[] cert, byte[] key, 
                        String capwd, boolean reset) throws Exception
  {
    //-------------------------------
    // Database specific part follows
    //-------------------------------

    // set the username, password, server, port and SID
    String connectDescriptor = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor");
    if ((connectDescriptor == null) || (connectDescriptor.length()<1))
    {
      String server = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepServer");
      String port = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepPort");
      String sid = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepSID");

      connectDescriptor = MessageFormat.format ("(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST={0})(PORT={1})))(CONNECT_DATA=(SID={2})))", server, port, sid);

    }

    String username = m_repProp.getProperty("oracle.sysman.eml.mntr.emdRepUser");
    String password = m_password;
    // read emkey from file system
    String emKey = null;
    try {
      String emKeyFile = m_repProp.getProperty("oracle.sysman.emkeyfile");
      emKey = ConfigManager.readEmKeyFromFile(emKeyFile);
    } catch (Exception emk) {
      m_log.debug("emkey not found in file system , key should be present " +
          "in repository " + emk.toString());
      emKey = null;
    }

    String thin_connectString = "jdbc:oracle:thin:@" + connectDescriptor;

    // store the CA in the repository
    execSQL(thin_connectString, username, password,  cert, key, capwd, reset, emKey);

  }
  /**
   * Returns true or throws; the false assignments are always followed by a rethrow. Auto-commit is
   * switched off, so the SET_CA changes become permanent only through the commit after execute.
   */
  private boolean execSQL(String con, String user, String pwd, byte[] cert, byte[] key, String capwd, boolean reset, String emKey) throws Exception
  {
    boolean ret = true;
    Class.forName("oracle.jdbc.OracleDriver");
    Connection conn = null;
    OracleCallableStatement stmt = null;
    try
    { 
      conn = ConnectionHelper.getConnection(con, user, pwd);
      // auto commit is off; changes are committed explicitly below
      conn.setAutoCommit(false);
      if (emKey != null) {
        ConfigManager.setEmKeyInConnection(conn,emKey);
      }
      String qs = "BEGIN EM_SEC.SET_CA(?,?,?,?); END;";
      stmt = (OracleCallableStatement)conn.prepareCall(qs);
      stmt.clearParameters();
      // SET_CA parameter order is key, CA password, certificate, then the reset flag encoded as 1
      // or 0.
      stmt.setBytes(1, key);
      stmt.setString(2, capwd);
      stmt.setBytes(3, cert);
      stmt.setInt(4, reset?1:0);
    
      stmt.execute();
      // Explicitly committing the changes as we set auto_commit to false.
      conn.commit();
    }
    catch(Exception e)
    {
      ret = false;
      throw e;
    }
    finally
    {
      try
      {
        if(stmt != null) 
        { 
          stmt.close();
          stmt = null;
        }
        if(conn != null)
        {
          conn.close();
          conn = null;
        }
      }
      catch(SQLException e_sql)
      {
        ret = false;
        throw e_sql;
      }
    }
    return ret;
  }
  
  /**
   * RootCert returns a Vector with the certificate bytes at index 0 and the key bytes at index 1.
   * Storing is done through a fresh RepRootCert, so it uses the password from the properties file,
   * not one set on this instance. A storage failure is logged and returns 2, but a generation
   * failure propagates to the caller.
   */
  private int genRootCert(String dir, String pwd, boolean resetKey) throws Exception
  {
    int ret=2;
    
    RootCert rootCert = new RootCert();
    
    Vector certAndKey = rootCert.getKeyAndCertificate(pwd, dir);

    byte[] certBytes = (byte[]) certAndKey.elementAt(0);
    byte[] keyBytes = (byte[]) certAndKey.elementAt(1);
    
    try
    {
      RepRootCert obj = new RepRootCert();
      
      // save the generated cert in repository
      obj.storeCA(certBytes, keyBytes, pwd, resetKey);

      ret=0;
    }
    catch (Exception e_rep)
    {
      m_log.info(e_rep.toString());
      ret=2;
    }
    
    
    return ret;
  }

  public static void main(String[] args) throws Exception
  {

    // Exit code 1 remains when no branch succeeds, including when arguments are missing or
    // unknown.
    int ret=1;  
    SecUtil.initLogging();
    boolean resetKey = false;
       
    RepRootCert rootCa = new RepRootCert();
    if (rootCa  != null) {
      if (args.length > 0) {
        // The certificate is fetched with the password read by the constructor; -saveCert fetches
        // it again with the root password it is given.
        String b64Cert = rootCa.getRootCertB64();
        if (args[0].equalsIgnoreCase("-checkRootKey")) {
          if ((args.length > 2) && (args[1].equalsIgnoreCase("-root_pwd"))) {
            // The stored certificate is looked up again with the supplied password. The exit code
            // becomes 0 only if that lookup finds a certificate.
            rootCa.m_password = Verifier.decypher(args[2]);
          } else {
            String pwd = SecUtil.passwdRead("Enter obfuscated root password");
            rootCa.m_password = Verifier.decypher(pwd);
          }
          if (rootCa.isRootCAStored()){
            ret = 0;
          }
        } 
        else if (args[0].equalsIgnoreCase("-displayCert")) {
          if (b64Cert != null) {
            System.out.print(b64Cert);
            ret= 0;
          }
        } else if (args[0].equalsIgnoreCase("-saveCert")) {
          String[] inputString = new String[2];
          // At least four arguments are needed to take the location from the command line. A
          // -root_pwd value is read only when a fifth argument exists; otherwise the properties
          // password stays in effect. Without -cert_loc, the user is prompted for both values.
          if ((args.length > 3) && (args[1].equalsIgnoreCase("-cert_loc"))) {
            inputString[0] = args[2];
            if ((args.length > 4) && args[3].equalsIgnoreCase("-root_pwd")) {
              rootCa.m_password = Verifier.decypher(args[4]);
            }
          } else {
            inputString = SecUtil.passwdRead(new String[] {"Enter cert location", "Enter obfuscated root password"});
            rootCa.m_password = Verifier.decypher(inputString[1]);
          }
          String certFile = inputString[0];
          // The certificate is fetched again here so that it uses the password set just above.
          b64Cert = rootCa.getRootCertB64();
          if (b64Cert != null)
          {
            FileOutputStream fos = new FileOutputStream(new File(certFile));
            fos.write(b64Cert.getBytes());
            fos.close();
            ret= 0;
          }
        } else if (args.length > 0 && args[0].equalsIgnoreCase("-generateCert")) {
          String dir = null;
          String pwd = null;
          String[] inputString = new String[3];;
          // The command-line form needs at least six arguments, for example -generateCert -dir D
          // -resetKey true X. If the argument at index 3 is not -resetKey, the reset value and
          // password stay null. A -pwd value is read only when a seventh argument exists.
          if ((args.length > 5) && (args[1].equalsIgnoreCase("-dir"))) {
            inputString[0] = args[2];
            if (args[3].equalsIgnoreCase("-resetKey")) {
              inputString[1] = args[4];
              if((args.length > 6) && args[5].equalsIgnoreCase("-pwd")){
                inputString[2] = args[6];
              }
            }
          }
          else {
            inputString = SecUtil.passwdRead(new String[]
                                                 {"Enter dir location", "Enter reset value (true/false)", "Enter obfuscated root password"});
          }

          // Any value other than true, ignoring case, including null, leaves resetKey false.
          if ("true".equalsIgnoreCase(inputString[1]))
            resetKey = true;
          
          dir = inputString[0];
          pwd = inputString[2];

          // With no password given, a random seed string is hashed with MD5 and the resulting
          // string is used as the CA password.
          if (pwd == null)
          {
            // use random password 
            String seed = oracle.sysman.util.crypt.Verifier.generateSeedStr();
            
            // use the same MD5 algorithm to generate rand key
            pwd= oracle.sysman.eml.sec.util.SecUtil.getMD5Str(seed);
          }
          
          ret = rootCa.genRootCert(dir, pwd, resetKey);
        } else {
          m_log.info("RepRootCert:: Missing arguments \n");
        }
      } else {
        m_log.info("RepRootCert:: Missing arguments \n");
      }
    }
    System.exit(ret);
  } 
}
