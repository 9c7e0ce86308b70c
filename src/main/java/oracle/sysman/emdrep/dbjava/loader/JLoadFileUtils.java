/*
 * Works out how long the oldest still-unloaded upload has been waiting, from file names and
 * modification times.
 */
package oracle.sysman.emdrep.dbjava.loader;

import java.io.File;
import java.util.regex.Matcher;

import oracle.sysman.emdrep.receiver.FxferRecv;

/**
 * The loader's view of the receive folder (system property ReceiveDir).
 */
public class JLoadFileUtils
{
  /**
   * Age in minutes of the oldest file still to load: one whose sequence is above the loader's
   * counter for its designator (counters[i] belongs to designators.charAt(i)); 0 when none.
   */
  public static float getOldestLoadFileAgeMinutes(String designators, int[] counters)
  {
    // A folder that cannot be listed gives 0.
    File dir = new File(System.getProperty("ReceiveDir", ""));
    String[] names = dir.list();
    long oldest = 0L;

    for (int i = 0; names != null && i < names.length; i++)
    {
      Matcher m = FxferRecv.UPLOAD_FILE.matcher(names[i]);
      if (!m.matches())
        continue;
      // Designators not in the string are ignored. counters must be at least as long as
      // designators.
      int idx = designators.indexOf(m.group(1).charAt(0));
      // Example: designators "ab", counters {5, 0}: a_5.xml is skipped, while a_6.xml and b_1.xml
      // count.
      if (idx < 0 || Integer.parseInt(m.group(2)) <= counters[idx])
        continue;
      // 0 when the file went away meanwhile
      long modified = new File(dir, names[i]).lastModified();
      if (modified > 0 && (oldest == 0 || modified < oldest))
        oldest = modified;
    }

    // Example: the oldest file was modified 90,000 ms ago, giving 1.5 minutes.
    return (oldest == 0) ? 0f : (System.currentTimeMillis() - oldest) / 60000f;
  }
}
