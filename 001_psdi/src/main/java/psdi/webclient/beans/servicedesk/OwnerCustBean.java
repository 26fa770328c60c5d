/*
 * Lookup bean that, once refreshed, reloads its list from the parent's list for the current return
 * attribute, filtered by the parent's smart-fill value. The first time its set is requested, it
 * records the parent's return attribute and control ID. It writes them back on refresh, selection
 * and continue, unless the parent's return attribute is currently assetnum or location. Cancelling
 * an asset lookup on a ticket calls the ticket's toIncludeFilterBy(false) by reflection.
 */
package psdi.webclient.beans.servicedesk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.LookupBean;

public class OwnerCustBean extends LookupBean
{
	/**
	 * Set only by REFRESHLIST and never cleared here, so every later getMboSetRemote call takes
	 * the refresh path.
	 */
	boolean refresh=false;
	String returnattr=null;String targetId=null;
	public int REFRESHLIST() throws MXException, RemoteException
	{
		refresh=true;
		structureChangedEvent(this);
		fireChildChangedEvent();
		sessionContext.queueRefreshEvent();
		return EVENT_HANDLED;
	}
	@Override
	public  MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		// Captured once; later changes to the parent's return attribute do not update these
		// copies.
		if(returnattr==null)
		 { returnattr=parent.getReturnAttribute(); targetId=parent.getReturnControlId();}
		if(refresh &&  !(parent.getReturnAttribute().equals("assetnum") || parent.getReturnAttribute().equals("location")))
		{
			parent.setReturnAttribute(returnattr);parent.setReturnControlId(targetId);
		}
		if (refresh && (parent != null))
        {
        	// Only a creating event whose value is a record set gets the rebuilt, smart-fill
        	// filtered list; otherwise the inherited set is returned.
        	if(creatingEvent!=null && creatingEvent.getValue() instanceof MboSetRemote)
        	{
        		try{
	        		mboSetRemote=parent.getList(parent.getReturnAttribute());
	        		mboSetRemote.setQbe(parent.getReturnAttribute(),parent.getSmartFillValue());
	        		mboSetRemote.reset();
        		}
        		catch (RemoteException ex)
				{
					throw new MXSystemException("system", "remoteexception", ex);
				}
        		return mboSetRemote;
        	}
        	return super.getMboSetRemote();
        }
        return super.getMboSetRemote();
	}
	@Override
	public int selectrecord() throws MXException
	{
		if(!(parent.getReturnAttribute().equals("assetnum") || parent.getReturnAttribute().equals("location")))
		{
			parent.setReturnAttribute(returnattr);parent.setReturnControlId(targetId);
			
		}
		return super.selectrecord();
	}

	@Override
	public int lucontinue() throws MXException
	{
		if(!(parent.getReturnAttribute().equals("assetnum") || parent.getReturnAttribute().equals("location")))
		{
			parent.setReturnAttribute(returnattr);parent.setReturnControlId(targetId);
		}
		return super.lucontinue();
	}
	
	@Override
    public int cancelDialog() throws MXException
    {
		try
		{
			MboRemote ticket = parent.getMbo();
			if(ticket !=null && ticket.isBasedOn("TICKET") && mboSetRemote !=null && mboSetRemote.isBasedOn("ASSET"))
			{
				if(parent.getReturnAttribute().equals("assetnum"))
				{
					try 
					{
						// Found by reflection; if the ticket class has no
						// toIncludeFilterBy(boolean), cancel ends in an MXSystemException.
						// Failures during the invoke are only printed, and the dialog still
						// cancels.
						Method m =ticket.getClass().getMethod("toIncludeFilterBy",boolean.class);
						try 
						{
							if(m != null) 
							{
								m.invoke(ticket, false);
							}
						} 
						catch (IllegalAccessException e) 
						{
							e.printStackTrace();
						} 
						catch (IllegalArgumentException e) 
						{
							e.printStackTrace();
						} 
						catch (InvocationTargetException e) 
						{
							e.printStackTrace();
						}
					} 
					catch (NoSuchMethodException | SecurityException e) 
					{
						Object params[] = {"", "toIncludeFilterBy"};
						throw new MXSystemException("iface", "invalidrootxmlelement", params);
					}
				}
			}
		}
		catch(RemoteException ex) { } 
	   	return super.cancelDialog();
    }
	
}
