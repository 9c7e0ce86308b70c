/*
 * Hands out ten single-digit load designators to loaders and collects performance samples for the
 * repository. A designator is handed out only when the receiver's count for it is above the
 * loader's count. It is then held out of the shared queue until released, when it goes back to the
 * tail. initLoadCounters must run before the queue and counter methods, because it sets the
 * counter array, the aggregate and the queue they lock on. Separately, updatePerfStats accumulates
 * timing samples, and logPerformance, at most once per 60-second window, swaps out the accumulated
 * map and sends it in one PL/SQL call as parallel arrays.
 */
package oracle.sysman.emdrep.dbjava.loader;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sysman.emdrep.receiver.FxferRecv;

import org.apache.log4j.Category;

public class LoadCoordinator
{
  /**
   * A designator's position in this string is its index into m_counters, so the counter array
   * needs at least ten entries.
   */
  private static final String LOAD_DESIGNATORS = "0123456789";
  public static final char NO_LOAD_DESIGNATOR = '$';
  /**
   * Holds the caller's array itself, so setCountForDesignator writes into the array passed to
   * initLoadCounters.
   */
  private static int []m_counters = null;

  public static final String PERF_MOD_RECEIVER_POOL  = "ReceiverPool";
  public static final String PERF_MOD_BOUNDED_POOL  = "BoundedPool";
  public static final String PERF_MOD_RECEIVER       = "Receiver";
  public static final String PERF_NAME_SERVER_BUSY    = "ServerBusyRejects";
  public static final String PERF_NAME_RECORDS       = "RECORDS";
  public static final String PERF_NAME_RECORDS_ECM   = "RECORDS_ECM";
  public static final String PERF_NAME_FILES          = "FILES";
  public static final String PERF_NAME_BYTES          = "BYTES";

  /**
   * Running sum of all counters, kept in step by setCountForDesignator through the difference
   * between new and old counts.
   */
  private static int m_aggregateCount = 0;
  /**
   * One Character per designator, so the queue only ever holds these same instances.
   */
  private static Character[] m_load_designator_array;
  private static LinkedList m_load_queue;
  private static long m_sa_last_loadtime = 0;

  private static HashMap m_perfData = new HashMap();
  private static Object m_perfDataLock = new Object();
  private static long m_perfLogTime = 0L;
  private static Object m_perfLogLock = new Object();
  private static final int PERF_UPLOAD_FREQUENCY = 60*1000;   // 60 seconds (in miliseconds)
  private static final Category m_log = Category.getInstance("emdrep.LoadCoordinator");

  protected static final String LOG_LOADER_PERFORMANCE =
    "BEGIN EMD_LOADER.LOG_PERFORMANCE(?, ?, ?, ?, ?); END;";

  /**
   * The counters are added onto the current aggregate rather than replacing it. The queue is
   * filled in order '0' to '9'.
   */
  public static void initLoadCounters(int []counters)
  {
    m_counters = counters;
    for (int i=0; i<m_counters.length; i++)
      m_aggregateCount += m_counters[i];


    // initialize the load queue
    m_load_queue = new LinkedList();
    m_load_designator_array = new Character[LOAD_DESIGNATORS.length()];
    for (int i=0; i< LOAD_DESIGNATORS.length(); i++)
    {
      m_load_designator_array[i] =  new Character(LOAD_DESIGNATORS.charAt(i));
      m_load_queue.add(m_load_designator_array[i]);
    }

  }

  public static char getLoadDesignator()
  {
    if (FxferRecv.isStandaloneMode())
    {
      // check if SA needs counter recovery
      long currTime = System.currentTimeMillis();
      // m_sa_last_loadtime starts at 0, so the first call in standalone mode always recovers.
      // Later calls recover only when more than 10000 ms have passed since the last recovery.
      if ((currTime - m_sa_last_loadtime) > 10000)    // recover counter if not loaded during last 10 secs
      {
        FxferRecv.recoverCounterForSAMode();
        m_sa_last_loadtime = currTime;
      }
    }

    synchronized(m_load_queue)
    {
      // Scans from the head, so the designator released longest ago is tried first. Example:
      // loader count 5 and receiver count 7 qualifies, while 7 and 7 is skipped.
      for (int i=0; i<m_load_queue.size(); i++)
      {
        char loadDesignator = ((Character)m_load_queue.get(i)).charValue();
        int loaderCount = getCurrentCount(loadDesignator);
        int recvrCount = FxferRecv.getCurrentCount(loadDesignator);
        if (loaderCount < recvrCount)
        {
          // Taking it off the queue keeps other callers from getting the same designator until
          // releaseLoadDesignator returns it. Returning at once means the removal never disturbs
          // the loop.
          m_load_queue.remove(i);  //removing one character element remove by index
          return loadDesignator;
        }
      }
    }

    // Returned when every queued designator is caught up, or when all of them are checked out.
    return NO_LOAD_DESIGNATOR;
  }

  public static void releaseLoadDesignator(char loadDesignator)
  {
    // append the loadDesignator to end of the queue
    synchronized(m_load_queue)
    {
      // The designator must be one of the ten digits; any other char makes indexOf return -1, and
      // the array lookup then throws.
      int idx = LOAD_DESIGNATORS.indexOf(loadDesignator);
      m_load_queue.addLast(m_load_designator_array[idx]);
    }
  }

  public static boolean isLoadQueueEmpty()
  {
    synchronized(m_load_queue)
    {
      // Fewer than ten entries means some designator is still checked out.
      if (m_load_queue.size() < LOAD_DESIGNATORS.length())
        return false;

      // With every designator back in the queue, the result is true only if no receiver count
      // exceeds its loader count.
      for (int i=0; i<m_load_queue.size(); i++)
      {
        char loadDesignator = ((Character)m_load_queue.get(i)).charValue();
        int loaderCount = getCurrentCount(loadDesignator);
        int recvrCount = FxferRecv.getCurrentCount(loadDesignator);
        if (loaderCount < recvrCount)
        {
          return false;
        }
      }
    }

    return true;
  }

  public static int[] getLoadCounters()
  {
    return m_counters;
  }

  public static synchronized void incrementAggregateCount(int count)
  {
    m_aggregateCount += count;
  }

  public static int getAggregateCount()
  {
    return m_aggregateCount;
  }

  public static int getCurrentCount(char loadDesignator)
  {
    // Same position lookup as above; a char outside the digits throws.
    return m_counters[LOAD_DESIGNATORS.indexOf(loadDesignator)];
  }

  public static float getOldestLoadFileAgeMinutes()
  {
    return  JLoadFileUtils.getOldestLoadFileAgeMinutes(LOAD_DESIGNATORS, m_counters);
  }

  public static void setCountForDesignator(char loadDesignator, int count)
  {
    int idx = LOAD_DESIGNATORS.indexOf(loadDesignator);
    // Moves the aggregate by the change. Example: old count 4 and new count 9 add 5.
    incrementAggregateCount(count-m_counters[idx]);
    m_counters[idx] = count;
  }

  public static void updatePerfStats(String module, String name, long value, long duration)
  {
    // Key is "module|name". Two samples (3, 40) and (2, 10) for the same key give {5, 50}: summed
    // values, then summed durations.
    String key = module + "|" + name;
    long[] data = null;

    synchronized(m_perfDataLock)
    {
      data = (long[]) m_perfData.get(key);
      if (data == null)
      {
        data = new long[2];
        data[0] =  value;
        data[1] = duration;
      }
      else
      {
        data[0] +=  value;
        data[1] += duration;
      }

      m_perfData.put(key, data);  // add or update it
    }
  }

  public static void logPerformance(XMLLoaderContext ctx, String omsName)
  {
    long now = System.currentTimeMillis();
    boolean refresh = false;

    synchronized(m_perfLogLock)
    {
      // Only the caller that finds the window elapsed does the database write. The timestamp is
      // set before the write, so other callers skip it even if the write fails.
      if ((now - m_perfLogTime) > PERF_UPLOAD_FREQUENCY)
      {
        m_perfLogTime = now;
        refresh = true;
      }
    }

    if (refresh)
      logPerformanceDB(ctx, omsName);
  }

  private static void logPerformanceDB(XMLLoaderContext ctx, String omsName)
  {
    Connection conn = null;
    OracleCallableStatement stmt = null;
    ArrayDescriptor arrayDescString = null;
    ArrayDescriptor arrayDescInteger = null;

    HashMap copy = null;
    synchronized(m_perfDataLock)
    {
      // switch data between copy and main
      if (m_perfData.size() > 0)
      {
        // Swapping in a fresh map under the lock lets updatePerfStats keep recording while the old
        // map is sent. When nothing was recorded, the map stays as it is and no call is made.
        copy = m_perfData;
        m_perfData = new HashMap();
      }
    }

    if (copy != null)
    {
      int size = copy.size();
      Object[] paramModule = new Object[size];
      Object[] paramName = new Object[size];
      Object[] paramValue = new Object[size];
      Object[] paramDuration = new Object[size];

      Iterator i = copy.keySet().iterator();
      int j = 0;
      while(i.hasNext())
      {
        String key = (String) i.next();
        long[] data = (long[]) copy.get(key);

        // Splits at the first bar, so the module part must not contain "|", while the name part
        // may.
        int pos = key.indexOf("|");
        paramModule[j] = key.substring(0, pos);
        paramName[j] = key.substring(pos + 1);
        paramValue[j] = new Long(data[0]);
        paramDuration[j++] = new Long(data[1]);
      }

      try
      {
        conn = ctx.getConnection();
        // Parameter 1 is the OMS name. Parameters 2 to 5 are parallel arrays built in the same key
        // order, so entry j of each describes one key.
        stmt = ctx.getCallableStatement(LOG_LOADER_PERFORMANCE);
        stmt.clearParameters();
        arrayDescString = ArrayDescriptor.createDescriptor("SMP_EMD_STRING_ARRAY", conn);
        arrayDescInteger = ArrayDescriptor.createDescriptor("SMP_EMD_INTEGER_ARRAY", conn);

        ARRAY module = new ARRAY(arrayDescString, conn, paramModule);
        ARRAY name = new ARRAY(arrayDescString, conn, paramName);
        ARRAY value = new ARRAY(arrayDescInteger,conn,paramValue);
        ARRAY duration = new ARRAY(arrayDescInteger,conn,paramDuration);
        stmt.setString(1, omsName);
        stmt.setARRAY(2, module);
        stmt.setARRAY(3, name);
        stmt.setARRAY(4, value);
        stmt.setARRAY(5, duration);

        stmt.execute();
      }
      catch(Exception e)
      {
        // Errors are logged and not rethrown. The swapped-out samples are not restored.
        m_log.error("Error logging loader perf stats to repos:" + e,e);             //NOT I18N
      }
    }
   }
}
