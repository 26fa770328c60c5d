package psdi.webclient.beans.common;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.ResultsBean;

/**
 * The list of an app, searched by classification: the records of the class structure chosen for it (or
 * of one below it), whose hierarchy path it shows as CLASSSTRUCTURE.
 */
public class ClassificationBean extends ResultsBean
{
	/**
	 * Never null: updateClassstructure stores a null path as "".
	 */
	private String classstructure = "";

	/** The class structure chosen, or null. */
	private MboRemote selectedClassMbo;

	/**
	 * The query (CLASSANCESTOR.ancestor) was set for the class structure of the path: the records
	 * are fetched again.
	 */
	public void updateClassstructure(String hierarchyPath) throws MXException, RemoteException
	{
		classstructure = hierarchyPath == null ? "" : hierarchyPath;
		reset();
	}

	public void setSelectedClassMbo(MboRemote selectedClassMbo)
	{
		this.selectedClassMbo = selectedClassMbo;
	}

	public String getString(String attribute)
	{
		// CLASSSTRUCTURE is answered from the field, not from the record; the case of the name
		// does not matter.
		if ("CLASSSTRUCTURE".equalsIgnoreCase(attribute))
			return classstructure;
		return super.getString(attribute);
	}
}
