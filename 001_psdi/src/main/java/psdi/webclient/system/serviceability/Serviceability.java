/*
 * Gives a UI session two serviceability helpers: Requests wraps a request as a RequestEntry named
 * by its method and URI, and Logger writes a message to the maximo.webclient.serviceability
 * logger, prefixed by its category, at a level taken from the entry's level.
 */
package psdi.webclient.system.serviceability;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * The serviceability log of a UI session: its requests and its errors.
 */
public class Serviceability
{
	public final Requests requests = new Requests();
	public final Logger logger = new Logger();

	public static class Requests
	{
		public RequestEntry log(HttpServletRequest request, HttpServletResponse response)
		{
			return new RequestEntry(request.getMethod() + " " + request.getRequestURI());
		}
	}

	public static class Logger
	{
		private MXLogger log = MXLoggerFactory.getLogger("maximo.webclient.serviceability");

		public void log(Level level, Category category, String message, String detail)
		{
			String text = category + ": " + message + (detail == null ? "" : " " + detail);
			if (level == Level.ERROR)
			{
				log.error(text);
			}
			else if (level == Level.WARN)
			{
				log.warn(text);
			}
			else
			{
				// DEBUG and INFO entries both fall through to here, so DEBUG entries are logged at
				// info.
				log.info(text);
			}
		}
	}
}
