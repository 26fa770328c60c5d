/*
 * Shows the work order a reservation belongs to. It is looked up in WORKORDER by site and wogroup,
 * and the lookup fills siteid, displaywonum, displaytaskid, wonum and wodescription. The list
 * leaves out history records and work orders in WAPPR or COMP status. initValue shows a task as
 * its parent's number plus its task id, and any other work order as its own number. init locks the
 * field on existing reservations. action locks the work-order, asset and operating-location fields
 * when tostoreloc is set, and otherwise copies the matched work order's wonum.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.app.workorder.WORemote;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * To determine if the WONUM is actually a task in a work order
 */
public class FldInvReserveDisplayWonum extends MAXTableDomain {

    public FldInvReserveDisplayWonum(MboValue mbv) throws MXException {


        super(mbv);
        String thisAttr = getMboValue().getAttributeName();
        // The bind is this field's own attribute, so whatever is typed here is matched against
        // wogroup within the reservation's site.
        setRelationship("WORKORDER","siteid=:siteid and wogroup = :" + thisAttr);
        String[] target = {"siteid", "displaywonum", "displaytaskid", "wonum", "wodescription"};
        String[] source = {"siteid", "wogroup", "taskid", "wonum", "description"};
        // Pairs go by position: each target gets its same-index source, for example displaytaskid
        // from taskid and wodescription from description.
        setLookupKeyMapInOrder(target, source);
        
        String wapprCompSyns = getTranslator().toExternalList("WOSTATUS", new String[]{"WAPPR", "COMP"}, getMboValue().getMbo());
        // The external synonyms of WAPPR and COMP are built for this record, and only rows with
        // historyflag false remain.
        setListCriteria(" historyflag = :no and status not in (" + wapprCompSyns+")");
    }

    public void initValue() throws MXException, RemoteException {
        boolean displayAsTask;
        MboValue thisValue = getMboValue();
        MboRemote thisWP = thisValue.getMbo();
        MboRemote thisWO = thisWP.getOwner();

        // When the reservation's owner is a work order, the task display is used only if that work
        // order itself has an owner and its ISTASK flag is set.
        if(thisWO != null && thisWO instanceof WORemote)
            displayAsTask = thisWO.getOwner()==null ? false : thisWO.getBoolean("ISTASK");
        else
        {
            SqlFormat sqf = new SqlFormat(thisWP, "wonum = :wonum and siteid=:siteid");

            // Otherwise the work order is fetched by the reservation's wonum and siteid through a
            // shared set; if none is found, the reservation's own number is shown.
            thisWO = ((MboSet) thisWP.getThisMboSet()).getSharedMboSet("WORKORDER", sqf.format()).getMbo(0);
            if(thisWO == null)
                displayAsTask = false;
            else
                displayAsTask = thisWO.getBoolean("ISTASK");
        }

        if(displayAsTask)
        {
            // For example, task 20 under parent 1000 shows 1000 here and 20 as the task id.
            thisValue.setValue(thisWO.getString("PARENT"), 11L);
            thisWP.setValue("DISPLAYTASKID", thisWO.getString("TASKID"), 11L);
            thisWP.setValue("WODESCRIPTION", thisWO.getString("DESCRIPTION"), 11L);
        } else
        {
            thisValue.setValue(thisWP.getString("WONUM"), 11L);
            thisWP.setValueNull("DISPLAYTASKID", 11L);
            // The description is copied only when a work order was found and has one; otherwise
            // wodescription is left as it was.
            if(thisWO != null && !thisWO.isNull("DESCRIPTION"))
                thisWP.setValue("WODESCRIPTION", thisWO.getString("DESCRIPTION"), 11L);
        }
    }

    public void setValueFromLookup(MboRemote mbo) throws MXException,RemoteException
    {
        // Copy the lookup values without access checks
        setValueFromLookup(mbo, 2L);
    }
    
    public void init() throws MXException,RemoteException 
    {
    	// Only a new record may change its work order
    	if(!getMboValue().getMbo().toBeAdded()) {
    		getMboValue().setReadOnly(true);
    	}
    }


    public void action() throws MXException,RemoteException
    {
        super.action();
        String[] fieldReadOnly = {"displaywonum","wonum","assetnum","oplocation"};
        // A reservation with a destination storeroom gets these four fields locked and keeps its
        // current wonum.
        if(!getMboValue().getMbo().isNull("tostoreloc"))
        {  
            getMboValue().getMbo().setFieldFlag(fieldReadOnly, READONLY, true);
        }
        else {
        	
        	// The first row of the wogroup relationship is the chosen work order, and its wonum is
        	// copied into the reservation.
        	MboRemote wo = getMboSet().getMbo(0);        	
        	if(wo != null) {
        		getMboValue().getMbo().setValue("wonum", wo.getString("wonum"),NOACCESSCHECK);
        	}       	
        		
        	
        }
    }
}
