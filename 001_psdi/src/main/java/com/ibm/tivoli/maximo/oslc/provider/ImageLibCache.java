package com.ibm.tivoli.maximo.oslc.provider;

import java.sql.SQLException;
import java.util.List;

import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The images of the records (IMGLIB), found by the record's object and unique id.
 */
public class ImageLibCache
{
	private static final ImageLibCache instance = new ImageLibCache();

	public static ImageLibCache getInstance()
	{
		return instance;
	}

	/**
	 * The id (IMGLIBID) of the record's image, or null when it has none.
	 */
	public Long getImageId(String objectName, long uniqueId) throws MXException
	{
		try
		{
			// The object name is matched in upper case. When several images match, the first row
			// returned is used.
			List<Object[]> rows = DBManager.query("select imglibid from imglib where refobject = ? and refobjectid = ?", objectName.toUpperCase(), uniqueId);
			// The id may come back as any Number type.
			return rows.isEmpty() ? null : ((Number) rows.get(0)[0]).longValue();
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
