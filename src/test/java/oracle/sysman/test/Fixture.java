/*
 * Sets up what the tests need around the programs under test. oracleHome makes a fresh temporary
 * home from the sample configuration, with @ORACLE_HOME@ replaced by that home's path, plus an
 * empty server/ folder and an executable bin/emctl. update and query open and close their own
 * connection on every call, so with JDBC's default auto-commit each call is its own transaction
 * and tests share only what is stored in the tables. run starts a main class in a child JVM using
 * this JVM's java binary and classpath.
 */
package oracle.sysman.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shared test helpers: a fresh ORACLE_HOME laid out from the sample configuration, direct SQL on
 * the repository stand-in (as psql would see it), and a main run in its own JVM.
 */
public final class Fixture
{
  public static final String REPO_URL = "jdbc:postgresql://localhost:5432/emrep";
  public static final String REPO_USER = "sysman";
  public static final String REPO_PWD = "sysman_pw";

  private Fixture() {}

  /** A new ORACLE_HOME: sysman/config from the sample configuration (with its
   * agent wallet folder server/), bin/emctl the stand-in. */
  public static File oracleHome() throws IOException
  {
    Path oh = Files.createTempDirectory("oh");
    Path conf = Files.createDirectories(oh.resolve("sysman/config"));
    // Both sample paths are relative to the working directory, so this needs the project root as
    // the current directory; only top-level entries are listed, and a subfolder among them would
    // make readString fail with IOException.
    try (var files = Files.list(Paths.get("src/main/oracle_home/sysman/config"))) {
      for (Path f : (Iterable<Path>) files::iterator) {
        // Each file is read and written as UTF-8 text; with the home at /tmp/oh123, the text
        // "@ORACLE_HOME@/sysman/config" becomes "/tmp/oh123/sysman/config".
        String text = Files.readString(f).replace("@ORACLE_HOME@", oh.toString());
        Files.writeString(conf.resolve(f.getFileName()), text);
      }
    }
    Files.createDirectories(conf.resolve("server"));
    Path bin = Files.createDirectories(oh.resolve("bin"));
    Files.copy(Paths.get("stubs/emctl"), bin.resolve("emctl"), StandardCopyOption.REPLACE_EXISTING);
    bin.resolve("emctl").toFile().setExecutable(true);
    return oh.toFile();
  }

  public static String configDir(File oh)
  {
    // Ends in a slash so callers can append a bare file name; it only builds the string and checks
    // nothing on disk.
    return oh + "/sysman/config/";
  }

  public static Connection repo() throws SQLException
  {
    return DriverManager.getConnection(REPO_URL, REPO_USER, REPO_PWD);
  }

  /** Runs an update with parameters; returns the row count. */
  public static int update(String sql, Object... params) throws SQLException
  {
    try (Connection c = repo(); PreparedStatement ps = prepare(c, sql, params)) {
      return ps.executeUpdate();
    }
  }

  /** Runs a query with parameters; returns the rows, each column as a string. */
  public static List<List<String>> query(String sql, Object... params) throws SQLException
  {
    List<List<String>> rows = new ArrayList<>();
    try (Connection c = repo(); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        List<String> row = new ArrayList<>();
        for (int i = 1; i <= n; i++)
          row.add(rs.getString(i));
        rows.add(row);
      }
    }
    return rows;
  }

  private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException
  {
    PreparedStatement ps = c.prepareStatement(sql);
    for (int i = 0; i < params.length; i++)
      ps.setObject(i + 1, params[i]);
    return ps;
  }

  /** Exit code and output of a main run in its own JVM. */
  public static final class Run
  {
    public final int exit;
    public final String out;
    public final String err;

    Run(int exit, String out, String err)
    {
      this.exit = exit;
      this.out = out;
      this.err = err;
    }

    public String toString()
    {
      return "exit " + exit + "\nstdout:\n" + out + "\nstderr:\n" + err;
    }
  }

  /**
   * Runs mainClass with the test classpath in a new JVM.
   * @param sysProps "name=value" system properties
   * @param stdin standard input, or null for none
   */
  public static Run run(String mainClass, String[] sysProps, String stdin, String... args)
    throws IOException, InterruptedException
  {
    List<String> cmd = new ArrayList<>();
    cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    for (String p : sysProps)
      cmd.add("-D" + p);
    cmd.add(mainClass);
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).start();
    if (stdin != null)
      p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
    // Standard input is closed even when none is given, so a child that reads it sees end of input
    // instead of waiting forever.
    p.getOutputStream().close();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // stderr is drained on its own thread while this thread reads stdout; reading them one after
    // the other could stall once the child fills the pipe nobody reads.
    Thread t = new Thread(() -> copy(p.getErrorStream(), err));
    t.start();
    // readAllBytes returns only when the child closes stdout, normally when it exits, so the
    // 120-second limit below bounds only a child that has closed stdout but not ended.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (!p.waitFor(120, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new IOException(mainClass + " did not end");
    }
    t.join();
    return new Run(p.exitValue(), out, err.toString(StandardCharsets.UTF_8));
  }

  private static void copy(InputStream in, ByteArrayOutputStream out)
  {
    try {
      in.transferTo(out);
    } catch (IOException e) {
      // the process ended
    }
  }
}
