package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.app.workorder.WO;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetListenable;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldShowWPTaskID extends MboValueAdapter
{
   public FldShowWPTaskID(MboValue mbv) throws MXException
	{
		super(mbv);
		setType(1);
   }
   /**
    * Work order used to translate between task ids and wonums; it is set lazily by initValue,
    * getList or validate.
    */
   private WO woForTaskDecoding = null;
   
	public void initValue() throws MXException, RemoteException
	{
		MboValue thisValue = getMboValue();
		MboRemote thisWorkPlanMbo = thisValue.getMbo();

		// get the work order that owns this workplan entry
		MboRemote woOwner = thisWorkPlanMbo.getOwner();
		// When the owner is not a WO, the value stays unset and no work order is cached.
		if (woOwner == null || !(woOwner instanceof WO)) return;

	    // get the wonum in the workplan that hopefully matches a work order number
		String thisTaskWonum = thisWorkPlanMbo.getString("wonum");
		// Task ids are resolved against the parent of the owning work order.
		woForTaskDecoding = ((WO)woOwner).getParentMbo();
		String thisTaskValue = woForTaskDecoding.getTaskForWonum(thisTaskWonum);
		thisValue.setValue(thisTaskValue, 11L);
	}

	public boolean hasList()
	{
		return true;
	}

	public MboSetRemote getList() throws MXException, RemoteException
	{
		// need to deduce the wonum for this entry and find the parent
		// work order
		if (woForTaskDecoding == null) 
		{
			String thisTaskWonum = getMboValue().getMbo().getString("wonum");
			MboRemote woOwner = getMboValue().getMbo().getOwner();
			woForTaskDecoding = ((WO)woOwner).getParentMbo();
			// update this value
			String thisTaskValue = woForTaskDecoding.getTaskForWonum(thisTaskWonum);
			getMboValue().setValue(thisTaskValue, 11L);
		}
		
		MboSetRemote picklist = new TaskIDPickList(woForTaskDecoding);
		picklist.reset();
		
		return picklist;
	}

	public void validate() throws MXException, RemoteException
	{
		// first make sure this is a valid task
		MboValue thisValue = getMboValue();
		// Here the owner itself is cached, provided it is based on WORKORDER.
		if (woForTaskDecoding == null && thisValue.getMbo().getOwner().isBasedOn("WORKORDER"))
			woForTaskDecoding = (WO)thisValue.getMbo().getOwner();
		
		// see if we can find the selected task
		MboRemote woForThis = woForTaskDecoding.getWOforTask(thisValue.getString());
		// An id that matches no task is rejected with NotValidTaskID, passing the column title and
		// the entered value.
		if (woForThis == null) {
			Object[] params = { thisValue.getColumnTitle(), thisValue.getCurrentValue().toString() };
			throw new MXApplicationException("workorder", "NotValidTaskID", params);
		}
		// now make sure we are allowed to edit this
		try {
			((WO)woForThis).canEditRelatedSet(thisValue.getMbo().getName());
		}
		catch (MXException mxe) {
			Object[] params = { thisValue.getColumnTitle(), thisValue.getCurrentValue().toString() };
			throw new MXApplicationException("workorder", "NotAllowedTaskID", params, mxe);
		}
   }

	public void action() throws MXException, RemoteException
	{
		MboValue thisValue = getMboValue();
		MboRemote thisWorkPlanMbo = thisValue.getMbo();
		// find the work order for the selected task
		MboRemote newWO = woForTaskDecoding.getWOforTask(thisValue.getString());
		// Picking a task moves this work plan row to that task's wonum. This relies on validate
		// having already resolved the same task.
		getMboValue("wonum").setValue(newWO.getString("wonum"), 2L);
		// force the collection to tell WorkPlan that this has been modified
		((MboSetListenable) thisWorkPlanMbo.getThisMboSet()).reportModifiedMbo(thisWorkPlanMbo);
	}

	public void setValueFromLookup(MboRemote sourceMbo) throws MXException, RemoteException
	{
		// The lookup supplies the TASKID as an integer.
		getMboValue().setValue(sourceMbo.getInt("TASKID"));
   	}

}
