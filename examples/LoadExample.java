/*
 * Drives the load coordinator by hand over the files in the receive folder. FxferRecv supplies the
 * receiver's counts, and LoadCoordinator keeps the loader's counts, the performance figures and
 * the handing out of designators. The program prints both views of the queue, then takes one
 * designator at a time, moves its loader count to its next existing file, records that file and
 * its size, and releases the designator, until none is handed out. It prints the queue again and
 * writes the gathered figures through an XMLLoaderContext on a connection that the try block
 * closes.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import oracle.sysman.emdrep.dbjava.loader.LoadCoordinator;
import oracle.sysman.emdrep.dbjava.loader.XMLLoaderContext;
import oracle.sysman.emdrep.receiver.FxferRecv;

import org.apache.log4j.BasicConfigurator;

/**
 * Plays a loader against the receive folder (-DReceiveDir, files <designator>_<sequence>.xml)
 * and the repository stand-in: loads every pending file one at a time (the files stay), then
 * logs the loader's figures (FILES, BYTES) to mgmt_loader_perf for OMS "LoadExample".
 * Repository: -DrepoUrl, -DrepoUser, -DrepoPwd (defaults: the sample configuration's).
 */
public class LoadExample
{
  public static void main(String[] args) throws Exception
  {
    BasicConfigurator.configure();  // shows a failed LOG_PERFORMANCE
    String dir = System.getProperty("ReceiveDir");

    LoadCoordinator.initLoadCounters(new int[10]);
    System.out.print("receive folder " + dir + ", receiver counts:");
    // The first getCurrentCount call lists the folder. FxferRecv lists it again only when
    // ReceiveDir names another folder, so files that arrive later are not counted here.
    for (char d = '0'; d <= '9'; d++)
      if (FxferRecv.getCurrentCount(d) > 0)
        System.out.print(" " + d + "=" + FxferRecv.getCurrentCount(d));
    System.out.println();
    System.out.println("oldest pending file: " + LoadCoordinator.getOldestLoadFileAgeMinutes()
                       + " minutes, queue empty: " + LoadCoordinator.isLoadQueueEmpty());

    char d;
    while ((d = LoadCoordinator.getLoadDesignator()) != LoadCoordinator.NO_LOAD_DESIGNATOR)
    {
      // "load" the designator's next file: the first one above the loader's count
      long t0 = System.currentTimeMillis();
      // Example: loader count 2 and receiver count 5, with d_3.xml missing and d_4.xml present.
      // seq tries 3, then 4, and stops on d_4.xml. When no file exists, the loop stops at the
      // receiver's count.
      int seq = LoadCoordinator.getCurrentCount(d);
      File f;
      do
        f = new File(dir, d + "_" + ++seq + ".xml");
      while (!f.exists() && seq < FxferRecv.getCurrentCount(d));
      LoadCoordinator.setCountForDesignator(d, seq);
      // The time recorded runs from t0, so it covers only the file search.
      LoadCoordinator.updatePerfStats("Loader", LoadCoordinator.PERF_NAME_FILES, 1,
                                      System.currentTimeMillis() - t0);
      LoadCoordinator.updatePerfStats("Loader", LoadCoordinator.PERF_NAME_BYTES, f.length(), 0);
      System.out.println("designator " + d + ": loaded " + f.getName() + ", loader count " + seq);
      // Each designator taken must be released here before the next one is asked for.
      LoadCoordinator.releaseLoadDesignator(d);
    }
    System.out.println("queue empty: " + LoadCoordinator.isLoadQueueEmpty()
                       + ", aggregate count: " + LoadCoordinator.getAggregateCount()
                       + ", oldest pending file: " + LoadCoordinator.getOldestLoadFileAgeMinutes()
                       + " minutes");

    // auto-commit stays on (the JDBC default): logPerformance does not commit
    try (Connection conn = DriverManager.getConnection(
           System.getProperty("repoUrl", "jdbc:oracle:thin:@localhost:5432:emrep"),
           System.getProperty("repoUser", "SYSMAN"), System.getProperty("repoPwd", "sysman_pw")))
    {
      LoadCoordinator.logPerformance(new XMLLoaderContext(conn), "LoadExample");
    }
  }
}
