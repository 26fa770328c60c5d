package psdi.webclient.beans.common;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Stack;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * The hierarchy of locations (LOCHIERARCHY rows of a location system) and the assets under them
 * (the top assets of a location, then each asset's children): a node's children and its path to
 * the top.
 */
public class HierarchicalDataHelper
{
	/**
	 * The class keeps no fields, so this one instance serves every caller.
	 */
	private static final HierarchicalDataHelper instance = new HierarchicalDataHelper();

	public static HierarchicalDataHelper getInstance()
	{
		return instance;
	}

	/**
	 * The nodes from the record up to the top of its hierarchy, each as {object name, unique id};
	 * the top is the last pushed. The parameter "LocationSystem" names the system of the
	 * locations (any system when empty).
	 */
	public Stack<Object[]> getAncestors(MboRemote mbo, Map params) throws MXException, RemoteException
	{
		Stack<Object[]> nodes = new Stack<Object[]>();
		String systemId = params == null ? null : (String) params.get("LocationSystem");
		MboRemote node = mbo;
		if (node.isBasedOn("ASSET"))
		{
			// Pushes each asset from the record up to the top one. The top asset then starts the
			// walk through the locations.
			for (MboRemote parent = node; parent != null; parent = parent.getMboSet("PARENT").getMbo(0))
			{
				push(nodes, parent);
				node = parent;
			}
			// The top asset's location row in the system; null when it has none, which ends the
			// walk.
			node = hierarchyOf(node, systemId);
		}
		else if (node.isBasedOn("LOCATIONS"))
		{
			MboRemote h = hierarchyOf(node, systemId);
			// A location with no row in the system is pushed itself, since the walk below has
			// nothing to push.
			if (h == null)
				push(nodes, node);
			node = h;
		}
		// Follows the parent rows in the same system and site, upward.
		for (; node != null; node = node.getMboSet("$parentHierarchy", "LOCHIERARCHY",
				new SqlFormat(node, "location = :parent and systemid = :systemid and siteid = :siteid").format()).getMbo(0))
		{
			push(nodes, node);
			// Stops at the top row without running another query.
			if (node.isNull("parent"))
				break;
		}
		return nodes;
	}

	/**
	 * The children of a node: the locations below a location of the system and the top assets at
	 * it; an asset's children and its PMs (whose work AssetLocDojoTreeBean.showAssetWorkDetails shows);
	 * a drilldown's (EXTDRILLDOWN) the tops of the systems of its site.
	 */
	public MboSetRemote[] getChildren(MboRemote mbo) throws MXException, RemoteException
	{
		if (mbo.isBasedOn("EXTDRILLDOWN"))
			return new MboSetRemote[] { mbo.getMboSet("$systemTops", "LOCHIERARCHY", new SqlFormat(mbo, "parent is null and siteid = :siteid").format()) };
		if (mbo.isBasedOn("PM"))
			return new MboSetRemote[0];
		if (mbo.isBasedOn("ASSET"))
			return new MboSetRemote[] { mbo.getMboSet("CHILDREN"),
					mbo.getMboSet("$assetPMs", "PM", new SqlFormat(mbo, "assetnum = :assetnum and siteid = :siteid").format()) };
		// Only assets with no parent at the location; their children come from each asset's
		// CHILDREN.
		MboSetRemote assets = mbo.getMboSet("$topAssets", "ASSET", new SqlFormat(mbo, "location = :location and siteid = :siteid and parent is null").format());
		if (mbo.isBasedOn("LOCHIERARCHY"))
			return new MboSetRemote[] { mbo.getMboSet("$childHierarchies", "LOCHIERARCHY",
					new SqlFormat(mbo, "parent = :location and systemid = :systemid and siteid = :siteid").format()), assets };
		// A plain location, not a hierarchy row, shows only its top assets; the locations below it
		// need a system.
		return new MboSetRemote[] { assets };
	}

	/**
	 * The location's row in the system's hierarchy (any system when none is named), or null.
	 */
	private MboRemote hierarchyOf(MboRemote mbo, String systemId) throws MXException, RemoteException
	{
		if (mbo.isNull("location"))
			return null;
		// Null and "" both mean any system, and then the first matching row of any system is
		// taken.
		boolean anySystem = systemId == null || systemId.equals("");
		SqlFormat sqf = new SqlFormat(mbo, anySystem ? "location = :location and siteid = :siteid"
				: "location = :location and siteid = :siteid and systemid = :1");
		if (!anySystem)
			sqf.setObject(1, "LOCHIERARCHY", "SYSTEMID", systemId);
		return mbo.getMboSet("$hierarchyOf", "LOCHIERARCHY", sqf.format()).getMbo(0);
	}

	private static void push(Stack<Object[]> nodes, MboRemote mbo) throws MXException, RemoteException
	{
		nodes.push(new Object[] { mbo.getThisMboSet().getMboSetInfo().getObjectName(), Long.valueOf(mbo.getUniqueIDValue()) });
	}
}
