/*
 * Tests ConfigManager in-process. Each test initialises it over a fake ServletContext, then checks
 * property lookup with decryption, config types, the OMS security status read from httpd_em.conf,
 * emkey storage and destroy. Each test builds a fresh ORACLE_HOME fixture and sets the ORACLE_HOME
 * system property to it. The console mode is chosen by a system property, which tearDown clears so
 * that it does not carry over into the next test.
 */
package oracle.sysman.emSDK.conf;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import oracle.sysman.emSDK.svlt.EMServletUtil;
import oracle.sysman.test.Fixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfigManagerTest
{
  private File oh;

  /** A ServletContext, HttpServletRequest or HttpSession over one map of attributes. */
  public static <T> T fake(Class<T> c, Map<String, Object> attrs)
  {
    // Only the attribute methods are answered, from the shared map, plus getSession and
    // getRemoteAddr with loopback. Every other method returns null, so calling one with a
    // primitive return type throws NullPointerException.
    return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, (p, m, a) -> {
      switch (m.getName()) {
      case "getAttribute": return attrs.get(a[0]);
      case "setAttribute": return attrs.put((String) a[0], a[1]);
      case "removeAttribute": return attrs.remove(a[0]);
      // The session shares the context's map, so an attribute set through either one is seen by
      // both.
      case "getSession": return fake(HttpSession.class, attrs);
      case "getRemoteAddr": return "127.0.0.1";
      default: return null;
      }
    }));
  }

  /** A ConfigManager of a new ORACLE_HOME, initialized and registered in the context attrs. */
  public static ConfigManager start(Map<String, Object> attrs) throws Exception
  {
    ConfigManager cm = new ConfigManager();
    cm.init(fake(ServletContext.class, attrs));
    // Registering the manager under its class name is what lets
    // EMServletUtil.isEmbeddedDBConsoleMode find it in standaloneModeFromFile.
    attrs.put(ConfigManager.class.getName(), cm);
    return cm;
  }

  @Before
  public void setUp() throws Exception
  {
    oh = Fixture.oracleHome();
    System.setProperty("ORACLE_HOME", oh.getPath());
  }

  @After
  public void tearDown()
  {
    System.clearProperty(EMServletUtil.CONSOLE_MODE);
  }

  private Path conf(String name)
  {
    return new File(Fixture.configDir(oh), name).toPath();
  }

  @Test
  public void defaultMode() throws Exception
  {
    ConfigManager cm = start(new HashMap<>());
    // The password reads back in plain text even though the file on disk does not contain it.
    assertEquals("sysman_pw", cm.getProperty("oracle.sysman.eml.mntr.emdRepPwd"));
    assertFalse(Files.readString(conf("emoms.properties")).contains("sysman_pw"));
    assertNull(cm.getProperty("EMD_URL"));
    // In the default console mode exactly these three config types are loaded from the fixture.
    assertEquals(Set.of("integration", "targetHomePageURL", "relatedLink"), Set.of(cm.getConfigTypes()));
    assertEquals("Agent", cm.getConfigOfType("relatedLink")[0].getProperty("text"));
    assertTrue(cm.isOMSSecured() && cm.isOMSSecureLocked());

    // A 64-character hex key, sixteen characters repeated four times; emkey.ora must hold it only
    // in encoded form.
    String key = "0123456789abcdef".repeat(4);
    cm.writeEmKey(key);
    assertEquals(key, cm.readEmKey());
    assertFalse(Files.readString(conf("emkey.ora")).contains(key));
    cm.destroy();
    // After destroy the loaded configuration is gone, so getConfigTypes returns null.
    assertNull(cm.getConfigTypes());
  }

  @Test
  public void secureStatusOfHttpConf() throws Exception
  {
    String text = Files.readString(conf("httpd_em.conf"));
    // Replacing Deny from all with Deny from none keeps the OMS secured but no longer locked.
    Files.writeString(conf("httpd_em.conf"), text.replace("Deny from all", "Deny from none"));
    ConfigManager cm = start(new HashMap<>());
    assertTrue(cm.isOMSSecured());
    assertFalse(cm.isOMSSecureLocked());
    // locked upload without SSL counts as neither
    Files.writeString(conf("httpd_em.conf"), text.replaceAll("(?s)<IfDefine SSL>.*", ""));
    cm = start(new HashMap<>());
    assertFalse(cm.isOMSSecured() || cm.isOMSSecureLocked());
  }

  @Test
  public void singleNodeMode() throws Exception
  {
    // In singleNode mode the properties come from emiasconsole.properties and the config types
    // from the elements of emiasconsoleintg.xml, named by local name without prefix.
    System.setProperty(EMServletUtil.CONSOLE_MODE, "singleNode");
    Files.writeString(conf("emiasconsole.properties"),
        "EMD_URL=none\noracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort=5443\n");
    Files.writeString(conf("emiasconsoleintg.xml"), "<i:ias xmlns:i='urn:i'><i:link i:a='1'/></i:ias>");
    ConfigManager cm = start(new HashMap<>());
    // An EMD_URL of none is replaced by the local agent URL, and the wallet destination is derived
    // from ORACLE_HOME.
    assertEquals("https://localhost:3872/emd/main/", cm.getProperty("EMD_URL"));
    assertEquals(oh + "/sysman/config/server", cm.getProperty("emdWalletDest"));
    assertNull(cm.getProperty("oracle.sysman.eml.mntr.emdRepUser"));
    assertEquals(Set.of("ias", "link"), Set.of(cm.getConfigTypes()));
    assertEquals("1", cm.getConfigOfType("link")[0].getProperty("a"));
    assertTrue(cm.isOMSSecured() && cm.isOMSSecureLocked());
  }

  @Test
  public void standaloneModeFromFile() throws Exception
  {
    // no HTTPS port: not secure, whatever httpd_em.conf says
    String props = Files.readString(conf("emoms.properties"));
    // Swapping the HTTPS port line for ConsoleMode=standalone selects standalone mode from the
    // file rather than from the system property.
    Files.writeString(conf("emoms.properties"),
        props.replace("ConsoleServerHTTPSPort=1159", "ConsoleMode=standalone"));
    Map<String, Object> attrs = new HashMap<>();
    ConfigManager cm = start(attrs);
    assertEquals("https://localhost:3872/emd/main/", cm.getProperty("EMD_URL"));
    assertNull(cm.getProperty("emdWalletDest"));
    assertEquals(3, cm.getConfigTypes().length);
    assertFalse(cm.isOMSSecured());
    assertTrue(EMServletUtil.isEmbeddedDBConsoleMode(fake(ServletContext.class, attrs)));
  }
}
