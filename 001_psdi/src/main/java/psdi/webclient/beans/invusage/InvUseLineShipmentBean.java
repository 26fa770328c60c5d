/*
 * Dialog bean that completes a shipment status change for an inventory usage record. It checks
 * that the shipment has a ship date, saves through a long-running operation, and reports success
 * once the operation finishes with no warnings.
 */
package psdi.webclient.beans.invusage;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

public class InvUseLineShipmentBean extends DataBean {

	
	 public int execute() throws MXException, RemoteException {
		 
		try {
		    MboRemote invuse = app.getDataBean().getMbo();
		    if (invuse != null) {
		      MboRemote shipment = invuse.getMboSet("shipment").getMbo();
		      if (shipment != null) {
		    	// A blank ship date stops the save with a required-field error that carries the
		    	// field's title.
		    	if(shipment.getString("shipdate").equals("")){
		    		String attrTitle = app.getDataBean().getMbo().getMboSet("shipment").getMboSetInfo().getAttribute("shipdate").getTitle();
					Object[] params1 = { attrTitle };
					throw new MXApplicationException("system", "null", params1);
		    	}
		      }
		    }

		    // The status bean is saved before this bean, inside the long operation.
		    if (clientSession.runLongOp(this, "execute")){
		      app.getDataBean("status").save();
		      save();
		    }
		    // The success message naming the usage number is added only when the operation has
		    // completed and the set carries no warnings.
		    if (clientSession.hasLongOpCompleted()) {
		      boolean containsWarnings = app.getDataBean().getMbo().getThisMboSet().hasWarnings();
		      if (!containsWarnings) {
		        Object[] params = { app.getDataBean().getMbo().getString("invusenum") };
		        MXApplicationException[] exe = { new MXApplicationException("inventory", "StatusChangeSuccess", params) };
		        clientSession.addMXWarnings(exe);
		      }
		    }
		    return EVENT_HANDLED;
		  } catch (MXApplicationYesNoCancelException mxyesno) {
		    throw mxyesno;
		  } catch (MXException mxe) {
		    throw mxe;
		  }
		
	 }
		
	 
	 /**
	  * The current event is queued again and the main set reset before the dialog closes, so
	  * unsaved edits are thrown away.
	  */
	 public int cancelDialog() throws MXException, RemoteException {
		    WebClientEvent curEvent = clientSession.getCurrentEvent();
		    if ((this.parent != null) && (curEvent != null)) {
		      clientSession.queueEvent(curEvent);
		      app.getDataBean().getMboSet().reset();
		    }

		    return super.cancelDialog();
		  }
	 
 }
