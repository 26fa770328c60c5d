/*
 * Takes a task id on an inventory usage line. It reuses the work order task lookup but binds the
 * site to the line's tositeid. validate skips empty values and transfer lines. Otherwise it goes
 * through the child work orders of the line's work order and rejects a task with this id whose
 * woacceptscharges is false.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.app.workorder.FldTaskID;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldInvUseLineTaskID extends FldTaskID
{
	   public FldInvUseLineTaskID(MboValue mbv)
	   throws MXException, RemoteException
	   {
	      super(mbv);
	      String source[] = {"taskid"};
	      String target[] = {"taskid"};
	      setLookupKeyMapInOrder(target, source);
	      
          String inventoryTaskIDCriteria =  getListCriteria();
          if(inventoryTaskIDCriteria != null)
          {
        	  // Asset transfer: Replace the Site in the constraint with "tositeid"          
        	   inventoryTaskIDCriteria = inventoryTaskIDCriteria.replaceAll(":siteid", ":tositeid");
        	   setListCriteria(inventoryTaskIDCriteria);
          }
	   }

      public void validate() throws MXException, RemoteException
      {
         if (getMboValue().isNull())
            return;

         // No check of the taskid for Asset Transfer
         InvUseLine invuseline = (InvUseLine) getMboValue().getMbo();
         	if (invuseline.isTransfer()){
         		return;
         	}
         
         MboRemote workorder = ((InvUseLine) getMboValue().getMbo()).getWO();
         // With no work order on the line, there is nothing to check the task against.
         if (workorder == null)
            return;

         // Children are read by index until getMbo returns null past the last row.
         MboSetRemote woChildren = workorder.getMboSet("CHILDREN");
         int y = 0;
         MboRemote woChild = woChildren.getMbo(y);
         
         String taskID = getMboValue().getString();
         
         while (woChild != null)
         {
            // Only a child that is a task, has this exact task id and does not accept charges is
            // rejected. For example, task 20 with woacceptscharges false fails, with the wonum and
            // 20 in the message; if no child matches, the value is accepted.
            if (woChild.getBoolean("ISTASK") && taskID.equals(woChild.getString("TASKID")) && !woChild.getBoolean("woacceptscharges"))
            {
               Object[] param = {workorder.getString("wonum"), taskID};               
               throw new MXApplicationException("workorder", "TaskAcceptsChargesNo", param);
            } 
            
            y++;
            
            woChild = woChildren.getMbo(y);
         }         
      }
}
