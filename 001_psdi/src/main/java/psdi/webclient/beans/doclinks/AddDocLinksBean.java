/*
 * Dialog bean for attaching documents to a record. Its mbo set comes from the attachments bean
 * named by the launching control's "datasrc" property, and that bean's parent becomes this bean's
 * parent. execute registers each queued upload file, or the single dialog record, then validates
 * and saves. It saves through the app bean's saveattachment when an app bean exists, and
 * afterwards tells the parent its structure changed. passSuperExecute and passSuperCancelDialog
 * let subclasses reach RegisterDocBean's versions and bypass this class's overrides.
 */
package psdi.webclient.beans.doclinks;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlHandler;
import psdi.webclient.system.controller.UploadFile;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;

public class AddDocLinksBean extends RegisterDocBean
{
	/**
	 * getMboSetRemote sets this field and insert reads it, so getMboSetRemote must have run before
	 * insert.
	 */
	DataBean attachments = null;
	
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		ControlHandler handler = creatingEvent.getSourceControl();
        String dataSrc = handler.getProperty("datasrc");
        // Every call overwrites both attachments and parent.
        attachments = app.getDataBean(dataSrc);
		parent = attachments.getParent();
		return attachments.getMboSet();
	}
	
    public synchronized void insert() throws MXException, RemoteException 
	{
		super.insert();
		setValue("ADDINFO", "TRUE");
		// Copies the document name from the current DOCINFO record under the attachments set's
		// current record, so the new link refers to that document.
		setValue("document", attachments.getMboSet().getMbo().getMboSet("DOCINFO").getMbo().getString("document"));
		this.dataChangedEvent(this);
	}
	
	 public synchronized void close()
    {
		// While dialogs still hold references, the count is decremented and the bean stays alive;
		// it is reset and cleaned up only when the count is zero.
		if(dialogReferences > 0)
		{
			dialogReferences--;
			return;
		}
		resetDataBean();
		this.cleanup();		
    }

    public int execute() throws MXException, RemoteException {
		int retVal =0;
        ArrayList uploadFiles = (ArrayList)app.get("doclinkfiles");
        if(uploadFiles != null) 
		{
			Iterator listIt = uploadFiles.iterator();
			String myDocType = null;
			// printthrulink is read once from the dialog record and reapplied to each file's
			// record.
			String isPrintthrulink = getMbo().getString("printthrulink"); 
			while(listIt.hasNext()) {
				UploadFile df = (UploadFile)listIt.next();
				app.put("doclinkfile", df);
				MboRemote myMbo = getMbo();
				if(myDocType == null) {
					myDocType = myMbo.getString("doctype");
				} else {
					myMbo.setValue("doctype", myDocType);
				}
				setValue("printthrulink", isPrintthrulink);
				int tempVal =super.execute();
				// retVal takes the latest positive code, not the maximum; for example, codes 2
				// then 1 give 1.
				if (tempVal > 0){
					retVal = tempVal;
				}
				validate();
				try {
					if(app.getAppBean() != null)
						((AppBean) app.getAppBean()).saveattachment();
					else
						save();
				} catch(MXException e) {
					WebClientEvent currentEvent = sessionContext.getCurrentEvent();
					Utility.showMessageBox(currentEvent, e);
					// A failed save resets the set and returns EVENT_HANDLED, leaving "doclinkfiles" in
					// place.
					getMboSet().reset();
					return EVENT_HANDLED;
				}
			}
		}
	 	else 
		{
			int tempVal =super.execute();
			if (tempVal > 0){
				retVal = tempVal;
			}
			validate();
			try
			{
				if(app.getAppBean() != null)
					((AppBean) app.getAppBean()).saveattachment();
				else
					save();
			}
			catch(MXException e)
			{
				WebClientEvent currentEvent = sessionContext.getCurrentEvent();
				Utility.showMessageBox(currentEvent, e);
				getMboSet().reset();
				return EVENT_HANDLED;
			}
		}
		if(parent != null)
			parent.fireStructureChangedEvent();
		app.remove("doclinkfiles");
		return retVal;
    }
	/**
	 * Resets and refreshes the parent's set, then resets this bean's own set, which discards
	 * unsaved changes in both.
	 */
	public int cancelDialog() throws MXException, RemoteException { 
		DataBean parentBean = getParent();
		if(parentBean != null) {
			parentBean.getMboSet().reset();
			parentBean.fireStructureChangedEvent();
		}
		getMboSet().reset();
		return EVENT_HANDLED;
	}
	//public so subclasses can reach RegisterDocBean.execute()
	public int passSuperExecute() throws MXException, RemoteException
	{
		return super.execute();
	}
	//public so subclasses can reach RegisterDocBean.cancelDialog()
	public int passSuperCancelDialog() throws MXException, RemoteException
	{ 
		return super.cancelDialog();
	}
}
