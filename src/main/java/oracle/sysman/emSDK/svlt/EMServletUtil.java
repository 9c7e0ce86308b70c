/*
 * Decides the console mode. A mode set on the JVM wins over the one in the context's
 * configuration, and a missing context always counts as the enterprise console.
 */
package oracle.sysman.emSDK.svlt;

import javax.servlet.ServletContext;

import oracle.sysman.emSDK.conf.ConfigManager;

/**
 * The console mode of the web application: the system property
 * oracle.sysman.emSDK.svlt.ConsoleMode, else the property of that name that the context's
 * ConfigManager read. "standalone" (any case) is the embedded database console; no mode is the
 * enterprise console, and so is a null context.
 */
public class EMServletUtil
{
  public static final String CONSOLE_MODE = "oracle.sysman.emSDK.svlt.ConsoleMode";

  public static boolean isEmbeddedDBConsoleMode(ServletContext context)
  {
    // The match ignores case, so "STANDALONE" also counts.
    return "standalone".equalsIgnoreCase(getConsoleMode(context));
  }

  public static boolean isEnterpriseMode(ServletContext context)
  {
    // Any mode that is set, even one other than standalone, rules out enterprise mode.
    return getConsoleMode(context) == null;
  }

  private static String getConsoleMode(ServletContext context)
  {
    if (context == null)
      return null;
    String mode = System.getProperty(CONSOLE_MODE);
    if (mode == null)
    {
      // A context with no ConfigManager gives no mode.
      ConfigManager mgr = ConfigManager.getInstance(context);
      mode = mgr == null ? null : mgr.getProperty(CONSOLE_MODE);
    }
    return mode;
  }
}
