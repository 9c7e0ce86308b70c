/*
 * Drives the static LoadCoordinator, which hands loaders designator characters for files waiting
 * in the receive folder. Files are named designator_sequence.xml, and a designator is offered
 * while the folder holds a file numbered above its loaded count and no loader has it out. setUp
 * points ReceiveDir at a fresh temporary folder and resets all counts to zero. The tests cover
 * round-robin handout and release, the empty-queue check under concurrency, the aggregate count,
 * performance figures written to mgmt_loader_perf, and the age of the oldest pending file.
 */
package oracle.sysman.emdrep.dbjava.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import oracle.sysman.emdrep.receiver.FxferRecv;
import oracle.sysman.test.Fixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadCoordinatorTest
{
  private static final String OMS = "LoadCoordinatorTest";

  @Rule
  public TemporaryFolder m_dir = new TemporaryFolder();

  /** Each test has its own empty receive folder and a fresh queue with the loader at 0. */
  @Before
  public void setUp()
  {
    System.setProperty("ReceiveDir", m_dir.getRoot().getPath());
    // Ten slots, index i for designator digit i, as setCountKeepsAggregate's changes to '1' and
    // '9' show.
    LoadCoordinator.initLoadCounters(new int[10]);
  }

  @After
  public void tearDown()
  {
    System.clearProperty("ReceiveDir");
  }

  private void file(String name, int minutesOld) throws Exception
  {
    File f = m_dir.newFile(name);
    // Backdates the modification time so that file ages are measured in minutes.
    f.setLastModified(System.currentTimeMillis() - minutesOld * 60000L);
  }

  private static char next()
  {
    return LoadCoordinator.getLoadDesignator();
  }

  @Test
  public void handsOutDesignatorsWhileReceiverAheadRoundRobin() throws Exception
  {
    file("3_1.xml", 0);
    file("3_2.xml", 0);
    file("5_1.xml", 0);
    // Each designator is out to one loader at a time; with both taken, NO_LOAD_DESIGNATOR comes
    // back.
    assertEquals('3', next());
    assertEquals('5', next());
    assertEquals(LoadCoordinator.NO_LOAD_DESIGNATOR, next());  // both out
    LoadCoordinator.releaseLoadDesignator('3');
    LoadCoordinator.releaseLoadDesignator('5');
    assertEquals('3', next());
    LoadCoordinator.releaseLoadDesignator('3');
    assertEquals('5', next());  // 3 went behind 5
    // The counts now reach the highest file numbers, 3_2 for '3' and 5_1 for '5', so nothing is
    // left to offer.
    LoadCoordinator.setCountForDesignator('5', 1);
    LoadCoordinator.releaseLoadDesignator('5');
    LoadCoordinator.setCountForDesignator('3', 2);
    assertEquals(LoadCoordinator.NO_LOAD_DESIGNATOR, next());  // loader caught up
    file("5_2.xml", 0);
    // The new 5_2 is offered after FxferRecv.recoverCounterForSAMode runs.
    FxferRecv.recoverCounterForSAMode();
    assertEquals('5', next());
  }

  @Test
  public void loadQueueEmptyOnlyWhenAllInAndLoaded() throws Exception
  {
    file("7_1.xml", 0);
    assertFalse(LoadCoordinator.isLoadQueueEmpty());  // pending file
    char d = next();
    // The queue is empty only when no file lies above its count and no designator is out, so
    // releasing d after it is counted as loaded makes it empty.
    LoadCoordinator.setCountForDesignator(d, 1);
    assertFalse(LoadCoordinator.isLoadQueueEmpty());  // designator out
    LoadCoordinator.releaseLoadDesignator(d);
    assertTrue(LoadCoordinator.isLoadQueueEmpty());
  }

  @Test
  public void notEmptyWhileLoadersTakeAndReleaseAPendingDesignator() throws Exception
  {
    file("6_1.xml", 0);
    // Takes and releases designators in a tight loop; since 6_1 is never counted as loaded, none
    // of the 100000 checks may catch 6 as neither pending nor out.
    Thread loader = new Thread(() -> {
      while (!Thread.currentThread().isInterrupted())
        LoadCoordinator.releaseLoadDesignator(next());
    });
    loader.start();
    try {
      for (int i = 0; i < 100000; i++)
        assertFalse(LoadCoordinator.isLoadQueueEmpty());
    } finally {
      loader.interrupt();
      loader.join();
    }
  }

  @Test
  public void setCountKeepsAggregate()
  {
    // The aggregate carries over from earlier tests, so only its change is checked: init adds
    // 1+2+4 = 7, then '1' going from 2 to 5 adds 3 and '9' going from 4 to 2 takes away 2.
    int before = LoadCoordinator.getAggregateCount();
    LoadCoordinator.initLoadCounters(new int[] {1, 2, 0, 0, 0, 0, 0, 0, 0, 4});
    assertEquals(before + 7, LoadCoordinator.getAggregateCount());
    LoadCoordinator.setCountForDesignator('1', 5);
    LoadCoordinator.setCountForDesignator('9', 2);
    assertEquals(before + 8, LoadCoordinator.getAggregateCount());  // +3 and -2
  }

  @Test
  public void perfFiguresSummedAndWrittenOncePerInterval() throws Exception
  {
    // Figures with the same module and name add up: Loader FILES becomes value 1+2 = 3 with
    // duration 10+5 = 15.
    LoadCoordinator.updatePerfStats("Loader", "FILES", 1, 10);
    LoadCoordinator.updatePerfStats("Loader", "FILES", 2, 5);
    LoadCoordinator.updatePerfStats("Loader", "BYTES", 100, 5);
    LoadCoordinator.updatePerfStats("Receiver", "FILES", 4, 1);
    // Rows are keyed by oms_name, so the finally block can delete exactly what this test wrote.
    try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:5432:emrep",
                                                    "SYSMAN", "sysman_pw"))
    {
      XMLLoaderContext ctx = new XMLLoaderContext(c);
      LoadCoordinator.logPerformance(ctx, OMS);
      LoadCoordinator.updatePerfStats("Loader", "FILES", 8, 1);
      LoadCoordinator.logPerformance(ctx, OMS);  // same interval: kept for the next one
      // Only the first interval's sums reach the table; the 8 added later to Loader FILES is
      // missing from it.
      assertEquals(Arrays.asList(Arrays.asList("Loader", "BYTES", "100", "5"),
                                 Arrays.asList("Loader", "FILES", "3", "15"),
                                 Arrays.asList("Receiver", "FILES", "4", "1")),
                   Fixture.query("select module, name, value, duration from mgmt_loader_perf"
                                 + " where oms_name = ? order by module, name", OMS));
    }
    finally
    {
      Fixture.update("delete from mgmt_loader_perf where oms_name = ?", OMS);
    }
  }

  @Test
  public void oldestPendingFileAge() throws Exception
  {
    file("2_1.xml", 30);
    file("2_2.xml", 10);
    file("4_1.xml", 20);
    // With '2' counted at 1, the 30-minute 2_1 is loaded, so the 20-minute 4_1 is the oldest
    // pending file; the 0.5 tolerance covers time passing during the test.
    LoadCoordinator.setCountForDesignator('2', 1);  // 2_1 loaded
    assertEquals(20f, LoadCoordinator.getOldestLoadFileAgeMinutes(), 0.5f);
    LoadCoordinator.setCountForDesignator('2', 2);
    LoadCoordinator.setCountForDesignator('4', 1);
    // With every file loaded, the age is exactly 0.
    assertEquals(0f, LoadCoordinator.getOldestLoadFileAgeMinutes(), 0f);
  }
}
