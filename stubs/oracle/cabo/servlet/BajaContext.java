/*
 * Stand-in for the UI framework's per-request servlet context: the request being served and
 * the services around it (here only the ServletContext).
 */
package oracle.cabo.servlet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class BajaContext
{
  private ServletContext m_servletContext;
  private HttpServletRequest m_request;

  public BajaContext(ServletContext servletContext, HttpServletRequest request)
  {
    m_servletContext = servletContext;
    m_request = request;
  }

  /** The service of that type: the ServletContext, else null. */
  public Object getService(Class type, Object key)
  {
    return type.isInstance(m_servletContext) ? m_servletContext : null;
  }

  public HttpServletRequest getServletRequest()
  {
    return m_request;
  }
}
