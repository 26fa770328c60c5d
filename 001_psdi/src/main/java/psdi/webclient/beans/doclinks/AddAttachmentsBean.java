/*
 * Files one or more uploaded documents as attachments, then saves through the CREATECOMM data
 * bean's mbo set instead of this bean's own set. insert defaults the doctype from the first row of
 * the doctype list. execute runs RegisterDocBean's registration once for each queued upload file
 * and saves after each file. save persists the CREATECOMM set while keeping its relationship and
 * TEMPLATEID. The app-level "doclinkfiles" list and the per-file "doclinkfile" entry are the state
 * shared between the upload step and registration.
 */
package psdi.webclient.beans.doclinks;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.controller.UploadFile;

public class AddAttachmentsBean extends AddDocLinksBean
{

    public synchronized void insert() throws MXException, RemoteException
    {
        super.insert();
        MboSetRemote myMboSet = null;
        MboRemote mbo = null;
        // Both assignments sit inside the condition, so the doctype is copied only when a doctype
        // list exists and has a first row; otherwise the field keeps what super.insert set.
        if((myMboSet = getList("doctype")) != null && (mbo = myMboSet.getMbo(0)) != null) 
        {
            setValue("doctype", mbo.getString("doctype"));
        }
    }

    public int execute() throws MXException, RemoteException
    {
    	int retVal=0;
        // A null list means no queued uploads: the dialog record is registered and saved once, and
        // "doclinkfiles" is never touched on that path.
        ArrayList uploadFiles = (ArrayList)app.get("doclinkfiles");
        if(uploadFiles == null) 
        {
        	// passSuperExecute skips AddDocLinksBean.execute and runs RegisterDocBean.execute, so
        	// the save that follows is this class's CREATECOMM save.
        	retVal = super.passSuperExecute();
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
			if(parent != null)
			    parent.fireStructureChangedEvent();
		    return retVal;
        }
        Iterator listIt = uploadFiles.iterator();
        String myDocType = null;

        // The doctype is read from the first file's record and forced onto every later record, so
        // all files in one upload share a type.
        while(listIt.hasNext()) 
        {
            MboRemote myMbo = getMbo();
            if(myDocType == null) {
                myDocType = myMbo.getString("doctype");
            } else {
                myMbo.setValue("doctype", myDocType);
            }
            UploadFile df = (UploadFile)listIt.next();
            // Each pass overwrites the single "doclinkfile" slot, so the current file must be
            // stored before passSuperExecute runs for it.
            app.put("doclinkfile", df);

            int tempVal =super.passSuperExecute();
            // Keeps the largest return code across files; for example, codes 0, 2 and 1 give 2.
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
                // A failed save shows the error, resets the attachments set and returns at once,
                // so later files are not processed and "doclinkfiles" stays in the app.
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
	/**
	 * Returns without saving when this bean has no set, when no CREATECOMM bean exists, or when
	 * its set or current record is missing.
	 */
	public void save() throws MXException 
	{
		if ( mboSetRemote == null )
		{
			return;
		}
        try {
            if(app.getDataBean("CREATECOMM") == null)
                return;
            mboSetRemote = app.getDataBean("CREATECOMM").getMboSet();
			if ( mboSetRemote == null )
			{
				return;
			}
			MboRemote newMbo = mboSetRemote.getMbo();
			if (newMbo != null)
			{
            	String relationship = mboSetRemote.getRelationship();
            	// The relationship is cleared for the save and put back afterwards; on an
            	// MXException it is restored before the exception is rethrown.
            	mboSetRemote.setRelationship("");
                // TEMPLATEID is read before saving and written back onto the saved record with
                // NOVALIDATION_AND_NOACTION.
                String templateId = newMbo.getString("TEMPLATEID");
                // The unique id is captured before the save and then used to fetch the record back
                // from the CREATECOMM bean.
                long uniqueId = app.getDataBean("CREATECOMM").getUniqueIdValue(); 
                try
                {
                	mboSetRemote.save();
                	clientSession.addMXWarnings(mboSetRemote.getWarnings());
					newMbo = app.getDataBean("CREATECOMM").getMboForUniqueId(uniqueId);
				}
				catch ( NullPointerException npe )   
				{
				}
				catch ( MXException mxe )
				{
					mboSetRemote.setRelationship(relationship);
					throw mxe;
				}

				if ( newMbo != null ) 
				{
				    newMbo.setValue("TEMPLATEID", templateId, MboConstants.NOVALIDATION_AND_NOACTION);
				}
                mboSetRemote.setRelationship(relationship);
            	// With no record after the save, the current data is cleared and the row set to
            	// -1; otherwise the data is rebuilt from the CREATECOMM bean's attributes.
            	if ( newMbo == null )
            	{
					currentRecordData = null;
					currentRow = -1;
            	}
				else
				{
					currentRecordData = newMbo.getMboData(app.getDataBean("CREATECOMM").getAttributes());
				}
				this.fireStructureChangedEvent();
			}
		} catch ( RemoteException rex ) 
		{
			handleRemoteException(rex);
		}      
    }

    /**
     * Goes straight to RegisterDocBean.cancelDialog, so AddDocLinksBean's reset of the parent set
     * does not happen.
     */
    public int cancelDialog() throws MXException, RemoteException { 
        super.passSuperCancelDialog();
        return EVENT_HANDLED;
    }
}
