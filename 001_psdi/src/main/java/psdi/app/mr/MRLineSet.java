/*
 * Holds an MR's lines and creates each one as an `MRLine`. Adding lines is allowed only while the
 * owning MR is waiting for approval or a draft. The set carries state shared by its lines: a
 * lazily created price object, and the storeroom cache filled by the item number field's storeroom
 * search. It can also reload itself with the lines a person requested at the user's insert site.
 */
package psdi.app.mr;

import java.rmi.RemoteException;

import psdi.app.common.DefaultOrderPrice;
import psdi.app.ipc.IpcBomSetRemote;
import psdi.app.ipc.virtual.IpcSelectedPartsSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MRLineSet extends MboSet implements MRLineSetRemote
{
	public MRLineSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MRLine(ms);
	}

	/**
	 * Makes the line set read-only when the owning MR is neither
	 * waiting for approval nor a draft.
	 */
	public synchronized void init() throws MXException, RemoteException
	{
		MboRemote owner = getOwner();
		if (owner != null && owner.getName().equals("MR"))
		{
			if(owner.toBeAdded()) 
			{
				return;
			}
			else if( !((MRRemote) owner).isWAPPR() && !((MRRemote) owner).isDraft())
			{
				this.setFlag(NOADD, true);				
			}
			// Clears the price object for an existing MR; `getPriceObject` creates a fresh one on
			// next use.
			price = null;
		}
	}
	
	/**
	 * Storeroom cache filled on the first item-number storeroom search and reused by every line in
	 * this set.
	 */
	MboSetRemote storerooms = null;

	public void canAdd() throws MXException 
	{
		super.canAdd();
		MboRemote mrRemote = getOwner();
		if(mrRemote == null)
		{
			try 
			{
				// Without an owner, the MR is found through the first line's MR relationship; an
				// empty set leaves it null, and the `addline` error follows.
				if(this.getMbo(0) != null)
				{					
					mrRemote = this.getMbo(0).getMboSet("MR").getMbo(0);
				}
			} 
			catch (RemoteException rt) 
			{
				rt.printStackTrace();
			}
			
		}
		if(mrRemote != null && mrRemote instanceof MRRemote)
		{
			String mrStatus = new String();
			try 
			{
				mrStatus = ((MRRemote)mrRemote).getInternalStatus();
			} 
			catch (RemoteException t) 
			{
				t.printStackTrace();
			}
			if(!mrStatus.equalsIgnoreCase("WAPPR") && !mrStatus.equalsIgnoreCase("DRAFT"))
			{
				Object[] params = {getTranslator().toExternalList("MRSTATUS", "WAPPR", mrRemote) , getTranslator().toExternalList("MRSTATUS", "DRAFT", mrRemote)};		
				throw new MXApplicationException("mr", "cannotAdd", params);
			}
		}
		else
		{
			throw new MXApplicationException("mr", "addline");
		}
	}

	public DefaultOrderPrice getPriceObject()
	{
		if (price == null)
			price = new DefaultOrderPrice();

		return price;
	}

	public void findMRLinesForCurrentUser() throws MXException, RemoteException
	{
		String personId = getUserInfo().getPersonId();
        findMRLinesForPersonCode(personId);
	}
	
	public void findMRLinesForPersonCode(String personId) throws MXException, RemoteException
	{
		
		// The literal closes the subquery's parenthesis, so the final clause is `mrnum in (select
		// mrnum from mr where requestedby = :1 ) and siteid = :2`, with the site applied to the
		// lines.
		SqlFormat sqf = new SqlFormat(getUserInfo(),
				" requestedby = :1  ) and  siteid = :2 ");
		sqf.setObject(1, "MR", "REQUESTEDBY", personId);

		// restrict to the user's insert site
		String siteId = getUserInfo().getInsertSite();
		sqf.setObject(2, "MRLINE", "SITEID", siteId);
		String where = "mrnum in (select mrnum from mr where " + sqf.format();
		setWhere(where);
		setOrderBy("mrnum desc");
		reset();
	}

	public DefaultOrderPrice price = null;

	public void returnIPCParts(IpcSelectedPartsSetRemote partset)
			throws MXException, RemoteException
	{
		partset.returnDesktopReqs(this);
	}

	public void preValidateIpcBom(IpcBomSetRemote bomset)
			throws MXException, RemoteException
	{
		// BOM prevalidation allows rows without an item only while adding to this set is
		// permitted.
		bomset.prevalidateAllowNoItem(!this.isFlagSet(NOADD));
	}
}
