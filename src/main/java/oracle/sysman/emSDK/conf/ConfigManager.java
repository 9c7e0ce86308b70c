package oracle.sysman.emSDK.conf;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.RAW;
import oracle.sysman.emSDK.emd.comm.EMDClient;
import oracle.sysman.emSDK.svc.Service;
import oracle.sysman.emSDK.xml.ReaderFactory;
import oracle.sysman.eml.app.LocalEMDHandshakeHost;
import oracle.sysman.util.crypt.Crypt;
import oracle.sysman.util.crypt.Verifier;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
This class supports handling configuration data
of integrations.  Configuration data is stored in
a properties file and an integration xml file in the config directory.
*
*/ 

public class ConfigManager implements Service
{
    // Data file elements and attributes
    public static String INTEGRATION = "integration";
    public static String TARGET_HOMEPAGE_URL = "targetHomePageURL";
    public static String RELATED_LINK = "relatedLink";
    public static String TARGET_TYPE = "targetType";
    public static String PAGE_TYPE = "pageType";
    public static String TEXT = "text";
    public static String URL = "url";
    public static String ENCODE_CHARACTER = "encodeCharacter";
    public static String NAME = "name";

    public static String CLASS = "class";
    private static Object m_syncEmKeyFile = new Object ();//guards reading and writing of the em key file
    // Information about the contents of the data files
    private Properties properties;
    /**
     * Maps XML element name to an ArrayList of Properties. It is null until the first element is
     * parsed and again after destroy.
     */
    private Map types;

    // Location of the integration configuration files
    private String configDir = null;


    private int m_isOMSSecured = 0;
    private int m_isOMSSecureLocked = 0;

    public void init(ServletContext context)
    throws Exception
    {
        // Code to read the console Config directory from the JNDI environment
        try{
            Context initCtx = new InitialContext();
            Object result = initCtx.lookup("java:comp/env/oracle/oem/consoleConfigDir");

            if(result != null && result instanceof String) {
                configDir = (String)result;
            }
        }
        catch (NamingException ne ) {
        } // swallow exception.

        // if configDir is null, we must be running outside of appserver...
        // or from some test code.

        if(configDir == null) {
          configDir = getConfigDir();
        }

        // This is to support multi or single OMS node management.
        // If property ConsoleMode is set as System Property, then use that.
        // Otherwise read it from the property file.
        String propFile = null;
        // The system property alone picks the main file. A mode set only inside that file is read
        // afterwards, so in that case emoms.properties has already been loaded, even for
        // "singleNode".
        String mode = System.getProperty("oracle.sysman.emSDK.svlt.ConsoleMode");
        if(mode != null && mode.equalsIgnoreCase("singleNode")) {
           propFile = configDir + "emiasconsole.properties";
        } else {
           propFile = configDir + "emoms.properties";
        }
        properties = processProperties(propFile, null);

        // The file's mode is consulted only when the system property is absent. It still decides
        // whether emd.properties is merged and which XML file is parsed.
        if(mode == null)  {
           mode = properties.getProperty("oracle.sysman.emSDK.svlt.ConsoleMode");
        }

        if(mode != null && mode.equalsIgnoreCase("singleNode"))  {
          propFile = configDir + "emd.properties";
          // emd.properties is loaded on top of the existing properties, so its keys replace
          // duplicates from the first file.
          properties = processProperties(propFile, properties);
          String emdUrl = getProperty("EMD_URL");
          String oracleHome = System.getProperty("ORACLE_HOME");

          String consoleVer = "4.0.0";

          EMDClient.setEmdConnParams(emdUrl, oracleHome, consoleVer);

          if(oracleHome != null && consoleVer != null)
          {
            EMDClient.setHandshakeHost(new LocalEMDHandshakeHost(oracleHome, consoleVer));
          }
        }
        else if( mode != null && ( "standalone".equalsIgnoreCase(mode) ) ) {
          propFile = configDir + "emd.properties";
          // Only EMD_URL is taken from emd.properties. If EMD_URL is missing, an
          // IllegalStateException ends init.
          properties = processEMDProperties(propFile, properties);
        }

        // XML reader instance
        ReaderFactory rdrFactory = ReaderFactory.instance();
        XMLReader rdr = null;
        FileReader configReader = null;

        String configFile = null;

        if(mode != null && mode.equalsIgnoreCase("singleNode")) {
           configFile = "emiasconsoleintg.xml";
        } else {
           configFile = "emomsintg.xml";
        }

        try
        {
            rdr = rdrFactory.getReader();
            rdr.setContentHandler(new ConfigXMLReader());

            // configDir is concatenated directly with file names, so a value from JNDI must
            // already end with a separator.
            configReader = new FileReader(configDir + configFile);
            InputSource is = new InputSource(configReader);

            rdr.parse(is);
        }
        catch(Exception e)
        {
            // A parse failure is only printed. types then stays null and getConfigTypes returns
            // null.
            e.printStackTrace();
        }
        finally
        {
            if(rdr != null)
            {
                // The reader goes back to the factory even after a failure.
                rdrFactory.returnReader(rdr);
            }
            if(configReader != null)
                configReader.close();
        }

        // configDir is never null here, because getConfigDir throws when no home is set.
        if(configDir != null) {
           getOMSSecureStatus(mode, configDir);
        }
    }

    public static String HTTP_CONFIG_FILE = "httpd_em.conf";

    private static String getConfigDir(String oh) {
        return oh + File.separator + "sysman" + File.separator + "config" + File.separator;
    }

    /**
     * EMSTATE wins when it is non-empty; otherwise ORACLE_HOME is used. For example, "/oh" gives
     * "/oh/sysman/config/" on Unix.
     */
    private static String getConfigDir() throws IllegalStateException {
        String oh = System.getProperty("EMSTATE", null);
        if(oh == null || oh.length() <= 0)
          oh = System.getProperty("ORACLE_HOME");

        if(oh == null)
           throw new IllegalStateException("Environment vairable ORACLE_HOME is null.");

        return getConfigDir(oh);
    }

    /**
     * Scans the HTTP server config and returns {isSecure, isSecureLock}, each 0 or 1. A null file
     * name yields {0, 0}. Lines are trimmed, and blank lines and lines starting with # are
     * skipped.
     */
    private static Integer[] _getOMSSecureStatus(String confFile)
      throws IOException
    {
       final String sslStart   = "<IfDefine SSL>";
       final String sslEnd     = "</IfDefine>";
       final String VHStart    = "<VirtualHost";
       final String VHEnd      = "</VirtualHost>";
       final String LocStart   = "<Location /em/upload>";
       final String LocEnd     = "</Location>" ;
       final String DenyStr    = "Deny from "  ;
       final String DenyNoneStr  = "Deny from none";
       final String DenyAllStr = "Deny from all";

       BufferedReader bir = null;

       String line = null;
       int isSecure        = 0;
       int isSecureLock    = 0;
       int inSSL           = 0;
       int inVH            = 0;
       int inLoc           = 0;
       int denyLine        = 0;

       Integer secStatus[] = {new Integer(0), new Integer(0)};

       if(confFile != null)
       {
         try {

         bir = new BufferedReader(new FileReader(confFile));

         while((line = bir.readLine()) != null)
         {
            denyLine = 0;
            line = line.trim();

            if(line.length() == 0 || line.startsWith("#")) continue;

            // The else-if chain lets a line count as only one kind of marker. isSecure becomes 1
            // as soon as any "<IfDefine SSL>" line appears.
            if(line.startsWith(sslStart))      { inSSL = 1;    isSecure = 1; }
            else if (line.startsWith(sslEnd))  { inSSL = 0;    }

            else if(line.startsWith(VHStart))  { inVH  = 1; }
            else if (line.startsWith(VHEnd))   { inVH  = 0; }

            else if(line.startsWith(LocStart)) { inLoc = 1; }
            else if (line.startsWith(LocEnd))  { inLoc = 0; }

            else if(line.startsWith(DenyStr))  { denyLine = 1; }

            // Upload location denied outside of the SSL section: secure lock is on
            if(denyLine == 1 && inSSL == 0 && inLoc == 1 )
            {
               // The lock is set only by "Deny from all" inside "<Location /em/upload>" and
               // outside the SSL section. Other Deny lines there leave it unchanged.
               if(line.startsWith(DenyAllStr))  { isSecureLock = 1; }
            }
         }


           bir.close();
           bir = null;
         }
         catch (FileNotFoundException fnfe)
         {
           throw new IOException("FileNotFoundException caught : " + fnfe.toString());
         }
         catch (IOException ioe)
         {
           throw ioe;
         }
         finally {
           try { // Ensure file handle is closed
             if(bir != null) bir.close();
           } catch(Exception excep) {
           // In Finally. Ignore error. Make sure sttus is returned.
           }
         }//finally
       }//if

       // A lock without SSL is reported as not locked, so {0, 1} is never returned.
       if(isSecure == 0) isSecureLock = 0;

       secStatus[0] = new Integer(isSecure);
       secStatus[1] = new Integer(isSecureLock);

       return secStatus;
    }
    public void getOMSSecureStatus(String mode, String confDir )
    {
       Integer[] secStatus = {new Integer(0), new Integer(0)};
       String confFile = null;
       int secPort = -1;

       try {
           if ( "singleNode".equalsIgnoreCase(mode) || "standalone".equalsIgnoreCase(mode) ) {
	         // In these modes, security comes from the HTTPS port property instead of the config
	         // file. A missing or non-numeric value gives -1. Any other value marks the console as
	         // both secured and locked.
	         secPort = getIntProperty("oracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort", -1 );
		 System.out.println("securePort = " + secPort);
		 if(secPort != -1)
		 {
			m_isOMSSecured = 1;
			m_isOMSSecureLocked = 1;
		 }
	   }
	   else
	   {

		   confFile = confDir + HTTP_CONFIG_FILE;
		   secStatus = _getOMSSecureStatus(confFile);

		   m_isOMSSecured = secStatus[0].intValue();
		   m_isOMSSecureLocked = secStatus[1].intValue();
         }
         System.out.println("isOMSSecure = " + m_isOMSSecured + " isOMSSecureLocked = " + m_isOMSSecureLocked);
       } catch (Exception e) {
           // On failure the flags keep their earlier values, which are 0 after construction.
           e.printStackTrace();
       }
    }

    public boolean isOMSSecured()
    {
       return m_isOMSSecured > 0 ;
    }
    public boolean isOMSSecureLocked()
    {
       return m_isOMSSecureLocked > 0 ;
    }

   /**
    * Copies only EMD_URL from the file into prop. No other key is merged, and no encryption step
    * runs.
    */
   public static Properties processEMDProperties(String propFile, Properties prop)
   {
     if(prop == null)
     {
        prop = new Properties();
     }

     BufferedInputStream bis = null;
     FileInputStream fis = null;

     try {
        fis = new FileInputStream(propFile);
        bis = new BufferedInputStream(fis);
        Properties newProp = new Properties();

        newProp.load(bis);

        String url = newProp.getProperty("EMD_URL");

        if(url == null)
        {
            throw new IllegalStateException("Property EMD_URL not found in " + propFile);
        }
        else
          prop.setProperty("EMD_URL",url);
    }
    catch (FileNotFoundException e)
    {
        throw new IllegalStateException("Can't find file " + propFile);
    }
    catch (IOException e)
    {
        throw new IllegalStateException("Error reading file " + propFile);
    }
    finally {
        try { // Ensure file handle is closed
          if(bis != null) bis.close();
          if(fis != null) fis.close();
        } catch(Exception excep) {
        // In Finally. Ignore error. Make sure sttus is returned.
        }
    }

    return prop;
   }

   public static Properties processProperties(String propFile)
   {
      return processProperties(propFile, null, null);
   }

   public static Properties processProperties(String propFile, Properties prop)
   {
      return processProperties(propFile, prop, null);
   }

    /**
     * Order of precedence: values from the file replace ones already in prop, and newProps replace
     * both. Sensitive-value handling runs last and may rewrite propFile.
     */
    public static Properties processProperties(String propFile, Properties prop, Properties newProps)
    {
        if(prop == null)
       {
           prop = new Properties();
       }

        BufferedInputStream bis = null;
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(propFile);
            bis = new BufferedInputStream(fis);

            prop.load(bis);

            if (newProps != null) // add the extra properties specified
               prop.putAll(newProps);

            processSensitiveProperties( propFile, prop);
        }
        catch (FileNotFoundException e)
        {
            throw new IllegalStateException("Can't find file " + propFile);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Error reading file " + propFile);
        }
        finally {
            try { // Ensure file handle is closed
                if(bis != null) bis.close();
                if(fis != null) fis.close();

            } catch(Exception excep) {
                // In Finally. Ignore error. Make sure sttus is returned.
            }
        }

      return prop;
    }

    /**
     * Runs under the class lock so that two threads never rewrite a properties file at once.
     * Nothing happens unless both repository user and password are present, or proxyUser is
     * present. Missing "...Encrypted" flags count as "FALSE", meaning the stored values are
     * plaintext.
     */
    private static synchronized void processSensitiveProperties( String repPropFile, 
                                                                 Properties repProp)
    {
      String username = repProp.getProperty("oracle.sysman.eml.mntr.emdRepUser");
      String password = repProp.getProperty("oracle.sysman.eml.mntr.emdRepPwd");
      String encpassword = null;

      String proxyUser = repProp.getProperty("proxyUser");
      String encproxyUser = null;

      String proxyPwd = repProp.getProperty("proxyPwd");;
      String encproxyPwd = null;

      boolean proxyPropsSpecified = false;
      
      String emKeyFile = repProp.getProperty("oracle.sysman.emkeyfile");

      if((username != null && password != null) || proxyUser != null )
      {
          Crypt crypt = new Crypt();

          String encryptSeed = repProp.getProperty("oracle.sysman.eml.mntr.emdRepPwdSeed");
          String emRepPwdEncrypted = repProp.getProperty("oracle.sysman.eml.mntr.emdRepPwdEncrypted", "FALSE");
          String proxyPropsEncrypted = repProp.getProperty("proxyPropsEncrypted", "FALSE");

          if ((proxyUser != null) && (proxyPwd != null))
            proxyPropsSpecified = true;
          
          /* These properties are all encrypted with the same encryption seed.
           * The seed is randomly generated.
           */
          if (("FALSE".equalsIgnoreCase(emRepPwdEncrypted)) &&
              ("FALSE".equalsIgnoreCase(proxyPropsEncrypted)))
          {
            // A new seed is made only when neither group is encrypted yet. If either group is
            // already encrypted, the stored seed is kept, because that group can only be decrypted
            // with it. The effect is that all the values share one seed.
            Random rndm = new SecureRandom();

            // The seed is the decimal text of |nextLong()|. For Long.MIN_VALUE, Math.abs returns
            // the value unchanged, so the text can start with a minus sign.
            encryptSeed = Long.toString(Math.abs(rndm.nextLong()));

            repProp.setProperty("oracle.sysman.eml.mntr.emdRepPwdSeed", encryptSeed);
          }

          if(password != null && "FALSE".equalsIgnoreCase(emRepPwdEncrypted))
          {
              encpassword = crypt.encrypt(password, encryptSeed);
              repProp.setProperty("oracle.sysman.eml.mntr.emdRepPwdEncrypted", "TRUE");
          }
          else if (password != null)
          {
              // The proxy branch below depends on this order: it uses encryptSeed after this
              // fallback has run, so proxy values in such files use the upper-cased user name as
              // their seed too.
              if (encryptSeed == null)
              {
                // Backwards compatibility for emoms.properties files which don't
                // have the seed password.
                encryptSeed = username.toUpperCase();
              }

              encpassword = password; // if encrypted.
              password = crypt.decrypt(encpassword, encryptSeed );
          }

          if("FALSE".equalsIgnoreCase(proxyPropsEncrypted))
          {
            if ((proxyUser != null) && (proxyPwd != null))
            {
              encproxyUser = crypt.encrypt(proxyUser, encryptSeed);
              encproxyPwd = crypt.encrypt(proxyPwd, encryptSeed);

              repProp.setProperty("proxyPropsEncrypted", "TRUE");
              }
          }
          else
          {
            if ((proxyUser != null) && (proxyPwd != null))
            {
              encproxyUser = proxyUser; // already encrypted.
              proxyUser = crypt.decrypt(proxyUser, encryptSeed);

                encproxyPwd = proxyPwd; // already encrypted.
                proxyPwd = crypt.decrypt(proxyPwd, encryptSeed);
            }
          }

          // The file is rewritten when a key file property is set, when the repository password
          // was plaintext, or when a plaintext proxy user/password pair is present. When it is
          // rewritten, the values on disk are the encrypted ones, and the flags of the values
          // present then read "TRUE".
          if (emKeyFile != null || (password != null && "FALSE".equalsIgnoreCase(emRepPwdEncrypted)) || ("FALSE".equalsIgnoreCase(proxyPropsEncrypted) && proxyPropsSpecified))
          {
            if (password != null)
              repProp.setProperty("oracle.sysman.eml.mntr.emdRepPwd", encpassword);
            if (proxyPropsSpecified)
            {
              repProp.setProperty("proxyUser", encproxyUser);
              repProp.setProperty("proxyPwd", encproxyPwd);
            }
        
            FileOutputStream fos = null;
        
            try
            {
                fos = new FileOutputStream(repPropFile);
                repProp.store(fos, null);
            }
            catch (FileNotFoundException e)
            {
                throw new IllegalStateException("Can't find file " +
                                                repPropFile);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Error reading file " +
                                                repPropFile);
            }
            finally {
                try
                {
                   if(fos != null) fos.close();
                }
                catch(Exception excep)
                {
                  // In Finally. Ignore.
                }
            }
          } // make sure there is no change in the Property.
          
          // This must follow the store above: the encrypted values are written to disk first, and
          // only then are the in-memory values replaced with plaintext. Swapping the two steps
          // would write cleartext credentials to the file. Callers always get plaintext in
          // repProp.
          if (password != null)
            repProp.setProperty("oracle.sysman.eml.mntr.emdRepPwd", password);
          if (proxyPropsSpecified)
          {
            repProp.setProperty("proxyUser", proxyUser);
            repProp.setProperty("proxyPwd", proxyPwd);
          }
      
      }
    }
/**
 * This method knows how to clean up the configuration manager. Called from the servlet
 * destroy() method.
 *
 */

    public void destroy()
    {
        if(properties != null)
        {
            properties = null;
        }

        if(types != null)
        {
            types = null;
        }
    }

    private static void doBasicEmKeyValidation(String emKey) throws EmKeyException
    {
      // A valid key is exactly 64 characters. Code 6 marks a missing or malformed key, code 4 file
      // access errors, code 2 a key absent from the repository, and code 3 a mismatch.
      if (emKey == null || emKey.length()!=64){
        throw new EmKeyException("Em key is null or invalid", 6);
      }
    }

    private static String cypherEmKey(String emKey) throws EmKeyException
    {
      String encEmKey = null;
      doBasicEmKeyValidation(emKey);
      try {
  	    encEmKey = Verifier.cypher(emKey);
	    } catch (Exception e) {
        // It should not be any issue. There is a check
        // that the emKey is not null and its size is correct
        throw new EmKeyException("Em key is null or invalid", 6);
      }
      return encEmKey;
    }

    public static String decypherEmKey(String encEmKey) throws EmKeyException{
      String emKey = null;
        try {
  	        emKey = Verifier.decypher(encEmKey);
	    } catch (Exception e) {
        throw new EmKeyException("Em key is null or invalid", 6);
      }
      doBasicEmKeyValidation(emKey);
      return emKey;
    }

    public static String readEmKeyFromFile(String emKeyFile) 
      throws EmKeyException
    {
      BufferedReader br = null;
      String emKey = null;
      try {
        synchronized(m_syncEmKeyFile) {
          br = new BufferedReader(new FileReader(emKeyFile));
          // Only the first line is read. The key is the text after the first '='. With no '=',
          // indexOf gives -1, so the whole line is used.
          String temp=br.readLine(); //format: KEY=<encrypted key>
          String temp1=temp.substring(temp.indexOf("=") + 1);
          emKey=decypherEmKey(temp1);
          doBasicEmKeyValidation(emKey);
        }
      }
      catch (FileNotFoundException e) {
        throw new EmKeyException("Can't find file " + emKeyFile, 4);
      }
      catch (IOException e) {
        throw new EmKeyException("Error accessing file " + emKeyFile, 4);
      }
      finally {
        try {
          if(br != null) br.close();
        } catch(Exception ignore) {
        // In Finally. Ignore error
        } 
      }
      return emKey;
    }
    
    public static void writeEmKeyToFile(String emKeyFile, String emKey) 
      throws EmKeyException
    {
      FileOutputStream fos = null;
      // Validating before the open matters because FileOutputStream truncates an existing file on
      // open. Without this check, an invalid key would empty the current key file before
      // cypherEmKey rejected the key.
      doBasicEmKeyValidation(emKey);
      try {
        synchronized (m_syncEmKeyFile) {
          fos = new FileOutputStream(emKeyFile);
          String encEmKey=cypherEmKey(emKey);
          String dump="KEY="+encEmKey;
          fos.write(dump.getBytes());
        }
      }
      catch (FileNotFoundException e) {
        throw new EmKeyException("Can't find file " + emKeyFile, 4);
      }
      catch (IOException e) {
        throw new EmKeyException("Error accessing file " + emKeyFile, 4);
      }
      finally {
        try {
          if(fos != null) fos.close();
        } catch(Exception ignore) {
        // In Finally. Ignore error
        } 
      }
    }
    
    public static String startupEmKey(Connection conn, String omsEmKey) 
      throws EmKeyException, SQLException 
    {
      final String SQL = "BEGIN ? := MGMT_TIME_SYNC.startupSync(?); END;";
      OracleCallableStatement stmt = null;
      RAW rawEmKey=null;
      String reposEmKey=null;
      try {
        stmt = (OracleCallableStatement) conn.prepareCall(SQL);
        // The function returns the key as RAW.
        stmt.registerOutParameter (1, Types.BINARY);
        if (omsEmKey == null) {
          // statusEmKeyInRepos passes null here, so the repository key comes back without being
          // compared against one from the OMS.
          stmt.setNull (2, Types.BINARY);
        } else {
          stmt.setString (2, omsEmKey);
        }
        stmt.execute();
        rawEmKey=stmt.getRAW(1);
        reposEmKey = rawEmKey.stringValue();
      } catch (SQLException e) {
        // Only these two codes become EmKeyException. Any other SQL error is rethrown unchanged.
        if (e.getErrorCode()==20248) { 
          throw new EmKeyException("Em key not found in repository", 2);
        } else if (e.getErrorCode()==20249) {
          throw new EmKeyException("Em key does not match with repos verifier", 3);
        } else {
          throw e;
        }
      } finally {
        JDBCUtil.close(stmt);
      }
      return reposEmKey;
    }
    
    public static void setEmKeyInConnection(Connection conn, String emKey) 
      throws EmKeyException, SQLException 
    {
      if (emKey == null) {
        throw new EmKeyException("Em key is missing", 6);
      }
      final String SQL = "begin MGMT_TIME_SYNC.setTimeCoff(?); end;";
      OracleCallableStatement stmt = null;
      try {
        stmt = (OracleCallableStatement) conn.prepareCall(SQL);
        stmt.setString (1, emKey);
        stmt.execute();      
      } catch (SQLException e) {
        if (e.getErrorCode()==20249) {
          throw new EmKeyException("Em key is invalid", 3);
        } else {
          throw e;
        }
      } finally {
        JDBCUtil.close(stmt);
      }
    }
    
    public static String readEmKeyFromProp() throws EmKeyException {
      String configDir = ConfigManager.getConfigDir();
      String configFile = configDir + "emoms.properties";
      Properties props = ConfigManager.processProperties(configFile );
      String emKeyFile = props.getProperty("oracle.sysman.emkeyfile");
      if (emKeyFile==null){
        //Property not defined yet. Create it.
        emKeyFile = configDir + "emkey.ora";
        Properties newProps = new Properties();
        newProps.setProperty("oracle.sysman.emkeyfile", emKeyFile);
        // Routing the new setting through processProperties is what saves it.
        // processSensitiveProperties rewrites the file whenever the key file property is set, as
        // long as repository credentials or proxyUser are present.
        props = ConfigManager.processProperties(configDir + "emoms.properties", props, newProps);
      }
      return ConfigManager.readEmKeyFromFile(emKeyFile);
    }
    
    public static void removeEmKeyFromRepos(Connection conn) 
      throws EmKeyException, SQLException 
    {
      final String SQL = "begin MGMT_TIME_SYNC.lockTimeCoff; end;";
      OracleCallableStatement stmt = null;
      try {
        stmt = (OracleCallableStatement) conn.prepareCall(SQL);
        stmt.execute();      
      } finally {
        JDBCUtil.close(stmt);
      }
    }
    
    public static void copyEmKeyToReposFromFiles(Connection conn) 
      throws EmKeyException, SQLException 
    {
      // The key is read from file before any statement is prepared, so file errors surface before
      // the database is touched.
      String emKey = ConfigManager.readEmKeyFromProp();
      final String SQL = "begin MGMT_TIME_SYNC.unlockTimeCoff(?); end;";
      OracleCallableStatement stmt = null;
      try {
        stmt = (OracleCallableStatement) conn.prepareCall(SQL);
        stmt.setString (1, emKey);
        stmt.execute();      
      } catch (SQLException e) {
        if (e.getErrorCode()==20249) {
          throw new EmKeyException("Em key is invalid", 3);
        } else {
          throw e;
        }  
      } finally {
        JDBCUtil.close(stmt);
      }
    }
    
    //the following calls use the properties held by this ConfigManager
    private String getEmKeyFileInProp(){
      //first get em key file from property
      String configFile = configDir + "emoms.properties";
      // Reloading into the existing object overwrites any duplicate keys with the emoms.properties
      // values, including ones merged earlier from emd.properties. Credentials are decrypted
      // again.
      properties = processProperties(configFile , properties);
      String emKeyFile = properties.getProperty("oracle.sysman.emkeyfile");
      if (emKeyFile==null){
        //Property not defined yet. Create it.
        emKeyFile = configDir + "emkey.ora";
        Properties newProps = new Properties();
        newProps.setProperty("oracle.sysman.emkeyfile", emKeyFile);
        properties = processProperties(configDir + "emoms.properties", properties, newProps);
      }
      return emKeyFile;
    }
    
    public String readEmKey() throws EmKeyException {
      String emKeyFile = getEmKeyFileInProp();
      return readEmKeyFromFile(emKeyFile);
    }
    
    public void writeEmKey(String emKey) throws EmKeyException{
      String emKeyFile = getEmKeyFileInProp();
      writeEmKeyToFile(emKeyFile, emKey);
    }

    public static int statusEmKeyInFile(Connection conn) 
      throws SQLException 
    {
      String emKeyInFile = null;
      // 0 means the key file was read and the repository accepted its key. Otherwise the
      // EmKeyException code is returned.
      int emKeyStatusInFile = 0;
      try {
        emKeyInFile = ConfigManager.readEmKeyFromProp();
        ConfigManager.setEmKeyInConnection(conn, emKeyInFile);
      } catch (EmKeyException e) {
        emKeyStatusInFile = e.getErrorCode();
      }
      return emKeyStatusInFile;
    }
  
    public static int statusEmKeyInRepos(Connection conn) 
      throws SQLException 
    {
      String emKeyInRepos = null;
      // Success is reported as 1 here but as 0 by statusEmKeyInFile. The failure values are the
      // EmKeyException codes listed above.
      int emKeyStatusInRepos = 1;
      try {
        emKeyInRepos = ConfigManager.startupEmKey(conn, null);
      } catch (EmKeyException e) {
        emKeyStatusInRepos = e.getErrorCode();
      }
      return emKeyStatusInRepos;
    }
    
    public String getConfigDirectory()
    {
        return this.configDir;
    }

    /*
    Returns the property "name" with any leading/trailing '\n', ' ' and <tab>
    characters stripped.
    @return the property "name" with leading/trailing whitespace characterstripped
    @param name The name of the property.
    */

    public String getProperty(String name)
    {
      String value = (properties == null) ? null : properties.getProperty(name);
      if (value != null)
      {
        value = value.trim();
      }
      return value;
    }

    /*
    Returns the property "name" with any leading/trailing '\n', ' ' and <tab>
    characters stripped.  If the resultant value is null return the default val.
    @return the property "name" with leading/trailing spaces stripped.
    @param name The name of the property.
    @param defaultValue The default value of teh property
    */
    public String getProperty(String name, String defaultValue)
    {
      String val = getProperty(name);
      return val == null ? defaultValue : val;
    }

    /*
    Gets an integer property.
        @param name The name of the property.
    @param defaultValue The default value of the property.
    */

    public int getIntProperty(String name, int defaultValue)
    {
        String val = getProperty(name);

        if (val == null)
      return defaultValue;

        try
        {
            // The value is already trimmed, so " 8443 " parses as 8443.
            return Integer.parseInt(val);
        }
        catch (NumberFormatException nfe)
        {
            return defaultValue;
        }
    }

/*
    Gets a boolean property.
        @param name The name of the property.
    @param defaultValue The default value of the property.
    */

    public Boolean getBooleanProperty(String name,  Boolean defaultValue)
    {
        String val = getProperty(name);

        if (val == null)
      return defaultValue;

        try
        {
            // Boolean.valueOf never throws. Anything other than "true", ignoring case, gives
            // FALSE. The default is used only when the property is absent.
            return Boolean.valueOf(val);
        }
        catch (Exception nfe)
        {
            return defaultValue;
        }
    }


    /*
    Gets an integer property between the min and max value. If the property is outside this
    range, return the value which is the min or max nearest to the calculated value.
    @param name The name of the property.
    @param defaultValue The default value of the property.
    @param min the Integer min value
    @param max the Integer max value
    */
    public int getIntProperty(String name, int defaultValue, Integer min, Integer max)
    {
        // Min is applied before max, so if min > max the result is max. For example, 50 with min
        // 10 and max 20 gives 20. An unparseable value becomes the default first and is then
        // clamped.
        int val = getIntProperty(name, defaultValue);

        if (min != null)
        {
            if (val < min.intValue())
            {
                val = min;
            }
        }

        if (max != null)
        {
            if (val > max.intValue())
            {
                val = max;
            }
        }

        return val;
    }

    /*
    This allows someone to set a particular value in the properties. The use of this
    should be limited
    @param name The name of the property.
    @param value The value for the property.
    */
    public void setProperty(String name, String value)
    {
        if (properties == null)
            properties = new Properties();

        properties.setProperty(name, value);
    }

    /*
    This returns an enumeration of the property names.
    @return An enumeration of the property names.
    */
    public Enumeration getPropertyNames()
    {
        return properties == null ? null : properties.propertyNames();
    }

    /*
    Retrieve integration config types from the xml configuration file
    @param None.
    @param None.
    @return A string array of integration config types.
    */

    public String[] getConfigTypes()
    {
        String[] types;

        if(this.types == null)
        {
            return null;
        }

        // The order follows the HashMap and is not fixed between runs.
        Object[] keys = this.types.keySet().toArray();
        types = new String[keys.length];
        System.arraycopy(keys, 0, types, 0, keys.length);

        return types;
    }

    /*
    Retrieve configuration data for an integration config type.
    @param type The integration config type.
    @return A properties object array containing the configuration data for the type.
    */

    public Properties[] getConfigOfType(String type)
    {
        Properties[] props;
        ArrayList list = (ArrayList)types.get(type);

        if(list == null)
        {
            return null;
        }

        Object[] objects = list.toArray();
        props = new Properties[objects.length];
        System.arraycopy(objects, 0, props, 0, objects.length);

        return props;
    }

    /*
    Get the instance of ConfigManager stored in the servlet context.
    @param context The servlet context.
    @return The ConfigManager instance.
    */

    public static ConfigManager getInstance(ServletContext context)
    {
        // The context attribute name is the fully qualified class name. This returns null when no
        // instance was stored.
        return (ConfigManager)context.getAttribute(ConfigManager.class.getName());
    }

    private class ConfigXMLReader extends DefaultHandler
    {
        public void startDocument()
        {
        }

        public void endDocument()
        {
        }

        /*
        Startup handler for reading integration xml.
        @param uri.  Optional.
        @param name The name of the integration element.
        @param qName.  Not used.
        @param atts The attribute list of the name element.
        @return None.
        */

        public void startElement(String uri, String name, String qName, Attributes atts)
        {
            if(types == null)
            {
                types = new HashMap();
            }

            // Each element name maps to a list holding one Properties per occurrence, even for
            // elements with no attributes. The root element is recorded too.
            ArrayList elements = (ArrayList)types.get(name);

            if(elements == null)
            {
                elements = new ArrayList();
                types.put(name, elements);
            }

            Properties prop = new Properties();
            elements.add(prop);
            int length = atts.getLength();

            for(int i = 0; i < length; i++)
            {
                // Attributes are keyed by local name. SAX leaves local names empty when the reader
                // does not process namespaces.
                prop.setProperty(atts.getLocalName(i), atts.getValue(i));
            }
        }

        public void endElement(String uri, String name, String qName)
        {
        }
    }

    private static void setEmConsolePwdFile(String repPropFile, String newPwd)
    {
        Properties props = new Properties();
        props.setProperty("oracle.sysman.eml.mntr.emdRepPwd", newPwd);
        props.setProperty("oracle.sysman.eml.mntr.emdRepPwdEncrypted", "FALSE");
        // The plaintext password and the "FALSE" flag override whatever the file holds.
        // processSensitiveProperties then encrypts the password and writes it back. If the proxy
        // values were already encrypted, the existing seed is reused.
        props = processProperties(repPropFile, null, props);
    }

    public static void setEmConsolePwd(String oh, String newPwd)
    {
        String configFile = getConfigDir(oh) + "emoms.properties";
        setEmConsolePwdFile(configFile, newPwd);
    }

    private static void initLogging()
    {
        Properties prop = new Properties();
        prop.put("log4j.appender.STDOUT", "org.apache.log4j.ConsoleAppender");
        prop.put("log4j.appender.STDOUT.layout", "org.apache.log4j.PatternLayout");
        prop.put("log4j.appender.STDOUT.layout.ConversionPattern", "[%t] %-5p %c %x - %m%n");
        // Only "true", ignoring case, turns on DEBUG; any other value gives WARN.
        String debug = (String)System.getProperties().get("debug");
        if (debug != null && debug.equalsIgnoreCase("true")) {
          prop.put("log4j.rootCategory", "DEBUG, STDOUT");
        } else {
          prop.put("log4j.rootCategory", "WARN, STDOUT");
        }
        PropertyConfigurator.configure(prop);
    }

    public static void main(String args[])
    {
        if (args.length<1 || !(args[0].equals("-setPasswd") || args[0].equals("-encryptPasswd")))
        {
          System.err.println("Usage is: \"java ConfigManager [-setPasswd|-encryptPasswd]\"");
          System.exit(1);
        }

        initLogging();

        String configFile = null;
        try {
            configFile = getConfigDir() + "emoms.properties";
        } catch (IllegalStateException ex) {
            System.err.println("ORACLE_HOME or EMSTATE must be set.");
            System.exit(1);
        }

        if (args[0].equals("-setPasswd"))
        {
          byte bytes[] = new byte[256];
          int pwdSz = 0;
          try
          {
            System.out.print("Enter new password: ");
            // A single read takes at most 256 bytes in the platform charset, so longer input is
            // cut off. Trimming removes the trailing newline.
            pwdSz = System.in.read(bytes);
          } catch (java.io.IOException ex)
          {
            System.err.println(ex);
          }
          if (pwdSz < 0) // end of input
            pwdSz = 0;
          String newPwd = new String(bytes, 0, pwdSz).trim();
          if (newPwd.length()<1)
          {
            System.err.println("Password may not be empty.");
            System.exit(1);
          }

          setEmConsolePwdFile(configFile, newPwd);
        } else {
          // Loading the file is enough to encrypt any plaintext credentials in place, as a side
          // effect of processSensitiveProperties.
          processProperties(configFile , null);
        }
    }
}
