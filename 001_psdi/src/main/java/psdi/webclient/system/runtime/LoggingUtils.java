package psdi.webclient.system.runtime;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Logging of the web client (logger maximo.webclient).
 */
public class LoggingUtils
{
	private static MXLogger logger = MXLoggerFactory.getLogger("maximo.webclient");

	/**
	 * Logs the message at a level: 0 error, 1 warning, 2 info, else debug.
	 */
	public static void logConsoleMessages(int level, String message)
	{
		// Any level outside 0 to 2, negative levels included, logs at debug.
		switch (level)
		{
		case 0:
			logger.error(message);
			break;
		case 1:
			logger.warn(message);
			break;
		case 2:
			logger.info(message);
			break;
		default:
			logger.debug(message);
		}
	}

	/**
	 * The request's URI and parameters, for a log entry.
	 */
	public static String dumpRequest(HttpServletRequest request)
	{
		StringBuilder sb = new StringBuilder(request.getMethod() + " " + request.getRequestURI());
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements())
		{
			String name = names.nextElement();
			// Only a parameter named exactly "password" is masked. getParameter shows only the
			// first value of a parameter with several.
			sb.append(' ').append(name).append('=').append(name.equals("password") ? "****" : request.getParameter(name));
		}
		return sb.toString();
	}
}
