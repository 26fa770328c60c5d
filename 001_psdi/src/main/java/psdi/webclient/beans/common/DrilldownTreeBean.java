package psdi.webclient.beans.common;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A tree of the drill-down dialog (AssetLocDrilldownBean): its locations (the dialog's LOCATIONS,
 * those of the location system) or its assets (the dialog's ASSET, those at the location chosen).
 * The node chosen is the one the dialog returns.
 */
public class DrilldownTreeBean extends DojoTreeBean
{
	private boolean refreshTree;

	/**
	 * The tree makes itself the dialog's tree of its object.
	 */
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();
		// The tree links itself only when inside the drilldown dialog; any other parent gets no
		// reference back.
		if (parent instanceof AssetLocDrilldownBean)
		{
			if (isLocations())
				((AssetLocDrilldownBean) parent).locationsBean = this;
			else
				((AssetLocDrilldownBean) parent).assetBean = this;
		}
		// This drops the set that super.initialize made, so the records are fetched again for the
		// dialog's record.
		syncUniqueIdWithParent();
	}

	private boolean isLocations() throws MXException, RemoteException
	{
		// Any set not named LOCATIONS is taken as the asset tree.
		return "LOCATIONS".equals(getobjectname());
	}

	public String getobjectname() throws MXException, RemoteException
	{
		// With no set this gives "", so isLocations is false and the tree counts as the asset
		// tree.
		return getMboSet() == null ? "" : getMboSet().getName();
	}

	/**
	 * The unique id of the node the tree is at, or "".
	 */
	public String getuniqueidvalue() throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		return mbo == null ? "" : String.valueOf(mbo.getUniqueIDValue());
	}

	/**
	 * The tree's records are fetched again, and it is at the record the dialog holds
	 * (LOCATIONSID, ASSETUID).
	 */
	public void syncUniqueIdWithParent() throws MXException
	{
		try
		{
			// Clearing the set and the row makes the next use fetch the records again.
			mboSetRemote = null;
			currentRow = 0;
			MboRemote drilldown = parent == null ? null : parent.getMbo();
			String attribute = isLocations() ? "LOCATIONSID" : "ASSETUID";
			// When the dialog holds no id, the tree stays at its first row.
			if (drilldown != null && !drilldown.isNull(attribute))
				getMboForUniqueId(drilldown.getLong(attribute));
		}
		catch (RemoteException e)
		{
			// The method declares only MXException, so a RemoteException is wrapped.
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	public void setRefreshTree(boolean refreshTree)
	{
		this.refreshTree = refreshTree;
	}

	/**
	 * No single root: the tree shows its records (fetched again when asked to).
	 */
	public MboRemote getRootMbo() throws RemoteException, MXException
	{
		if (refreshTree)
		{
			// The flag is cleared before the reset, so each setRefreshTree(true) fetches the tree
			// only once.
			refreshTree = false;
			reset();
		}
		// Returning null means DojoTreeBean.isOpen opens only the nodes that were chosen.
		return null;
	}

	/**
	 * The node becomes the tree's record, and the dialog's location (LOCVALUE, LOCATIONSID) or
	 * asset (ASSETVALUE, ASSETINLOC, ASSETUID) to return.
	 */
	public void onSelect(MboRemote selectedMbo, String eventValue) throws RemoteException, MXException
	{
		super.onSelect(selectedMbo, eventValue);
		if (selectedMbo == null || !(parent instanceof AssetLocDrilldownBean))
			return;
		AssetLocDrilldownBean drilldown = (AssetLocDrilldownBean) parent;
		// The tree moves to the node before the dialog's fields are set from it.
		getMboForUniqueId(selectedMbo.getUniqueIDValue());
		if (isLocations())
		{
			drilldown.setValue("LOCVALUE", selectedMbo.getString("location"));
			drilldown.setflag(AssetLocDrilldownBean.DRILLDOWN_DIALOG_RETURN_LOCATION);
			drilldown.setValue("LOCATIONSID", String.valueOf(selectedMbo.getUniqueIDValue()));
		}
		else
		{
			drilldown.setValue("ASSETVALUE", selectedMbo.getString("assetnum"));
			drilldown.setValue("ASSETINLOC", selectedMbo.getString("location"));
			drilldown.setflag(AssetLocDrilldownBean.DRILLDOWN_DIALOG_RETURN_ASSET);
			drilldown.setValue("ASSETUID", String.valueOf(selectedMbo.getUniqueIDValue()));
		}
	}
}
