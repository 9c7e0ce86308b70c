/*
 * Ties the console services to the web application's lifecycle. At start, each service is
 * initialized and only then registered under its class name; the repository is then verified. At
 * stop, the services are destroyed in reverse order. Each HTTP request's connection is handed back
 * to the connection pool when the request ends, but only while ConnectionService is registered.
 */
package oracle.sysman.emSDK.svc;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.svc.conn.ConnectionService;

import org.apache.log4j.Category;

/**
 * Starts the console's services with the web application: the configuration (ConfigManager) and
 * the repository connections (ConnectionService), each registered in the servlet context under
 * its class name; hands each request's repository connection back to its pool at the request's end.
 */
public class ServiceStartup implements ServletContextListener, ServletRequestListener
{
  private static final Category s_log = Category.getInstance(ServiceStartup.class);

  public void contextInitialized(ServletContextEvent event)
  {
    ServletContext ctx = event.getServletContext();
    try
    {
      // ConfigManager first: ConnectionService.init reads it from the context
      Service[] services = {new ConfigManager(), new ConnectionService()};
      for (int i = 0; i < services.length; i++)
      {
        services[i].init(ctx);
        // A service whose init throws is never registered. The class-name key is the one
        // ServiceUtil and contextDestroyed look up.
        ctx.setAttribute(services[i].getClass().getName(), services[i]);
      }
      // Index 1 is the ConnectionService. A failed verification is only logged, and the
      // application still starts.
      int status = ((ConnectionService)services[1]).verifyRepository();
      if (status == ConnectionService.VRFY_SUCCESS)
        s_log.info("Repository verified");
      else
        s_log.error("Repository verification failed, status " + status);
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Console services failed to start: " + e, e);
    }
  }

  public void contextDestroyed(ServletContextEvent event)
  {
    ServletContext ctx = event.getServletContext();
    // ConnectionService goes first because it reads ConfigManager, the reverse of the start order.
    String[] names = {ConnectionService.class.getName(), ConfigManager.class.getName()};
    for (int i = 0; i < names.length; i++)
    {
      Service service = (Service)ctx.getAttribute(names[i]);
      // The attribute is null when startup failed before registering this service.
      if (service != null)
      {
        service.destroy();
        ctx.removeAttribute(names[i]);
      }
    }
  }

  public void requestInitialized(ServletRequestEvent event)
  {
    // connections are taken on demand by ConnectionService.getConnection
  }

  public void requestDestroyed(ServletRequestEvent event)
  {
    // The attribute check skips requests handled before the services started or after they were
    // destroyed.
    if (event.getServletRequest() instanceof HttpServletRequest
        && event.getServletContext().getAttribute(ConnectionService.class.getName()) != null)
    {
      ConnectionService.returnConnection((HttpServletRequest)event.getServletRequest());
    }
  }
}
