package psdi.webclient.beans.servicedesk;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * A table listed by classification: the records of the class structure chosen for it (or
 * of one below it), whose hierarchy path it shows as CLASSSTRUCTURE.
 */
public class TableBean extends DataBean
{
	/**
	 * Empty rather than null until a path is set; a null path also gives empty.
	 */
	private String classstructure = "";

	/**
	 * The query (CLASSANCESTOR.ancestor) was set for the class structure of the path: the records
	 * are fetched again.
	 */
	public void updateClassstructure(String hierarchyPath) throws MXException, RemoteException
	{
		classstructure = hierarchyPath == null ? "" : hierarchyPath;
		reset();
	}

	public String getString(String attribute)
	{
		// CLASSSTRUCTURE is answered from the path kept here, never from the record.
		if ("CLASSSTRUCTURE".equalsIgnoreCase(attribute))
			return classstructure;
		return super.getString(attribute);
	}
}
