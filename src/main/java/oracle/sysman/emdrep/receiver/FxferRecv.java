/*
 * Keeps the receiver's count per designator, the highest upload sequence seen in the receive
 * folder. Counts are rebuilt whenever ReceiveDir names a different folder. Both methods lock the
 * class, so recovery and reads never interleave.
 */
package oracle.sysman.emdrep.receiver;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.emSDK.svlt.EMServletUtil;

/**
 * The receiver's side of the load counters. Uploaded files land in the receive folder (system
 * property ReceiveDir) as <designator>_<sequence>.xml; the receiver's count for a designator is the
 * highest sequence found there.
 */
public class FxferRecv
{
  /** An uploaded file's name: group 1 is its designator, group 2 its sequence. */
  public static final Pattern UPLOAD_FILE = Pattern.compile("(.)_(\\d{1,9})\\.xml");

  private static final String RECEIVE_DIR = "ReceiveDir";

  private static String m_recvDir = null;        // the folder m_counts were recovered from
  private static HashMap m_counts = new HashMap();  // Character designator -> Integer count

  public static boolean isStandaloneMode()
  {
    // The mode is read from the system property only, unlike EMServletUtil, which also consults
    // the configuration.
    return "standalone".equalsIgnoreCase(System.getProperty(EMServletUtil.CONSOLE_MODE));
  }

  /**
   * Raises each designator's count to the highest sequence in the receive folder; counts are
   * never lowered. When ReceiveDir names another folder, the counts start again from its files.
   */
  public static synchronized void recoverCounterForSAMode()
  {
    String dir = System.getProperty(RECEIVE_DIR, "");
    // A change of folder drops the old counts, so counts never mix folders.
    if (!dir.equals(m_recvDir))
    {
      m_recvDir = dir;
      m_counts.clear();
    }

    // A folder that cannot be listed leaves the counts unchanged.
    String[] names = new File(dir).list();
    for (int i = 0; names != null && i < names.length; i++)
    {
      Matcher m = UPLOAD_FILE.matcher(names[i]);
      if (m.matches())
      {
        Character designator = Character.valueOf(m.group(1).charAt(0));
        Integer seq = Integer.valueOf(m.group(2));
        Integer count = (Integer) m_counts.get(designator);
        // Example: a_3.xml and a_7.xml give a count of 7 for a, whatever their order in the
        // listing.
        if (count == null || count.intValue() < seq.intValue())
          m_counts.put(designator, seq);
      }
    }
  }

  public static synchronized int getCurrentCount(char designator)
  {
    // recovered when first needed for this receive folder
    if (!System.getProperty(RECEIVE_DIR, "").equals(m_recvDir))
      recoverCounterForSAMode();

    Integer count = (Integer) m_counts.get(Character.valueOf(designator));
    // A designator with no files gives 0.
    return (count == null) ? 0 : count.intValue();
  }
}
