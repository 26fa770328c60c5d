package psdi.app.signature;

import java.sql.SQLException;

import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The bookmarks of users on records of applications (BOOKMARK).
 */
public class BookmarkCache
{
	private static final BookmarkCache instance = new BookmarkCache();

	public static BookmarkCache getInstance()
	{
		return instance;
	}

	/**
	 * True when the user bookmarked the record of this unique id in the application.
	 */
	public boolean isBookMarked(String app, String userId, Long id) throws MXException
	{
		try
		{
			// App and user id are upper-cased before matching, so null ones throw
			// NullPointerException; any matching row means bookmarked.
			return !DBManager.query("select 1 from bookmark where app = ? and userid = ? and keyvalue = ?", app.toUpperCase(), userId.toUpperCase(), id).isEmpty();
		}
		catch (SQLException e)
		{
			// SQL failures surface as the system/sql error.
			throw new MXSystemException("system", "sql", e);
		}
	}
}
