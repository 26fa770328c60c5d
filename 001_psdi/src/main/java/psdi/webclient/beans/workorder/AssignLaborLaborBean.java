/*
 * Backs the labor table of an assign-labor dialog. It takes its rows from the labor set of the
 * parent bean's record, adding one parent record first if the parent set is empty. A clicked row
 * is passed to the parent bean for selection. A failed signature-option check is overridden when
 * no group on the user's profile spans all sites.
 */
package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;

import psdi.app.workorder.virtual.AssignLaborSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.ProfileRemote;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;

public class AssignLaborLaborBean extends DataBean
{
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		MboSetRemote laborAssignSet = null;

		try
		{
			AssignLaborSetRemote parentMboSet = (AssignLaborSetRemote)parent.getMboSet();
			// Without a parent record getLaborSet would have nothing to work from, so an empty
			// parent set gets one new record first.
			if(parentMboSet.count()==0){
				parentMboSet.add();	
				laborAssignSet = parentMboSet.getLaborSet();
			}				 
			else			
			laborAssignSet = parentMboSet.getLaborSet();
		}
		catch (MXException e)
		{
			// The error is shown to the user instead of being thrown, and null is returned as the
			// set.
			Utility.showMessageBox(sessionContext.getCurrentEvent(), e);	
		}

		return laborAssignSet;
	}
	
	
	public int selectrecord() throws MXException, RemoteException
	{
		WebClientEvent event = sessionContext.getCurrentEvent();
		int row = getRowIndexFromEvent(event);
		MboRemote laborassign = getMbo(row);
		// Requires the parent to be an AssignLaborBean, or the cast fails; its result becomes this
		// event's result.
		return ((AssignLaborBean)parent).selectrecord(laborassign);
	}
	
	 public boolean hasSigOptionAccess(int row, String sigOption) throws RemoteException, MXException
	    {
	        boolean isOK = super.hasSigOptionAccess(row, sigOption);
	        // A denial stands only if some group on the profile covers all sites; otherwise access
	        // is granted.
	        if(!isOK)
	        {	 
	            MXSession mxs = app.getWebClientSession().getMXSession();
	            ProfileRemote profile = mxs.getProfile();
	            boolean atLeastOne = profile.oneGroupHasAllSites();
	            if(!atLeastOne)
	                isOK = true;
	        }
	        return isOK;
	    }
}
