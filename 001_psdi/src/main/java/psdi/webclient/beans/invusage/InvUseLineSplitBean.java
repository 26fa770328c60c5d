/*
 * Dialog bean for splitting inventory usage lines by quantity. AUTOSPLITQTY fills in the split
 * lines automatically. VALIDATEQTY checks them, writes the split records and then either prepares
 * a shipment or saves the status change. Cancelling throws away the main record's edits.
 */
package psdi.webclient.beans.invusage;

import java.rmi.RemoteException;

import psdi.app.inventory.InvUseRemote;
import psdi.app.inventory.virtual.SplitUseLineSet;
import psdi.app.inventory.virtual.SplitUseLineSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.Translate;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

public class InvUseLineSplitBean  extends DataBean
{

/**
 * Auto-splits through the usage record's SPLITUSELINE set. The tables are refreshed even when no
 * usage record exists.
 */
public int AUTOSPLITQTY() throws MXException, RemoteException {
	
	InvUseAppBean invApp = (InvUseAppBean)app.getDataBean();
	InvUseRemote invUse = (InvUseRemote)invApp.getMboSet().getMbo(0);
	
	if(invUse != null){
	SplitUseLineSetRemote splitUseLineSet = (SplitUseLineSetRemote)invUse.getMboSet("SPLITUSELINE");
	splitUseLineSet.autoSplitRecordSet();
	
	}
	app.getDataBean("splitteduselinesRot").refreshTable();
	app.getDataBean("splitteduselinesRotCost").refreshTable();
	app.getDataBean("splitteduselines").refreshTable();
	app.getDataBean().refreshTable();

	return EVENT_HANDLED;
}
/**
 * Validation runs before split records are added, and an empty split set adds no records.
 */
public int VALIDATEQTY() throws MXException, RemoteException {
		
		 try {
			 InvUseAppBean invApp = (InvUseAppBean)app.getDataBean();
			 InvUseRemote invUse = (InvUseRemote)invApp.getMboSet().getMbo(0);
				if(invUse != null){
					SplitUseLineSet splitUseLineSet =	(SplitUseLineSet) invUse.getMboSet("SPLITUSELINE");
					splitUseLineSet.validateSplitLines();
					if(!splitUseLineSet.isEmpty())
						splitUseLineSet.addInvUseLineSplitRecords();
					// When a pending status change exists, its status is translated to the
					// internal value so that a synonym of SHIPPED also takes the shipment path.
					MboRemote invUseChangeStatus = invUse.getMboSet("INVUSECHANGESTATUS").getMbo(0);
					if (invUseChangeStatus != null) 
					{
						String newStatus = invUse.getMboSet("INVUSECHANGESTATUS").getMbo(0).getString("status");
						Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
						String maxNewStatus = translate.toInternalString("INVUSESTATUS", newStatus);
						if(maxNewStatus.equalsIgnoreCase("SHIPPED")) 
						{
							// The split dialog is closed first. Then shipment lines are set and
							// CREATESHIPMENT is queued to run after this event.
							clientSession.handleEvent(new WebClientEvent("dialogclose","SPLITUSAGEQTY",null,clientSession));
							
							invUse.setShipmentLines();
							clientSession.queueEvent(new WebClientEvent("CREATESHIPMENT", app.getId(), null, clientSession));
						}
						else 
							saveData();
					} 
					else{
						// With no pending status change, the dialog only closes and the main table
						// redraws.
						clientSession.handleEvent(new WebClientEvent("dialogclose","SPLITUSAGEQTY",null,clientSession));
						app.getDataBean().refreshTable();
					}
				}
				
			
		}catch (RemoteException e) {
			 handleRemoteException(e);
		 }
		 catch (MXException mxe) 
		 {
			 throw mxe;
		 }
		 return EVENT_HANDLED;
	 }
	 
	 /**
	  * Saves the status bean and then this bean in a long operation. A success message naming the
	  * usage number is added once it completes with no warnings.
	  */
	 public void saveData() throws MXException, RemoteException 
	  {
			if (clientSession.runLongOp(this, "saveData"))
			{
				app.getDataBean("status").save();
				save();
			}
			if (clientSession.hasLongOpCompleted())
			{
			   boolean containsWarnings = parent.getMbo().getThisMboSet().hasWarnings();
			   if (!containsWarnings) 
				{
					Object[] params =
					{ getString("invusenum") };
					MXApplicationException exe[] =
					{ new MXApplicationException("inventory", "StatusChangeSuccess", params) };
					clientSession.addMXWarnings(exe);
			   }
			}
	  }
	 
	  /**
	   * The current event is queued again and the main set reset before the dialog closes.
	   */
	  public int cancelDialog() throws MXException, RemoteException
	  {
	    WebClientEvent curEvent = clientSession.getCurrentEvent();
	    if (parent != null && curEvent != null)
	    {
	      clientSession.queueEvent(curEvent);
	      app.getDataBean().getMboSet().reset();
	    }
	    return super.cancelDialog();
	  }
	

}
