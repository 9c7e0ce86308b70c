/*
 * Lifecycle of a console service. An exception from init stops ServiceStartup, which rethrows it
 * unchecked.
 */
package oracle.sysman.emSDK.svc;

import javax.servlet.ServletContext;

/**
 * A console service: created and initialized when the web application starts, registered in the
 * servlet context under its class name, and destroyed when the application stops.
 */
public interface Service
{
  public void init(ServletContext context) throws Exception;

  public void destroy();
}
