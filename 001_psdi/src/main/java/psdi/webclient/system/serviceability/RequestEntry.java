package psdi.webclient.system.serviceability;

import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * A request of a UI session, logged (maximo.webclient.serviceability, at debug) with its time
 * when finished.
 */
public class RequestEntry
{
	private static MXLogger logger = MXLoggerFactory.getLogger("maximo.webclient.serviceability");

	private String request;
	/**
	 * Timing starts when the entry is made.
	 */
	private long start = System.currentTimeMillis();

	RequestEntry(String request)
	{
		this.request = request;
	}

	public void finish()
	{
		// Nothing is logged unless debug is on for the serviceability logger.
		if (logger.isDebugEnabled())
		{
			// As in "GET /maximo/ui 120 ms": the method and URI, then the elapsed milliseconds.
			logger.debug(request + " " + (System.currentTimeMillis() - start) + " ms");
		}
	}
}
