/*
 * Finds the console user of a session or request. A request prefers the container's authenticated
 * user and falls back to the login attribute.
 */
package oracle.sysman.emSDK.sec.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Who uses the console. The user of a session is its attribute USER_ATTR, which the console's
 * login puts there; a request's user is the container's remote user, else its session's.
 */
public class LoginUtil
{
  public static final String USER_ATTR = "oracle.sysman.emSDK.sec.auth.user";

  public static String getUserName(HttpSession session)
  {
    // The attribute is cast to String, so a value of another type throws ClassCastException.
    return session == null ? null : (String)session.getAttribute(USER_ATTR);
  }

  public static String getUserName(HttpServletRequest req)
  {
    String user = req.getRemoteUser();
    // getSession(false) creates no session, so a request without one and without a remote user
    // gives null.
    return user != null ? user : getUserName(req.getSession(false));
  }

  /**
   * @return the address of the client, the client id of its database sessions
   */
  public static String getClientId(HttpServletRequest req)
  {
    return req.getRemoteAddr();
  }
}
