/*
 * Stand-in for the UI framework's page: the named properties of the page being served.
 */
package oracle.cabo.servlet;

import java.util.Properties;

public class Page
{
  private Properties m_properties = new Properties();

  public String getProperty(String name)
  {
    return m_properties.getProperty(name);
  }

  public void setProperty(String name, String value)
  {
    m_properties.setProperty(name, value);
  }
}
