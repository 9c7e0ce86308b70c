/*
 * Runs ConfigManager's main through Fixture.run with environment entries, standard input and
 * arguments, then reloads emoms.properties from a fresh ORACLE_HOME fixture. The tests decrypt
 * stored values with Crypt and the seed kept in the same file. That checks both that the plain
 * text left the file and that it still decrypts. Error runs must leave the file byte for byte
 * unchanged.
 */
package oracle.sysman.emSDK.conf;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import oracle.sysman.test.Fixture;
import oracle.sysman.util.crypt.Crypt;

import org.junit.Test;

/** ConfigManager's main: -setPasswd and -encryptPasswd on emoms.properties. */
public class ConfigManagerMainTest
{
  private static final String MAIN = ConfigManager.class.getName();
  private static final String PWD = "oracle.sysman.eml.mntr.emdRepPwd";
  private static final String SEED = "oracle.sysman.eml.mntr.emdRepPwdSeed";

  private static Path file(File oh)
  {
    return new File(Fixture.configDir(oh), "emoms.properties").toPath();
  }

  private static Properties load(File oh) throws Exception
  {
    Properties p = new Properties();
    try (FileReader in = new FileReader(file(oh).toFile())) {
      p.load(in);
    }
    return p;
  }

  private static String plain(Properties p, String name)
  {
    // Decrypts with the file's own seed, as ConfigManager stored it. A missing property or seed
    // makes Crypt throw IllegalStateException.
    return new Crypt().decrypt(p.getProperty(name), p.getProperty(SEED));
  }

  @Test
  public void setPasswd() throws Exception
  {
    File oh = Fixture.oracleHome();
    // The new password arrives as the standard input text new_pw with its newline, the line a
    // prompt would read.
    Fixture.Run r = Fixture.run(MAIN, new String[] {"ORACLE_HOME=" + oh}, "new_pw\n", "-setPasswd");
    assertEquals(r.toString(), 0, r.exit);
    Properties p = load(oh);
    // The flag's name is the password property name with Encrypted appended.
    assertEquals("TRUE", p.getProperty(PWD + "Encrypted"));
    assertNotEquals("new_pw", p.getProperty(PWD));
    assertEquals("new_pw", plain(p, PWD));
  }

  @Test
  public void encryptPasswdThenNewPasswdKeepsSeed() throws Exception
  {
    File oh = Fixture.oracleHome();
    // Plain proxy credentials are appended, so that -encryptPasswd encrypts them together with the
    // fixture's repository password sysman_pw.
    Files.writeString(file(oh), Files.readString(file(oh)) + "proxyUser=proxy_u\nproxyPwd=proxy_p\n");
    Fixture.Run r = Fixture.run(MAIN, new String[] {"ORACLE_HOME=" + oh}, null, "-encryptPasswd");
    assertEquals(r.toString(), 0, r.exit);
    String text = Files.readString(file(oh));
    // The raw text is searched as well as the parsed values, so no plain password or proxy value
    // may remain anywhere in the file.
    assertFalse(text, text.contains("sysman_pw") || text.contains("proxy_"));
    Properties p = load(oh);
    assertEquals("TRUE", p.getProperty("proxyPropsEncrypted"));
    assertEquals("sysman_pw", plain(p, PWD));
    assertEquals("proxy_u", plain(p, "proxyUser"));
    assertEquals("proxy_p", plain(p, "proxyPwd"));

    // the proxy values are encrypted already, so a new password keeps their seed
    assertEquals(0, Fixture.run(MAIN, new String[] {"EMSTATE=" + oh}, "pw2\n", "-setPasswd").exit);
    Properties q = load(oh);
    // An unchanged seed and an unchanged proxyPwd ciphertext show that the proxy values were not
    // encrypted again. EMSTATE locates the file in place of ORACLE_HOME.
    assertEquals(p.getProperty(SEED), q.getProperty(SEED));
    assertEquals(p.getProperty("proxyPwd"), q.getProperty("proxyPwd"));
    assertEquals("pw2", plain(q, PWD));
  }

  @Test
  public void encryptPasswdWithProxyCredentialsOnly() throws Exception
  {
    File oh = Fixture.oracleHome();
    // Removes every line whose name begins with the password property, the seed included, so that
    // only proxy credentials are left to encrypt.
    Files.writeString(file(oh), Files.readString(file(oh)).replaceAll("(?m)^" + PWD + ".*\n", "")
        + "proxyUser=proxy_u\nproxyPwd=proxy_p\n");
    Fixture.Run r = Fixture.run(MAIN, new String[] {"ORACLE_HOME=" + oh}, null, "-encryptPasswd");
    assertEquals(r.toString(), 0, r.exit);
    Properties p = load(oh);
    // The repository password stays absent instead of being created empty.
    assertNull(p.getProperty(PWD));
    assertEquals("proxy_p", plain(p, "proxyPwd"));
  }

  @Test
  public void errors() throws Exception
  {
    File oh = Fixture.oracleHome();
    String before = Files.readString(file(oh));
    // Running with no arguments prints the usage and exits with 1.
    Fixture.Run r = Fixture.run(MAIN, new String[0], null);
    assertTrue(r.toString(), r.exit == 1 && r.err.contains("Usage"));
    r = Fixture.run(MAIN, new String[0], "pw\n", "-setPasswd");
    assertTrue(r.toString(), r.exit == 1 && r.err.contains("ORACLE_HOME or EMSTATE must be set"));
    // A line holding only a space is rejected as an empty password.
    r = Fixture.run(MAIN, new String[] {"ORACLE_HOME=" + oh}, " \n", "-setPasswd");
    assertTrue(r.toString(), r.exit == 1 && r.err.contains("may not be empty"));
    // None of the failed runs may have touched emoms.properties.
    assertEquals(before, Files.readString(file(oh)));
  }
}
