/*
 * Checks a condition code against the ITEMCONDITION rows for the record's item set and item
 * number, and on a valid entry copies that condition's rate onto the record. When the matched
 * condition's owner is an MR line, action also finds that line's storeroom inventory and resets
 * the line's unit cost to the default issue cost for its condition code. On query records, getList
 * narrows the lookup to the item number typed into the query. For existing asset records with an
 * item and a location, validate calls isAssetInTransit and rejects the change while the asset is
 * on a staged or shipped usage. It uses getInvUse to put that usage's status into the error.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldInvConditionCode extends MAXTableDomain
{
	public FldInvConditionCode(MboValue mbo) throws MXException
	{
		super(mbo);
		// The relationship binds :conditioncode, so this constructor only fits a field whose
		// attribute is conditioncode; the match is on item set, item number and code together.
		setRelationship("ITEMCONDITION","itemsetid = :itemsetid and itemnum = :itemnum and conditioncode=:conditioncode");
		setErrorMessage("item","invalidConditionCode");
	}
	/**
	 * For a field bound to another attribute, the attribute name is spliced in as the bind, so the
	 * lookup compares ITEMCONDITION.conditioncode with that attribute's value.
	 */
	public FldInvConditionCode(MboValue mbo, String attr) throws MXException
	{
		super(mbo);
		setRelationship("ITEMCONDITION","itemsetid = :itemsetid and itemnum = :itemnum and conditioncode=:" + attr);
		setErrorMessage("item", "invalidConditionCode");
	}	
	public void action() throws MXException,RemoteException
	{
		super.action();
		
		// Row 0 of the relationship set is the ITEMCONDITION row matching the entered code, or
		// null when nothing matched, in which case nothing is copied.
		MboRemote itemcond = getMboSet().getMbo(0);		
		try
		{
			if(itemcond != null)
			{
				MboRemote owner = itemcond.getOwner();
				if (owner != null && owner.isBasedOn("MRLINE")) {
					String[] statusList = {"ACTIVE", "PLANNING", "PENDOBS"};
					// The internal statuses ACTIVE, PLANNING and PENDOBS are turned into their
					// external synonyms, formatted for the IN clause below.
					String validStatus = getTranslator().toExternalList("ITEMSTATUS", statusList);
					// Item, storeroom and storeroom site are bound from the MR line itself, so the
					// cost comes from inventory at the line's own storeroom.
					SqlFormat sqf = new SqlFormat(owner, "itemnum = :itemnum and location = :storeloc and siteid = :storelocsite and status in (" + validStatus + ")");
					MboSetRemote invSet = owner.getMboSet("$mrLineInventoryCheckDefaultStore", "INVENTORY", sqf.format());
					InventoryRemote inventory = (InventoryRemote) invSet.getMbo(0);
					if(inventory != null) {
						// If no inventory row has one of those statuses, the line's unit cost is
						// left unchanged.
						owner.setValue("unitcost", inventory.getDefaultIssueCost(owner.getString("conditioncode")), NOACCESSCHECK);
					}
				}
				
				MboRemote theMbo = getMboValue().getMbo();
				// The rate is copied as stored on the condition row; for example, a condition with
				// condrate 80 sets 80 on the record.
				int condrate = itemcond.getInt("condrate");				
				theMbo.setValue("condrate",condrate, NOACCESSCHECK);
			}
		}catch(Exception e){}
	}

	/**
	  * Override of getList().
	  * Returns the list of values for this field. On a zombie the list
	  * is restricted to the item number in the query.
	  */
	public MboSetRemote getList() throws MXException, RemoteException {	    
		// Non-query records keep whatever list criteria the domain already has; only query
		// (zombie) records get new criteria.
		String where = "";
		// get the Object associated with this field/attribute
		MboRemote mboRemote = getMboValue().getMbo();
		if (mboRemote.isZombie()){
			// A query record holds no real row, so the item filter comes from the item number
			// typed into the query set.
			String s = mboRemote.getThisMboSet().getQbe("itemnum");
		    if(s != null && !s.equalsIgnoreCase("")) {
		    	where = "itemnum=:1";
		    	SqlFormat sqf = new SqlFormat(where);
		    	// The typed value is formatted with the type of ITEMCONDITION.ITEMNUM, so it lands
		    	// in the SQL as a literal of that type.
		    	sqf.setObject(1, "ITEMCONDITION", "ITEMNUM", s);
		    	setListCriteria(sqf.format());
		    }
		    else{
				where = "itemnum is null";
				// With no item in the query, the list keeps only condition rows that have no item
				// number.
				setListCriteria(where);
			}
		}
		return super.getList();
	}
	
	public void validate() throws MXException, RemoteException {
		super.validate();
		MboRemote theMbo = getMboValue().getMbo();
		// New assets, and assets lacking an item or a location, skip the transit check entirely.
		if(theMbo!= null && theMbo.isBasedOn("ASSET") && !theMbo.toBeAdded() && !theMbo.isNull("itemnum") && !theMbo.isNull("location") ) {
			if(isAssetInTransit()) {
				MboRemote invUseMbo = getInvUse();
				// Used as the status text in the error when the transit check found the asset but
				// no matching usage record was returned.
				String status = "transit"; 
				if(invUseMbo != null) {
					status = invUseMbo.getString("status");
				}
				Object[] param = {theMbo.getString("assetnum"), status};
				throw new MXApplicationException("inventory", "ActionNotAllowedStatus", param);
			}
		}
	}
	
	// Condition code value of asset cannot be changed if it is in transit
	public boolean isAssetInTransit() throws MXException, RemoteException {

		MboRemote theMbo = getMboValue().getMbo();
		if(theMbo!=null && theMbo.isBasedOn("ASSET") && !theMbo.toBeAdded()){
			if(!getMboValue("itemnum").isNull()) {
				// The asset counts as in transit when it appears as the rotating asset on a split
				// for its own item, location and site. The split's usage must be STAGED or SHIPPED
				// with receipts NONE or PARTIAL, on a line with nothing received yet. The inner
				// asset.* columns refer to the outer ASSET row.
				String criteria = " assetnum=:1 and location is not null and assetnum in (select rotassetnum from invuselinesplit where itemnum=asset.itemnum and itemsetid=asset.itemsetid " +				
							" and fromstoreloc=asset.location and siteid=asset.siteid and invusenum in ( select invusenum from invuse " + 
							" where siteid=asset.siteid  and status in ( select value from synonymdomain where domainid = 'INVUSESTATUS' and maxvalue in ('STAGED', 'SHIPPED')) " +
							" and receipts in ( select value from synonymdomain where domainid='RECEIPTS' and maxvalue in ('NONE', 'PARTIAL') ) " +
							"and invuselineid in ( select invuselineid from invuseline where receivedqty = 0 )) )";
				SqlFormat sqf = new SqlFormat(theMbo, criteria);
				sqf.setObject(1, "ASSET", "ASSETNUM", theMbo.getString("assetnum"));

				// The set name includes the asset number and site, so each asset gets its own
				// named set.
				MboSetRemote assetInTransit = theMbo.getMboSet("$_assetInTransit"+theMbo.getString(
						"assetnum")+theMbo.getString("siteid"), "ASSET", sqf.format());

				if(!assetInTransit.isEmpty()){
					return true;
				}
			}
		}
		return false;
	}
	
	public MboRemote getInvUse() throws MXException, RemoteException {
		MboRemote theMbo = getMboValue().getMbo();
		if(theMbo!=null && theMbo.isBasedOn("ASSET")){
			String[] transitStatuses = {"STAGED", "SHIPPED"}; 
			String statusList = getTranslator().toExternalList("INVUSESTATUS", transitStatuses, theMbo);
			// Bind numbers repeat: :2 (location) and :3 (site) each appear twice, matching the
			// split's storeroom and site to the asset's.
			String where = "siteid=:3 and fromstoreloc=:2 and status in ("+statusList+")"+
					" and invusenum in (select invusenum from invuselinesplit where rotassetnum=:1 and fromstoreloc=:2 and siteid=:3" +
					" and itemnum=:4 and itemsetid=:5)";
			SqlFormat sqf = new SqlFormat(theMbo, where);
			sqf.setObject(1, "ASSET", "ASSETNUM", theMbo.getString("assetnum"));
			sqf.setObject(2, "LOCATIONS", "LOCATION", theMbo.getString("location"));
			sqf.setObject(3, "SITE", "SITEID", theMbo.getString("siteid"));
			sqf.setObject(4, "ITEM", "ITEMNUM", theMbo.getString("itemnum"));
			sqf.setObject(5, "SETS", "SETID", theMbo.getString("itemsetid"));
			MboSetRemote invuseSet = theMbo.getMboSet("$_InvUseLineSplit"+theMbo.getString("assetnum"), "INVUSE", sqf.format());
			// Returns the first matching usage record, or null when none matches.
			return invuseSet.getMbo(0);
		}
		return null;
	}
}
