/*
 * Field class for an asset's loop-location attribute. It accepts only locations flagged PLUSCLOOP
 * and narrows the lookup list to them. When initialized it copies plusclploc into PLUSCNEWLPLOC,
 * and validation checks the record reached through the PLUSCLPLOC relation.
 */
package psdi.plusc.app.asset;

import java.rmi.RemoteException;

import psdi.app.asset.Asset;
import psdi.app.asset.FldAssetLocation;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class PlusCFldAssetLoopLocation extends FldAssetLocation
{

	/**
	 * Set by initValue to the owning asset.
	 */
	Asset asset = null;
	/**
	 * Constructor for a PlusCFldAssetLoopLocation.
	 */
	public PlusCFldAssetLoopLocation(MboValue mbv) throws MXException {
		super(mbv);
	}

	public void initValue() throws MXException, RemoteException {
		asset = (Asset)getMboValue().getMbo();
		asset.setValue("PLUSCNEWLPLOC", asset.getString("plusclploc"), 11L);
	}
	
	/**
	 * Suppresses the inherited location action.
	 */
	public void action() throws MXException, RemoteException{
	}

	/**
	 * A null value passes. Otherwise the first PLUSCLPLOC record must have PLUSCLOOP set, and an
	 * empty relation passes too.
	 */
	public void validate() throws MXException, RemoteException
	{
		if (!getMboValue().isNull())
		{
			MboSetRemote locations = getMboValue().getMbo().getMboSet("PLUSCLPLOC");
			if(locations.count() > 0)
			{
				MboRemote loc = locations.getMbo(0);
				if(loc.isNull("PLUSCLOOP") || !loc.getBoolean("PLUSCLOOP"))
				{
					String[] params = {getMboValue().getColumnTitle(),getMboValue().getCurrentValue().toString()};
					throw new MXApplicationException("locations", "NotValidLoc", params);	
				}
			}
		}
	}
	 
	
	public MboSetRemote getList() throws MXException, RemoteException
	{
		MboSetRemote list = super.getList();
		
		//Add the loop restriction to the list
		String loopWhere = "pluscloop=:yes";
		String listWhere = list.getWhere();
		if(listWhere != null && !listWhere.trim().equals(""))
		{
			loopWhere += " and (" + listWhere + ")";
		}
		list.setWhere(loopWhere);
		list.reset();
		return list;
		
	}
	

}
