package psdi.app.measurement;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * PM number that must be an active PM of the record's asset, or else its location, and that copies
 * the PM priority.
 */
public class FldPMNum extends psdi.app.pm.FldPMNum
{
    public String attrOther = null;
    public String priorityAttr = null;
    public String prioritySQL = null;

    /**
     * Constructor 
     * @param mbv
     * @throws MXException
     * @throws RemoteException 
     */
    public FldPMNum(MboValue mbv) throws MXException, RemoteException
    {
        super(mbv);
        // Set here as well so a list opened before any validation already has the asset or
        // location filter.
        setTheCriteria();
    }

    /**
     * Sets various internal variables 
     * @throws MXException
     * @throws RemoteException 
     */
    public void initValue() throws MXException, RemoteException 
    {
        attrOther = "JPNUM";
        priorityAttr = "PRIORITY";
        prioritySQL = "pmnum = :pmnum and siteid = :siteid";    
    }
    
    /**
     * Ensure an entered PM number is an active PM for the Measure Point's asset or location.
     */
    public void validate() throws MXException, RemoteException
    {
        if (getMboValue().isNull())
            return;
        
        /*
         * The PM List criteria differs when the user lands on this field and
         * when the user wants a list. This method sets the criteria so that it
         * is consistent
         */
        setTheCriteria();       
        
        // Without either there is nothing to check the PM against.
        if(getMboValue("assetnum").isNull() && getMboValue("location").isNull()) {
        	throw new MXApplicationException("measurement", "AssetOrLocRequired");
        }        
        
        MboSetRemote pmSet = getMboSet();
        // An empty set means the entered PM does not match the filtered active PMs.
        if(pmSet.isEmpty()) {
        	// throws an exception for invalid PM for Asset or Location
        	String pmNum = getMboValue().getString();
        	String assetOrLoc = "";
        	String err = "";
        	
        	// The message names the asset when both are set, matching the filter, which also
        	// prefers the asset.
        	if(!getMboValue("assetnum").isNull()) {
        		assetOrLoc = getMboValue("assetnum").getString();
                err = "BadPMforMeasurePoint";
        	}
        	else if(!getMboValue("location").isNull()) {
        		assetOrLoc = getMboValue("location").getString();
                err = "BadLocPMforMeasurePoint";
        	} 
        	Object[] params = {pmNum,assetOrLoc};
        	throw new MXApplicationException("measurement", err, params);                    
        }  
    }

    /**
     * Copies the PM priority and clears the job plan field
     */
    public void action() throws MXException, RemoteException
    {
        if (getMboValue().isNull())
            {
                // Priority is cleared only when the paired job plan is empty too.
                if (getMboValue(attrOther).isNull() && priorityAttr != null)                
                    getMboValue(priorityAttr).setValueNull(11);
                return;
            }
        else if(!getMboValue().isNull())
            {
                SqlFormat pm = new SqlFormat(getMboValue().getMbo(), prioritySQL);
                MboSetRemote pmSet = getMboValue().getMbo().getMboSet("$PMForPriorityInfo", "PM", pm.format());
                pmSet.reset();
                // Assumes the PM was found, which validate() checks; if none matches, pmr is null
                // and reading its priority fails.
                MboRemote pmr = pmSet.getMbo(0);
                if (priorityAttr != null)
                    {
                        if (!pmr.isNull("priority"))
                        getMboValue(priorityAttr).setValue(pmr.getDouble("priority"), 2);
                        else
                            getMboValue(priorityAttr).setValueNull(2);
                    }
                // PM and job plan are exclusive, so choosing a PM clears the job plan.
                getMboValue(attrOther).setValueNull(2);
            }
    }
   
    /**
     * Populates the where clause with appropriate asset/loc PM criteria
     * @throws MXException
     * @throws RemoteException
     */
    public void setTheCriteria() throws MXException, RemoteException
    {
       String assetLocWhere = null;
       // Asset wins over location when both are filled.
       if (!getMboValue("assetnum").isNull())                
       {
           assetLocWhere = "assetnum = :assetnum and siteid = :siteid";
       }
       else if (!getMboValue("location").isNull())                
       {
           assetLocWhere = "location = :location and siteid = :siteid";
       }
       String activePMStatus = "status in (" + this.getTranslator().toExternalList("PMSTATUS", "ACTIVE") + " )";
       if (assetLocWhere != null)
           assetLocWhere = assetLocWhere + " and " + activePMStatus;
       else 
           assetLocWhere = activePMStatus;            
       if (assetLocWhere != null)               
           setListCriteria(assetLocWhere);
    }

    /**
     * Returns list of active PMs 
     */
    public MboSetRemote getList() throws MXException, RemoteException
    {
        // Rebuilt so the list reflects the record's current asset or location.
        setTheCriteria();       
        return super.getList();
    }
    
}
