/*
 * Sends a file from the data-migration root directory to a request whose HTTP session holds an
 * MXSession, as a zip attachment. getDMRoot reads the root from MXServer when multitenancy is
 * enabled. Otherwise it loads the properties file, opens its own JDBC connection, and reads
 * mxe.dm.dmroot from maxpropvalue. processRequest appends the decoded request URI to that root,
 * refuses any canonical path outside it, and copies the file in 8 KB chunks. GET and POST are
 * handled the same way.
 */
package psdi.webclient.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.server.MXServer;
import psdi.util.DBConnect;
import psdi.util.MXProperties;
import psdi.util.logging.FixedLoggers;
import psdi.util.logging.MXLogger;

public class MigrationServlet extends HttpServlet {
	private static MXLogger logger = FixedLoggers.DMLOGGER ;
	/**
	 * Connection fallbacks used when the properties file lacks the matching mxe.db keys.
	 */
	private static final String defaultUsername = "maximo";
	private static final String defaultPassword = "maximo";
	private static final String defaultDriver = "oracle.jdbc.OracleDriver";
	private static final String defaultURL = "jdbc:oracle:thin:";
	
	/**
	 * Returns an empty string when maxpropvalue has no row, or a null value, for mxe.dm.dmroot.
	 */
	private String getDMRoot() throws Exception
	{
		MXServer mxServer = MXServer.getMXServer();
		if (mxServer != null && MXServer.isMTEnabled())
		{
			return MXServer.getMXServer().getProperty("mxe.dm.dmroot");
		}
		else
		{
			InputStream in = null;
			Connection con = null;
			try
			{
				// The mxe.properties.overridepath system property, when set, names a file used
				// instead of maximo.properties on the classpath.
				String maximoPropertiesLocation = System.getProperty("mxe.properties.overridepath");
				if (maximoPropertiesLocation == null)
				{
					in = this.getClass().getResourceAsStream("/maximo.properties");
				}
				else
				{
					try {
						in = new FileInputStream(maximoPropertiesLocation);
					} 
					catch (FileNotFoundException e) 
					{
						// A missing override file is logged and then rethrown to the caller.
						String msg = "BMXAA9370E - Unable to read the properties file " + maximoPropertiesLocation;
						logger.error(msg);
						throw e;
					}

				}
				Properties properties = MXProperties.loadProperties(in, true);

				String driver = properties.getProperty("mxe.db.driver", defaultDriver);
				String url = properties.getProperty("mxe.db.url", defaultURL);
				String username = properties.getProperty("mxe.db.user", defaultUsername);
				String password = properties.getProperty("mxe.db.password", defaultPassword);

				// The driver class is loaded by name before DBConnect opens the connection with
				// the configured schema owner.
				Class.forName(driver).newInstance();
				con = DBConnect.getConnection(url, username, password, properties.getProperty("mxe.db.schemaowner", "MAXIMO"));

				Statement stmt = con.createStatement();

				stmt.execute("select propvalue from maxpropvalue where propname='mxe.dm.dmroot'");

				ResultSet rs = stmt.getResultSet();
				String dmRoot = null;
				// Only the first row is read.
				if (rs.next())
				{
					dmRoot = rs.getString(1);
				}

				if (dmRoot == null)
				{
					dmRoot = "";
				}

				rs.close();
				stmt.close();

				return dmRoot;

			}
			finally
			{
				try
				{
					// Errors while closing the stream are ignored so they cannot hide the returned
					// value or the original exception.
					if (in != null)
					{
						in.close();
					}
				}
				catch (Throwable e)
				{
				}

				try
				{
					// The connection belongs to this lookup only, so it is closed after every lookup; a
					// later call opens a new one.
					con.close();
				}
				catch (Exception e){}
			}
		}
	}

	


	/** 
	 * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
	 * methods.
	 * @param request servlet request
	 * @param response servlet response
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
	{
		Object objSession = request.getSession().getAttribute("MXSession");
		if (objSession == null)
		{
			// Requests without an MXSession in the HTTP session get 401 and no file lookup.
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		String dmRoot = null;
		try
		{
			dmRoot = getDMRoot();		
			if (logger.isDebugEnabled())
			{
				logger.debug("dmroot is: "+dmRoot);
			}
				
		} 
		catch(Exception e)
		{
			// Any failure in the lookup becomes a ServletException carrying the cause's message.
			throw new ServletException("Failed to get dmroot property:\n " + e.getMessage());
		}
		String requestURI = request.getRequestURI();
		// For example, root "/dm" and URI "/x/a%20b.zip" give "/dm/x/a b.zip" on a system whose
		// separator is '/'.
		String fileToLoad = dmRoot.replace('/', File.separatorChar) + URLDecoder.decode(requestURI,"UTF-8").replace('/', File.separatorChar);
		if (logger.isDebugEnabled())
		{
		logger.debug("Before creating new file, fileToLoad is: "+fileToLoad);
		}
		
		// With an empty root, the leading separator is removed, so the path resolves against the
		// working directory.
		if ((dmRoot == null || dmRoot.equals("")) && fileToLoad.startsWith(File.separator))
		{
			fileToLoad = fileToLoad.substring(1);
		}
		File f = new File(fileToLoad);

		// Only serve files that lie under the dmroot directory
		String rootPath = new File(dmRoot.replace('/', File.separatorChar)).getCanonicalPath();
		String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		String filePath = f.getCanonicalPath();
		if (!filePath.equals(rootPath) && !filePath.startsWith(rootPrefix))
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "MigrationServlet: Failed to access < " +fileToLoad +" >");
			return;
		}

		if (logger.isDebugEnabled())
		{ 
			logger.debug("Request URL ="+request.getRequestURI());
			logger.debug("File to load ="+f.getAbsoluteFile());
		}
		// Directories and files that do not exist both get 404.
		FileInputStream istream = f.isFile() ? new FileInputStream(f) : null;
		if (istream == null)
		{
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "MigrationServlet: Failed to access < " +fileToLoad +" >");
			return;
		}
		
		// The download name is the last segment of the raw (undecoded) URI, e.g. "/x/a.zip" gives
		// "a.zip".
		String shortName = requestURI.replace('/', File.separatorChar);
		
		if (shortName.lastIndexOf(File.separator) > -1)
		{
			shortName = shortName.substring(shortName.lastIndexOf(File.separator) +1);
			logger.debug("Short Name ="+shortName);
		}
		
		
	     // The content type is always zip, whatever the file holds.
	     response.setContentType("application/zip"); 
	     response.setHeader("Content-Disposition", "attachment; filename=\"" + shortName + "\"");
	     response.setStatus(HttpServletResponse.SC_OK); 

	     byte[] b = new byte[8192];
	     int bytesRead;	
	     
	     try 
	     {
	    	 OutputStream out = response.getOutputStream();

	    	 // read returns -1 at end of file, which ends the copy.
	    	 while ((bytesRead = istream.read(b)) >= 0) 
	    	 {
	    		 out.write(b, 0, bytesRead);
	    	 }
	
	    	 out.flush();
	    	 out.close();
	    	 istream.close();
	     } 
	     catch (Exception x) 
	     {
	    	 // Errors during the copy are only printed; the 200 status has already been set.
	    	 System.out.println("Exception: "+x);
	    	 x.printStackTrace();
	     }
		
		
	}
	
	/** 
	 * Handles the HTTP <code>GET</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
	{
		processRequest(request, response);
	}
	
	/** 
	 * Handles the HTTP <code>POST</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
	{
		processRequest(request, response);
	}
	
	
	
}
