/*
 * Builds a Locale from three optional keys in a properties set and uses it to load resource
 * bundles. Every constructor delegates to readLocale, which takes its keys from the given
 * Properties, else from the named file, else from emoms.properties under the ConfigDir system
 * property. getBundle falls back to the JVM default locale when the lookup with the stored locale
 * throws, and keeps that default for later calls.
 */
package oracle.sysman.eml.sec.rep;

import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.eml.sec.util.SecConstants;

class EmctlNlsUtil implements SecConstants
{
  Locale m_locale = null;

  public EmctlNlsUtil(Properties _props)
  throws Exception
  {
    m_locale = readLocale(null, _props);
  }
  
  public EmctlNlsUtil(String _propsFile)
  throws Exception
  {
    m_locale = readLocale(_propsFile, null);
  }

  public EmctlNlsUtil()
  throws Exception
  {
    m_locale = readLocale(null, null);
  }
    
  static public Locale readLocale(String _propsFile, Properties _props)
  throws Exception
  {
    Properties props = _props;
    if (props == null)
    {
      if (_propsFile == null)
      {
        String configDir = (String)System.getProperties().get("ConfigDir");
        if ( (configDir==null) || (configDir.length()<=0) )
        {
          throw new Exception("ConfigDir property not set");
        }
        // ConfigDir is joined to the file name with no separator added, so its value must already
        // end with a path separator.
        props = ConfigManager.processProperties(configDir + "emoms.properties");
      }
      else
      {
        props = ConfigManager.processProperties(_propsFile);
      }
    } 
    String language = props.getProperty("oracle.sysman.emctl.nls.language");
    String country = props.getProperty("oracle.sysman.emctl.nls.country");
    String variant =  props.getProperty("oracle.sysman.emctl.nls.variant");
    // Missing keys become empty strings so the Locale constructor never receives a null argument.
    if (language==null)
    {
      language = "";
    }
    if (country==null)
    {
      country = "";
    }
    if (variant==null)
    {
      variant = "";
    }
    return new Locale(language, country, variant); 
  }

  public Locale getLocale()
  {
    return m_locale;
  }

  public ResourceBundle getBundle(String _basename)
  {
    ResourceBundle resourceBundle = null;
    try
    {
      resourceBundle = ResourceBundle.getBundle(_basename, m_locale);
    }
    catch (Exception e)
    {
      // m_locale is replaced, so after one failed lookup getLocale and every later getBundle call
      // use the default locale. If the retry also throws, the exception propagates to the caller.
      m_locale = Locale.getDefault();
      resourceBundle = ResourceBundle.getBundle(_basename, m_locale);
    }
    return resourceBundle;
  }
}
