package psdi.webclient.beans.common;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The bean of a tree control over a hierarchy: the tree starts at its root record, and the nodes
 * to open show their children (HierarchicalDataHelper). A node is named "OBJECTNAME:uniqueid".
 */
public class DojoTreeBean extends DataBean
{
	/** The nodes to show open, each {object name, unique id}. */
	protected Stack nodesToOpen = new Stack();

	/** The node copied to be pasted under another. */
	private MboRemote copiedMbo;

	/**
	 * The set of a non-persistent object gets its one object, owned by the record the tree is
	 * opened for (whose site and organization it takes).
	 */
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();
		MboSetRemote set = getMboSet();
		if (set instanceof NonPersistentMboSetRemote)
		{
			// When opened as a dialog or child bean, the parent's record owns the set; otherwise
			// the app's record does.
			DataBean opener = getParent() != null ? getParent() : app.getAppBean();
			MboRemote record = opener == null ? null : opener.getMbo();
			if (record != null && set.getOwner() == null)
			{
				// an object made before it had its owner is made again under it
				set.setOwner(record);
				set.reset();
			}
			((NonPersistentMboSetRemote) set).setup();
			// Setup leaves the set's one object, and row 0 makes it current.
			setCurrentRow(0);
		}
	}

	/**
	 * The record the tree starts at.
	 */
	public MboRemote getRootMbo() throws RemoteException, MXException
	{
		return getMbo();
	}

	/**
	 * The children of the node.
	 */
	public MboSetRemote[] getChildren(MboRemote node) throws RemoteException, MXException
	{
		return HierarchicalDataHelper.getInstance().getChildren(node);
	}

	/**
	 * Whether the node shows its children: the root, and the nodes to open.
	 */
	public boolean isOpen(MboRemote node) throws RemoteException, MXException
	{
		MboRemote root = getRootMbo();
		// A null root, as DrilldownTreeBean returns, leaves only the nodes to open.
		if (root != null && sameNode(root, node))
			return true;
		// Each entry must be an Object[] of {String, Long}; any other shape throws
		// ClassCastException here.
		for (Object o : nodesToOpen)
		{
			Object[] n = (Object[]) o;
			// The object name is taken from the node's set, and the ids are compared as long
			// values after unboxing.
			if (n[0].equals(node.getThisMboSet().getMboSetInfo().getObjectName()) && ((Long) n[1]).longValue() == node.getUniqueIDValue())
				return true;
		}
		return false;
	}

	private static boolean sameNode(MboRemote a, MboRemote b) throws RemoteException, MXException
	{
		return a.getName().equals(b.getName()) && a.getUniqueIDValue() == b.getUniqueIDValue();
	}

	/**
	 * The objects each object may be dropped on.
	 */
	public Map<String, List<String>> getDropableObjects()
	{
		// None by default, so pastenode never pastes until a subclass names the drop targets.
		return new HashMap<String, List<String>>();
	}

	public MboRemote getCopiedMbo()
	{
		return copiedMbo;
	}

	/**
	 * The node of the event's value was chosen; its record opens in its own app (an asset's in
	 * "asset", a location's, or its place in a system's, in "location").
	 */
	public int selectnode() throws MXException, RemoteException
	{
		MboRemote node = getNode(clientSession.getCurrentEvent().getValueString());
		// A node of any other object gets "" as its app. onSelect still runs, getting null when no
		// node is found.
		onSelect(node, node == null ? "" : node.isBasedOn("ASSET") ? "asset" : node.isBasedOn("LOCATIONS") || node.isBasedOn("LOCHIERARCHY") ? "location" : "");
		return EVENT_HANDLED;
	}

	/**
	 * A node is copied (the event "copynode"), to be pasted under another (the event "pastenode").
	 */
	public int copynode() throws MXException, RemoteException
	{
		copiedMbo = getNode(clientSession.getCurrentEvent().getValueString());
		return EVENT_HANDLED;
	}

	/**
	 * The copied node is dropped on the node of the event's value, when its object may be.
	 */
	public int pastenode() throws MXException, RemoteException
	{
		MboRemote target = getNode(clientSession.getCurrentEvent().getValueString());
		// With no copy, no target, or no entry for the copied object, nothing is pasted, yet the
		// event is still handled.
		List<String> targets = copiedMbo == null || target == null ? null : getDropableObjects().get(copiedMbo.getName());
		if (targets != null && targets.contains(target.getName()))
			onPaste(target);
		return EVENT_HANDLED;
	}

	/**
	 * The node was chosen: it is shown open.
	 */
	public void onSelect(MboRemote selectedMbo, String eventValue) throws RemoteException, MXException
	{
		if (selectedMbo != null)
			nodesToOpen.push(new Object[] { selectedMbo.getName(), Long.valueOf(selectedMbo.getUniqueIDValue()) });
	}

	/**
	 * The copied node was dropped on the target.
	 */
	public void onPaste(MboRemote targetParentMbo) throws RemoteException, MXException
	{
	}

	/**
	 * The record of a node named "OBJECTNAME:uniqueid", or null.
	 */
	public MboRemote getNode(String node) throws MXException, RemoteException
	{
		// For example, "ASSET:1234" gives set ASSET and unique id 1234. The split is at the first
		// colon, and a name without a colon gives null.
		int colon = node == null ? -1 : node.indexOf(':');
		if (colon < 0)
			return null;
		// Text after the colon that is not a number throws NumberFormatException.
		return getMXSession().getMboSet(node.substring(0, colon)).getMboForUniqueId(Long.parseLong(node.substring(colon + 1)));
	}
}
