/*
 * Backs the work order change-status dialog used from scheduler applications. getMboSetRemote
 * reads request parameters naming an owning record and a bracketed list of work order unique IDs,
 * and exposes that record's WOCHANGESTATUS set. getList works out the effective application name,
 * which execute later branches on. execute applies the chosen status to each listed work order,
 * refreshes the scheduler model or Gantt view, saves or updates the project by application name,
 * and can queue a work order report.
 */
package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.MiniAppControl;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign.GWAGanttUtil;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;
import com.ibm.tivoli.maximo.skd.app.SKDProjectRemote;
import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.Log;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import psdi.app.workorder.WORemote;
import psdi.app.workorder.virtual.WOChangeStatusSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXRequiredFieldException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class SKDWOChangeStatusBean extends DataBean implements IProjectManagerCallback {

	/**
	 * Looked up once per bean. If the lookup fails, the error is logged and the field stays null;
	 * only the GWORKASSIGN path of execute uses it.
	 */
	SKDAppService scheduler; 

	public SKDWOChangeStatusBean() {
		try {
	       	scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
		} catch (Throwable t) {
			Log.error("Unable to load SCHEDULER service", t);
		}
	}

	String					selection = "";
	/**
	 * Filled by getMboSetRemote and read by getList and execute. It stays null when the request
	 * carried no selection or no uniqueid.
	 */
	String[]				selectedRecords = null;
	MboRemote				mbo = null;
	String					originalAppName = "";
	/**
	 * Effective application name: the originalapp of the MAXAPPS row when that is non-empty,
	 * otherwise the current app ID. It is set in getList and drives the branches in execute.
	 */
	String					appName ="";

	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException {
		long uniqueid = -1;
		String objectname = "";
		MboSetRemote womsr = null;

		if (!WebClientRuntime.isNull(clientSession.getRequestParameter("uniqueid")))
		{
			uniqueid = Long.parseLong(clientSession.getRequestParameter("uniqueid"));
		}
		selection = clientSession.getRequestParameter("selection");

		if (selection != null && !selection.equals("") && uniqueid != -1)
		{
			// Drops the first and last characters, expected to be brackets, before splitting. For
			// example "[101, 102]" becomes "101" and " 102", which execute trims before parsing.
			selection = selection.substring(1,selection.length()-1);
			selectedRecords = selection.split(",");
			if (!WebClientRuntime.isNull(clientSession.getRequestParameter("objectname")))
			{
				objectname = clientSession.getRequestParameter("objectname");
			}
			womsr = MXServer.getMXServer().getMboSet(objectname, clientSession.getUserInfo());
			if (womsr != null) {
				mbo = womsr.getMboForUniqueId(uniqueid);
			}
			// The dialog edits the WOCHANGESTATUS relationship of the record named by objectname
			// and uniqueid, not the bean's default set.
			MboSetRemote woChangeStatus = mbo.getMboSet("WOCHANGESTATUS");
			return (woChangeStatus);
		}

		return super.getMboSetRemote();
	}

	public synchronized MboSetRemote getList(int nRow, String attribute) throws MXException, RemoteException
	{
		MboSetRemote values = null;

		if (getMbo() != null)
		{
			/*
			 * get the application name for which changestatus be performed.
			 */
			SqlFormat sqlf = new SqlFormat(getMbo().getUserInfo() ,"app = :1");
			sqlf.setObject(1, "MAXAPPS", "APP", app.getId());
			MboSetRemote mboSet = getMbo().getMboSet("$MAXAPP","MAXAPPS", sqlf.format());
			
			/*
			 * retrieve the original application name, if available.
			 */
			originalAppName = mboSet.getMbo(0).getString("originalapp");
			
			appName = app.getId();
			
			if(originalAppName != null && originalAppName.length() > 0 ){
		        	appName = originalAppName;
			}
			
			// The owner's full status list is used only for STATUS, and only when on the list tab
			// or when the app is SCHEDULER with more than one record selected. For example, STATUS
			// on the main tab of SCHEDULER takes the owner's list with three records selected and
			// the default list with one.
			if((!app.onListTab() && (!(originalAppName.equalsIgnoreCase("SCHEDULER") || appName.equalsIgnoreCase("SCHEDULER")) || selectedRecords.length <= 1))
				 || !attribute.equalsIgnoreCase("STATUS")) {
				values = super.getList(nRow, attribute);
			} else {
				StatefulMbo owner = (StatefulMbo)getMbo().getOwner();
				values = owner.getStatusList();
			}

			int numStatus;
			// Counts the rows by reading until getMbo returns null, because the loop below starts
			// from the last index.
			for (numStatus = 0; values.getMbo(numStatus) != null; numStatus++) {}

			// Walks from the last row down so that removing a row never shifts one still to be
			// visited. Each status whose mapped option fails checkActionAccess is dropped.
			for (int i = numStatus-1; i >=0; i--) {
				MboRemote statum = values.getMbo(i);

				try{
					((SKDProjectAppBean) app.getAppBean()).checkActionAccess(getOptionName(statum.getString("maxvalue")), mbo);
				}catch (MXException me){
					values.remove(statum);
				}
			}
		}
		return values;
	}
	
	/**
	 * Maps a work order status to the option checked for it. For example CAN gives CANCEL, INPRG
	 * gives INIT and WAPPR gives UNDOAPPR, while any status not listed gives null.
	 */
	public static String getOptionName(String status){
		String optionName = null;

	    // APPR, COMP and CLOSE use the status itself as the option name.
	    if (status.equals("APPR") || status.equals("COMP") || status.equals("CLOSE"))       {
	      optionName = status;
	    } else if (status.equals("WMATL")) {
	      optionName = "WMATL";
	    } else if (status.equals("CAN")) { 
	      optionName = "CANCEL";
	    } else if (status.equals("INPRG")) {
	      optionName = "INIT";
	    } else if (status.equals("WAPPR")) {
	      optionName = "UNDOAPPR";
	    } else if (status.equals("WSCH")) {
	      optionName = "WSCH";
	    }

	   return optionName;
	  }

	/*
	 * Checks the e-signature access through the project app bean.
	 */
      public synchronized void checkESigAuthenticated(String option) throws MXException, RemoteException
      {
	 	String eSig = option.toUpperCase();

		// Strips a LIST_ prefix so list-tab options check the same e-signature as their plain
		// form, so "list_appr" becomes "APPR".
		if (eSig.indexOf("LIST_") > -1) {
			eSig = eSig.substring(option.indexOf("_")+1, option.length());
		}			

		((SKDProjectAppBean) app.getAppBean()).checkESigAccess(eSig, mbo);
      }


	public int execute() throws MXException, RemoteException {

		validate();

		// A null status raises a required-field error naming the STATUS title and the object name
		// before any work order is touched.
		if (getMbo().isNull("status")) {

			String title = (getMbo().getMboValueInfoStatic("STATUS")).getTitle();
			Object p[] =
			{
					title, getMbo().getName()
			};
			MXRequiredFieldException mxreq = new MXRequiredFieldException("system", "null",p);
			throw mxreq;
		}


		ArrayList<Long> WOList = new ArrayList<Long>();
		long id;
		MboRemote woMbo = null;
		// One WORKORDER set serves both the status loop and the later report loop, which looks up
		// the same IDs in it.
		MboSetRemote woSet = MXServer.getMXServer().getMboSet("WORKORDER", getMbo().getUserInfo());
		for(int i=0;i<selectedRecords.length;i++){
			try {
				id = Long.parseLong(selectedRecords[i].trim());
				WOList.add(id);
				woMbo = woSet.getMboForUniqueId(id);
	        	// Interactive mode is switched off around changeStatus and save. It is restored
	        	// afterwards, and also in the MXException handler.
	        	woMbo.getUserInfo().setInteractive(false);
				((WORemote)woMbo).changeStatus(getMbo().getString("status"), getMbo().getDate("asofdate"),getMbo().getString("memo"));
				woMbo.getThisMboSet().save();
	        	woMbo.getUserInfo().setInteractive(true);

				// For SCHEDMAX, this work order's in-memory activity gets the new STATUS and
				// _INTERNALSTATUS. The same values are passed to refreshModel, flagged as Changed.
				if (appName.equalsIgnoreCase("SCHEDMAX")) {
					Map<String, Object> updatedProperties = new HashMap<String, Object>();
					SKDRefreshModelFromDialogAction refresher = new SKDRefreshModelFromDialogAction(this.app ,clientSession,id, true);
					IMXActivity activity = refresher.getSelectedActivity();

					updatedProperties.put("Changed", 1);
					updatedProperties.put("STATUS", getString("STATUS"));
					updatedProperties.put("_INTERNALSTATUS", getString("STATUS"));
					activity.setProperty("STATUS", getString("STATUS"));
					activity.setProperty("_INTERNALSTATUS", getString("STATUS"));					

					refresher.refreshModel(updatedProperties); 
				} else if (appName.equalsIgnoreCase("GWORKASSIGN")) {
					String activityID = GWAGanttUtil.buildGWAAssignmentID(woMbo,null);
					activityID = GanttUtil.getID(activityID); 

					String projectID = app.getAppBean().getMbo().getString("SKDPROJECTID"); 
					// Blocks until the project's GWA schedule has loaded. The activity ID is the
					// work order's assignment ID passed through GanttUtil.getID.
					Future<GWASchedule> scheduleFuture = scheduler.loadScheduleGWA(projectID,this);
					GWASchedule schedule = scheduleFuture.get();
					IMXActivity activity = schedule.getActivityForId(activityID);
					if (activity!=null) {
	 					ReplyBuilder reply = new ReplyBuilder();
	 					JSONObject change = reply.addChange( activityID);
						activity.setProperty("STATUS", getString("STATUS"));
						activity.setProperty("_INTERNALSTATUS", getString("STATUS"));	
						change.put("STATUS",  getString("STATUS"));
						change.put("_INTERNALSTATUS",  getString("STATUS"));	
						change.put("_OBJECTNAME",  activity.getString("_OBJECTNAME"));	
						String miniappId = "schacm_workview_viewer_miniapp";
						// Sends the changed status and object name to the fixed work-view mini app
						// as a skd.refreshAssignment reply.
						MiniAppControl.pushClientEvent(clientSession,miniappId,"skd.refreshAssignment",reply.serialize());						
					}
				}
			}catch (MXException e){
				if (woMbo != null) {
					woMbo.getUserInfo().setInteractive(true);
				}
				// An MXException on one work order becomes a warning on the app bean's set, and
				// the loop continues with the next ID.
				app.getAppBean().getMboSet().addWarning(e);
			} catch (ExecutionException ee) {
			} catch (InterruptedException ie) {
			} catch (IOException ioe) {
			}
      	}
		// After all work orders are processed, RLASSIGN, SCHEDACM and RLCAPACITY save through the
		// project app bean, while CGRPASSIGN updates project data instead.
		if (appName.equalsIgnoreCase("RLASSIGN") || 
				appName.equalsIgnoreCase("SCHEDACM")|| 
				appName.equalsIgnoreCase("RLCAPACITY")) {
			((SKDProjectAppBean) app.getAppBean()).SAVE();
		} else if (appName.equalsIgnoreCase("CGRPASSIGN")) {
			SKDProjectRemote skdProject = (SKDProjectRemote)app.getAppBean().getMbo();   
			skdProject.updateProjectData();	
		}
      	
		boolean containsWarnings = false;
		containsWarnings = app.getAppBean().getMboSet().hasWarnings();
		if(!containsWarnings)
		{
			MXApplicationException exe[] = {
      	           	new MXApplicationException("workorder", "StatusChangeSuccess")
      	        };
			Utility.addMXWarnings(this.sessionContext, exe);
		} 
      	
 		if(getBoolean("PRINTREPORT"))
		{
 			ArrayList<Long> WOPrintList = new ArrayList<Long>();

    		// Work orders whose status change failed, as recorded by the change-status set, are
    		// left out of the report.
    		ArrayList failedWOList = ((WOChangeStatusSetRemote)getMboSet()).getFailedWOChangeStatusRecord();
    		for(int i=0;i<selectedRecords.length;i++){
    			id = Long.parseLong(selectedRecords[i].trim());
    			MboRemote wo = woSet.getMboForUniqueId(id);
    			//find the non-task descendants of the work order
        		SqlFormat sqf = new SqlFormat("wonum in (select wonum from woancestor where ancestor=:1 and siteid =:2) and siteid=:2 and istask=0");
        		sqf.setObject(1, "WORKORDER", "WONUM", wo.getString("wonum"));
        		sqf.setObject(2, "WORKORDER", "SITEID", wo.getString("siteid"));

    			MboSetRemote workorderSet = wo.getMboSet("$workorder"+id, "WORKORDER", sqf.format());

    			//check for the work order task
    			if(!failedWOList.contains(wo.getLong("workorderid"))){
	    			// A task prints itself, while a non-task prints its non-task descendants on
	    			// the same site, found through woancestor by the query above.
	    			if(wo.getBoolean("istask")){
		    			WOPrintList.add(new Long(wo.getLong("workorderid")));
		    		}else{
		    			for(int x = 0; workorderSet.getMbo(x) != null; x++) {
		    				WOPrintList.add(new Long(workorderSet.getMbo(x).getLong("workorderid")));

		    			}
		    		}
    			}
    		}

    		String sql = "";
    		// Joins the IDs with commas for the IN clause, so 11, 12 and 13 give "11,12,13".
    		for (int x = 0; x < WOPrintList.size(); x++) {
    			Long woid = WOPrintList.get(x);
    			                               
    			if (sql.equals("")) {
    				sql = "" + woid + "";
    			} else {
    				sql = sql + "," + woid + "";
    			}
    		}

    		((WOChangeStatusSetRemote)getMboSet()).clearFailedWOChangeStatusRecord();

    		// With nothing to print no report is requested, although the failed list has already
    		// been cleared.
    		if (WOPrintList.size() == 0)
    		{
    			return EVENT_HANDLED;
    		}

    		// Async runs hand the report parameters to the change-status set; otherwise a
    		// RUNREPORTBYNAME event is queued with the same where clause.
    		if (getBoolean("async"))
    		{
    			ReportParameterData parameterData = new ReportParameterData();
    	       	    	parameterData.addParameter("appname", sessionContext.getCurrentApp().getApp());
    	       	    	parameterData.addParameter("reportname", getString("reportname"));
    	       	    	parameterData.addParameter("where", "workorder.workorderid in ("+ sql + ") ");
    	       	    	((WOChangeStatusSetRemote)getMbo().getThisMboSet()).setReportParameterData(parameterData);
    		}
    		else
    		{
    			Hashtable<String, String> reportInfo = new Hashtable<String, String>();
    			reportInfo.put("appname", sessionContext.getCurrentApp().getApp());
    			reportInfo.put("reportname", getString("reportname"));
    			reportInfo.put("whereclause", "workorder.workorderid in ("+ sql + ") ");
    		      sessionContext.queueEvent(new WebClientEvent("RUNREPORTBYNAME", "mainrec", reportInfo, sessionContext));
    		}
		}
		return EVENT_HANDLED;
	}
	
	/**
	 * Supplies the client session's user for the callback role this bean plays when passed to
	 * loadScheduleGWA.
	 */
	public UserInfo getUserInfo()
	{
	    return clientSession.getUserInfo();
	}  
	
}
