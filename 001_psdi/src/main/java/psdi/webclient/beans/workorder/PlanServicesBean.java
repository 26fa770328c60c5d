/*
 * Data bean for a work order's planned services table. Before the select-standard-services action
 * continues, it asks the parent work order whether its WPSERVICE set may be edited. When a data
 * bean that is not a lookup starts listening, it also posts a has-child-table flag for the
 * services set on the bulletin board, once per user info.
 */
package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;

import psdi.app.workorder.WORemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.DataBeanListener;
import psdi.webclient.system.beans.LookupBean;

public class PlanServicesBean extends DataBean {
	public int selectstdservicesonplans() throws MXException,
			RemoteException {
		WORemote wor = (WORemote)parent.getMbo();
		// The returned value is ignored; only an exception thrown here stops the event from
		// continuing.
		wor.canEditRelatedSet("WPSERVICE");
		
		return EVENT_CONTINUE;

	}
	
	public void addListener(DataBeanListener listener)
    {
		// Post a 'has child table' flag for the services set on the bulletin board
        if(listener != null && (listener instanceof DataBean && !(listener instanceof LookupBean)))
        {
            MboSetRemote showServSet= null;
            // If the set can't be fetched the error is swallowed and the flag is not posted.
            try
            {
                showServSet = getMboSet();
            }
            catch ( Exception e )
            {
            	showServSet = null;
            }
               
            if(showServSet != null)
            {
            	try{                   
                	// Checking first keeps a single posting per user info, and any bulletin board
                	// error is ignored.
                	boolean isPosted = MXServer.getBulletinBoard().isPosted("wpservice.HASCHILDTABLE",showServSet.getUserInfo());
                	if(!isPosted)
                		MXServer.getBulletinBoard().post("wpservice.HASCHILDTABLE",showServSet.getUserInfo());
                }catch(Exception e){}
            	
            }

        }

        // Every listener is registered, whether or not the flag was posted.
        super.addListener(listener);
    }

	
	
}
