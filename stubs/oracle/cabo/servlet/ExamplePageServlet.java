/*
 * Stand-in for the UI framework (not available here): the example page servlet that plays the
 * framework's part for RpwAdminData.
 */
package oracle.cabo.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.cabo.servlet.ui.BajaRenderingContext;
import oracle.cabo.ui.RenderingContext;
import oracle.cabo.ui.data.DataObject;
import oracle.sysman.eml.sec.ui.RpwAdminData;

/**
 * Stand-in for the UI framework's page servlet rendering the registration passwords page: builds
 * the rendering context (page property rpwIndex from the request parameter of that name), asks
 * RpwAdminData for the data, as the page's data providers do, and shows it as plain HTML.
 */
public class ExamplePageServlet extends HttpServlet
{
  private static final String[] ROW_KEYS = {"rpwIdx", "rpwDesc", "rpwType", "rpwDate"};
  private static final String[] DETAIL_KEYS = {"pwdDesc", "pwdType", "pwdDate"};

  public void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    Page page = new Page();
    String index = req.getParameter("rpwIndex");
    if (index != null)
      page.setProperty("rpwIndex", index);
    RenderingContext context = new BajaRenderingContext(new BajaContext(getServletContext(), req), page);
    resp.setContentType("text/html; charset=UTF-8");
    PrintWriter out = resp.getWriter();
    out.println("<html><head><title>Registration Passwords</title></head><body>");
    out.println("<h2>Registration Passwords</h2><table border=\"1\">");
    out.println("<tr><th>Index</th><th>Description</th><th>Type</th><th>Expires</th></tr>");
    try
    {
      DataObject info = RpwAdminData.getRpwInfo(context, null, "rpwInfo");
      if (info != null)
        for (Object row : (List)info.selectValue(context, "rows"))
          out.println("<tr>" + cells((DataObject)row, context, ROW_KEYS) + "</tr>");
      out.println("</table>");
      DataObject detail = index == null ? null : RpwAdminData.getRpwRowData(context, null, "rpwRowData");
      if (detail != null)
        out.println("<h2>Password " + text(index) + "</h2><table border=\"1\">"
                    + "<tr><th>Description</th><th>Type</th><th>Expires</th></tr><tr>"
                    + cells(detail, context, DETAIL_KEYS) + "</tr></table>");
    }
    catch (Exception e)
    {
      throw new ServletException(e);
    }
    out.println("</body></html>");
  }

  private static String cells(DataObject data, RenderingContext context, String[] keys)
  {
    StringBuffer cells = new StringBuffer();
    for (int i = 0; i < keys.length; i++)
      cells.append("<td>").append(text(data.selectValue(context, keys[i]))).append("</td>");
    return cells.toString();
  }

  /** Text as HTML, as the framework writes bound values. */
  private static String text(Object value)
  {
    return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;");
  }
}
