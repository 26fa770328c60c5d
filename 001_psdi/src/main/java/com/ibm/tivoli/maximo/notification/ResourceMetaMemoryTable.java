package com.ibm.tivoli.maximo.notification;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * When each person last read each object structure through the REST API (kept in memory while
 * the server runs), for structures whose mxe.oslc.OSNAME.touchlog is 1.
 */
public class ResourceMetaMemoryTable
{
	/**
	 * The key is "OSNAME|personId", where only the structure name is upper-cased. The value is
	 * {previous read, latest read}. Entries are never removed and are lost on restart.
	 */
	private static final Map<String, Date[]> access = new HashMap<String, Date[]>();

	/**
	 * Notes a read of the structure by the person now; the read before it is kept.
	 */
	public static synchronized void registerApiAccess(String osName, String personId)
	{
		String key = osName.toUpperCase() + "|" + personId;
		Date[] times = access.get(key);
		Date now = new Date();
		// Reads at 10:00 and then 10:05 leave {10:00, 10:05}. A person's first read leaves {null,
		// now}.
		access.put(key, new Date[] { times == null ? null : times[1], now });
	}

	/**
	 * The time of the person's read before the latest one, or null when there was none.
	 */
	public static synchronized Date getPreviousAccess(String osName, String personId)
	{
		Date[] times = access.get(osName.toUpperCase() + "|" + personId);
		return times == null ? null : times[0];
	}
}
