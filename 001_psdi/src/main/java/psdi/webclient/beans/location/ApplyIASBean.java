package psdi.webclient.beans.location;

import java.rmi.RemoteException;

import psdi.app.item.ItemStructSetRemote;
import psdi.app.location.LocationRemote;
import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class ApplyIASBean extends DataBean

{
	public ApplyIASBean(){};
	
    public void initialize()
    		throws MXException, RemoteException
	{
		// we need to filter based on the current item
        DataBean appBean = this.app.getAppBean();
        MboRemote appMbo = appBean.getMbo();
        // The item filter is set only when the app bean has a current record; otherwise the dialog
        // set stays unfiltered.
        if(appMbo != null)
        {
       	  this.setQbe("itemnum", appMbo.getString("itemnum"));
       	  this.setQbe("itemsetid", appMbo.getString("itemsetid"));
       	  this.setQbe("itemid", appMbo.getString("itemnum"));
       	  this.setQbeExactMatch(true);
        }
        
    	// Row 0 is made current after the filter is set and before the cached item structures are
    	// cleared.
    	this.moveTo(0);
    	
    	// clear the cached item structures
    	ItemStructSetRemote itemstructSetRemote = (ItemStructSetRemote) getMboSet();
    	itemstructSetRemote.clearItemStructsVector();
        
	} 

    /**
     * Applies to the current location, then refreshes the applyiasTable bean and queues a page
     * refresh. Always returns EVENT_HANDLED.
     */
    public int applyIASAutoNumAll()
        throws MXException, RemoteException
    {
    	int retCode = 0;
    	
        LocationRemote locRemote = (LocationRemote) app.getAppBean().getMbo();
        DataBean applyiasDataBean = app.getDataBean("applyiasTable");
        locRemote.applyIASAutoNumAll();
        applyiasDataBean.refreshTable();
        sessionContext.queueRefreshEvent();
        retCode = EVENT_HANDLED; 
        
        return retCode;
    }
    
    public int cancelDialog()
        throws MXException, RemoteException
    {
    	// reset the app bean's mbo set
    	app.getAppBean().getMboSet().reset();
    	
    	return super.cancelDialog();
    }

}
