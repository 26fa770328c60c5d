package psdi.iface.app.common;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;
import psdi.server.DBManager;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The import/export record of an application's data dialog: one record naming the object structure
 * of the application (the one of INTEGRATION use whose application or primary object it is), the
 * file type (FLAT or XML), delimiter and text qualifier of flat files.
 */
public class MaxIfaceLoadSet extends NonPersistentMboSet implements MaxIfaceLoadSetRemote
{
	public MaxIfaceLoadSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MaxIfaceLoad(ms);
	}

	public void setImportExport(String pageId, String appName, String objectName, boolean isSet, int count) throws MXException, RemoteException
	{
		List<Object[]> rows;
		try
		{
			// With several matching structures the first by name is used; a null application name
			// is compared as an empty string.
			rows = DBManager.query("select o.intobjectname from maxintobject o, maxintobjdetail d where o.intobjectname = d.intobjectname"
					+ " and d.parentobjname is null and o.usewith = 'INTEGRATION' and (upper(o.app) = ? or d.objectname = ?) order by o.intobjectname",
					appName == null ? "" : appName.toUpperCase(), objectName);
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		if (rows.isEmpty())
			throw new MXApplicationException("iface", "noimportstructure", new Object[] { appName });
		// Reuses the one record of the set, so calling again keeps the earlier file type,
		// delimiter and qualifier.
		MboRemote load = isEmpty() ? add() : getMbo(0);
		load.setValue("intobjectname", (String) rows.get(0)[0], NOACCESSCHECK);
		load.setValue("pageid", pageId, NOACCESSCHECK);
		load.setValue("exportcount", count, NOACCESSCHECK);
		// Defaults (FLAT, comma, double quote) are set only where empty, keeping a choice already
		// made.
		if (load.isNull("filetype"))
			load.setValue("filetype", "FLAT", NOACCESSCHECK);
		if (load.isNull("delimiter"))
			load.setValue("delimiter", ",", NOACCESSCHECK);
		if (load.isNull("textqualifier"))
			load.setValue("textqualifier", "\"", NOACCESSCHECK);
	}
}
