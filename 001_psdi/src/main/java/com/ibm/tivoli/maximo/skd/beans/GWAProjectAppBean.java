/*
 * Handles a scheduling project screen that assigns labor or crews to work-order assignments and
 * keeps an in-memory Gantt schedule in step with those assignments. ASSIGNLAB and CRWASSIGNA
 * follow the same path. They turn the client's selection into a where clause on a WMASSIGNMENT
 * set, match the rows to schedule activities, choose a start date and call the assign method. Then
 * they either open a dialog, keeping the assignment set in a field, or save, refresh the
 * activities, recompute resource week hours and push a refresh event to the work view mini-app.
 * SAVE and refresh both drop the scheduler service's cached model for the project before the
 * parent save runs.
 */
package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.amcrew.app.AMCrewRemote;
import com.ibm.tivoli.maximo.amcrew.app.AMCrewSet;
import com.ibm.tivoli.maximo.miniapps.control.MiniAppControl;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign.GWAGanttUtil;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Activity;
import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Resource;
import com.ibm.tivoli.maximo.skd.gworkassign.model.WeekUtility;
import com.ibm.tivoli.maximo.skd.model.Column;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.util.mbo.IterableMboSet;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import psdi.app.common.DateUtility;
import psdi.app.labor.LaborCraftRateRemote;
import psdi.app.labor.LaborCraftRateSetRemote;
import psdi.app.labor.LaborRemote;
import psdi.app.workorder.AssignmentSetRemote;
import psdi.app.workorder.WMAssignmentSet;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * Extends the project bean with assignment actions and implements IProjectManagerCallback through
 * getUserInfo, which returns the session's user.
 */
public class GWAProjectAppBean extends  SKDProjectAppBean implements IProjectManagerCallback
{
	/**
	 * Set only when ASSIGNLAB ends by opening a dialog. Any other call leaves whatever an earlier
	 * dialog stored here.
	 */
	private AssignmentSetRemote assignLaborSet;
	/**
	 * Crew counterpart of assignLaborSet, stored only when CRWASSIGNA opens a dialog.
	 */
	private AssignmentSetRemote assignCrewSet;
	/**
	 * Stays null if the constructor's lookup failed. SAVE checks for that, but the other methods
	 * call it directly.
	 */
	SKDAppService scheduler;
	Activity existingActivity;
	/**
	 * Copy of the schedule's selected first day of the week, taken by refresh. It is null until
	 * then and again after clearCurrentWeekDate.
	 */
	private Date currentWeekDate = null; 
	/**
	 * Raised by refresh and lowered only by clearCurrentWeekDate.
	 */
	private boolean isRefresh = false;
	/**
	 * Labor codes already present on the rows that ASSIGNLAB loads. The set is emptied at the
	 * start of each call, so it describes only the latest call.
	 */
	Set<String> assignmentLabors = new HashSet<String>();
	
	public GWAProjectAppBean() 
	{
		try 
		{
			// A failed lookup is logged and swallowed, so the bean still constructs with a null
			// scheduler.
			scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");		
		}
		catch (Throwable t)
		{
			Log.error("Unable to load SCHEDULER service", t);
		}
	}

	public AssignmentSetRemote getAssignLaborSet() throws MXException, RemoteException  {
		
		return assignLaborSet;
	}

	public void setAssignLaborSet(
			AssignmentSetRemote anAssignLaborSet) throws MXException, RemoteException {
		this.assignLaborSet = anAssignLaborSet;
	}
	
	public AssignmentSetRemote getAssignedCrewSet()
	{
		return this.assignCrewSet;
	}
	
	public void setAssignCrewSet(AssignmentSetRemote assignCrewSet) 
	{
		this.assignCrewSet = assignCrewSet;
	}

	@Override
	public int REFRESH() throws MXException, RemoteException
	{
		// Runs the reload and save first, then tells the user and fires a structure change so the
		// screen redraws from the new data.
		refresh();
		
		WebClientEvent event = clientSession.getCurrentEvent();
		clientSession.showMessageBox(event, "scheduler", "refreshproject", null);
		
		fireStructureChangedEvent();
		return EVENT_HANDLED;
	
	}
	
	private void refresh() throws MXException, RemoteException 
	{
		// Nothing happens when the project id field is absent, so isRefresh and currentWeekDate
		// keep their old values.
		MboValueData mvd =  getMboValueData("skdprojectid");
    	String projectId = null;
    	
    	if (mvd != null)
    	{
    		projectId = String.valueOf(mvd.getDataAsLong());
    		isRefresh = true;
    		// The schedule is loaded before removeFutureModel so its selected week can be read.
    		// The clone keeps the stored date separate from the schedule's own Date object.
    		GWASchedule schedule = loadSchedule();
    		if (schedule.getSelectedFirstDayWeek()!=null)
    			currentWeekDate =  (Date)schedule.getSelectedFirstDayWeek().clone();
        	scheduler.clearPopulateDataObjectsWhere();
        	scheduler.removeFutureModel(getUserInfo(), projectId);		
    		// Calls the parent SAVE directly, so the save runs even when there are no
    		// modifications, unlike this class's SAVE.
    		super.SAVE();
    	}
	}

	@Override
	public int SAVE() throws MXException, RemoteException 
	{
		int result = EVENT_HANDLED;
		// With no modifications the method returns EVENT_HANDLED without touching the scheduler or
		// saving.
		boolean doSave = hasModifications();

		if (doSave) 
		{
			MboValueData mvd = getMboValueData("skdprojectid");
			String projectId = null;

			if (mvd != null) {
				projectId = String.valueOf(mvd.getDataAsLong());
			}
			// Both the service and the project id are required. If either is missing, nothing is
			// saved and EVENT_HANDLED is still returned.
			if ((scheduler != null) && (projectId != null)) {
				scheduler.clearPopulateDataObjectsWhere();
				scheduler.removeFutureModel(getUserInfo(), projectId);
				result = super.SAVE();
			}
		}

		return result;
	}
	
	public void save() throws MXException
	{
		super.save();
	}


	@Override
	public int STATUS() throws MXException, RemoteException 
	{
		// Access is checked before the flag changes, so a refused check leaves populateSkdData as
		// it was.
		checkActionAccess("STATUS");
		populateSkdData = false;
		
		
		
		// EVENT_CONTINUE lets the status event go on to the standard handling after
		// populateSkdData is switched off.
		return EVENT_CONTINUE;
	}
	
	/**
	 * Asks the scheduler service for the project's schedule and blocks on the returned Future. The
	 * result is null when no Future comes back or when the wait is interrupted or fails; in that
	 * case the exception is only printed. projectId stays null if the field is missing.
	 */
	public GWASchedule loadSchedule() throws RemoteException, MXException
	{
		
		MboValueData mvd =  getMboValueData("skdprojectid");
		String projectId = null;
		
		if (mvd != null) 
		{
			projectId  = String.valueOf(mvd.getDataAsLong());
		}
		// A small callback hands the service the session's user info.
		IProjectManagerCallback helper = new IProjectManagerCallback() 
		{
			@Override
			public UserInfo getUserInfo() {
				return clientSession.getUserInfo();
			}
		};
		
		Future<GWASchedule> schedule = ((SKDAppService) getSKDAppService()).loadScheduleGWA(projectId , helper);	
		if(schedule != null)
			try {
				return schedule.get();
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
		
		return null;
	}

	/**
	 * Static helper that copies the project id and scenario name, both as strings, into a new JSON
	 * object.
	 */
	public static JSONObject toJsonObject( MboRemote mbo ) throws RemoteException, MXException
	{
		JSONObject jo = new JSONObject();
		
		jo.put("skdprojectid", mbo.getString ("skdprojectid") );
		jo.put("scenarioname", mbo.getString("scenarioname"));
		return jo;
	}
	/**
	 * Assigns the clicked labor to the selected assignments or work orders. Returns EVENT_CONTINUE
	 * when a confirmation dialog is opened. Otherwise it saves, updates the Gantt model and pushes
	 * the changed rows to the client.
	 */
	public int ASSIGNLAB() throws MXException, RemoteException
	{		
		
		// Cleared here so that getAssignmentLabors reflects only the rows loaded by this call.
		assignmentLabors.clear();
		String selection = "";  
		String activities = "";
		String selectedRecords[] = null;
		String woIDs = "";
		// Never assigned, so assignLabor always receives null for the day.
		String theDay = null;
		UserInfo ui = app.getAppBean().getMbo().getUserInfo();
		// The event's unique id names the clicked labor record. resourceID is that labor's key
		// among the schedule's resources.
		long uniqueId = clientSession.getCurrentEvent().getUniqueId();
		MboRemote labor = MXServer.getMXServer().getMboSet("LABOR",ui).getMboForUniqueId(uniqueId);		
		String resourceID = GWAGanttUtil.buildGWAResourceID(labor, null);				
		WMAssignmentSet wmassignSet = (WMAssignmentSet) MXServer.getMXServer().getMboSet("WMASSIGNMENT", ui);

			// selection is a comma-separated list of plain assignment ids or "WOID_<n>" tokens for
			// work orders that have no assignment. activities is a fallback list of activity ids.
			selection = clientSession.getRequestParameter("selection");
			activities = clientSession.getRequestParameter("activities");
			
			String ids = null;
			String comma = "";
			if(selection!= null && !selection.equals(""))
			{
				if (selection.contains("WOID_"))
				{
					selectedRecords = selection.split(",");
					ids = "";
					for (int i = 0; i < selectedRecords.length; i++) 
					{
						if (selectedRecords[i].trim().contains("WOID_"))
						{
							// substring(5) drops the "WOID_" prefix, so "WOID_123" gives 123. An
							// empty or "undefined" remainder leaves woid at 0.
							String woidStr =selectedRecords[i].trim().substring(5);
							long woid = 0;
							if (woidStr!=null && woidStr.length()>0 && (!woidStr.equals("undefined")))	
								woid = Long.parseLong(woidStr);							
							
							if("".equals(woIDs))
							{
								woIDs += woid;
							}
							else
							{
								// comma is shared by both lists. Once either list has an entry it
								// is ",", but the empty check still keeps each list's first entry
								// free of a leading comma. For example, "5,WOID_12,9" gives ids
								// "5,9" and woIDs "12".
								woIDs += comma+woid;
							}
							comma = ",";
							
						}
						else
						{
							// Any token without the prefix must parse as a long, or
							// NumberFormatException ends the event.
							long id = Long.parseLong(selectedRecords[i].trim());
							if("".equals(ids))
							{
								ids += id;
							}
							else
							{
								ids += comma+id;
							}
							
							comma = ",";
						}
					}
					// If no plain assignment ids were selected, ids come from activities, keeping
					// only the numeric part after the last underscore. For example, "A_7_301"
					// gives 301.
					if ((ids ==null || ids.equals("")) && activities.length()>0)
					{
						selectedRecords = activities.split(",");
						for (int i = 0; i < selectedRecords.length; i++) 
						{
							String id = selectedRecords[i].trim();
							String[] idParts = id.split("_");
							//take the last id, numeric only
							id = String.valueOf(Long.parseLong(idParts[ idParts.length - 1]));
							
							if("".equals(ids))
							{
								ids += id;
							}
							else
							{
								ids += comma+id;
							}
							comma = ",";
						}	
					}					
					
					// When only work orders were chosen, the clause matches their rows that have
					// no assignment. Otherwise it matches the assignment ids plus those work-order
					// rows.
					if ("".equals(ids) && !"".equals(woIDs))
					{
						wmassignSet.setWhere("workorderid in ("+woIDs +") and assignmentid is null");								
					}
					else
					{
						// For ids "5,9" and woIDs "12" the clause reads "assignmentid in (5,9) or
						// (workorderid in (12) and assignmentid is null)".
						wmassignSet.setWhere( "assignmentid in ("+ids +")" +  " or (workorderid in ("+woIDs +") and assignmentid is null)");					
					}
					
				}
				else
				{
					// accept numeric ids only
					ids = "";
					// Each token is parsed to a long and joined again, so " 5, 9" becomes "5,9". A
					// non-numeric token throws.
					for (String part : selection.split(","))
						ids += ("".equals(ids) ? "" : ",") + Long.parseLong(part.trim());
					wmassignSet.setWhere( "assignmentid in ("+ids +")");				
				}	
				
			}
			else
			{
				// With no selection, id 0 keeps the where clause well formed.
				ids = "0";
				wmassignSet.setWhere("assignmentid in ("+ids +")");		
			}
			
			// reset applies the new where clause before the rows are counted and read.
			wmassignSet.reset();
			List<IMXActivity> selectedActivities = new ArrayList<IMXActivity>();
			GWASchedule schedule = loadSchedule();
			MboRemote mbo = null;
			int i =0;
			Map<String, String> laborByActivities = new HashMap<String, String>();
			// Each row is mapped to its schedule activity id. Rows with no matching activity are
			// still selected but are left out of selectedActivities. laborByActivities keeps the
			// labor each activity held before this assignment.
			for(i= 0; i< wmassignSet.count() ; i++)
			{
				mbo =  wmassignSet.getMbo(i);
				if (!mbo.isNull("LABORCODE"))
					assignmentLabors.add(mbo.getString("LABORCODE"));
				String activityID = GWAGanttUtil.buildGWAAssignmentID(null, mbo);
				activityID = GanttUtil.getID(activityID);
				
				Activity activity = schedule.getActivityForId(activityID);
				if(activity != null)
				{
					selectedActivities.add(activity);
					if (activity.getProperty("_ASSIGNMENTLABOR")!=null)
						laborByActivities.put(activityID, activity.getString("_ASSIGNMENTLABOR"));
				}
				
				if(mbo != null)
					mbo.select();
			}
			
				// A selection of only work orders can leave ids empty, so "0" is passed to
				// getAssignSet instead.
				if (ids.equals(""))
					ids="0";
				AssignmentSetRemote assignSet = (AssignmentSetRemote) wmassignSet.getAssignSet(ids);
	            wmassignSet.setFlag(8L, true);
	            comma = "";
	            Date assignstartdate = null;
	            
	            // A workdate parameter, if present, is a tree-grid timestamp. It takes priority
	            // over any work-order date.
	            if ( clientSession.getRequestParameter("workdate")!=null && !"".equals(clientSession.getRequestParameter("workdate")))
	            {
	            	assignstartdate = TreeGridUtil.toMaximoDate(Long.parseLong( clientSession.getRequestParameter("workdate")));
	            }
	            if(assignstartdate == null)
	            {
		            // Without workdate, each work order offers its scheduled start, or else its
		            // target start when the scheduled start is missing or not earlier, and the
		            // earliest such date is kept. For example, WO1 scheduled on the 10th and WO2
		            // with only a target on the 8th give the 8th.
		            for(i=0; i<wmassignSet.count(); i++)
		            {
		            	
		            	MboSetRemote woSet = wmassignSet.getMbo(i).getMboSet("WORKORDER");
	            		woSet.setFlag(8L, true);
		            	MboRemote wo = woSet.getMbo(0);
		            	woIDs+= comma + wo.getUniqueIDValue();
		            	comma = ",";
		                if((wo.getDate("schedstart")!=null && assignstartdate == null) ||((wo.getDate("schedstart")!=null && wo.getDate("schedstart").before(assignstartdate))))
		                {
		                	assignstartdate = wo.getDate("schedstart");
		                }
		                else if(wo.getDate("targstartdate") != null && assignstartdate == null || (wo.getDate("targstartdate")!=null && wo.getDate("targstartdate").before(assignstartdate)))
		                {
			                assignstartdate = wo.getDate("targstartdate");
		                }
		            }
	            }
				// The labor's default craft rate record is read, and its owning set gets the work
				// date and has every row selected. That set is what assignLabor receives.
				LaborCraftRateRemote laborCraftRate = (LaborCraftRateRemote)labor.getMboSet("LABORCRAFTRATEDEFAULT").getMbo(0);
				MXServer mxServer = MXServer.getMXServer();
				assignstartdate = DateUtility.getMaxDate(mxServer.getDate(), assignstartdate);
				
				LaborCraftRateSetRemote laborCraftRateSet = (LaborCraftRateSetRemote)laborCraftRate.getThisMboSet();
				laborCraftRateSet.setClientWorkDate(assignstartdate);
				laborCraftRateSet.selectAll();
				boolean displayDialog=true;
				// Counted before assignLabor replaces assignSet, so this is the size of the set
				// from getAssignSet. It is compared with the ASSIGNED count below.
				int assignmentCount = assignSet.count();
		        try
		        {
		        	wmassignSet.setApp("gworkassign");		            
		        	// On a yes/no/cancel prompt the exception is rethrown so the client can ask
		        	// the user. Any other failure is rethrown as well.
		        	assignSet = (AssignmentSetRemote) wmassignSet.assignLabor(laborCraftRateSet, theDay);		           
		        }
		        catch(MXApplicationYesNoCancelException yesNoException)
		        {
		        	throw yesNoException;
		        }
		        catch(Exception e)
		        {		           
		        	throw e;
		        }		       		        
		     
		        // Statuses are translated to internal ASSTAT values so the comparison with
		        // "ASSIGNED" holds whatever synonym is stored.
		        Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
				
				int assignedCount = 0;				
				IterableMboSet itMboSet = new IterableMboSet(assignSet);
				Map<String,Date> assignmentDates = new HashMap<String,Date>();
				// One pass counts the ASSIGNED rows and records each assignment's SCHEDULEDATE
				// under its activity id.
				for (MboRemote assign : itMboSet )
				{			
		            String status = translate.toInternalString("ASSTAT", assign.getString("STATUS"));
		            if (status.equals("ASSIGNED"))
		            	assignedCount ++;
		            if (!assign.isNull("SCHEDULEDATE")  )
		            {
		            	String activityID = GWAGanttUtil.buildGWAAssignmentID(null, assign);
		            	activityID = GanttUtil.getID(activityID);		            	
		            	assignmentDates.put(activityID, assign.getDate("SCHEDULEDATE"));
		            }
				}
				// The assign call decides whether a dialog is needed. A craft mismatch found below
				// forces one anyway.
				displayDialog = wmassignSet.isShowPage();				
	            assignSet.setApp("gworkassign");
	            
	            IMXResource resource = schedule.getResourceForId(resourceID);	            
	            Date firstDayWeek = schedule.getWeekUtility().getWeekStart(assignstartdate); 
	            boolean craftMismatch = false;
	           
	            for (IMXActivity act : selectedActivities)
				{
	            	// The assignment's schedule date wins over the activity's start time.
	            	Date activityDate = assignmentDates.get(act.getID()) != null ? assignmentDates.get(act.getID()) : act.getStartTime();
	            	
	            	if (activityDate!=null && firstDayWeek != null)
	            	{
	            		activityDate = DateUtility.getDate(activityDate);
		                // The day number within the week picks a DAYn availability field. For
		                // example, 9 days after the week start gives 10, then 10 % 7 = 3, so DAY3.
		                // 6 days gives 7, and 13 days gives 14 % 7 = 0, which becomes 7.
		                int workDay = DateUtility.timeDiffInDays(activityDate, firstDayWeek) + 1;	                		               
		                if(workDay > 7)  //only 7 days in a week
		                    workDay = workDay % 7;
		                if(workDay == 0) //a remainder of 0 is day '7'
		                    workDay = 7;
			            double avail = resource.getDouble("DAY"+workDay);
			            // Zero availability on that day, while not every assignment reached
			            // ASSIGNED, aborts the whole event with the LaborAssignedToCrew message.
			            if (avail ==0 && assignmentCount!=assignedCount)
			            	throw new MXApplicationException("scheduler", "LaborAssignedToCrew");
	            	}
					// After the conflict check, bit 4 of ERRVAL marks a craft mismatch. The first
					// mismatch stops the loop and forces the mismatch dialog.
					GWAGanttUtil.detectSkillMappingConflict(schedule, (Activity)act, resourceID, null);
					if (MXPropertyUtil.isBitSet(act, "ERRVAL", 4L))
					{
						craftMismatch=true;
						displayDialog=true;
						break;
					}
				}//end for
	            
	            // The dialog path stores the unsaved set for the dialog and returns
	            // EVENT_CONTINUE. Nothing is saved or pushed here.
	            if(displayDialog)
	            {
					setAssignLaborSet(assignSet);
					if (craftMismatch)
						clientSession.loadDialog("assignlabdlg-craftmismatch");
					else
					clientSession.loadDialog("assignlabdlg");					
					return EVENT_CONTINUE;
	            }
	            else
	            {	
	            		// This throws only when there were assignments and none ended up ASSIGNED.
	            		if (assignedCount ==0 && assignmentCount !=assignedCount)			
					            	throw new MXApplicationException("scheduler", "LaborAssignedToCrew");
	            		assignSet.save();	            		
	            		ReplyBuilder reply = new ReplyBuilder();
	    				MboRemote skdProject = app.getAppBean().getMbo();	    				
	    				// Activities are refreshed from the saved data, and each returned object
	    				// is then reconciled with the schedule model.
	    				List<IMXActivity> updatedActivities= scheduler.refreshSelectedActivities(schedule, getUserInfo(), skdProject, selectedActivities, true);
	    				
	    				StringBuilder reassignedLabors = new StringBuilder();
	    				String previousID = null;
	    				for( IMXActivity updatedActivity : updatedActivities )
	    				{
	    					// Collects, as quoted SQL literals, the labor each activity held
	    					// before, for example "'L1','L2',". Those labors' week hours are
	    					// recalculated further down.
	    					if( laborByActivities.containsKey(updatedActivity.getID()) && reassignedLabors.indexOf(updatedActivity.getString("_ASSIGNMENTLABOR")) == -1 )
	    					{
	    						reassignedLabors.append("'");
	    						reassignedLabors.append(laborByActivities.get(updatedActivity.getID()));
	    						reassignedLabors.append("',");
	    					}
	    					
	    					updatedActivity.setProperty("STATUS", updatedActivity.getProperty("ASSIGNSTATUS"));
	    					updatedActivity.setProperty("_INTERNALSTATUS", updatedActivity.getProperty("ASSIGNSTATUS"));
	                        updatedActivity.setProperty("_Resources", updatedActivity.getProperty("_ASSIGNMENTLABOR"));
	    					
	    					GWAGanttUtil.setResources(schedule,(Activity) updatedActivity);
	    					// The clone is taken after setResources and before
	    					// updateScheduleActivity, so the reply carries the refreshed values.
	    					Activity clone = (Activity)((Activity)updatedActivity).clone();
	    					JSONObject row;
	    					boolean isNew = false;		    					 
	    					// An activity not yet in the model gets its date columns set and is
	    					// added. It is sent as a visible new WO row placed after the previous
	    					// row of this loop.
	    					if( schedule.getActivityForId(updatedActivity.getID()) == null)
	    					{
	    						isNew = true;	    		
	    						List<Column> dateCols = schedule.getTableConfig().getColumnsForMaxType(3, 4);
	    						GWAGanttUtil.setDateColumns(dateCols, (JSONObject)updatedActivity, getUserInfo().getTimeZone());
	    						
	    						schedule.addActivity(updatedActivity.getID(), (Activity) updatedActivity);
	    						row = reply.addChange(updatedActivity.getID(), clone);	    				
	    						row.put("Visible", 1);
	    						row.put("Added", 1);
	    						row.put("Def", "WO");
	    						if (previousID!=null)
	    							row.put("Prev", previousID);	    						
	    					}
	    					else
	    					{
	    						row = reply.addChange(updatedActivity.getID(), clone);
	    						row.put("Changed", 1);
	    					}
	    					Object duration = updatedActivity.getProperty("MXDURATION");
	    					String formattedDuration = null;
	    					// MXDURATION may be a Double, which is formatted as duration text, or
	    					// a value already held as a String.
	    					if (duration instanceof Double)
	    					{
	    						formattedDuration = MXFormat.doubleToDuration((Double)duration);
	    					}
	    					else
						{
	    						formattedDuration = (String) duration;
	    					}
	    					row.put("MXDURATION", formattedDuration);
	    					
	    					// Only existing rows get start and end converted to tree-grid dates in
	    					// the client's time zone. New rows have their dates set by
	    					// setDateColumns.
	    					if (!isNew)
	    					{
	    						row.put("startTime", GanttUtil.toTreeGridDate(updatedActivity.getStartTime(),clientSession.getTimeZone()));
	    						row.put("endTime", GanttUtil.toTreeGridDate(updatedActivity.getEndTime(),clientSession.getTimeZone()));
	    					}	    					
	    					
	    					// For a new activity, getActivityForId now returns the object just
	    					// added, so it is updated in place.
	    					updateScheduleActivity(schedule, updatedActivity, row);
	    					previousID = updatedActivity.getID();	    								    				
	    				}
	    				
	    				Date weekDate = schedule.getSelectedFirstDayWeek();
						WeekUtility weekUtility = schedule.getWeekUtility();
						int week = weekUtility.getWeekIndex(weekDate);
						// Recomputes the clicked labor's hours for the selected week. After that,
						// the unassigned hours of its parent resource are recomputed.
						schedule.getResourceUtility().calculateLaborWeekData(schedule, resource, weekDate, (LaborRemote) labor, weekUtility, week);
						
						String parentID = resource.getString("_PARENTID");
						Log.debug("Loading craft ID {}", parentID);
						
						Resource parentResource = (Resource) schedule.getResourceForId(parentID);	
						Log.debug("Loading craft resource {}", parentResource);
						
						schedule.getResourceUtility().calculateUnassignWeekData(schedule, parentResource, schedule.getSelectedFirstDayWeek(), schedule.getWeekUtility(), week);
						Log.debug("Loading craft resource hours recalculated.");
						
						if( reassignedLabors.length() > 0 )
						{
							// The trailing comma is dropped, so "'L1','L2'," becomes "'L1','L2'".
							// The org id is bound as an uppercased parameter.
							reassignedLabors = reassignedLabors.deleteCharAt(reassignedLabors.length()-1);
							SqlFormat sqf = new SqlFormat("laborcode in ("+reassignedLabors.toString()+") and orgid = :1");
							sqf.setObject(1, "UPPER", schedule.getOrgId());
							MboSetRemote laborSet = MXServer.getMXServer().getMboSet("LABOR",ui);
							laborSet.setWhere(sqf.format());
							laborSet.reset();
							IterableMboSet laborItMboSet = new IterableMboSet(laborSet);
							for( MboRemote reassignedLabor : laborItMboSet )
							{
								String resID = GWAGanttUtil.buildGWAResourceID( reassignedLabor, null );
								IMXResource res = schedule.getResourceForId(resID);
								// A labor with no resource in the schedule is skipped.
								if( res != null )
								{
									schedule.getResourceUtility().calculateLaborWeekData(schedule, res, weekDate, (LaborRemote)reassignedLabor, weekUtility, week);
								}
							}
						}
						
						
				        try
				        {
				            String miniappId = "schacm_workview_viewer_miniapp";  
				            // The serialized change rows go to the work view mini-app. Any
				            // IOException becomes an application exception.
				            MiniAppControl.pushClientEvent(clientSession, miniappId, "skd.refreshWorkView", reply.serialize());
				        }
				        catch( IOException e ) {
				            throw new MXApplicationException("system", "ioexception");
				        }
	            }
				return EVENT_HANDLED;
	}
	
	
	
	/**
	 * Copies the assignment status and assignee onto the schedule's stored activity, which must
	 * exist or the first setProperty fails. When both labor and crew are set, crew is written last
	 * to _Resources and wins. If neither is set, craft and then crew type fill _Resources, with
	 * crew type winning, and the row also receives _Resources and the Resources string built by
	 * setResources.
	 */
	private void updateScheduleActivity(GWASchedule schedule, IMXActivity updatedActivity, JSONObject row)
	{
		Activity scheduleActivity = schedule.getActivityForId(updatedActivity.getID());		
		scheduleActivity.setProperty("ASSIGNSTATUS",updatedActivity.getProperty("ASSIGNSTATUS"));
		scheduleActivity.setProperty("STATUS",updatedActivity.getProperty("ASSIGNSTATUS"));
		
		//internal status for resource assignment progress value 
		scheduleActivity.setProperty("_INTERNALSTATUS", updatedActivity.getProperty("ASSIGNSTATUS"));
		
		boolean isAssigned = false;
		if (updatedActivity.getProperty("_ASSIGNMENTLABOR")!=null)
		{
			scheduleActivity.setProperty("_ASSIGNMENTLABOR",updatedActivity.getProperty("_ASSIGNMENTLABOR"));
			scheduleActivity.setProperty("_Resources", updatedActivity.getProperty("_ASSIGNMENTLABOR"));
			isAssigned = true;
		}
		if (updatedActivity.getProperty("_ASSIGNMENTCREW")!=null)
		{
			scheduleActivity.setProperty("_ASSIGNMENTCREW",updatedActivity.getProperty("_ASSIGNMENTCREW"));
			scheduleActivity.setProperty("_Resources", updatedActivity.getProperty("_ASSIGNMENTCREW"));
			isAssigned = true;
		}
		
		if (!isAssigned)
		{
			if (updatedActivity.getProperty("_ASSIGNMENTCRAFT")!=null)
			{
				scheduleActivity.setProperty("_ASSIGNMENTCRAFT",updatedActivity.getProperty("_ASSIGNMENTCRAFT"));
				scheduleActivity.setProperty("_Resources", updatedActivity.getProperty("_ASSIGNMENTCRAFT"));
				row.put("_Resources", updatedActivity.getProperty("_ASSIGNMENTCRAFT"));	
			}
			if (updatedActivity.getProperty("_ASSIGNMENTCREWTYPE")!=null)
			{
				scheduleActivity.setProperty("_ASSIGNMENTCREWTYPE",updatedActivity.getProperty("_ASSIGNMENTCREWTYPE"));
				scheduleActivity.setProperty("_Resources", updatedActivity.getProperty("_ASSIGNMENTCREWTYPE"));
				row.put("_Resources", updatedActivity.getProperty("_ASSIGNMENTCREWTYPE"));	
			}
		}			
		
		GWAGanttUtil.setResources(schedule,scheduleActivity);
		if (!isAssigned)
			row.put("Resources", scheduleActivity.getString("Resources"));	
	}
	

	/**
	 * Crew version of ASSIGNLAB. It has no activities fallback and no day-availability check, and
	 * it does not check the ASSIGNED count before saving. When choosing the start date, the last
	 * work order scanned wins. New rows are added hidden under the schedule's root node.
	 */
	public int CRWASSIGNA() throws MXException, RemoteException
	{	
		String selection = null;
		String selectedRecords[] = null;
		String woIDs = "";
		String theDay = null;
		
		UserInfo ui = app.getAppBean().getMbo().getUserInfo();
		long uniqueId = clientSession.getCurrentEvent().getUniqueId();
		// The event's unique id names the clicked crew record. resourceID is that crew's key among
		// the schedule's resources.
		AMCrewRemote crew = (AMCrewRemote) MXServer.getMXServer().getMboSet("AMCREW",ui).getMboForUniqueId(uniqueId);		
		String resourceID = GWAGanttUtil.buildGWAResourceID(null,crew);				
		WMAssignmentSet wmassignSet = (WMAssignmentSet) MXServer.getMXServer().getMboSet("WMASSIGNMENT", ui);

			selection = clientSession.getRequestParameter("selection");
			
			
			String ids = "";
			String comma = "";
			if(selection!= null && !selection.equals(""))
			{
				if (selection.contains("WOID_"))
				{
					selectedRecords = selection.split(",");
					ids = "";
					for (int i = 0; i < selectedRecords.length; i++) 
					{
						if (selectedRecords[i].trim().contains("WOID_"))
						{
							String woidStr = selectedRecords[i].trim().substring(5);
							long woid = 0;
							// The prefix is dropped as in ASSIGNLAB. An empty or "undefined"
							// remainder leaves woid at 0.
							if (woidStr.length()>0 && (!woidStr.equals("undefined")))
								woid = Long.parseLong(woidStr);
							if("".equals(woIDs))
							{
								woIDs += woid;
							}
							else
							{
								woIDs += comma+woid;
							}
							comma = ",";
							
						}
						else
						{
							long id = Long.parseLong(selectedRecords[i].trim());
							if("".equals(ids))
							{
								ids += id;
							}
							else
							{
								ids += comma+id;
							}
							
							comma = ",";
						}
					}
					
					if ("".equals(ids) && !"".equals(woIDs))
					{
						wmassignSet.setWhere("workorderid in ("+woIDs +") and assignmentid is null " );								
					}
					else
					{
						wmassignSet.setWhere( "assignmentid in ("+ids +")" +  " or (workorderid in ("+woIDs +") and assignmentid is null)");					
					}
					
				}
				else
				{
					// accept numeric ids only
					ids = "";
					for (String part : selection.split(","))
						ids += ("".equals(ids) ? "" : ",") + Long.parseLong(part.trim());
					wmassignSet.setWhere("assignmentid in ("+ids +")");				
				}	
				
			}
			else
			{
				ids = "0";
				wmassignSet.setWhere("assignmentid in ("+ids +")");		
			}
			
			wmassignSet.reset();
			// Keeps the crew each activity held before this assignment, so those crews' hours can
			// be recomputed afterwards.
			Map<String, String> crewByActivities = new HashMap<String, String>();
			List<IMXActivity> selectedActivities = new ArrayList<IMXActivity>();
			GWASchedule schedule = loadSchedule();
			MboRemote mbo = null;
			int i =0;
			
			for(i= 0; i< wmassignSet.count() ; i++)
			{
				mbo =  wmassignSet.getMbo(i);
				String activityID = GWAGanttUtil.buildGWAAssignmentID(null, mbo);
				activityID = GanttUtil.getID(activityID);
				
				
				Activity activity = schedule.getActivityForId(activityID);
				if(activity != null)
				{
					selectedActivities.add(activity);
					if(activity.getProperty("_ASSIGNMENTCREW") != null)
					{
						crewByActivities.put(activityID, activity.getString("_ASSIGNMENTCREW"));
					}
				}
				if(mbo != null)
					mbo.select();
			}
			
				if (ids.equals(""))
					ids="0";
				AssignmentSetRemote assignSet = (AssignmentSetRemote) wmassignSet.getAssignSet(ids);            
				wmassignSet.setFlag(8L, true);                

	            
				int assignCount = wmassignSet.count();
				long[] workOrderIDs = new long[assignCount];	            	               

				MXServer mxServer = MXServer.getMXServer();
				Date assignstartdate = null;
	            
	            if ( clientSession.getRequestParameter("workdate")!=null && !"".equals(clientSession.getRequestParameter("workdate")))
	            {
	            	// Unlike ASSIGNLAB, workdate is converted using the client's time zone.
	            	assignstartdate = GanttUtil.fromTreeGridDate(Long.parseLong( clientSession.getRequestParameter("workdate")),clientSession.getTimeZone());
	            }

	            if(assignstartdate == null )
	            {
		            // The server date is only the starting value. Each work order overwrites it
		            // with its scheduled start, or else its target start, so the last row read
		            // decides. For example, rows scheduled on the 3rd and then the 1st give the
		            // 1st.
		            assignstartdate = mxServer.getDate();
		            //take the crew assignment date from the work orders' scheduled or target start
		            for(i=0; i<assignCount; i++)
		            {
		            	MboSetRemote woSet = wmassignSet.getMbo(i).getMboSet("WORKORDER");
		            	woSet.setFlag(8L, true);
		            	MboRemote wo = woSet.getMbo(0);
		            	workOrderIDs[i] = wo.getUniqueIDValue();
		            	if(wo.getDate("schedstart")!=null)
		                {
		                	assignstartdate = wo.getDate("schedstart");
		                }
		                else if(wo.getDate("targstartdate") != null )
		                {
			                assignstartdate = wo.getDate("targstartdate");
		                }
		            }
	            }//end if
	            
	            assignstartdate = DateUtility.getMaxDate(assignstartdate, mxServer.getDate());
				AMCrewSet amcrewset = (AMCrewSet)crew.getThisMboSet();
				// The crew is selected in its own set, and that set gets the work date. That set
				// is what assignCrew receives.
				crew.select();
				amcrewset.setClientWorkDate(assignstartdate);
				boolean displayDialog=true;
		        try
		        {           
		        	wmassignSet.setApp("gworkassign");		           
		        	// A yes/no/cancel prompt is rethrown to the client. Other failures are
		        	// rethrown as well.
		        	assignSet = (AssignmentSetRemote) wmassignSet.assignCrew(amcrewset, theDay);   		    		        	
		        }
		        catch(MXApplicationYesNoCancelException yesNoException)
		        {
		        	throw yesNoException;
		        }
		        catch(Exception e)
		        {		            
		        	throw e;
		        }		        
	           
	            assignSet.setApp("gworkassign");
	            displayDialog = wmassignSet.isShowPage();
	            boolean craftMismatch = false;
	            
				// The same mismatch check as ASSIGNLAB. The first hit forces the mismatch dialog.
				for (IMXActivity act : selectedActivities)
				{		
					GWAGanttUtil.detectSkillMappingConflict(schedule, (Activity)act, resourceID, null);
					if (MXPropertyUtil.isBitSet(act, "ERRVAL", 4L))
					{
						craftMismatch=true;
						displayDialog=true;
						break;
					}
				}
	            
	            if(displayDialog) 
	            {
	            	// The unsaved set is kept for the dialog, and EVENT_CONTINUE leaves the save
	            	// to that path.
	            	setAssignCrewSet(assignSet);
					if (craftMismatch)
						clientSession.loadDialog("assigncrewdlg-craftmismatch");
					else
						clientSession.loadDialog("assigncrewdlg");		            
					return EVENT_CONTINUE;
	            }
	            else
	            {
	            	
	            		assignSet.save();	   

	            		ReplyBuilder reply = new ReplyBuilder();
	    				MboRemote skdProject = app.getAppBean().getMbo();	    				
	    				List<IMXActivity> updatedActivities= scheduler.refreshSelectedActivities(schedule, getUserInfo(), skdProject, selectedActivities, true);
	    				
	    				StringBuilder reassignedCrews = new StringBuilder();
	    				for( IMXActivity updatedActivity : updatedActivities )
	    				{
	    					if( crewByActivities.containsKey(updatedActivity.getID()) && reassignedCrews.indexOf(updatedActivity.getString("_ASSIGNMENTCREW")) == -1 )
	    					{
	    						reassignedCrews.append("'");
	    						reassignedCrews.append(crewByActivities.get(updatedActivity.getID()));
	    						reassignedCrews.append("',");
	    					}
	    					
	    					updatedActivity.setProperty("STATUS", updatedActivity.getProperty("ASSIGNSTATUS"));
	    					updatedActivity.setProperty("_INTERNALSTATUS", updatedActivity.getProperty("ASSIGNSTATUS"));
	                        updatedActivity.setProperty("_Resources", updatedActivity.getProperty("_ASSIGNMENTCREW"));
	    					
	    					GWAGanttUtil.setResources(schedule,(Activity) updatedActivity);
	    					Activity clone = (Activity)((Activity)updatedActivity).clone();
	    					JSONObject row;
	    					// New activities are added hidden (Visible 0) under the root node.
	    					// Start and end are sent for every row.
	    					if( schedule.getActivityForId(updatedActivity.getID()) == null)
	    					{
	    						schedule.addActivity(updatedActivity.getID(), (Activity) updatedActivity);
	    						row = reply.addChange(updatedActivity.getID(), clone);	    				
	    						row.put("Visible", 0);
	    						row.put("Added", 1);
	    						row.put("Parent", schedule.getRootNode());
	    					}
	    					else
	    					{
	    						row = reply.addChange(updatedActivity.getID(), clone);
	    						row.put("Changed", 1);
	    					}
	    					Object duration = updatedActivity.getProperty("MXDURATION");
	    					String formattedDuration = null;
	    					if (duration instanceof Double)
	    					{
	    						formattedDuration = MXFormat.doubleToDuration((Double)duration);
	    					}
	    					else
						{
	    						formattedDuration = (String) duration;
	    					}
	    					row.put("MXDURATION", formattedDuration);
	    					row.put("startTime", GanttUtil.toTreeGridDate(updatedActivity.getStartTime(),clientSession.getTimeZone()));
	    					row.put("endTime", GanttUtil.toTreeGridDate(updatedActivity.getEndTime(),clientSession.getTimeZone()));
	    					
	    					updateScheduleActivity(schedule, updatedActivity, row);
	    					
	    					
	    								    				
	    				}
	    				
	    				Date weekDate = schedule.getSelectedFirstDayWeek();
						WeekUtility weekUtility = schedule.getWeekUtility();
						int week = weekUtility.getWeekIndex(weekDate);
						IMXResource resource = schedule.getResourceForId(resourceID);
						// Recomputes the clicked crew's week hours, then the unassigned hours of
						// its parent resource.
						schedule.getResourceUtility().calculateCrewWeekData(schedule, resource, weekDate, crew, weekUtility, week);
						
						String parentID = resource.getString("_PARENTID");
						Log.debug("Loading crew type ID {}", parentID);
						
						Resource parentResource = (Resource) schedule.getResourceForId(parentID);	
						Log.debug("Loading crew type resource {}", parentResource);
						
						schedule.getResourceUtility().calculateUnassignWeekData(schedule, parentResource, schedule.getSelectedFirstDayWeek(), schedule.getWeekUtility(), week);
						Log.debug("Loading crew type resource hours recalculated.");
						
						if( reassignedCrews.length() > 0 )
						{
							// The trailing comma is removed before the quoted crew ids go into the
							// clause. The org id is bound uppercased.
							reassignedCrews = reassignedCrews.deleteCharAt(reassignedCrews.length()-1);
							SqlFormat sqf = new SqlFormat("amcrew in ("+reassignedCrews.toString()+") and orgid = :1");
							sqf.setObject(1, "UPPER", schedule.getOrgId());
							MboSetRemote crewSet = MXServer.getMXServer().getMboSet("AMCREW",ui);
							crewSet.setWhere(sqf.format());
							crewSet.reset();
							IterableMboSet crewItMboSet = new IterableMboSet(crewSet);
							for( MboRemote reassignedCrew : crewItMboSet )
							{
								String resID = GWAGanttUtil.buildGWAResourceID( null, reassignedCrew );
								IMXResource res = schedule.getResourceForId(resID);
								if( res != null )
								{
									schedule.getResourceUtility().calculateCrewWeekData(schedule, res, weekDate, (AMCrewRemote)reassignedCrew, weekUtility, week);
								}
							}
						}
						
						
				        try
				        {
				            String miniappId = "schacm_workview_viewer_miniapp";
				            MiniAppControl.pushClientEvent(clientSession, miniappId, "skd.refreshWorkView", reply.serialize());
				        }
				        catch( IOException e ) {
				            throw new MXApplicationException("system", "ioexception");
				        }
	            }
				
				return EVENT_HANDLED;
	}
	

	/**
	 * Jumps to a linked application. When linkedattribute and linkedvalue are both present, it
	 * loads the source record by objectname and uniqueid and runs smartFind in the linked app. A
	 * non-empty complete where clause from that find is stored in the HTTP session as
	 * "appstartupwhere". Otherwise the first found record's unique id is used. For example,
	 * request URI "/ui/", app "APP1" and id 55 give "/ui/?event=gotoapp&value=APP1&uniqueid=55".
	 */
	public int applink() throws RemoteException, MXException
	{
		long uniqueid = -1;
		String objectname = "";
		String linkedAppId = "";
		String linkedValue = "";
		String linkedAttribute = "";
		
		// Never changed, so "returninputR/O" is always set.
		boolean readOnlyMode = true;	
		// A non-numeric uniqueid parameter throws NumberFormatException. A missing one leaves -1,
		// which keeps the id out of the URL.
		if (!WebClientRuntime.isNull(clientSession.getRequestParameter("uniqueid")))
			uniqueid = Long.parseLong(clientSession.getRequestParameter("uniqueid")); 
			
		if (!WebClientRuntime.isNull(clientSession.getRequestParameter("objectname")))
			objectname = clientSession.getRequestParameter("objectname");
		
		if (!WebClientRuntime.isNull(clientSession.getRequestParameter("linkedvalue")))
			linkedValue = clientSession.getRequestParameter("linkedvalue");
		
		if (!WebClientRuntime.isNull(clientSession.getRequestParameter("linkedapp")))
			linkedAppId = clientSession.getRequestParameter("linkedapp");
		 
		if (!WebClientRuntime.isNull(clientSession.getRequestParameter("linkedattribute")))
			linkedAttribute = clientSession.getRequestParameter("linkedattribute");
		
		if (!WebClientRuntime.isNull(linkedAttribute) && !WebClientRuntime.isNull(linkedValue))
		{
			MboRemote mbo =  null;
			MboSetRemote womsr = null;
			womsr = MXServer.getMXServer().getMboSet(objectname, clientSession.getUserInfo());
			if (womsr!=null)
			 mbo = womsr.getMboForUniqueId(uniqueid);
			
			if(mbo != null)
			{
				// The HTML apostrophe entity is turned back into a quote before searching.
				MboSetRemote msr = mbo.smartFind(linkedAppId, linkedAttribute, replaceString(linkedValue,"&#039;", "'"), true);
				if (msr!=null)
				{
					String completeWhereClause = msr.getCompleteWhere();
					if (!WebClientRuntime.isNull(completeWhereClause))
					{
						clientSession.getRequest().getSession().setAttribute("appstartupwhere", completeWhereClause);
					}
					else
					{
						MboRemote mbo2 = msr.getMbo(0);
						if (mbo2!=null)
							uniqueid = mbo2.getUniqueIDValue();
					}
				}
			}
		}
		
		clientSession.getCurrentApp().setAppLinkBean(this);
		if(readOnlyMode)
				clientSession.getCurrentApp().put("returninputR/O","true");
			
		StringBuffer newUrl = new StringBuffer(clientSession.getRequest().getRequestURI());
		newUrl.append("?event=gotoapp&value=").append(linkedAppId);			
		if (uniqueid>-1)
				newUrl.append("&uniqueid=").append(uniqueid);
		clientSession.getCurrentApp().put("applinked","true");		

		clientSession.gotoApplink(newUrl.toString());		
		return EVENT_HANDLED;
	}
	

	/**
	 * Satisfies IProjectManagerCallback with the session's user.
	 */
	public UserInfo getUserInfo()
	{
		return clientSession.getUserInfo();
	}
	   
	/**
	 * If the current record has unsaved changes, it is saved, its uid is recorded and the method
	 * returns. Otherwise, only while currentuid is null, it records the uid and runs refresh when
	 * the event came from "viewer" or "mainrec" and autorefreshgview is true. Once currentuid is
	 * set, later calls without pending changes do nothing.
	 */
	public int solutionsTabChanged() throws MXException, RemoteException
	{	
		boolean isSaved = false;
		DataBean appBean = app.getAppBean();
		MboRemote currentMbo = appBean.getMbo();
		if (currentMbo != null)
		{
			if (currentMbo.toBeSaved())
			{
				isSaved=true;
				SAVE();	
			}
			if(isSaved)
			{
				long uid = currentMbo.getUniqueIDValue();
				currentuid = new Long(uid);
				return EVENT_HANDLED;
			}
			if (currentuid == null)
			{	
				long uid = currentMbo.getUniqueIDValue();
				currentuid = new Long(uid);		
				WebClientEvent event = clientSession.getCurrentEvent();
				String targetId = event.getTargetId();		
				if((targetId.equals("viewer") || targetId.equals("mainrec")) && app.getAppBean().getBoolean("autorefreshgview"))
				{
					refresh();	
				}
			}
		}
		return EVENT_HANDLED;
	}
	
	public boolean isRefresh()
	{
		return isRefresh;
	}
	
	/**
	 * Resets both values that refresh sets.
	 */
	public void clearCurrentWeekDate()
	{
		isRefresh = false;
		currentWeekDate = null;
	}
	
	public Date getCurrentWeekDate()
	{
		return currentWeekDate;
	}
	
	/**
	 * Returns the live set that ASSIGNLAB fills, not a copy.
	 */
	public Set<String> getAssignmentLabors() {
		return assignmentLabors;
	}
}
