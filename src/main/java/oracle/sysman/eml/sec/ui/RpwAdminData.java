/*
 * Supplies data for UI pages that list passwords kept through stored procedures of the EM_SEC
 * package. getRpwInfo wraps every row from GET_IPW_INFO, with localized type and expiry text, in a
 * DictionaryData under the key "rows". getRpwRowData reads the rpwIndex page property and fetches
 * a single row through GET_IPW. Each call gets its own connection from the request's
 * ConnectionService and closes it before returning.
 */
package oracle.sysman.eml.sec.ui;

import java.sql.ResultSet;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.cabo.servlet.BajaContext;
import oracle.cabo.servlet.Page;
import oracle.cabo.servlet.ui.BajaRenderingContext;
import oracle.cabo.ui.RenderingContext;
import oracle.cabo.ui.data.DataObject;
import oracle.cabo.ui.data.DictionaryData;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sysman.emSDK.svc.ServiceUtil;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.emSDK.util.jdk.NLSUtil;
import oracle.sysman.eml.rsc.sec.SecResBundle;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

public class RpwAdminData implements SecConstants
{
	private final static Category s_log = Category.getInstance(RpwAdminData.class);


	/** Returns the list of password rows, or null if there are none.  */
	public static DataObject getRpwInfo (RenderingContext context, String namespaceURI, String name) throws Exception
	{
		// The servlet context and request come from the rendering context, since the data-provider
		// signature passes nothing else.
		BajaContext ctx = BajaRenderingContext.getBajaContext(context);

		ServletContext servCtx = (ServletContext)ctx.getService(ServletContext.class, null);
		HttpServletRequest req = ctx.getServletRequest();

		ArrayList alRpw = getRpwList(servCtx, req);
		// An empty list becomes null, so the page receives no data object at all.
		if(alRpw.isEmpty())
		{
			return null;
		}

		return new DictionaryData("rows", alRpw);
	}

	/** Returns description, type and expiry date of the password selected by the page property rpwIndex.  */
	public static DataObject getRpwRowData (RenderingContext context, String namespaceURI, String name) throws Exception
	{
		BajaContext ctx = BajaRenderingContext.getBajaContext(context);

		ServletContext servCtx = (ServletContext)ctx.getService(ServletContext.class, null);
		HttpServletRequest req = ctx.getServletRequest();
		Page page = BajaRenderingContext.getPage(context);

		String szIndex = page.getProperty("rpwIndex");
		s_log.debug("getRpwPowData:  rpwIndex = " + szIndex);

		// A null index, a missing connection or any database error all arrive here as null.
		ArrayList alRpw = retriveRpw(szIndex, servCtx, req);
		if(alRpw == null)
		{
			return null;
		}

		DictionaryData rpwData = new DictionaryData();
		// Position 0 holds the requested index itself, so only positions 1 to 3 are exposed.
		rpwData.put("pwdDesc",		alRpw.get(1));
		rpwData.put("pwdType",		alRpw.get(2));
		rpwData.put("pwdDate", 		alRpw.get(3));

		return rpwData;
	}


	private static ArrayList getRpwList(ServletContext ctx, HttpServletRequest req) throws Exception
	{
		ArrayList alRpwRow = new ArrayList();

		ResourceBundle myRes = NLSUtil.getBundle(SecResBundle.class.getName(), req);

		s_log.debug("getRpwList:  myRes = " + myRes);

		// get connection
		OracleConnection conn = null;
		OracleCallableStatement stmt = null;
		ResultSet rSet = null;

		try
		{
			ConnectionService connSrv = (ConnectionService) ServiceUtil.getService(ctx, ConnectionService.class.getName());
			conn = (OracleConnection)connSrv.getConnection(req);

			s_log.debug("getRpwList:  conn = " + conn);

			if (conn != null)
			{
				// The procedure returns its rows through one REF CURSOR out parameter, which is
				// read back as a ResultSet.
				stmt = (OracleCallableStatement) conn.prepareCall("BEGIN EM_SEC.GET_IPW_INFO(?); END;");

				s_log.debug("getRpwList:  stmt = " + stmt);

				if(stmt != null)
				{
					stmt.clearParameters();
					stmt.registerOutParameter(1, OracleTypes.CURSOR);
					stmt.execute();
					rSet = stmt.getCursor(1);

					s_log.debug("getRpwList:  rSet:" + rSet);


					// A null cursor yields an empty list.
					while(!(rSet == null) && rSet.next())
					{
						s_log.debug("getRpwList:  begin to collet");

						RpwDataObject alOneRow = null;
						String szDate = null;

						// Column 5 is the expiry date, formatted MEDIUM in the request locale;
						// when it is null, the localized NO_EXPIRE text is shown.
						if(rSet.getDate(5) != null)
						{
							szDate = NLSUtil.getFormattedDate(req.getLocale(), rSet.getDate(5), DateFormat.MEDIUM);
						}
						else
						{
							if(myRes != null)
							{
								szDate = myRes.getString("NO_EXPIRE");
							}
						}

						String rpwType = rSet.getString(4);
						// Only the exact lowercase value "persistent" maps to PERSISTENT; any
						// other value, null included, is shown as ONE_TIME.
						if(("persistent").equals(rpwType))
						{
							rpwType = myRes.getString("PERSISTENT");
						}
						else
						{
							rpwType = myRes.getString("ONE_TIME");
						}

						// Columns 1 and 3 give the index and the description; column 2 is not
						// read.
						alOneRow = new RpwDataObject("rpwIdx", rSet.getString(1), "rpwDesc", rSet.getString(3), "rpwType", rpwType, "rpwDate", szDate);

						alRpwRow.add(alOneRow);
					}
				}
			}
		}
		catch (Exception e)
		{
			s_log.debug("getRpwList:  exception:" + e.getMessage());
			// Rethrown after logging, so the caller sees the failure, unlike in retriveRpw; the
			// finally block still closes the cursor, statement and connection.
			throw e;
		}
		finally
		{
			// close resultset
			JDBCUtil.close(rSet);

			// close connection
			JDBCUtil.close(conn, stmt);
		}

		s_log.debug("getRpwList:  alRpwRow size = " + alRpwRow.size());

		return alRpwRow;
	}

	private static ArrayList retriveRpw(String szIdx, ServletContext ctx, HttpServletRequest req)
	{
		ArrayList alRpw = null;

		// get connection
		OracleConnection conn = null;
		OracleCallableStatement stmt = null;

		try
		{
			ConnectionService connSrv = (ConnectionService) ServiceUtil.getService(ctx, ConnectionService.class.getName());
			conn = (OracleConnection)connSrv.getConnection(req);

			if (conn != null)
			{
				// Parameter 1 is the input index and 2 to 5 are outputs, of which only 3, 4 and 5
				// are read.
				stmt = (OracleCallableStatement) conn.prepareCall("BEGIN EM_SEC.GET_IPW(?,?,?,?,?); END;");

				if((stmt != null) && (szIdx != null))
				{
					s_log.debug("retriveRpw: begin exe sql...");

					stmt.clearParameters();
					stmt.setString(1, szIdx);
					stmt.registerOutParameter(2, Types.VARCHAR);
					stmt.registerOutParameter(3, Types.VARCHAR);
					stmt.registerOutParameter(4, Types.VARCHAR);
					stmt.registerOutParameter(5, Types.DATE);

					stmt.execute();

					// Fixed order of index, description, type and formatted date, which
					// getRpwRowData relies on by position.
					alRpw = new ArrayList();
					alRpw.add(szIdx);
					alRpw.add(stmt.getString(3));
					alRpw.add(stmt.getString(4));

					String szDate = "";
					// Unlike the list, this uses the client locale from NLSUtil, and a missing
					// date becomes an empty string rather than NO_EXPIRE.
					DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, NLSUtil.getClientLocale(req));
					if(stmt.getDate(5) != null)
					{
						szDate = df.format(stmt.getDate(5));
					}
					alRpw.add(szDate);
				}
			}
		}
		catch (Exception e)
		{
			s_log.error("retriveRpw:  exception:" + e.getMessage());
			// Errors are logged and swallowed, and a null return is the only sign of failure.
			alRpw = null;
		}
		finally
		{
			// close connection
			JDBCUtil.close(conn, stmt);
		}

		return alRpw;
	}
}
