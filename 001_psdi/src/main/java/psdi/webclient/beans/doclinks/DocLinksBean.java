/*
 * Data bean that lists a record's attachments. getMboSetRemote can switch the parent relationship
 * to DOCLINKS_ASSETID, carries unsaved new attachment mbos over into a freshly fetched set, and
 * sets READONLY from the current app's save access. structureChangedEvent turns the carry-over
 * flag on and off, and isEmpty ignores rows marked for deletion. instantdelete asks for
 * confirmation and, when the parent is a table-bound child bean, saves through the app bean.
 */
package psdi.webclient.beans.doclinks;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.doclink.DoclinksSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.RelationInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.WebClientEvent;

public class DocLinksBean extends DataBean
{
	/**
	 * Set after a DUPLICATE event; while set, new attachment mbos are carried over when the mbo set is fetched again.
	 */
	boolean restoreMbos;
	
	public MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		try
		{
			boolean newMbo = false;
			MboRemote mbo = null;
			if(app != null)
			{
				AppBean appBean = (AppBean) app.getAppBean();
				if(appBean != null)
				{
					mbo = appBean.getMbo();
					if(mbo != null)
						newMbo = mbo.toBeAdded();
					//The asset level relationship is not applied inside the CREATECOMM dialog
					boolean isCreateCommDlg = getParent() != null &&
							getParent().getId() != null &&
							getParent().getId().equalsIgnoreCase("CREATECOMM");
					if(mbo != null && !isCreateCommDlg)
					{
						// The SYSTEMLEVASSETDOCS maxvar, read for the record's org/site, decides
						// the switch. It happens only when the current relationship is DOCLINKS
						// and the record's object defines DOCLINKS_ASSETID.
						boolean useSystemLevelAssetIdInsteadOfAssetUid = ((Mbo) mbo).getMboServer().getMaxVar().getBoolean("SYSTEMLEVASSETDOCS", mbo.getOrgSiteForMaxvar("SYSTEMLEVASSETDOCS"));
						if(useSystemLevelAssetIdInsteadOfAssetUid && parentRelationship != null && parentRelationship.equalsIgnoreCase("DOCLINKS"))
						{
							RelationInfo ri = ((Mbo) mbo).getMboSetInfo(mbo.getName()).getRelationInfo("DOCLINKS_ASSETID");
							if(ri != null)
							{
								setParent(parent, "DOCLINKS_ASSETID");
							}
						}
					}
				}
			}
			MboSetRemote msr = null;
			Vector<MboRemote> savedMbos = null;
			// New mbos are taken from the old set before super.getMboSetRemote fetches again and
			// are then placed into the new set; this needs both an existing set and restoreMbos
			// set.
			if(mboSetRemote != null && restoreMbos)
			{
				savedMbos = ((DoclinksSetRemote)mboSetRemote).saveNewMbos();
			}
			msr = super.getMboSetRemote();
			if(savedMbos != null && msr != null)
			{
				((DoclinksSetRemote)msr).replaceNewMbos(savedMbos , msr);
			}
			AppInstance currentApp = sessionContext.getCurrentApp();
			if(msr != null)
			{
				// Without save access, READONLY is set on the set; with save access it is cleared.
				if(!currentApp.hasSaveAccess())
					msr.setFlag(MboConstants.READONLY, true);
				else
					msr.setFlag(MboConstants.READONLY, false);
			}
			return msr;
		}
		catch(Exception e)
		{
			// Any exception, including MXException and RemoteException, is printed and null is
			// returned, so callers receive a null set instead of an exception.
			e.printStackTrace();
			return null;
		}
	}
	
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();
		// Selects the first row when initialization leaves no row current.
		if(getCurrentRow() < 0)
			setCurrentRow(0);
	}
	
	protected void initializeControl() throws MXException, RemoteException
	{	
		// Calls DataBean.initialize directly and skips the row-0 default above;
		// DocLinksControlBean initializes through this.
		super.initialize();
	}
	public synchronized int execute() throws MXException, RemoteException
	{
		// Requires a non-null parent; refreshes it and moves this bean to row 0.
		parent.fireStructureChangedEvent();
		setCurrentRow(0);
		return EVENT_HANDLED;
	}	
	public synchronized boolean isEmpty() throws MXException, RemoteException
	{
		boolean empty = super.isEmpty();
		if(empty)	return empty;
		MboRemote mbo = null;
		// When the base check reports not empty, the set counts as empty only if every loaded row
		// is marked for deletion; for example, two rows both toBeDeleted give true.
		for(int i=0; (mbo = mboSetRemote.getMbo(i)) != null; i++)
		{
			if(!mbo.toBeDeleted())
				return false;
		}
		return true;
	}
	
	public int instantdelete() throws MXException 
	{
		AppInstance currentApp = sessionContext.getCurrentApp();
		// Without save access this throws access/notauthorized before any prompt is shown.
		if(!currentApp.hasSaveAccess()) 
		{
			throw new MXApplicationException("access", "notauthorized");
		}
		
		WebClientEvent event = clientSession.getCurrentEvent();
		int msgRet = event.getMessageReturn();
		// A negative message return means the user has not answered yet, so the yes/no/cancel
		// question is raised; only answer YES deletes.
		if(msgRet < 0)
		{
			throw new MXApplicationYesNoCancelException("docdeleteid", "doclink", "attachmentDelete");
		}
		if(msgRet == MXApplicationYesNoCancelException.YES)
		{
			int retCode =super.instantdelete();
			boolean fromMainApp = true;
			DataBean appbean = app.getAppBean();
			// Only a parent other than the app bean that is bound to a table causes the app-level
			// save below.
			if(parent != null && parent != appbean)
			{
				fromMainApp = false;
			}
			if(fromMainApp == false && parent.boundToTable() == true)
			{
				try
				{
					int row = parent.getCurrentRow();
					// This bean stops listening to the parent during the save and is re-added in
					// finally, so it misses the parent's events from that save and is registered
					// again even if the save throws.
					parent.removeListener(this);
					try
					{
						app.getAppBean().save();
					}
					finally
					{
						parent.addListener(this);
					}
					parent.setCurrentRow(row);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}	
			}
			return retCode;
		}
		// Answers NO or CANCEL end here without deleting.
		return EVENT_HANDLED;
	}
	
	public void structureChangedEvent(DataBean speaker)
	{
		// A DUPLICATE event sets the flag. On later events the flag stays set only while the
		// parent still has unsaved changes, and an MXException from toBeSaved leaves it unchanged.
		if(clientSession.getCurrentEvent().getType().equalsIgnoreCase("DUPLICATE"))
		{
			restoreMbos = true;
		}
		else if(restoreMbos)
		{
			try
			{
				restoreMbos = getParent().toBeSaved();
			}
			catch (MXException e)
			{
				e.printStackTrace();
			}
		}
		super.structureChangedEvent(speaker);
	}

}
