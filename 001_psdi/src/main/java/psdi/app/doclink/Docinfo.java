package psdi.app.doclink;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A document (DOCINFO).
 */
public class Docinfo extends Mbo implements DocinfoRemote
{
	public Docinfo(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * A new document is known by its unique id when it is given no number.
	 */
	@Override
	public void add() throws MXException, RemoteException
	{
		// super.add runs first so the unique id exists before it is copied.
		super.add();
		// The document number defaults to the unique id; for example, id 4711 gives "4711".
		setValue("document", Long.toString(getUniqueIDValue()), NOACCESSCHECK);
		setValue("createby", getUserInfo().getUserName(), NOACCESSCHECK);
		setValue("createdate", getMboServer().getDate(), NOACCESSCHECK);
	}
}
