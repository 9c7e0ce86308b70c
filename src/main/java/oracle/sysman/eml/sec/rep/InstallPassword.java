/*
 * Command-line tool that installs, checks or replaces the install password, which is kept as
 * digests in the repository. The constructor loads the repository connection settings and key,
 * plus a wallet directory taken from the file named by the propertiesFile system property. main
 * may then overwrite m_password, and it dispatches on its first argument to a storeIPWDigest
 * overload or to authenticateSysmanPassword. Every path reaches the database through
 * SecRepOperation with a thin JDBC URL built from m_connectDescriptor, and the chosen method's
 * return value becomes the process exit code.
 */
package oracle.sysman.eml.sec.rep;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.Category;

public class InstallPassword implements SecConstants
{
	private boolean	DEBUG = false;
	private Properties m_repProp = null;   	
    private String m_password_file = null;  
    private String  m_connectDescriptor =  null;    
	private String  m_username = null;
  	private String  m_password = null;
  	private String  m_emKey = null;
  	private String walletDestination = null;
  	public static final Category m_log = Category
			.getInstance("sec.InstallPassword");


	public InstallPassword()
  	{
  		try
	    {//read the repository connection settings from the properties file named by a system property
	    String emdProperties = (String)System.getProperties().get("propertiesFile");	
	    String repostoryProperties = (String)System.getProperties().get("repositoryPropertiesFile");	
	    if (repostoryProperties==null || repostoryProperties.length()<=0){
	    	throw new Exception("no property repositoryPropertiesFile");
	    }
			m_repProp = ConfigManager.processProperties(repostoryProperties);
	    m_connectDescriptor =  m_repProp.getProperty ("oracle.sysman.eml.mntr.emdRepConnectDescriptor");
	    if ( m_connectDescriptor == null ||  m_connectDescriptor.length () < 1)
	    {
	      String server = m_repProp.getProperty ("oracle.sysman.eml.mntr.emdRepServer");
	      String port = m_repProp.getProperty ("oracle.sysman.eml.mntr.emdRepPort");
	      String sid = m_repProp.getProperty ("oracle.sysman.eml.mntr.emdRepSID");
	      m_connectDescriptor = MessageFormat.format ("(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST={0})(PORT={1})))(CONNECT_DATA=(SID={2})))", server, port, sid);
	    }
	    m_username = m_repProp.getProperty ("oracle.sysman.eml.mntr.emdRepUser");  
	    // m_password is still null here, so the property value is always loaded; main may replace
	    // it afterwards with a value from the command line.
	    if (m_password==null){
	    	m_password = m_repProp.getProperty ("oracle.sysman.eml.mntr.emdRepPwd");
	    }
	    // to get the emKey key used for encryption/decryption
	      	try{
	            String emKeyFile =  m_repProp.getProperty ("oracle.sysman.emkeyfile");
				m_emKey =  ConfigManager.readEmKeyFromFile (emKeyFile);
	       	 	}catch(Exception emk){
	            m_log.debug("emkey not found in file system , key should be present in repository " + emk.toString ());
	            m_emKey = null; }
	     // Without a propertiesFile system property, or without emdWalletDest in that file,
	     // m_password_file stays null and saveInstallPassword only logs.
	     if( (emdProperties != null && emdProperties.length()>0)){
			File file = new File(emdProperties);
			FileInputStream fs = new FileInputStream(file);     
			Properties prop = new Properties();
			prop.load(fs);	        	
			fs.close();	
			walletDestination = (String)prop.get("emdWalletDest");	
			if(walletDestination != null){
			   m_password_file = walletDestination + "/inspwd";
		   }
		  }
		}catch(Exception e_f) {
			m_log.error(e_f.toString());
			System.exit(1);
		}
  	}
	
	// ret 0 success; otherwise the result of authenticateSecUser
	public int storeIPWDigest(String adminPwd, boolean passwordReset) throws Exception{
		// When passwordReset is false and a password is already installed, nothing is written and
		// the digest is checked instead, giving 0 on a match, 1 for no stored rows, or 2 for a
		// mismatch or expiry. Otherwise the digest is written, giving 0 on success and 1 on
		// failure.
		int ret = 1;	

        String digest = getDigest(adminPwd);
		if(DEBUG) saveInstallPassword( digest );
		
		String connectStr = "jdbc:oracle:thin:@"+m_connectDescriptor;
		boolean bSetPwd = true;
		if (!passwordReset){
			boolean bIpwInstalled = new SecRepOperation().isIpwInstalled(false, connectStr, 
      	 			m_username, m_password, null, m_emKey);  //check if IPW is installed or not in database
			if(bIpwInstalled){
				bSetPwd = false;
				ret = authenticateSecUser(digest, connectStr);
			}
		}
      	// The && keeps execSQL from running after an installed password was authenticated, so the
      	// result from authenticateSecUser survives.
      	if(bSetPwd && execSQL(connectStr, digest)){
		    ret = 0;
      	}
		return ret;
	}

    public int storeIPWDigest(String adminPwd) throws Exception{
        // This form never overwrites an existing password; it only installs the first one.
        return storeIPWDigest(adminPwd, false);
    }

	// ret 0 success; 2 auth fails; 1 the new password is not stored
	public int storeIPWDigest(String sysmanPwd, String adminPwd) throws Exception{
        int ret = 1;
        // The reset flag is passed only after the sysman check returns 0, so an installed password
        // is replaced without knowing the old one.
        if(authenticateSysmanPassword(sysmanPwd) == 0){
            ret = storeIPWDigest(adminPwd, true);
        }else{
            ret = 2;
        }
        return ret;
    }
	
	// checks the sysman password against the repository; 0 on success
	public int authenticateSysmanPassword(String sysmanPwd) throws Exception{
        int ret = 2;   //not match
		String connectStr = "jdbc:oracle:thin:@"+m_connectDescriptor;
		 SecRepOperation sep = new SecRepOperation();
		// The check uses the repository user name with the supplied password rather than
		// m_password, and the checkSysmanPwd result is returned unchanged.
		ret = sep.checkSysmanPwd(connectStr, m_username, sysmanPwd );  
		return ret;
	}
	

	
	
	//ret:true success; false failure 
    private boolean execSQL(String con, String szMD5Ipw) throws Exception{
  		boolean ret = true;  	
   		// Column 1 is the incoming digest and column 0 is that digest hashed again. A null expiry
   		// with type persistent makes authenticateSecUser accept the row regardless of date.
   		String[] szIpwInfo = new String [4];
   		// get MD5 digest
   		szIpwInfo[0] = getDigest(szMD5Ipw);
   		szIpwInfo[1] = szMD5Ipw;   
   		szIpwInfo[2] = getInitDesc();
   		szIpwInfo[3] = "persistent";
	    SecRepOperation sep = new SecRepOperation();
	    ret = sep.ipwWrite(con, m_username, m_password, szIpwInfo, null, m_emKey);	  		    	   
  		if(DEBUG) m_log.debug("execSQL: ipwWrite: ret =" + ret);
  		return ret;
   	}   	
   	
	
	//for debug
	private void saveInstallPassword( String digest) throws Exception{
 
 		if(m_password_file != null){
 			FileOutputStream fos = new FileOutputStream(new File(m_password_file));
        	fos.write(digest.getBytes());
 		}else{
 			m_log.debug( "getAdminFingerprint: no file!");
 		}
 		
	}	   
   	
    // get MD5 digest
    private String getDigest(String pwd) throws NoSuchAlgorithmException{
   	 	  
   		// Called on the typed password in storeIPWDigest and again on that digest in execSQL, so
   		// stored column 0 is a digest of a digest.
   		return Verifier.getMD5String(new String[] {pwd});
   	}

    //  ret: 1 no saved password; 2 not match or expired; 0 success
    private int authenticateSecUser( String userInputIpw, String connectStr) throws Exception{
      	   		    	    	
     	int ret = 1; 	
    	ArrayList alIpwRow = new SecRepOperation().getIpwRows(false, connectStr, m_username, m_password, null, m_emKey);

    	// A null list and an empty list from getIpwRows both mean no saved password and give 1.
    	if(alIpwRow!=null && alIpwRow.size()>0){
    		if(DEBUG) m_log.debug("authenticateSecUser:alIpwRow.size = " + alIpwRow.size());
    		Date currentDate = new Date(System.currentTimeMillis());
    		ret = 2;  	//default
     		for(int i=0; i<alIpwRow.size();i++){
     			ArrayList alOneRow = (ArrayList)alIpwRow.get(i);
     			if(DEBUG) m_log.debug("authenticateSecUser: alOneRow = " + alOneRow);
    			// Index 1 holds the single digest that execSQL stores, which is the same form
    			// storeIPWDigest computes from user input; index 4 holds the expiry date.
    			String szIpw = (String)((ArrayList)alIpwRow.get(i)).get(1);
    			if(DEBUG) m_log.debug("authenticateSecUser: repIpw = " + szIpw);
    			// Only the first row whose digest matches decides: a match with an expired date
    			// breaks out with 2, even if a later row holds the same digest without expiry.
    			if(userInputIpw.equals(szIpw)){   // Ipw is same
    				Date ipwDate = (Date)((ArrayList)alIpwRow.get(i)).get(4);  //get expire date
    				if (ipwDate==null){  //persistent password
    					ret = 0;
    					return ret;
    				}
    				// An expiry not earlier than the current moment counts as valid; for example,
    				// a row expiring tomorrow gives 0.
    				if(ipwDate.compareTo(currentDate)>=0){ // is valid
 						if(DEBUG) m_log.debug("authenticateSecUser: ipwDate valid");
 		    			ret = 0;
 					}
    				break;
    			}
    		}
    	}else{
    		ret = 1 ; //no saved password
    	}
     	   		 	      	    	    	
   		return ret;
    }
    
   	private String getInitDesc(){
   		// A missing host or port property appears as null in the text; with host h1 and port 7777
   		// the description is OMS:<h1:7777>:Initial IPW.
   		String szHost = m_repProp.getProperty( "oracle.sysman.emSDK.svlt.ConsoleServerHost" );
   		String szPort = m_repProp.getProperty( "oracle.sysman.emSDK.svlt.ConsoleServerPort" );
   		String szDesc = "OMS:<"+ szHost + ":"+ szPort+ ">:Initial IPW"   ;
 		return szDesc;
   	}	

	
	public static void main(String[] args) {
		int ret = 1;
    	SecUtil.initLogging();
		if(args.length>0){
			try{
				InstallPassword obj = new InstallPassword();
				// -noauth installs without a sysman check. With flags, m_password is replaced only
				// when -root_pwd is also given; in the prompt branch both values are read and
				// m_password is always replaced.
				if(args[0].equalsIgnoreCase("-noauth")){
                    String [] inputString = new String[2];
                    //no auth
                    if(args.length>3 && args[1].equalsIgnoreCase("-pwd")){
                        inputString[0] = args[2];
                        if(args.length>4 && args[3].equalsIgnoreCase("-root_pwd")){
						    obj.m_password = Verifier.decypher(args[4]);
                        }
                    }else{
					    inputString = SecUtil.passwdRead(new String [] {"Enter password", "Enter obfuscated root password"} );
					    obj.m_password = Verifier.decypher(inputString[1]);
                     }
					ret = obj.storeIPWDigest(inputString[0]);
				//auth
				}else if (args[0].equalsIgnoreCase("-auth")){
                    // -auth only verifies the sysman password, and its result becomes the exit
                    // code.
                    String sysman_pwd = null;
                    if(args.length > 2 && args[1].equalsIgnoreCase("-auth_pwd")){
                        sysman_pwd = args[2];
                    }else {
					    sysman_pwd = SecUtil.passwdRead("Enter auth password");
                    }
                    ret = obj.authenticateSysmanPassword(sysman_pwd);
                }else if (args[0].equalsIgnoreCase("-set_pwd")){
                    String [] inputString = new String[2];
                    // authenticate, then set a new password
                    if(args.length>3 && args[1].equalsIgnoreCase("-auth_pwd")){
                        inputString[0] = args[2];
                        if(args.length>4 && args[3].equalsIgnoreCase("-new_pwd")){
						    inputString[1]  = args[4];
                        }else{
						    inputString[1] = SecUtil.passwdRead("Enter new password");
                        }
                    }else{
					    inputString = SecUtil.passwdRead(new String [] {"Enter auth password", "Enter new password"} );
                     }
					ret = obj.storeIPWDigest(inputString[0], inputString[1]);
                }
			}catch(Exception e){
				// Any exception, including a database error, ends the process with 1 here.
				m_log.error(e.toString());
				System.exit(1);
			}
		}else{
			// Running with no arguments only logs at info level and exits with 1.
			m_log.info("InstallPassword: wrong args!");
		}

		System.exit(ret);
	}

}
