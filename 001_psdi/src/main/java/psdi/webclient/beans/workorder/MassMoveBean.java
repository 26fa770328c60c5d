package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;

import psdi.app.asset.Asset;
import psdi.app.asset.AssetSet;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The dialog massmove that WOAppBean.MASSMOVE opens for a work order that is not history: OK
 * moves each asset the work order lists (MULTIASSETLOCCI) to the location entered, with the
 * assets under it, and records the new location on the work order's rows.
 */
public class MassMoveBean extends DataBean
{
	public int execute() throws MXException, RemoteException
	{
		DataBean appBean = app.getAppBean();
		MboRemote wo = appBean.getMbo();
		String location = getString("newlocation");
		MboSetRemote rows = wo.getMboSet("MULTIASSETLOCCI");
		boolean any = false;
		for (MboRemote row = rows.moveFirst(); row != null; row = rows.moveNext())
		{
			// Rows without an asset are skipped and keep their location.
			if (row.isNull("assetnum"))
				continue;
			any = true;
			// A separate asset set for each row, saved and closed on its own, so each move is
			// saved before the next row.
			MboSetRemote assets = getMXSession().getMboSet("ASSET");
			assets.setWhere(new SqlFormat(row, "assetnum = :assetnum and siteid = :siteid").format());
			Asset asset = (Asset) assets.getMbo(0);
			if (asset != null)
			{
				asset.setValue("newlocation", location, MboConstants.NOACCESSCHECK);
				// The asset's present parent is kept, so only its location changes.
				asset.setValue("newparent", asset.getString("parent"), MboConstants.NOACCESSCHECK);
				asset.assetMoved();
				((AssetSet) assets).moveAsset();
				assets.save();
			}
			assets.close();
			// Set even when no asset matched the row, and stored by the work order's save.
			row.setValue("location", location, MboConstants.NOACCESSCHECK);
		}
		// No row named an asset, so nothing was moved and the work order is not saved.
		if (!any)
			throw new MXApplicationException("workorder", "NoAssetsToMove", new Object[] { wo.getString("wonum") });
		appBean.save();
		return EVENT_HANDLED;
	}
}
