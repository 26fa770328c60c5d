package psdi.app.designer.virtual;

import java.rmi.RemoteException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;
import psdi.util.MXSession;

/**
 * The data stores of an app's presentation (the "datastore" elements of its configuration
 * block), one record each.
 */
public class DatastoreSet extends NonPersistentMboSet
{
	public DatastoreSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new Datastore(ms);
	}

	/**
	 * The data stores of the presentation.
	 */
	public static DatastoreSet fromPresentation(MXSession session, Element presentation) throws MXException, RemoteException
	{
		// The cast assumes DATASTORE is built by this class.
		DatastoreSet set = (DatastoreSet) session.getMboSet("DATASTORE");
		// Matches datastore elements at any depth, in document order, not only direct children.
		NodeList list = presentation.getElementsByTagName("datastore");
		for (int i = 0; i < list.getLength(); i++)
		{
			// One record per element; with no such elements, the set comes back empty.
			Datastore ds = (Datastore) set.add();
			ds.setElement((Element) list.item(i));
		}
		return set;
	}
}
