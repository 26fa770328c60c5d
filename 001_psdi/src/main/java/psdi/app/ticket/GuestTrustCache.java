package psdi.app.ticket;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The guests the REST API trusts (GUESTTRUST).
 */
public class GuestTrustCache
{
	private static final GuestTrustCache instance = new GuestTrustCache();

	public static GuestTrustCache getInstance()
	{
		return instance;
	}

	/**
	 * True when the guest id is trusted and its trust has not expired.
	 */
	public boolean validate(String guestId) throws MXException
	{
		try
		{
			// Every call queries GUESTTRUST; no result is kept between calls.
			List<Object[]> rows = DBManager.query("select expirydate from guesttrust where guestid = ?", guestId);
			for (Object[] row : rows)
			{
				// A null expiry date never expires. A guest with several rows is trusted if any
				// one is valid. An unknown guest is not trusted.
				if (row[0] == null || ((Date) row[0]).after(new Date()))
					return true;
			}
			return false;
		}
		catch (SQLException e)
		{
			// SQL failures are rethrown as MXSystemException, not reported as untrusted.
			throw new MXSystemException("system", "sql", e);
		}
	}
}
