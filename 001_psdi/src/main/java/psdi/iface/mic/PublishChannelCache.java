/*
 * Looks up publish channels in MAXIFACEOUT by name through one shared instance; every call queries
 * the table again, as nothing is kept between calls.
 */
package psdi.iface.mic;

import java.sql.SQLException;
import java.util.List;

import psdi.server.DBManager;

/**
 * The publish channels (MAXIFACEOUT), by name.
 */
public class PublishChannelCache
{
	private static final PublishChannelCache instance = new PublishChannelCache();

	public static PublishChannelCache getInstance()
	{
		return instance;
	}

	/**
	 * The channel of this name, or null.
	 */
	public PublishInfo getPublishInfo(String name)
	{
		try
		{
			// The name matches case-insensitively, since both sides are upper-cased.
			List<Object[]> rows = DBManager.query("select ifacename, intobjectname, publishjson from maxifaceout where upper(ifacename) = ?", name.toUpperCase());
			if (rows.isEmpty())
				return null;
			Object[] row = rows.get(0);
			// A null or zero publishjson means the channel does not publish JSON.
			return new PublishInfo((String) row[0], (String) row[1], row[2] != null && ((Number) row[2]).intValue() != 0);
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
