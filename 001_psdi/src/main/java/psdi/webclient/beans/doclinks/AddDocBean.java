/*
 * Registers one or more uploaded documents and, after each save, resets the data bean named by the
 * launching control's "datasrc" property. execute walks the "doclinkfiles" queue: it inserts a
 * fresh record for every file after the first, copies the first file's doctype onto each record,
 * runs RegisterDocBean.execute and saves. The queue is removed once all files are done.
 */
package psdi.webclient.beans.doclinks;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlHandler;
import psdi.webclient.system.controller.UploadFile;

public class AddDocBean extends RegisterDocBean{

	/**
	 * The bean to refresh is found through creatingEvent, so a creating event is required whose
	 * source control carries a "datasrc" property.
	 */
	public synchronized void save() throws MXException 
	{
		super.save();
		
		//Reset the bean behind the source control's data source so it reflects the saved document
		ControlHandler handler = creatingEvent.getSourceControl();
        String dataSrc = handler.getProperty("datasrc");
        DataBean docinfos = app.getDataBean(dataSrc);
        docinfos.reset();
	}
	
    public int execute() throws MXException, RemoteException {
    	int retVal=0;
        ArrayList uploadFiles = (ArrayList)app.get("doclinkfiles");
        if(uploadFiles != null) {
            Iterator listIt = uploadFiles.iterator();
            boolean firstRecord = true;
            String myDocType = null;
            
            while(listIt.hasNext()) {
                // The first file reuses the record already open in the dialog; each later file
                // gets a new record from insert.
                if(firstRecord) {
                    firstRecord = false;
                } else {
                    insert();
                }
                UploadFile df = (UploadFile)listIt.next();
                // The file is stored under "doclinkfile" before super.execute runs for it.
                app.put("doclinkfile", df);
                MboRemote myMbo = getMbo();
                if(myDocType == null) {
                    myDocType = myMbo.getString("doctype");
                } else {
                    myMbo.setValue("doctype", myDocType);
                }

                //Keep the highest return value of all executed uploads
                int tempVal =super.execute();
            	if (tempVal > retVal){
            		retVal = tempVal;
            	}

            	// With several files, the document field is set to "___AUTOKEY___" and revalidated
            	// before each save; a single upload keeps the value entered in the dialog.
            	if (uploadFiles.size() > 1)
				{
	            	getMbo().setValue("document", "___AUTOKEY___");
    	        	validate();
				}
                save();
            }
            app.remove("doclinkfiles");
        }
        else {
            // firstRecord is true at this test, so insert does not run and the current dialog
            // record is used.
            boolean firstRecord = true;
            if(firstRecord) {
                firstRecord = false;
            } else {
                insert();
            }
            MboRemote myMbo = getMbo();
            String myDocType = myMbo.getString("doctype");
            myMbo.setValue("doctype", myDocType);
            retVal = super.execute();
            save();
        }
        return retVal;
    }
}
