package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLoggerFactory;

/**
 * Started by the inventory service: after each issue is committed (objects ISSUECURRENTITEM and
 * ISSUEITEMTOASSET), it asks for the material status of the work orders that use the issued item
 * of the storeroom to be recomputed, by a WOMATSTATUSSYNC record (one per item and storeroom).
 */
public class MatUseTransListener implements EventListener
{
	private static final String[] TOPICS = { "maximo.issuecurrentitem.add", "maximo.issueitemtoasset.add" };

	/**
	 * Null while no listeners are registered. init and destroy are synchronized on the class and
	 * both test this field, so each topic is registered at most once.
	 */
	private static int[] ids = null;

	public static synchronized void init()
	{
		// A second init while registered does nothing.
		if (ids != null)
			return;
		ids = new int[TOPICS.length];
		MatUseTransListener listener = new MatUseTransListener();
		// ids[i] holds the registration id for TOPICS[i]; destroy depends on both arrays keeping
		// the same order.
		for (int i = 0; i < TOPICS.length; i++)
			ids[i] = MXServer.getEventTopicTree().register(TOPICS[i], listener);
	}

	public static synchronized void destroy()
	{
		if (ids == null)
			return;
		for (int i = 0; i < TOPICS.length; i++)
		{
			try
			{
				MXServer.getEventTopicTree().unregister(TOPICS[i], ids[i]);
			}
			catch (Exception e)
			{
				// A failed unregister is logged and the loop goes on with the other topics.
				MXLoggerFactory.getLogger("maximo.service.INVENTORY").error("Listener not unregistered from " + TOPICS[i], e);
			}
		}
		// Cleared even if an unregister failed, so a later init registers afresh.
		ids = null;
	}

	public boolean eventValidate(EventMessage em) throws MXException
	{
		return true;
	}

	public void preSaveEventAction(EventMessage em) throws MXException
	{
	}

	public void eventAction(EventMessage em) throws MXException
	{
	}

	/**
	 * Runs only after the issue is committed, so a failure here cannot undo the issue.
	 */
	public void postCommitEventAction(EventMessage em) throws MXException
	{
		MboRemote issue = (MboRemote) em.getEventObject();
		try
		{
			MboSetRemote syncs = MXServer.getMXServer().getMboSet("WOMATSTATUSSYNC", issue.getUserInfo());
			// One request per item, item set, storeroom and site; the issue's STORELOC fills the
			// LOCATION match.
			syncs.setWhere(new SqlFormat(issue, "itemnum = :itemnum and itemsetid = :itemsetid and location = :storeloc and siteid = :siteid").format());
			// A request for this item and storeroom is already pending, so no second one is added.
			if (!syncs.isEmpty())
				return;
			WOMATStatusSync sync = (WOMATStatusSync) syncs.add(MboConstants.NOACCESSCHECK);
			sync.updateMbo(issue);
			syncs.save();
		}
		catch (RemoteException e)
		{
			// RemoteException is rethrown as MXSystemException.
			throw new MXSystemException("system", "remote", e);
		}
	}
}
