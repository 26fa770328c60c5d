package psdi.app.doclink;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * An attachment (DOCLINKS): a record's link to its document. The document's fields (description,
 * URL type and name, printing) are shown on the link; a new link makes its document, and the
 * link's values are written to the document when it is saved.
 */
public class Doclinks extends Mbo implements DoclinksRemote
{
	/** The document fields a link shows. */
	private static final String[] DOCINFO_FIELDS = { "description", "urltype", "urlname", "printthrulinkdflt" };

	public Doclinks(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * A link read from the database shows its document's fields.
	 */
	@Override
	public void init() throws MXException
	{
		super.init();
		// A link being added has no saved document to show yet; add() makes its document and sets
		// these fields instead.
		if (toBeAdded())
		{
			return;
		}
		try
		{
			MboRemote doc = getMboSet("DOCINFO").getMbo(0);
			if (doc != null)
			{
				for (String f : DOCINFO_FIELDS)
				{
					// The fields are set without validation or action, so showing the document's
					// values runs no field rules.
					setValue(f, doc.getString(f), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
				}
				// WEBURL shows the same address as the document's URLNAME.
				setValue("weburl", doc.getString("urlname"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
			}
		}
		catch (RemoteException e)
		{
			throw new psdi.util.MXSystemException("system", "remoteexception", e);
		}
	}

	/**
	 * A new link belongs to its set's owner and makes its document.
	 */
	@Override
	public void add() throws MXException, RemoteException
	{
		super.add();
		MboRemote owner = getOwner();
		if (owner != null)
		{
			setValue("ownertable", owner.getName(), NOACCESSCHECK);
			setValue("ownerid", owner.getUniqueIDValue(), NOACCESSCHECK);
		}
		// A new link is a file attachment unless changed.
		setValue("urltype", "FILE", NOACCESSCHECK);
		setValue("createby", getUserInfo().getUserName(), NOACCESSCHECK);
		setValue("createdate", getMboServer().getDate(), NOACCESSCHECK);
		// the link's document (DOCINFO) is the new one until it is saved
		MboRemote doc = getMboSet("DOCINFO").add();
		// The link points at the new document by its unique ID and takes its DOCUMENT value.
		setValue("docinfoid", doc.getUniqueIDValue(), NOACCESSCHECK);
		setValue("document", doc.getString("document"), NOACCESSCHECK);
	}

	/**
	 * Writes the link's document fields (and its type) to its document.
	 */
	@Override
	public void appValidate() throws MXException, RemoteException
	{
		super.appValidate();
		// A link being deleted writes nothing to its document.
		if (toBeDeleted())
		{
			return;
		}
		MboRemote doc = getMboSet("DOCINFO").getMbo(0);
		if (doc == null)
		{
			return;
		}
		for (String f : DOCINFO_FIELDS)
		{
			// Only fields that differ are set on the document, so a field equal to the document's
			// is not set again.
			if (!getString(f).equals(doc.getString(f)))
			{
				doc.setValue(f, getString(f), NOACCESSCHECK);
			}
		}
		// an uploaded file's document is where the upload put it; one not uploaded stays at the
		// address given
		String newName = getString("newurlname");
		if (newName.length() > 0 && getBoolean("upload"))
		{
			doc.setValue("urlname", newName, NOACCESSCHECK);
		}
		// The type is set every time, even when it is unchanged.
		doc.setValue("doctype", getString("doctype"), NOACCESSCHECK);
	}
}
