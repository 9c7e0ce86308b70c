/*
 * Reads component versions from a properties resource beside this class and compares dotted
 * version strings.
 */
package oracle.sysman.emSDK.util.jdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Versions of the console components, as recorded in versions.properties beside this class.
 */
public class VersionUtil
{
  private static Properties s_versions;

  public static synchronized String getVersion(String component)
  {
    // The file is loaded once, under the class lock. After a failure s_versions stays null, so the
    // next call tries again.
    if (s_versions == null)
    {
      Properties props = new Properties();
      try
      {
        InputStream in = VersionUtil.class.getResourceAsStream("versions.properties");
        try
        {
          props.load(in);
        }
        finally
        {
          in.close();
        }
      }
      catch (IOException e)
      {
        throw new IllegalStateException("Can't read versions.properties: " + e);
      }
      s_versions = props;
    }
    // An unknown component gives null.
    return s_versions.getProperty(component);
  }

  /**
   * Compares dotted version numbers part by part; a missing part counts as 0.
   * @return 0 when equal, less than 0 when a is older, greater than 0 when a is newer
   */
  public static int compareVersions(String a, String b)
  {
    // The split is on a literal dot, since split takes a regular expression.
    String[] pa = a.split("\\.");
    String[] pb = b.split("\\.");
    for (int i = 0; i < Math.max(pa.length, pb.length); i++)
    {
      int va = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
      int vb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
      if (va != vb)
        return va < vb ? -1 : 1;
    }
    return 0;
  }
}
