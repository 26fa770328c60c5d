/*
 * Keeps rows that tie a work order, hazard and precaution together, and keeps the work order's
 * WOPRECAUTION rows in step with them. add copies keys from the owner it is opened under: a work
 * order, WOHAZARD, WOSAFETYLINK or WOPRECAUTION. On rows that aren't new, init copies description
 * and PREC fields in from the precaution. When the set was reached through the WOHAZARDPREC
 * relation, appValidate rejects duplicates and then pushes this row's description and
 * PREC01–PREC10 values into a matching or newly added WOPRECAUTION row, cached in
 * woPrecautionToUpdate. delete and undelete update the work order's per-precaution map and cascade
 * to WOPRECAUTION rows with the same precautionid and data source.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Map;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Implementation for table WOHAZARDPREC
 */
public class WoHazardPrec extends Mbo  implements WoHazardPrecRemote
{
	/**
	 * Constructor
	 */
	public WoHazardPrec(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

    /**
     * Initialization of Mbo
     */
    public void init() throws MXException
    {
    	super.init();
    	try
    	{
        	// Owner keys aren't propagated automatically; add sets wonum, hazardid, precautionid
        	// and the data source itself.
        	setPropagateKeyFlag(false);
        	MboRemote owner = getOwner();
        	if (owner == null || (!owner.isBasedOn("WORKORDER") && 
        			              !owner.isBasedOn("WOHAZARD") &&
        			              !owner.isBasedOn("WOPRECAUTION") &&
        			              !owner.isBasedOn("WOSAFETYLINK")))
        		throw new psdi.util.MXApplicationException("workorder", "ownerWoHazardPrec");
        	// Rows read from the database get description and PREC fields refreshed from their
        	// precaution; new rows skip this.
        	if (!toBeAdded())
        		setWoPrecautionInfo();
    	}
    	catch (Exception e) {}
    	// Key fields of rows that aren't new become read-only, so the link to hazard and
    	// precaution can't be changed afterwards.
    	if (!toBeAdded())
    	{
    		String[] readOnly = { "wonum", "hazardid", "precautionid",
                    "wosafetydatasource" };
            setFieldFlag(readOnly, MboConstants.READONLY, true);
    	}
    }
    
    public void add() throws MXException, RemoteException
    {
    	MboRemote owner = getOwner();
    	super.add();
    	setValue("wonum", owner.getString("wonum"), 11L);
    	setFieldFlag("wonum", MboConstants.READONLY, true);
    	// Under a hazard or safety link the row takes hazardid and data source. Under a precaution
    	// it takes precautionid and data source, plus hazardid when that precaution sits under a
    	// hazard or safety link. Under any other owner the data source becomes WO.
    	if (owner.isBasedOn("WOHAZARD") || owner.isBasedOn("WOSAFETYLINK"))
    	{
    		setValue("hazardid", owner.getString("hazardid"), 11L);
    		setValue("wosafetydatasource", owner.getString("wosafetydatasource"), 11L);
    		setFieldFlag("hazardid", MboConstants.READONLY, true);
    	}
    	else if (owner.isBasedOn("WOPRECAUTION"))
    	{
    		setValue("precautionid", owner.getString("precautionid"), 11L);
    		setValue("wosafetydatasource", owner.getString("wosafetydatasource"), 11L);
    		setFieldFlag("precautionid", MboConstants.READONLY, true);
    		MboRemote haz = owner.getOwner();
    		if (haz != null && (haz.isBasedOn("WOHAZARD") || haz.isBasedOn("WOSAFETYLINK")))
    		{
    			setValue("hazardid", haz.getString("hazardid"), 11L);
        		setFieldFlag("hazardid", MboConstants.READONLY, true);
    		}
    	}
    	else
    		setValue("wosafetydatasource", "WO", 11L);
    }
    
    /**
     * Delete
     */
    public void delete(long accessModifier) throws MXException, RemoteException
    {
    	super.delete(accessModifier);
    	MboRemote owner = getOwner();
    	WoHazardPrecSet setToTest = (WoHazardPrecSet)this.getThisMboSet();
    	MboSetRemote woPrecSet = null;
    	// Walks up from WOHAZARD and then WOSAFETYLINK, each step only when the current owner has
    	// that type, to reach the work order whose WOPRECAUTION set holds the matching precaution.
    	if (owner != null && owner.isBasedOn("WORKORDER"))
    		woPrecSet = owner.getMboSet("WOPRECAUTION");
    	else
    	{
    		if (owner != null && owner.isBasedOn("WOHAZARD"))
    			owner = owner.getOwner();
    		if (owner != null && owner.isBasedOn("WOSAFETYLINK"))
    			owner = owner.getOwner();
    		if (owner != null && owner.isBasedOn("WORKORDER"))
    			woPrecSet = owner.getMboSet("WOPRECAUTION");
    		else
    			woPrecSet = getMboSet("WOPRECAUTION");
    	}
    	// The cast needs the climb above to have ended at a WO. With any other owner there is
    	// no precaution count to maintain, so nothing more is done.
    	if (!(owner instanceof WO))
    		return;
    	WO ownerWO = (WO)owner;
    	try {
    		Map<String,Double> precMap = ownerWO.getWoHazardPrecHashMap();
    		// When the work order's map holds 0 for this precautionid after the decrement and the
    		// set allows cascading, each not-yet-deleted WOPRECAUTION row with the same
    		// precautionid and data source is deleted.
    		ownerWO.decrementWoHazardPrecHashMap(getString("precautionid"));
    		// If the number of WoHazardPrec values equals 0 for the precaution, 
    		// delete the WoPrecaution if it should be deleted when the last WoHazardPrec row referencing it goes away.
    		if (precMap.containsKey(getString("precautionid")) &&
    			precMap.get(getString("precautionid")).doubleValue() == 0 &&
    			setToTest.shouldCascadeDeletePrecaution(this))
    		{
    			int i = 0;
    			MboRemote prec = woPrecSet.getMbo(i);
    			while (prec != null)
    			{
    				if (!prec.toBeDeleted() && prec.getString("precautionid").equals(getString("precautionid")) &&
    						prec.getString("wosafetydatasource").equals(getString("wosafetydatasource")))
    					prec.delete(NOACCESSCHECK);
    				i++;
    				prec = woPrecSet.getMbo(i);
    			}
    		}
    	}
    	catch (SQLException e)
    	{
    		// A SQLException here is only printed; the deletion of this row itself already took
    		// place.
    		e.printStackTrace();
    	}
    }
    
    /**
     * Undelete
     */
    public void undelete() throws MXException, RemoteException
    {
    	// Mirrors delete: the precaution entry is incremented and every WOPRECAUTION row with the
    	// same precautionid and data source is undeleted.
    	super.undelete();
    	MboRemote owner = getOwner();
    	MboSetRemote woPrecSet = null;
    	if (owner != null && owner.isBasedOn("WORKORDER"))
    		woPrecSet = owner.getMboSet("WOPRECAUTION");
    	else
    	{
    		if (owner != null && owner.isBasedOn("WOHAZARD"))
    			owner = owner.getOwner();
    		if (owner != null && owner.isBasedOn("WOSAFETYLINK"))
    			owner = owner.getOwner();
    		if (owner != null && owner.isBasedOn("WORKORDER"))
    			woPrecSet = owner.getMboSet("WOPRECAUTION");
    		else
    			woPrecSet = getMboSet("WOPRECAUTION");
    	}
    	if (!(owner instanceof WO))
    		return;
    	WO ownerWO = (WO)owner;
    	ownerWO.incrementWoHazardPrecHashMap(getString("precautionid"));
    	int i = 0;
    	MboRemote prec = woPrecSet.getMbo(i);
    	while (prec != null)
    	{
    		if (prec.getString("precautionid").equals(getString("precautionid")) &&
					prec.getString("wosafetydatasource").equals(getString("wosafetydatasource")))
				prec.undelete();
			i++;
			prec = woPrecSet.getMbo(i);
    	}
    }
    
    /**
     * toBeSaved
     */
    public boolean toBeSaved() throws java.rmi.RemoteException
    {
    	// Reports a save as needed when any copied field differs from the matching WOPRECAUTION
    	// row. Changes meant for the precaution then count as pending even when nothing else on
    	// this row changed. findWoPrecautionToUpdate(false) never adds a precaution here, and any
    	// exception falls back to the framework's answer.
    	boolean modified = false;
    	try
    	{
        	String relName = ((WoHazardPrecSet)getThisMboSet()).getThisRelationName();
        	if (relName != null && relName.equals("WOHAZARDPREC"))
        	{
        		MboRemote prec = findWoPrecautionToUpdate(false);
            	if (prec != null)
            	{
                	for (int xx=0 ; xx<wohpPrecAttrs.length ; xx++)
                	{
                		if (!getString(wohpPrecAttrs[xx]).equals(prec.getString(precAttrs[xx])))
                		{
                			modified = true;
                			break;
                		}
                	}
            	}
        	}
    	}
    	catch (Exception e)
    	{}
    	if (modified)
    		return true;
    	return super.toBeSaved();
    }
    
    /**
     * Don't copy wonum as it's a foreign key to parent.
     * 
     */
    protected boolean skipCopyField(MboValueInfo mvi) throws java.rmi.RemoteException, psdi.util.MXException
    {
        if(mvi.getName().equalsIgnoreCase("WONUM"))
            return true;
        return false;
    }
    
    /**
     * Parallel arrays: entry xx of wohpPrecAttrs on this row pairs with entry xx of precAttrs on a
     * WOPRECAUTION row, so both must keep the same length and order.
     */
    private String[] precAttrs = { "description", "description_longdescription", "PREC01", "PREC02", "PREC03", "PREC04", "PREC05", "PREC06", "PREC07", "PREC08", "PREC09", "PREC10" };
	private String[] wohpPrecAttrs = { "description", "description_longdescription", "PREC01", "PREC02", "PREC03", "PREC04", "PREC05", "PREC06", "PREC07", "PREC08", "PREC09", "PREC10" };
    /**
     * setWoPrecautionInfo
     */
    private void setWoPrecautionInfo() throws MXException, RemoteException
	{
    	// The source precaution is the owner itself when it is a WOPRECAUTION. Otherwise it is the
    	// cached or matching row under the work order, then the first row of this row's own
    	// WOPRECAUTION relation. When none is found, nothing is copied.
    	MboRemote owner = getOwner();
    	MboRemote precMbo = null;
    	if (owner != null && owner.isBasedOn("WOPRECAUTION"))
    		precMbo = owner;
    	else
    	{
    		precMbo = findWoPrecautionToUpdate(false);
    		if (precMbo == null)
    		{
    			MboSetRemote precSet = getMboSet("WOPRECAUTION");
    			if (precSet != null && !precSet.isEmpty())
    				precMbo = precSet.getMbo(0);
    		}
    	}
    	if (precMbo != null)
    		copyAttributesFromPrecaution(precMbo);
	}
    
    /**
     * copyAttributesFromPrecaution
     */
    public void copyAttributesFromPrecaution(MboRemote precMbo) throws MXException, RemoteException
    {
    	for (int xx=0 ; xx<wohpPrecAttrs.length ; xx++)
			setValue(wohpPrecAttrs[xx], precMbo.getString(precAttrs[xx]), 11L);
    }
    
    /**
     * Maintain WoPrecautionObject
     */
    private MboRemote woPrecautionToUpdate = null;
    /**
     * Skipped for rows marked for deletion and for sets not reached through WOHAZARDPREC.
     * Otherwise it finds or adds the work order's precaution, copies the data source, then the
     * description and PREC values, and validates it.
     */
    private void maintainWoPrecaution() throws MXException, RemoteException
    {
    	if (toBeDeleted())
    		return;
    	String relName = ((WoHazardPrecSet)getThisMboSet()).getThisRelationName();
        if(relName != null && relName.equals("WOHAZARDPREC"))
        {
        	MboRemote prec = findWoPrecautionToUpdate(true);
        	if (prec != null)
        	{
        		prec.setValue("wosafetydatasource", getString("wosafetydatasource"), NOACCESSCHECK);
        		setWoPrecautionValues(prec);
        	}
        }
    }
    
    /**
     * findWoPrecautionToUpdate
     */
    private MboRemote findWoPrecautionToUpdate(boolean add) throws MXException, RemoteException
    {
    	// The first precaution found or created is cached and returned on later calls while
    	// precautionid stays the same.
    	if (woPrecautionToUpdate != null &&
    			!woPrecautionToUpdate.getString("precautionid").equals(getString("precautionid")))
    		woPrecautionToUpdate = null;
    	if (woPrecautionToUpdate != null)
    		return woPrecautionToUpdate;
    	MboRemote prec = null;
    	MboRemote owner = getOwner();
    	// Only a row under a safety link or hazard whose own owner is a work order can resolve a
    	// precaution; any other owner returns null without caching.
    	if (owner != null && (owner.isBasedOn("WOSAFETYLINK") || owner.isBasedOn("WOHAZARD")))
    	{
    		owner = owner.getOwner();
    		if (owner != null && owner.isBasedOn("WORKORDER"))
        	{
    			MboSetRemote precSet = owner.getMboSet("WOPRECAUTION");
    			if (!precSet.isEmpty())
    			{
    				int i = 0;
    				MboRemote checkprec = precSet.getMbo(i);
    				while (checkprec != null)
    				{
    					if (checkprec.getString("precautionid").equals(getString("precautionid")))
    					{
    						// Data source decides the match: a WP row takes only a WP-sourced
    						// precaution, and any other source takes only a non-WP one. For
    						// precautionid P with source WO, a WP-sourced P is skipped and the
    						// next non-WP P is used.
    						if (getString("wosafetydatasource").equals("WP"))
    						{
    							if (checkprec.getString("wosafetydatasource").equals("WP"))
    							{
    								prec = checkprec;
    								break;
    							}
    						}
    						else if (!checkprec.getString("wosafetydatasource").equals("WP"))
    						{
    							prec = checkprec;
    							break;
    						}
    					}
    					i++;
    					checkprec = precSet.getMbo(i);
    				}
    				// With add true a missing precaution is created with this row's precautionid
    				// and data source; with add false, as from init and toBeSaved, nothing is
    				// created.
    				if (prec == null && add)
    				{
    					prec = precSet.add();
    					prec.setValue("precautionid", getString("precautionid"), NOACCESSCHECK);
    					prec.setValue("wosafetydatasource", getString("wosafetydatasource"), NOACCESSCHECK);
    				}
    			}
    			else if (add)
    			{
    				prec = precSet.add();
    				prec.setValue("precautionid", getString("precautionid"), NOACCESSCHECK);
					prec.setValue("wosafetydatasource", getString("wosafetydatasource"), NOACCESSCHECK);
    			}
    			if (prec != null)
    				woPrecautionToUpdate = prec;
    			return woPrecautionToUpdate;
        	}
    	}
    	return prec;
    }
    
    /**
     * setWoPrecautionValues
     */
    private void setWoPrecautionValues(MboRemote prec) throws MXException, RemoteException
    {
    	// The precaution is validated right after the copy, so its checks see the values just
    	// written.
    	for (int xx=0 ; xx<wohpPrecAttrs.length ; xx++)
			prec.setValue(precAttrs[xx], getString(wohpPrecAttrs[xx]), NOACCESSCHECK);
    	((Mbo)prec).appValidate();
    }
    
    /**
     * App Validate
     */
    public void appValidate() throws MXException, RemoteException
    {
    	super.appValidate();
    	String relName = ((WoHazardPrecSet)getThisMboSet()).getThisRelationName();
        if (relName != null && !toBeDeleted() && relName.equals("WOHAZARDPREC"))
        {
        	// Only new rows are checked. Another row in the same set that isn't marked deleted and
        	// has equal wonum, hazardid and precautionid raises DupWOHazardPrec.
        	if (toBeAdded())
        	{
        		MboRemote checkMbo = null;
                for (int xx=0 ; (checkMbo = getThisMboSet().getMbo(xx)) != null ; xx++)
                {
                	if (checkMbo != this && !checkMbo.toBeDeleted() &&
                			getString("wonum").equals(checkMbo.getString("wonum")) &&
                			getString("hazardid").equals(checkMbo.getString("hazardid")) &&
                			getString("precautionid").equals(checkMbo.getString("precautionid")))
                			throw new psdi.util.MXApplicationException("workorder", "DupWOHazardPrec");
                }
        	}
        	// Runs after the duplicate check, so a rejected row never adds or changes a
        	// WOPRECAUTION row.
        	maintainWoPrecaution();
        }
    }
}
