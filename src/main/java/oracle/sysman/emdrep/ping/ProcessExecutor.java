/*
 * Runs an external command with its own environment, gathering its output, error text and exit
 * code with an optional time limit.
 */
package oracle.sysman.emdrep.ping;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command and collects its exit code, standard output and standard error.
 */
public class ProcessExecutor
{
  public static class ProcessExecutionResult
  {
    /**
     * m_retCode is the exit code, or -1 after a timeout. m_output and m_error hold the raw bytes
     * of each stream.
     */
    public int m_retCode;
    public byte[] m_output;
    public byte[] m_error;
  }

  /**
   * Runs cmd with the environment envp (null: this process's) and waits for it, at most
   * timeoutMs milliseconds (-1: no limit). A command still running then is killed and gets -1.
   */
  public static ProcessExecutionResult execute(String[] cmd, String[] envp, long timeoutMs)
    throws IOException, InterruptedException
  {
    Process proc = Runtime.getRuntime().exec(cmd, envp);
    // Closing stdin means a command reading input sees its end instead of waiting.
    proc.getOutputStream().close();
    // both streams are read while the command runs, so it never blocks on a full pipe
    StreamReader out = new StreamReader(proc.getInputStream());
    StreamReader err = new StreamReader(proc.getErrorStream());
    ProcessExecutionResult result = new ProcessExecutionResult();
    // A negative timeout waits without limit; 0 gives only a command that has already ended.
    if (timeoutMs < 0 || proc.waitFor(timeoutMs, TimeUnit.MILLISECONDS))
    {
      // waitFor returns the exit code at once here, since the process has ended.
      result.m_retCode = proc.waitFor();
    }
    else
    {
      // Descendants are killed first so that they do not keep the output pipes open.
      proc.descendants().forEach(ProcessHandle::destroyForcibly);
      proc.destroyForcibly();
      result.m_retCode = -1;
    }
    // Joining after the process ends ensures the byte buffers are complete.
    out.join();
    err.join();
    result.m_output = out.m_bytes.toByteArray();
    result.m_error = err.m_bytes.toByteArray();
    return result;
  }

  private static class StreamReader extends Thread
  {
    private InputStream m_in;
    private ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();

    StreamReader(InputStream in)
    {
      m_in = in;
      // Reading starts in the constructor, before execute waits on the process.
      start();
    }

    public void run()
    {
      try
      {
        m_in.transferTo(m_bytes);
      }
      catch (IOException e)
      {
        // the stream ended with the killed process; what was read is kept
      }
    }
  }
}
