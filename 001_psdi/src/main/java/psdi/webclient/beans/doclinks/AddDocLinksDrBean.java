/*
 * Variant of the attachment dialog whose execute calls RegisterDocBean.execute directly for each
 * queued upload file. Its save persists a parent-side set instead of this bean's set. save uses
 * the parent as its target unless the parent is the app bean or an MRActionsBean, in which case
 * the app bean is used. After saving, it puts the parent back on the row it held before.
 */
package psdi.webclient.beans.doclinks;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.beans.desktopreq.MRActionsBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.UploadFile;

public class AddDocLinksDrBean extends AddDocLinksBean {

	 
	 public int execute() throws MXException, RemoteException 
	 {
	 	int retVal =0;
         ArrayList uploadFiles = (ArrayList)app.get("doclinkfiles");
         if(uploadFiles != null) 
		 {
         	Iterator listIt = uploadFiles.iterator();
			String myDocType = null;
			// The first file's doctype is captured and applied to each later file's record.
			while(listIt.hasNext()) {
				MboRemote myMbo = getMbo();
				if(myDocType == null) {
					myDocType = myMbo.getString("doctype");
				} else {
					myMbo.setValue("doctype", myDocType);
				}
				UploadFile df = (UploadFile)listIt.next();
				app.put("doclinkfile", df);				
				int tempVal =super.passSuperExecute();
				// Keeps the highest return code over all files; for example, 1, 3 and 2 give 3.
				if (tempVal > retVal){
					retVal = tempVal;
				}
				validate();
				
				try
        		{
            		save();
        		}
        		catch(MXException e)
        		{
            		clientSession.showMessageBox(clientSession.getCurrentEvent(), e);
            		// A failed save shows the error, resets the attachments set and returns,
            		// leaving "doclinkfiles" in the app.
            		getMboSetRemote().reset();
            		return EVENT_HANDLED;
        		}
								
			}
		} 
	 	else 
		{
			int tempVal =super.passSuperExecute();
			if (tempVal > 0){
				retVal = tempVal;
			}
			validate();
			try
        	{
            	save();
        	}
        	catch(MXException e)
        	{
            	clientSession.showMessageBox(clientSession.getCurrentEvent(), e);
            	getMboSetRemote().reset();
            	return EVENT_HANDLED;
	       }
		}

		if(parent != null)
			parent.fireStructureChangedEvent();
		app.remove("doclinkfiles");		
		return retVal;
    }
	public void save() throws MXException 
	{
		if ( mboSetRemote == null )
		{
			return;
		}
        try {
			DataBean parentBean = null;
			// Chooses the save target. A parent that is the app bean or an MRActionsBean maps to
			// the app bean; any other parent is used itself.
			if((parent != app.getAppBean()) && !(parent instanceof MRActionsBean))
				parentBean =  parent;
			else 
				parentBean = app.getAppBean();
				
			if(parent != null)
				mboSetRemote = parentBean.getMboSet();
			if(mboSetRemote == null) {
				return;
			}
            MboRemote newMbo = mboSetRemote.getMbo();
            if(newMbo != null) {
               	// The row is read before saving and afterwards restored with setCurrentRow and
               	// moveTo, so the record shown after the save is the one at that row.
               	int row = parent.getCurrentRow();
				// A new record is saved through the target set and fetched back by unique id; an
				// existing one is saved through the app's default data bean.
				if(newMbo.toBeAdded()) {
					try {
						long uniqueId = parentBean.getUniqueIdValue();
						mboSetRemote.save();
						newMbo = parentBean.getMboForUniqueId(uniqueId);
					} catch(NullPointerException npe) {
					}
				} else {
					app.getDataBean().save();
				}
            	clientSession.addMXWarnings(mboSetRemote.getWarnings());
                this.getParent().setCurrentRow(row);
				newMbo = mboSetRemote.moveTo(row);
				// With no record at the restored row, the current data is cleared and the row set
				// to -1; otherwise the data is rebuilt from the app bean's attributes.
				if ( newMbo == null )
				{
					currentRecordData = null;
					currentRow = -1;
				} 
				else 
				{
					currentRecordData = newMbo.getMboData(app.getAppBean().getAttributes());
				}
				fireStructureChangedEvent();
            }
        }
        catch ( RemoteException rex )
        {
            handleRemoteException(rex);
        }
    }

    public int cancelDialog() throws MXException, RemoteException { 
        super.passSuperCancelDialog();
        return EVENT_HANDLED;
    }
}
