/*
 * Groups a set of selected work orders under a newly created parent work order, then mirrors the
 * change in the scheduler's Gantt model. When the request carries a selection, getMboSetRemote
 * parses the selected unique ids, loads the source work order from the event, and returns a set
 * holding a new record pre-filled from it. execute takes the chosen row as the new parent. It
 * widens the parent's date constraints to cover the children, saves the parent, re-parents and
 * saves each child, and in the SCHEDACM and SCHEDMAX apps updates the Gantt activities and turns
 * the parent into a summary. The fields selectedRecords, woclass and mbo are filled by
 * getMboSetRemote and read later, so that call with a selection must come before execute.
 */
package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.skd.app.SKDProjectRemote;
import com.ibm.tivoli.maximo.skd.common.util.DateTimeUtility;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import psdi.app.workorder.WORemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

public class SKDNewWorkPkgBean extends DataBean {

	String selection = "";
	/**
	 * Unique ids parsed from the selection parameter, possibly with spaces; null until
	 * getMboSetRemote sees a non-empty selection.
	 */
	String[] selectedRecords = null;
	/**
	 * Object name used both for the new parent's set and for looking up the selected orders in
	 * execute.
	 */
	String woclass = "";
	/**
	 * Source work order found by the event's unique id; it supplies the copied values and is the
	 * record passed to the e-signature check.
	 */
	MboRemote mbo;

	public SKDNewWorkPkgBean() {
	}

	protected void initialize() throws MXException, RemoteException {
		super.initialize();
		UserInfo ui = app.getAppBean().getMbo().getUserInfo();
		long uniqueId = this.clientSession.getCurrentEvent().getUniqueId();
		// Loads the source order here as well, so checkESigAuthenticated has a record even before
		// getMboSetRemote runs.
		mbo = (WORemote) MXServer.getMXServer().getMboSet("WORKORDER", ui).getMboForUniqueId(uniqueId);
	}
	
	@Override
	public synchronized void checkESigAuthenticated(String option) throws MXException, RemoteException {
		// A LIST_ prefix is dropped before the check, e.g. "list_save" becomes "LIST_SAVE" and
		// then "SAVE".
		String eSig = option.toUpperCase();

		if (eSig.indexOf("LIST_") > -1) {
			eSig = eSig.substring(option.indexOf("_") + 1, option.length());
		}
		((SKDProjectAppBean)app.getAppBean()).checkESigAccess(eSig, mbo);
	}
	
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException {
		
		long uniqueId = -1;
		selection = clientSession.getRequestParameter("selection");
		UserInfo ui = app.getAppBean().getMbo().getUserInfo();

		uniqueId = this.clientSession.getCurrentEvent().getUniqueId();

		// Without a non-empty selection and an event id, the default DataBean set is returned
		// unchanged.
		if (selection != null && !selection.equals("") && uniqueId != -1)
		{
			// The first and last characters are removed and the rest is split on commas, e.g.
			// "[101, 102]" gives "101" and " 102"; execute trims each part.
			selection = selection.substring(1, selection.length() - 1);
			selectedRecords = selection.split(",");
			mbo = MXServer.getMXServer().getMboSet("WORKORDER", ui).getMboForUniqueId(uniqueId);
	
			String siteid = mbo.getString("siteid");
			String orgid = mbo.getString("orgid");
			// The displayed class is turned into its internal value, and ACTIVITY is mapped to
			// WORKORDER, so the new record and the later lookups both use WORKORDER for
			// activities.
			woclass = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("WOCLASS", mbo.getString("woclass"));
			if (woclass.equalsIgnoreCase("ACTIVITY"))
				woclass = "WORKORDER";
			
			MboSetRemote newSet = sessionContext.getMXSession().getMboSet(woclass);
			// Org and site are set before add so that the new record is created in the source
			// order's org and site.
			newSet.setInsertOrg(orgid);
			newSet.setInsertSite(siteid);
			MboRemote newWO = newSet.add();
			
			// Asset, location, priority, crew fields, duration, scheduled and target dates, and
			// both constraints are copied from the source; REPAIRLOCFLAG is forced true.
			newWO.setValue("ASSETNUM", mbo.getString("ASSETNUM"), MboConstants.NOACCESSCHECK);
			newWO.setValue("LOCATION", mbo.getString("LOCATION"), MboConstants.NOACCESSCHECK);
			newWO.setValue("REPAIRLOCFLAG", true, MboConstants.NOACCESSCHECK);
			
			newWO.setValue("wopriority", mbo.getInt("wopriority"), MboConstants.NOACCESSCHECK);
			newWO.setValue("LEAD", mbo.getString("lead"), MboConstants.NOACCESSCHECK);
			newWO.setValue("supervisor", mbo.getString("supervisor"), MboConstants.NOACCESSCHECK);
			newWO.setValue("persongroup", mbo.getString("persongroup"), MboConstants.NOACCESSCHECK);
			newWO.setValue("LEAD", mbo.getString("lead"), MboConstants.NOACCESSCHECK);
			
			newWO.setValue("ESTDUR", mbo.getString("ESTDUR"), MboConstants.NOACCESSCHECK);
			newWO.setValue("schedstart", mbo.getDate("schedstart"), MboConstants.NOACCESSCHECK);
			newWO.setValue("schedfinish", mbo.getDate("schedfinish"), MboConstants.NOACCESSCHECK);
			newWO.setValue("TARGSTARTDATE", mbo.getDate("TARGSTARTDATE"), MboConstants.NOACCESSCHECK);
			newWO.setValue("TARGCOMPDATE", mbo.getDate("TARGCOMPDATE"), MboConstants.NOACCESSCHECK);

			newWO.setValue("sneconstraint",mbo.getDate("sneconstraint"), MboConstants.NOACCESSCHECK);
			newWO.setValue("fnlconstraint",mbo.getDate("fnlconstraint"), MboConstants.NOACCESSCHECK);
				
			// This set becomes the bean's set, so the row that execute reads by event index comes
			// from it.
			return newSet;
		}
		return super.getMboSetRemote();
	}

	public int execute() throws MXException, RemoteException {

		WebClientEvent event = sessionContext.getCurrentEvent();
		int row = getRowIndexFromEvent(event);
		MboRemote newparent = getMbo(row);
		String newWorkPkgWoNum = newparent.getString("wonum");
		String newWorkPkgSiteId = newparent.getString("siteid");

		// Selected orders are looked up by unique id in a separate set of the same object name.
		MboSetRemote woSet = MXServer.getMXServer().getMboSet(woclass, getMbo().getUserInfo());
		WORemote woMbo = null;

		//widen the new parent's date constraints to cover the selected work orders
		Date newParentsneconstraint = newparent.getDate("sneconstraint");
		Date newParentfnlconstraint = newparent.getDate("fnlconstraint");
		try 
		{
			// sneconstraint only moves earlier and fnlconstraint only later, e.g. parent start day
			// 5 with a child on day 2 becomes day 2. A null parent constraint is never widened.
			for (int i = 0; i < selectedRecords.length; i++) 
			{
				long id = Long.parseLong(selectedRecords[i].trim());
				woMbo = (WORemote) woSet.getMboForUniqueId(id);
				if ( newParentsneconstraint!=null && woMbo.getDate("sneconstraint")!=null && woMbo.getDate("sneconstraint").before(newParentsneconstraint)) 
					newParentsneconstraint = woMbo.getDate("sneconstraint");
				if ( newParentfnlconstraint!=null && woMbo.getDate("fnlconstraint")!=null && woMbo.getDate("fnlconstraint").after(newParentfnlconstraint)) 
					newParentfnlconstraint = woMbo.getDate("fnlconstraint");
			}		
			// Because && binds tighter than ||, both constraints are rewritten whenever either one
			// is non-null and has changed.
			if(     (newparent.getDate("sneconstraint") != null) && (!newparent.getDate("sneconstraint").equals(newParentsneconstraint)) 
				 || (newparent.getDate("fnlconstraint") != null) && (!newparent.getDate("fnlconstraint").equals(newParentfnlconstraint))  )
			{
				newparent.setValue("sneconstraint",newParentsneconstraint, MboConstants.NOACCESSCHECK);
				newparent.setValue("fnlconstraint",newParentfnlconstraint, MboConstants.NOACCESSCHECK);
			}
		} catch(MXException e) {  
			app.getAppBean().getMboSet().addWarning(e);
		}
		
		// The parent's set and its ASSIGNREPLOC related set are saved before any child is moved
		// under it.
		newparent.getThisMboSet().save();
		
		newparent.getMboSet("ASSIGNREPLOC").save(); // Force save
		
		IMXActivity newParentActivity = null;
		SKDRefreshModelFromDialogAction parentRefresher = null;
		// Gantt updates happen only in SCHEDACM and SCHEDMAX; project data is refreshed first so
		// the refresher can find the new parent.
		if (this.app.getId().equalsIgnoreCase("SCHEDACM") || this.app.getId().equalsIgnoreCase("SCHEDMAX"))
		{
			SKDProjectRemote skdProject = (SKDProjectRemote)this.app.getAppBean().getMbo();
			skdProject.updateProjectData();
			parentRefresher = new SKDRefreshModelFromDialogAction(this.app, clientSession, newparent.getUniqueIDValue(), true);
			if(parentRefresher.getSelectedActivity() != null){

				newParentActivity = parentRefresher.getSelectedActivity();
	
				Map<String, Object> updatedProperties = new HashMap<String, Object>();
				updatedProperties.put("Added",1);
				//setup the new parent activity
				String rootActivityID = "";
				// The new parent is attached under the planned-work node: the first child of the
				// root for an MXGanttModel, or else the Schedule's root node. It carries every
				// property except id.
				if (parentRefresher.getModel() instanceof MXGanttModel) {
					MXActivity workOrderRoot = (MXActivity) ((MXGanttModel) parentRefresher.getModel()).getChildActivity(((MXGanttModel)parentRefresher.getModel()).getRootActivity(), 0); //The children of the root node are planned work orders
					rootActivityID = GanttUtil.getID(workOrderRoot);
				}
				else{
					Activity workOrderRoot = (Activity)((Schedule)parentRefresher.getModel()).getRootNode();
					rootActivityID = GanttUtil.getID(workOrderRoot);
				}
				
				updatedProperties.put("Parent", rootActivityID);
				// Add new parent properties to update 
				
				for(String propertyName : newParentActivity.getPropertyNames()){
					if(propertyName.equals("id")) continue;
					updatedProperties.put(propertyName, newParentActivity.getProperty(propertyName));
				}
				parentRefresher.refreshModel(updatedProperties, newParentActivity);
				//end parent
			}
		}
		
		MboSetRemote newSet = sessionContext.getMXSession().getMboSet(woclass);
		SqlFormat sqf = new SqlFormat("wonum = :1 and siteid = :2");
		sqf.setObject(1, "WORKORDER", "WONUM", newWorkPkgWoNum);
		sqf.setObject(2, "WORKORDER", "SITEID", newWorkPkgSiteId);
		newSet.setWhere(sqf.format());
		newSet.reset();
		try 
		{
			Date schedStart = null, schedFinish = null;
			// All children are re-parented and saved in this loop, and only then does the second
			// loop update their Gantt activities.
			for (int i = 0; i < selectedRecords.length; i++) {
				long id = Long.parseLong(selectedRecords[i].trim());
				woMbo = (WORemote) woSet.getMboForUniqueId(id);
				woMbo.changeWorkOrderParent(newparent);
				woMbo.getThisMboSet().save();
			}
	
			SKDRefreshModelFromDialogAction refresher;
			for (int i = 0; i < selectedRecords.length; i++) {
				long id = Long.parseLong(selectedRecords[i].trim());
				Map<String, Object> updatedProperties = new HashMap<String, Object>();
				refresher = new SKDRefreshModelFromDialogAction(app, clientSession, id,true);
	
				IMXActivity childActivity = refresher.getSelectedActivity();
				
				// Only runs when a parent activity was found. Each child is marked changed and
				// moved under the parent, and schedStart and schedFinish track the earliest start
				// and latest end across the children.
				if(newParentActivity != null){
					updatedProperties.put("Changed", 1);
					updatedProperties.put("Moved", 1);
					updatedProperties.put("Parent", GanttUtil.getID(newParentActivity));
					updatedProperties.put("_PARENTID", newParentActivity.getID());
					String formattedDuration = MXFormat.doubleToDuration(childActivity.getDouble("MXDURATION"));
					updatedProperties.put("MXDURATION", formattedDuration);
					schedStart = DateTimeUtility.returnEarliest(schedStart, childActivity.getStartTime()); //Need for later
					schedFinish = DateTimeUtility.returnLatest(schedFinish, childActivity.getEndTime());
					refresher.refreshModel(updatedProperties);
				}
			}
			
			// The parent becomes a WO_SUM summary spanning its children. The duration value is
			// divided by 60.0, e.g. 480 gives 8.0, before doubleToDuration formats it.
			if(schedStart != null && schedFinish != null && parentRefresher != null && newParentActivity != null){
				Map<String,Object> updatedProperties = new HashMap<String,Object>();
				updatedProperties.put("startTime", schedStart);  
				updatedProperties.put("endTime", schedFinish);
				updatedProperties.put("IsSummary", true);
				updatedProperties.put("Def", "WO_SUM");
				double durationInHours = DateTimeUtility.durationBetweenTwoDates( schedStart,  schedFinish) /60.0;
				String formattedDuration = MXFormat.doubleToDuration(durationInHours);
				updatedProperties.put("MXDURATION", formattedDuration);
				parentRefresher.refreshModel(updatedProperties);
			}
		} catch(MXException e) {  
			app.getAppBean().getMboSet().addWarning(e);
		}
		
		// Warnings collected on the parent's set are passed to the app set and the client session,
		// then shown.
		app.getAppBean().getMboSet().addWarnings(
				newparent.getThisMboSet().getWarnings());
		clientSession.addMXWarnings(newparent.getThisMboSet().getWarnings());
		clientSession.handleMXWarnings(false);

		//Update the project data asynchronously after the bulk update
		if ((this.app.getId().equalsIgnoreCase("SCHEDACM") || this.app.getId().equalsIgnoreCase("SCHEDMAX")))
		{			
			final SKDProjectRemote skdProject = (SKDProjectRemote)this.app.getAppBean().getMbo();
			ExecutorService executor = Executors.newCachedThreadPool();
			executor.submit( new Runnable() {
				@Override
			    public void run() {      
					try {
						skdProject.updateProjectData();	 	
					}	catch (Exception e) {
						e.printStackTrace();
					}
			    }
			});
		}
		else {
			SKDProjectAppBean pab = ((SKDProjectAppBean) this.app.getAppBean());
			pab.REFRESH();
		}
		return EVENT_HANDLED;
	}
}
