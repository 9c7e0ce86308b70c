/*
 * Stand-in for the UI framework's rendering context of a servlet page, from which data
 * providers get the request's context and the page.
 */
package oracle.cabo.servlet.ui;

import oracle.cabo.servlet.BajaContext;
import oracle.cabo.servlet.Page;
import oracle.cabo.ui.RenderingContext;

public class BajaRenderingContext implements RenderingContext
{
  private BajaContext m_context;
  private Page m_page;

  public BajaRenderingContext(BajaContext context, Page page)
  {
    m_context = context;
    m_page = page;
  }

  public static BajaContext getBajaContext(RenderingContext context)
  {
    return ((BajaRenderingContext)context).m_context;
  }

  public static Page getPage(RenderingContext context)
  {
    return ((BajaRenderingContext)context).m_page;
  }
}
