package psdi.webclient.beans.common;

import java.rmi.RemoteException;

import psdi.app.asset.Asset;
import psdi.app.asset.AssetSet;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The move dialogs that the drilldown tree (AssetLocDojoTreeBean.onPaste) opens when a node is
 * dropped on another: drilldown_moveswap (an asset under an asset or at a location) and
 * drilldown_movelocation (a location under a location). On OK the copied node is moved under the
 * node it was dropped on.
 */
public class DrilldownMoveBean extends DataBean
{
	public int execute() throws MXException, RemoteException
	{
		// The dialog was opened by the tree's event, so its target id names that tree bean; any
		// other bean there throws ClassCastException.
		AssetLocDojoTreeBean tree = (AssetLocDojoTreeBean) app.getDataBean(creatingEvent.getTargetId());
		MboRemote copied = tree.getCopiedMbo();
		MboRemote target = tree.getTargetMbo();
		if (copied.isBasedOn("ASSET"))
		{
			// The asset goes to the target's location, under the target when it is an asset; its
			// set's moveAsset() carries its children along.
			MboSetRemote assets = getMXSession().getMboSet("ASSET");
			assets.setWhere(new SqlFormat(copied, "assetnum = :assetnum and siteid = :siteid").format());
			// The asset is read again into a set of its own, found by assetnum and siteid, and the
			// move is made there.
			Asset asset = (Asset) assets.getMbo(0);
			asset.setValue("newlocation", target.getString("location"), MboConstants.NOACCESSCHECK);
			// A location target clears newparent, so the asset is placed at that location with no
			// parent.
			asset.setValue("newparent", target.isBasedOn("ASSET") ? target.getString("assetnum") : "", MboConstants.NOACCESSCHECK);
			asset.assetMoved();
			((AssetSet) assets).moveAsset();
			assets.save();
			// The set was made only for this move, so it is closed once saved.
			assets.close();
		}
		else
		{
			// The location's place in the target's system (or in each of its systems) is under the target.
			MboSetRemote rows = getMXSession().getMboSet("LOCHIERARCHY");
			String where = new SqlFormat(copied, "location = :location and siteid = :siteid").format();
			if (target.isBasedOn("LOCHIERARCHY"))
				where += " and " + new SqlFormat(target, "systemid = :systemid").format();
			rows.setWhere(where);
			// Every matching row takes the target as its parent; when no row matches, nothing
			// changes.
			for (MboRemote row = rows.moveFirst(); row != null; row = rows.moveNext())
				row.setValue("parent", target.getString("location"), MboConstants.NOACCESSCHECK);
			rows.save();
			rows.close();
		}
		return EVENT_HANDLED;
	}
}
