/*
 * Serves wallet and certificate files over HTTP GET. The code drops the first 12 characters of the
 * request URI, and the rest must end with one of three known file names. Its leading part, once it
 * passes a character check, names a subdirectory of a wallets directory under the ORACLE_HOME
 * system property. doGet resolves the path through getFilePath and getAgentDownloadDir, streams
 * the whole file into the response and then deletes it, so each file can be fetched once. A URI
 * that matches no known name gets a small HTML status page instead, and POST is always rejected.
 */
package oracle.sysman.eml.sec.svlt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.eml.sec.util.SecConstants;

import org.apache.log4j.Category;

/**
 * This class is used to return requested wallet file.
 *
 */
public class WalletDispatchServlet extends HttpServlet implements SecConstants
{
	private final static Category s_log = Category.getInstance(WalletDispatchServlet.class);
	private ServletConfig m_config = null;

	/**
	 * Initialize the servlet configuration
	 *
	 * @param config All configuration parameters from web.xml
	 */
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		m_config = config;
	}

	/**
	 * Implementation of do Get method
	 *
	 * @param request  HTTP request object
	 * @param response HTTP response object
	 *
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		String fileLoc		= null;
		InputStream is		= null;
		OutputStream os		= null;
		File file 			= null;

		try{
			// getFilePath also sets the content type as a side effect, so it must run before any
			// bytes are written to the response.
			fileLoc = getFilePath(request, response);
			s_log.debug("Requesting Download file: "+fileLoc);
			if(fileLoc != null)
			{
				file = new File(fileLoc);
				if (!file.exists() || !file.canRead())
				{
					s_log.debug("Can't read "+fileLoc);
					throw new ServletException("Can't read :"+fileLoc);
				}

				// Get the file input stream
				is = new FileInputStream(file);
				// Get the binary output stream to return
				os = response.getOutputStream();
				// Allocate the read buffer and set the response length
				int length = (int)file.length();
				// The buffer is sized to the file length so the copy loop ends once offset reaches
				// it, and the same length is declared as Content-Length.
				byte[] bytes = new byte[length];
				int offset = 0;
				int numRead = 0;
				response.setContentLength(length);
				// read the file
				while ((offset < bytes.length)&& (((numRead=is.read(bytes, offset, (bytes.length-offset))) >= 0) )) {
					os.write(bytes, offset, numRead);
					offset += numRead;
				}

				// Verify that the whole file was read
				if (offset < bytes.length)
				{
					// Reached when the stream ended before length bytes were read, for example a
					// file that shrank after length() was taken.
					throw new ServletException("Overflow! "+file.getName());
				}
				else
				{
					// Send file
					os.flush();
					is.close();
					os.close();
				}

				s_log.debug("Sending Response Completed: "+fileLoc);
				//delete the file
				s_log.debug("Deleting file: "+fileLoc);
				// Deletion follows only a complete send. A failed delete still becomes an error,
				// although the client already has the data.
				if(file.delete() == false)
				{
					s_log.debug("Can't delete "+fileLoc);
					throw new ServletException("Can't delete :"+fileLoc);
				}
			}
			else{
				// A null path means the URI matched none of the three known file names, or its
				// directory part was refused.
				showServletActive(response);
			}

		}catch( Exception e ){
			s_log.debug(e.toString());
			// Every failure, including the ServletExceptions thrown above, is rewrapped with only
			// its text, so the original cause is not carried along.
			throw new ServletException(e.toString());
		}
		finally{
			// Runs only once the output stream was obtained; on the error paths too it closes the
			// streams and removes the file.
			if( os != null ){
				is.close();
				file.delete();
				os.flush();
				os.close();
			}
		}
	}

	/**
	 * Implementation of doPost method
	 *
	 * @param request  HTTP request object
	 * @param response HTTP response object
	 *
	 */

	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		throw new ServletException("Request Not Supported");
	}

	/**
	 * Show servlet Activation status
	 *
	 * @param response HTTP response object
	 * @exception IOException
	 */
	private void showServletActive(HttpServletResponse response)
		throws IOException
	{
		// Prepare HTML page to return response
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		if(out != null)
		{
			out.println("<HTML><HEAD><TITLE>");
			out.println("Wallet Dispatch ");
			out.println("</TITLE></HEAD><BODY bgcolor=\"#FFFFFF\">");
			out.println("<H2> WalletDispatch Servlet activated</h2>");
			out.println("<H2> Request Status is null or empty</h2>");
			out.println("</BODY></HTML>");
			out.close();
		}
	}


	/**
	 * Get the full path of the requested wallet file and set the response content type
	 *
	 * @param request  HTTP request object
	 * @param response HTTP response object
	 * @return full file path, or null if the request names no known file
	 * @exception IOException, ServletException
	 */
	private String getFilePath(HttpServletRequest request,
		HttpServletResponse response)
		throws IOException, ServletException
	{
		String reqUri	= request.getRequestURI().trim();
		String fileLoc 	= null;

		// A URI shorter than 12 characters leaves fileLoc null, which leads to the status page.
		if(reqUri != null && reqUri.length() >= 12)
		{
			// The remainder, e.g. "a.b/ewallet.p12", is matched against the three names in turn,
			// and the first match fixes the content type.
			reqUri = reqUri.substring(12, reqUri.length());	//remove the 12-character prefix
			if ((fileLoc = getAgentDownloadDir(reqUri, "ewallet.p12")) != null)
			{
				response.setContentType("application/octet-stream");

			}
			else if ((fileLoc = getAgentDownloadDir(reqUri, "b64LocalCertificate.txt")) != null)
			{
				response.setContentType("text/plain");
			}
			else if ((fileLoc = getAgentDownloadDir(reqUri, "b64InternetCertificate.txt")) != null)
			{
				response.setContentType("text/plain");
			}
		}

		return fileLoc;
	}

	/**
	 * Get the requested agent download directory
	 *
	 * @param reqUri   request path without its prefix
	 * @param fileName name of the wallet file the path must end with
	 * @return full directory path with filename
	 */
	private String getAgentDownloadDir(String reqUri, String fileName)
	{
		// Besides letters and digits, only these four characters may appear anywhere in the URI
		// remainder.
		String patternString = "._/-";
		String dirLoc	= null;
		String fileLoc 	= null;
		String oracleHome = System.getProperty("ORACLE_HOME");
		String walletDir =
			oracleHome + File.separator +
			"j2ee" + File.separator +
			"OC4J_EM" + File.separator +
			"applications" + File.separator +
			"em" + File.separator +
			"em" + File.separator +
			"wallets" + File.separator;

		// The remainder must be longer than the file name, so something precedes it.
		if(reqUri.endsWith(fileName) && reqUri.length() > fileName.length())
		{
			// Drops the file name and the one separator before it: for "a.b/ewallet.p12" (15
			// chars), 15-11-1=4 is the end index, giving "a.b".
			dirLoc = reqUri.substring(0,reqUri.length()-fileName.length()-1);
			if(dirLoc != null)
			{
				// reject any character that is not a letter, digit or allowed special character, and any parent directory reference
				if(checkInvalidCharacter(reqUri, patternString) == true || dirLoc.indexOf("..") != -1)
				{
					// Reached for a disallowed character or a "..", leaving the result null so the
					// caller tries the next file name.
					s_log.debug("Invalid character in hostname and domainname ");
				}
				else
				{
					// walletDir already ends with File.separator, while the file name is joined
					// with a literal "/".
					fileLoc = walletDir + dirLoc + "/" + fileName;
				}
			}
		}
		return fileLoc;
	}

	/**
	 * Check the host name for any invalid character in it.
	 *
	 * @param reqParam      string to check
	 * @param patternString allowed special characters
	 * @return boolean true if invalid character found else false.
	 */
	private boolean checkInvalidCharacter( String reqParam, String patternString )
	{
		int i;
		char[] testChar= reqParam.toLowerCase().toCharArray();
		boolean found = false;
		boolean test = false;

		// Stops at the first character that is not a letter, a digit or one of patternString.
		// Character.isLetter and isDigit accept Unicode letters and digits, not only ASCII.
		for( i=0 ; i <reqParam.length( ) ; i++ )
		{
			test = false;
			if (Character.isLetter(testChar[i])) {
		    	test = true;
		    }
		    else if (Character.isDigit(testChar[i])) {
		    	test = true;
		    }
			// allow special characters . _ / - in host and domain name.
			else if (patternString.indexOf(testChar[i]) != -1) {
		        test = true;
		    }
			else if( test == false )
			{
				s_log.debug("Invalid character in hostname at index :"+i);
				found = true;
				break;
			}
		}
		// An empty string has nothing to reject and returns false.
		return found;
	}
}
