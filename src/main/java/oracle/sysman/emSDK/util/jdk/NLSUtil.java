/*
 * Picks bundles and date formats from the locale of the request's client.
 */
package oracle.sysman.emSDK.util.jdk;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletRequest;

/**
 * Language helpers for the console: bundles and dates in the client's locale.
 */
public class NLSUtil
{
  /**
   * The client's preferred locale (Accept-Language), else the server's.
   */
  public static Locale getClientLocale(ServletRequest req)
  {
    return req.getLocale();
  }

  public static ResourceBundle getBundle(String baseName, ServletRequest req)
  {
    // A missing bundle throws MissingResourceException; a missing locale falls back along
    // ResourceBundle's usual chain.
    return ResourceBundle.getBundle(baseName, getClientLocale(req));
  }

  /**
   * The date alone, in a DateFormat style (SHORT, MEDIUM, LONG, FULL) of the locale.
   */
  public static String getFormattedDate(Locale locale, Date date, int style)
  {
    // A new DateFormat on each call keeps callers from sharing a formatter, which DateFormat does
    // not allow safely. The time of day is dropped.
    return DateFormat.getDateInstance(style, locale).format(date);
  }
}
