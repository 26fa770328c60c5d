package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.app.inventory.InventoryRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class JobItem extends psdi.mbo.Mbo implements JobItemRemote
{
	public JobItem(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	public void init() throws MXException
	{
		super.init();
		try{
			// These four fields always start read only; vendor is reopened only for existing
			// direct-request lines with an org.
			String[] alwaysReadOnly = {"unitcost","linecost","conditioncode","vendor"};
			setFieldFlag(alwaysReadOnly, READONLY, true);
			if ( !toBeAdded() && 
				 getBoolean("directreq") && 
				 !isNull("orgid")
			){
				setFieldFlag("vendor", READONLY, false);
			}
		}
		catch(Exception ex){
			MXLogger	myLogger = MXLoggerFactory.getLogger("maximo.application.JOBPLAN");
			myLogger.info(ex.getMessage());
		}
	}
	
	private boolean orgIdInitDone = false;		// Flags used to initialize Organization ID and storeroom site fields
	private boolean siteIdInitDone = false;		// by initFieldFlagsOnMbo(), which is called for the each field as the 
	private boolean bothOrgIdAndSiteIdInitDone = false;     // field is navigated.
	
	public void initFieldFlagsOnMbo(String fieldName) throws MXException{

		if ( fieldName.equalsIgnoreCase ("ORGID") || fieldName.equalsIgnoreCase ("SITEID")){
			
			if ( fieldName.equalsIgnoreCase ("ORGID")) orgIdInitDone = true;
			if ( fieldName.equalsIgnoreCase ("SITEID")) siteIdInitDone = true;

			MboRemote jpOwner = null;
			try
			{
				jpOwner = getJpOwner();
				// make these fields read only either the jp owner is null or orgid or siteid is not null on it
				if (jpOwner == null || !(jpOwner.isNull(fieldName)))
				{
					setFieldFlag(fieldName,READONLY,true);
				}
			}
			catch(psdi.util.MXApplicationException mxe)
			{
				// if can't get the jp owner
				// make it read only
				setFieldFlag(fieldName,READONLY,true);
				
			}
			catch(java.rmi.RemoteException re)
			{
				
			}
			// Org ID and storeroom site have to be always consistent at the system level.
			// If job tasks have been defined they have Org and site info on them that must 
			// 	be kept in sync with the job plan org and site.  If the matching job task
			// 	has an org id, the org id must be read only.
			// 	Similarly for storeroom site.
			bothOrgIdAndSiteIdInitDone = orgIdInitDone&&siteIdInitDone;
			MboSetRemote jpTaskSet = null;
			try { 
				// The job task check runs only after both org and site have been initialized, and
				// only if at least one of them is still editable.
				boolean needToCheckIfOrgSiteConstrainedByJPTasks = bothOrgIdAndSiteIdInitDone && 
					( ! getMboValue("orgid").isReadOnly() || ! getMboValue("siteid").isReadOnly());
				if 	( needToCheckIfOrgSiteConstrainedByJPTasks && ! isNull("jptask") ){		
						int index = 0;
						jpTaskSet = jpOwner.getMboSet("JOBTASK");
						MboRemote jpTask = jpTaskSet.getMbo(index);
						while(jpTask != null) 
						{
							// Only the first task with the same jptask number that is not marked
							// for deletion decides the flags; the loop stops there.
							if( ! jpTask.toBeDeleted() && jpTask.getInt("jpTask") == getInt("jpTask"))
							{
								if( ! jpTask.isNull("orgid"))
								{
									setFieldFlag("orgid",READONLY,true);
								}
								if(! jpTask.isNull("siteid"))
								{
									setFieldFlag("siteid",READONLY,true);
								}
								break;
							}
							index ++ ;
							jpTask = jpTaskSet.getMbo(index);
						}
				}
				
			} catch(MXApplicationException e){
				setFieldFlag("orgid",READONLY,true);
				setFieldFlag("siteid",READONLY,true);
			}catch(RemoteException re) {				
				setFieldFlag("orgid",READONLY,true);
				setFieldFlag("siteid",READONLY,true);
			}
		}
	}
	
	public void add() throws MXException, RemoteException
	{
		JobPlanRemote jpOwner = (JobPlanRemote) getJpOwner();
		if(jpOwner!=null)
		{
			// Flag 11L is used for the key fields copied from the owning plan; org and site use
			// 2L, like other derived values in this class.
			setValue("pluscjprevnum", jpOwner.getString("pluscrevnum"),11L);
		}
		if(jpOwner != null) 
		{
			setValue("jpnum", jpOwner.getString("jpnum"),11L);
			if (!jpOwner.isNull("jobplanid"))
				setValue("jobplanid", jpOwner.getLong("jobplanid"),11L);
			if ( ! jpOwner.isNull("orgid"))
				setValue("orgid", jpOwner.getString("orgid"),NOACCESSCHECK);
			if ( ! jpOwner.isNull("siteid"))
				setValue("siteid", jpOwner.getString("siteid"),NOACCESSCHECK);
			// The owner is told a component was added only when an owner exists.
			jpOwner.componentAdded();
		}
	}

	public void propagateKeyValue(String keyName, String keyValue) throws MXException, RemoteException
	{
		if(keyName.equalsIgnoreCase("jpnum")) 
			setValue("jpnum", keyValue, NOACCESSCHECK);
	}

	// get the parent Mbo object. If the parent doesn't exist and this item is to be saved, throw an exception
    MboRemote getJpOwner() throws MXException, RemoteException
	{
		JobItemSet jSet = (JobItemSet)getThisMboSet();
		MboRemote mbo = jSet.jpOwner;
		// A line with no owning plan may be read, but saving it is refused.
		if (this.toBeSaved() && mbo == null){
			throw new MXApplicationException("jobplan", "needjptomodify");
		}

		return mbo;
	}

	public void setLineCost() throws MXException, RemoteException
	{
		double quantity = getDouble("itemqty");
		double unitCost = getDouble("unitcost");
		// Example: itemqty 3 at unitcost 12.50 gives linecost 37.50.
		setValue("linecost", unitCost * quantity, NOACCESSCHECK);
	}


	public void setUnitCost()
		throws MXException, RemoteException
	{
		if(!isNull("location") && !isNull("itemnum"))
		{
			// Only the first inventory record is used; with none, the unit cost becomes 0.
			InventoryRemote invMbo = (InventoryRemote)getMboSet("INVENTORY").getMbo(0);
			double issueCost = 0.0D;
			if(invMbo != null)
				issueCost = invMbo.getDefaultIssueCost(getString("conditioncode"));
			setValue("unitcost", issueCost, NOACCESSCHECK);
			return;
		} else
		{
			setValue("unitcost", 0, NOACCESSCHECK);
			return;
		}
	}


	public void setVendor()
		throws MXException, RemoteException
	{
		if(!isNull("itemnum") && !isNull("orgid"))
		{
			MboSetRemote vendorSet = getMboSet("DEFAULTVENDOR");
			if(!vendorSet.isEmpty())
			{
				MboRemote vendorMbo = vendorSet.getMbo(0);
				if(vendorMbo != null)
					setValue("vendor", vendorMbo.getString("vendor"), NOACCESSCHECK);
			} else
			{
				// No default vendor clears the vendor; with no item or org the vendor is left as
				// it is.
				setValueNull("vendor", NOACCESSCHECK);
			}
			return;
		} else
		{
			return;
		}
	}

	public void setUnitCostFromInvvendor() throws MXException, RemoteException
	{
		if(!isNull("itemnum") && !isNull("orgid") && !isNull("vendor"))
		{
			/* Methodology for acquiring a cost: 
			1) If this MBO has no item, org or vendor, then set Unitcost to 0. See else
			2) Otherwise search invvendor for this MBO's itemnum, itemsetid, orgid and vendor and look for
				the default vendor record and use its last cost.
			3) If 2) does not return a record, pick the most recent last cost of the matching invvendor records,
				or 0 if there are none. */
			MboRemote defVendorMbo = getMboSet("$defaultvendor", "invvendor", new SqlFormat(this, "itemnum=:itemnum and itemsetid=:itemsetid and isdefault=:yes and orgid=:orgid and vendor=:vendor").format()).getMbo(0);
			if(defVendorMbo != null)
			{
				//Then go get  cost
				setValue("unitcost", defVendorMbo.getDouble("lastcost"), NOACCESSCHECK);
			} else {   //Pick the cost with the latest lastdate
				MboSetRemote allVendorsSet = getMboSet("$allvendors", "invvendor", "itemnum=:itemnum and itemsetid=:itemsetid and orgid=:orgid and vendor=:vendor and lastcost is not null and lastdate is not null ");
				// Rows lacking a cost or date are excluded in the query, so the first row after
				// sorting is the latest dated cost.
				allVendorsSet.setOrderBy("lastdate desc");
				if(!allVendorsSet.isEmpty())
				{
					MboRemote latestVendor = allVendorsSet.getMbo(0);
					if(latestVendor != null)
						setValue("unitcost", latestVendor.getDouble("lastcost"), NOACCESSCHECK);
				} else {   //There is no vendor cost for this item.
					setValue("unitcost", 0, NOACCESSCHECK);
				}
			}
			return;
		} else { //If no vendor selected for this MBO then set unit cost to 0.
			  setValue("unitcost", 0, NOACCESSCHECK);
		}
    }

    public String[] getValidateOrder(){
    	
    	// Fields are validated in this order so location and item are set before quantity and cost
    	// that depend on them.
    	String[] validateOrder = {"itemnum","location","direcreq","itemqty","unitcost"};
        return validateOrder;   
    }
    
	//Override of Mbo method
	protected boolean skipCopyField(MboValueInfo mvi) throws RemoteException, MXException
	{
		// Keys tying the line to its plan are not copied, so a copy takes them from its new owner
		// in add().
		if (mvi.getName().equalsIgnoreCase("jpnum"))
		{
			return true;
		}
		else if (mvi.getName().equalsIgnoreCase("jobplanid"))
		{
			return true;
		}
		else if (mvi.getName().equalsIgnoreCase("pluscjprevnum"))
		{
			return true;
		}
	    else
	    {
		    return false;
	    }
	}



	public void undelete() throws RemoteException, MXException
	{	
		super.undelete();
		if(!isNull("jptask"))
		{
			MboRemote jpOwner = getJpOwner();
			JobTaskSetRemote jpTaskSet = (JobTaskSetRemote)jpOwner.getMboSet("JOBTASK");
			// The association to a job task has to be valid
			if(!jpTaskSet.isValidTaskComponentKey(this))
			{
				// A restored line whose task is no longer valid loses its task link rather than
				// blocking the undelete.
				setValueNull("jptask", 11L);
			}
		}
	}


	/**
	 * Checks if an inventory item is valid for a job task
	 * @exception MXException
	 * @exception RemoteException
	 */
    public void appValidate() throws MXException, RemoteException
    {
		super.appValidate();
		// A storeroom needs its site, and a storeroom site or vendor needs an org.
		if(!isNull("location") && isNull("storelocsite"))
			throw new MXApplicationException("jobplan", "needstorelocsite");		
		if((!isNull("storelocsite") && isNull("orgid")) || (!isNull("vendor") && isNull("orgid")))
			throw new MXApplicationException("jobplan","needorgid");						
		// The task key is checked only on new lines; existing lines are rechecked in undelete().
		if(toBeAdded() && !isNull("jptask"))
		{
			JobTaskSetRemote taskSet = (JobTaskSetRemote)getJpOwner().getMboSet("JOBTASK");
			if(taskSet == null)
				return;
			// Inventory item should be valid
			if(!taskSet.isValidTaskComponentKey(this))
			{
				Object objParams[] = new Object[3];
				objParams[0] = getString("jptask");
				objParams[1] = getString("orgid");
				objParams[2] = getString("siteid");
				// The message is chosen by object name, falling back to a generic one for other
				// line types.
				if(getName().equalsIgnoreCase("JOBMATERIAL"))
					throw new MXApplicationException("jobplan", "materialnotvalidjptask", objParams);
				if(getName().equalsIgnoreCase("JOBSERVICE"))
					throw new MXApplicationException("jobplan", "servicenotvalidjptask", objParams);
				if(getName().equalsIgnoreCase("JOBTOOL"))
					throw new MXApplicationException("jobplan", "toolnotvalidjptask", objParams);
				throw new MXApplicationException("jobplan", "notvalidjptask", objParams);
			}
		}
    }


    public void setToolRate() throws MXException, RemoteException
    {
        // Only tool lines take a rate, and only when the item org record has one.
        if ( getName().equalsIgnoreCase("JOBTOOL") ) {
            if(!isNull("itemnum") && !isNull("itemsetid"))
            {
                MboSetRemote itemorgSet = getMboSet("ITEMORGINFO");
                MboRemote toolMbo = itemorgSet.getMbo(0);
                if ( toolMbo != null && !toolMbo.isNull("ToolRate") )
                    setValue("rate", toolMbo.getDouble("ToolRate"),NOACCESSCHECK);
            }
        }
    }

	public void validateStoreLocSite() throws MXException, RemoteException
	{
		MboSetRemote siteSet = null;
		if (isNull("storelocsite")){
			return;
		}
		SqlFormat sqf = null;
		// The site must be active and match the org when one is set, and must stock the item when
		// one is set.
		if (!isNull("orgid")){
			if (!isNull("itemnum")){
				sqf = new SqlFormat(getUserInfo(),"orgid=:1 and active = :yes and siteid in (select siteid from inventory where itemnum=:3 and itemsetid=:4 and siteid=:2)");
				sqf.setObject(1,"SITE","orgid",getString("orgid"));
				sqf.setObject(2,"SITE","siteid",getString("storelocsite"));
				sqf.setObject(3,"INVENTORY","itemnum",getString("itemnum"));
                sqf.setObject(4,"INVENTORY","itemsetid",getString("itemsetid"));
			}else{
				sqf = new SqlFormat(getUserInfo(),"orgid=:1 and siteid=:2 and active = :yes");
				sqf.setObject(1,"SITE","orgid",getString("orgid"));
				sqf.setObject(2,"SITE","siteid",getString("storelocsite"));
			}
		}else if (!isNull("itemnum")){
			sqf = new SqlFormat(getUserInfo(),"active = :yes and siteid in (select siteid from inventory where itemnum=:2 and itemsetid=:3 and siteid=:1)");
			sqf.setObject(1,"SITE","siteid",getString("storelocsite"));
			sqf.setObject(2,"INVENTORY","itemnum",getString("itemnum"));
            sqf.setObject(3,"INVENTORY","itemsetid",getString("itemsetid"));
		}else{
			sqf = new SqlFormat(getUserInfo(),"siteid=:1 and active = :yes");
			sqf.setObject(1,"SITE","siteid",getString("storelocsite"));
		}
		siteSet = getMboSet("$ToolSite", "SITE", sqf.format());
		if (siteSet.isEmpty()) 
			throw new MXApplicationException("jobplan", "notavalidstorelocsite");
	}
	
	public String getOrgForGL(String checkInv) throws MXException, RemoteException
		{
			if (!isNull("orgid"))
			  {	
				 return getString("orgid");
			  }
			else
			  return "";
		}
}
