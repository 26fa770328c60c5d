/*
 * Dialog bean for consignment inventory. On initialization it sets editability flags on the first
 * inventory record and redraws the INVCONS table if that bean exists, and cancelling resets the
 * record set whenever it holds records.
 */
package psdi.webclient.beans.inventory;

import java.rmi.RemoteException;

import psdi.app.inventory.InventoryRemote;
import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class InvConsignmentBean extends DataBean
{

	public void initialize() throws psdi.util.MXException, java.rmi.RemoteException
	{
	   super.initialize();
	
	   // Only the first record gets its flags set. An empty set gives null, so that step is
	   // skipped.
	   MboRemote inv = getMboSetRemote().getMbo(0);
	   if(inv != null)
		  ((InventoryRemote)inv).setEditabilityFlags();
	   
	   //Refresh the consignment table
	   if (app != null && app.getDataBean("INVCONS") != null) {
		      app.getDataBean("INVCONS").refreshTable();
		}
    
	}
	
	 public int cancelDialog() throws psdi.util.MXException, java.rmi.RemoteException
	{
	   if(!getMboSetRemote().isEmpty())
		   getMboSetRemote().reset();
	   return EVENT_HANDLED;
	}
		
}
