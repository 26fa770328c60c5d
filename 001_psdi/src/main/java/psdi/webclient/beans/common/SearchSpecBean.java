package psdi.webclient.beans.common;

import java.rmi.RemoteException;

import psdi.app.assetcatalog.AssetCatalogServiceRemote;
import psdi.app.assetcatalog.ClassStructureRemote;
import psdi.app.assetcatalog.ClassStructureSetRemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.beans.asset.SelectMoreAssetsMoveBean;
import psdi.webclient.beans.servicedesk.TableBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlHandler;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;

public class SearchSpecBean extends TreeControlBean
{
	public DataBean originalBean = null;
	
	
	public void initialize() throws MXException, RemoteException
	{
		super.initialize();
		
		// Get the original control
		ControlHandler originalControl = creatingEvent.getSourceControl();
		originalBean = Utility.getDataSource(sessionContext, originalControl);
		
		// The return value is discarded; only the side effect of getMboSet on the original bean is
		// kept before getMbo(0) is read below.
		originalBean.getMboSet();
		
		// Get reference to classstructureset. We'll need this later.
		ClassStructureSetRemote classstructSet = (ClassStructureSetRemote) getMboSet();

		// Set the originating object of the classstructureset.
		// If the current MBOSet bean has an MBO, pass that, otherwise, pass a zombi.
		if(originalBean.getMbo(0) == null)
			classstructSet.setOriginatingObject(originalBean.getZombie());
		else
			classstructSet.setOriginatingObject(originalBean.getMbo(0));

		// Get the use-with condition of the classstructureset
		String usewith = classstructSet.getUseWithSql();

		// The use-with condition can be empty here; in that case the originating object is set by
		// name from the source control's lookup property instead.
		if(usewith == null || usewith.equals(""))
		{
			// No use-with yet: take the object name from the lookup property of the source control
			ControlInstance control = creatingEvent.getSourceControlInstance();
	
			// toUpperCase runs before the null check below, so a control without a lookup property
			// throws here rather than skipping the call.
			String originatingObjectname = control.getProperty("lookup").toUpperCase(); 

			if(originatingObjectname != null && !originatingObjectname.equals(""))
			{
				// Call this only when we get valid objectname
				classstructSet.setOriginatingObject(originatingObjectname);
			}
		}
		
	}

	// A class was selected in the dialog.
	public int selectrecord() throws MXException
	{
		WebClientEvent event = sessionContext.getCurrentEvent();
		
		try
		{
			// Any failure closes the dialog first and then reports the error against the event
			// captured before selection began.
			super.selectrecord();
			updateOriginatingRecord();
		}
		catch(MXException e)
		{
			Utility.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(),null, sessionContext));
			Utility.showMessageBox(event, e);
		}
		catch(RemoteException re)
		{
			Utility.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(),null, sessionContext));
			Utility.showMessageBox(event, re);
		}
		
		// Always returns EVENT_HANDLED, whether or not an error was shown.
		return EVENT_HANDLED;
	}
	
	
	/*
	 * Get the original control who generated the event and update that control with the values from this MBOSet
	 * according to the value passed from the Event.
	 * 
	 */
	protected void updateOriginatingRecord() throws MXException, RemoteException
	{
		TableBean originalSetBean = null;
		
		// Get the record that was selected from the current bean
		String uniqueIdSelected = sessionContext.getCurrentEvent().getValueString();
		
		// Get the MBOSet of the original control
		MboSetRemote originalSet = originalBean.getMboSet();
		
		// Get the selected class from the current bean, or look it up by the selected unique id
		MboRemote selectedClassMbo = getMbo();
		// When the bean has no current class, the selection is resolved through the ASSETCATALOG
		// service using the unique id carried by the event.
		if (selectedClassMbo == null)
		{
			MXSession mxs = getMXSession();
			AssetCatalogServiceRemote service = 
					(AssetCatalogServiceRemote)mxs.lookup("ASSETCATALOG");
			selectedClassMbo = service.getClassStructure(mxs.getUserInfo(), uniqueIdSelected);
		}
		
		// get the original Mbo, or a zombie if there is none
		MboRemote originalRecord = originalSet.getMbo();
		if (originalRecord == null) originalRecord =originalSet.getZombie();
		
		String classStructureid = "";
		String hierarchypath = "";
		
		if(selectedClassMbo != null)
		{
			classStructureid = selectedClassMbo.getString("classstructureid");
			hierarchypath = selectedClassMbo.getString("hierarchypath");
			
			String objectName = originalSet.getName().toUpperCase();
			// Clear the values if the selected class is not used with the object of the original set
			
			if(selectedClassMbo.getThisMboSet().count() == 1 && objectName != null && !objectName.equalsIgnoreCase("CLASSSTRUCTURE"))
			{
				ClassStructureRemote classstructureobj = (ClassStructureRemote) selectedClassMbo;
				MboRemote temp = classstructureobj.getUseWith(objectName);
				if (temp == null )
				{
					classStructureid = "";
					hierarchypath = "";
				}
				
			}
		}
		
		
		// ClassificationBean receives blanked values too, clearing its filter; the other bean
		// types below are only updated when a class was found.
		if (originalBean instanceof ClassificationBean)
		{
			originalBean.setQbe("CLASSANCESTOR.ancestor",classStructureid);
			((ClassificationBean) originalBean).updateClassstructure(hierarchypath);
			((ClassificationBean) originalBean).setSelectedClassMbo(selectedClassMbo);
		}
		else
		{
			if(originalRecord != null && selectedClassMbo != null)
			{
				// Solution records get the class written as field values rather than a QBE filter
				// on class ancestors.
				if(app.getApp().equalsIgnoreCase("SEARCHSOL") ||  originalRecord.isBasedOn("SEARCHSOLUTION") || originalRecord.isBasedOn("SOLUTION"))
				{
					originalBean.setValue("classstructureid", selectedClassMbo.getString("classstructureid"),MboConstants.NOACCESSCHECK);
					originalBean.setValue("classification", selectedClassMbo.getString("HIERARCHYPATH"),3L);
				}
				
				// In the VIEWSR app the original bean is a TableBean
				else if(app.getApp().equalsIgnoreCase("VIEWSR"))
				{
					originalBean.setQbe("CLASSANCESTOR.ancestor",classStructureid);					
					// In VIEWSR the original bean is cast to TableBean; any other bean type there
					// raises ClassCastException.
					originalSetBean = (TableBean) originalBean;
					originalSetBean.updateClassstructure(hierarchypath);
				}
				else if (originalBean instanceof SelectMoreAssetsMoveBean)
				{
					originalBean.setQbe("CLASSANCESTOR.ancestor",classStructureid);
					((SelectMoreAssetsMoveBean) originalBean).updateClassstructure(hierarchypath);
				}
				else if (originalBean instanceof SelectMoreLocationsBean)
				{
					originalBean.setQbe("CLASSANCESTOR.ancestor",classStructureid);
					((SelectMoreLocationsBean) originalBean).updateClassstructure(hierarchypath);
				}
				else if (originalBean instanceof SelectMoreCIsBean)
				{
					originalBean.setQbe("CLASSANCESTOR.ancestor",classStructureid);
					((SelectMoreCIsBean) originalBean).updateClassstructure(hierarchypath);
				}
			}		
		}
		
		// The refresh is queued before the dialog closes so the original page redraws with the new
		// class filter.
		sessionContext.queueRefreshEvent();
		
		// Close the window
		Utility.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, sessionContext));

		return;		
	}
	
	/**
	 * Linear scan over every loaded class; returns null for a null or empty id, or when no
	 * classstructureuid matches.
	 */
	private MboRemote getClassStructureId(String uniqueIdSelected) throws MXException, RemoteException
	{
		if (uniqueIdSelected == null || uniqueIdSelected.equals("")) return null;
		MboSetRemote classSet = getMboSet();
		MboRemote classMbo;
		for(int i=0; i<classSet.count(); i++)
		{
			classMbo = classSet.getMbo(i);
			if (classMbo != null)
			{
				String uid = classMbo.getString("classstructureuid");
				if (uid.equals(uniqueIdSelected))
				{
					return classMbo;
				}
			}
		}
		return null;
	}
	
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException 
	{
		MboSetRemote mboSet = super.getMboSetRemote();		
		((ClassStructureSetRemote) mboSet).setIsLookup(true);
		if (mboSet.getApp() == null)
		{
			String appName = app.getId();
			if (appName != null) mboSet.setApp(appName.toUpperCase());
		}
		return mboSet;		
	}

}
