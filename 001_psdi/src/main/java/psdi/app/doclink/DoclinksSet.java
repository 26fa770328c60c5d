package psdi.app.doclink;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The attachments of a record (the class MAXOBJECT names for DOCLINKS).
 */
public class DoclinksSet extends MboSet implements DoclinksSetRemote
{
	public DoclinksSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new Doclinks(ms);
	}

	/**
	 * The new (unsaved) attachments of the set.
	 */
	public Vector<MboRemote> saveNewMbos() throws MXException, RemoteException
	{
		Vector<MboRemote> added = new Vector<MboRemote>();
		// getMbo returns null past the last row, which ends the loop.
		for (int i = 0; getMbo(i) != null; i++)
		{
			if (getMbo(i).toBeAdded())
			{
				added.add(getMbo(i));
			}
		}
		return added;
	}

	/**
	 * Adds to the set new attachments with the values of those kept from another set.
	 */
	public void replaceNewMbos(Vector<MboRemote> newMbos, MboSetRemote set) throws MXException, RemoteException
	{
		// The rows are added to the given set, one per kept attachment, and this set is left as it
		// is. Only these five fields are carried over.
		for (MboRemote old : newMbos)
		{
			MboRemote m = set.add();
			for (String f : new String[] { "description", "urltype", "urlname", "doctype", "printthrulink" })
			{
				m.setValue(f, old.getString(f), NOACCESSCHECK);
			}
		}
	}
}
