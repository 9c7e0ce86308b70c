/*
 * Command-line tool that writes one install-password row to the repository. main checks the
 * arguments, and the constructor loads connection settings and the key from the file named by the
 * repositoryPropertiesFile system property. insertIpw then hashes the password and hands the row
 * to SecRepOperation.ipwWrite. The process exit code is 0 only when that write succeeds, and a
 * configuration failure in the constructor exits with 1 at once.
 */
package oracle.sysman.eml.sec.rep;

import java.sql.Date;
import java.text.MessageFormat;
import java.util.Properties;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;

import org.apache.log4j.Category;

public class InsertIpwRow implements SecConstants {
	
	private Properties m_repProp = null;
	private String m_connectDescriptor =  null;    
	private String m_username = null;
  	private String m_password = null;
  	private String m_emKey = null;

	public static final Category m_log = Category.getInstance("sec.InsertIpwRow");

	public InsertIpwRow() {
		try
    {//read the repository connection settings from the properties file named by a system property
    String repostoryProperties = (String)System.getProperties().get("repositoryPropertiesFile");	
    if (repostoryProperties==null || repostoryProperties.length()<=0){
    	throw new Exception("no property repositoryPropertiesFile");
    }
		m_repProp = ConfigManager.processProperties(repostoryProperties);
    m_connectDescriptor =  m_repProp.getProperty ("oracle.sysman.eml.mntr.emdRepConnectDescriptor");
    // An explicit descriptor wins; only when it is absent or empty is a TCP descriptor assembled
    // from the server, port and SID properties.
    if ( m_connectDescriptor == null ||  m_connectDescriptor.length () < 1)
    {
      String server = m_repProp.getProperty ("oracle.sysman.eml.mntr.emdRepServer");
      String port = m_repProp.getProperty ("oracle.sysman.eml.mntr.emdRepPort");
      String sid = m_repProp.getProperty ("oracle.sysman.eml.mntr.emdRepSID");
      m_connectDescriptor = MessageFormat.format ("(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST={0})(PORT={1})))(CONNECT_DATA=(SID={2})))", server, port, sid);
    }
    m_username = m_repProp.getProperty ("oracle.sysman.eml.mntr.emdRepUser");  
    m_password = m_repProp.getProperty ("oracle.sysman.eml.mntr.emdRepPwd");

    // to get the emKey key used for encryption/decryption
      try{
            String emKeyFile =  m_repProp.getProperty ("oracle.sysman.emkeyfile");
				    m_emKey =  ConfigManager.readEmKeyFromFile (emKeyFile);
       }catch(Exception emk){
            m_log.debug( "emkey not found in file system , key should be present in repository " + emk.toString ());
            m_emKey = null; }  
		}catch(Exception e_f) {
			m_log.error(e_f.toString());
			System.exit(1);
		}
	}
	

	/** Creates a ipw row in sysman_ipw.
	 *	_param: String[] password, description, type, expiry date (yyyy-mm-dd)
	 *	@return int:	 0 on success, 1 on failure
	 */
	public int insertIpw(String[] args) throws Exception{
		int ret = 1;
		// Date.valueOf needs the yyyy-[m]m-[d]d form and throws IllegalArgumentException
		// otherwise, which main logs before exiting with 1.
		Date ipwExpire = Date.valueOf(args[3]);	
		String[] ipwInfo = new String[4];	
		// Column 1 holds the password passed once through getMD5Str, and column 0 holds that
		// result passed through it again; description and type follow in argument order.
		String szMD5Pwd = SecUtil.getMD5Str(args[0]);
		ipwInfo[0] = SecUtil.getMD5Str(szMD5Pwd);
		ipwInfo[1] = szMD5Pwd;
		ipwInfo[2] = args[1];
		ipwInfo[3] = args[2];
		String connecStr = "jdbc:oracle:thin:@"+m_connectDescriptor;
	    SecRepOperation sep = new SecRepOperation();
	    boolean isSucess = sep.ipwWrite(connecStr, m_username, m_password, ipwInfo, ipwExpire, m_emKey);	  		
		if(isSucess){
			ret = 0;
		}
		return ret;
	}
	

	public static void main(String[] args) {
		int ret = 1;
		SecUtil.initLogging();
		// The length test rejects only dates not written as ten characters; the format itself is
		// checked later by Date.valueOf.
		if(args.length==4 && args[3].length()==10){
			try{
				InsertIpwRow obj = new InsertIpwRow();
				ret = obj.insertIpw(args);
			}catch(Exception e) {
				m_log.error(e.toString());
			}
		}else{
			m_log.debug("Input Parameter: Pwd, Desc, type(persistent/one-time), date(yyyy-mm-dd) ");
		}
		System.exit(ret);
	}

}
