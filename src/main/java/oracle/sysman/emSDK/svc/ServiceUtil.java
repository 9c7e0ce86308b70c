/*
 * Looks up a service by its class name: null when none is registered, ClassCastException when the
 * attribute is not a Service.
 */
package oracle.sysman.emSDK.svc;

import javax.servlet.ServletContext;

/**
 * Finds the services of the web application: each is registered in the servlet context under
 * its class name.
 */
public class ServiceUtil
{
  public static Service getService(ServletContext context, String name)
  {
    return (Service)context.getAttribute(name);
  }
}
