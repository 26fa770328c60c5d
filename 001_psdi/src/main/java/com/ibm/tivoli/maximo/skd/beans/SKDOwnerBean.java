/*
 * Lists the active people of a person group, optionally narrowed to those on shift at a filter
 * date and time, and writes the chosen person as owner and owner group onto a set of selected work
 * orders or tickets. getMboSetRemote builds the lookup by joining a status filter with the
 * calendar SQL from calcCalendarWhere, evaluated against the parent bean's current record.
 * selectrecord must first run applySelectOwner, which saves the owner on each record and fills
 * selectedPersonID and selectedPersonGroup. It then reads those two fields to refresh the client
 * in a way that depends on the application id. The bean passes itself to the scheduler service as
 * the callback when it loads a schedule.
 */
package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.MiniAppControl;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign.GWAGanttUtil;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.Log;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import psdi.app.common.AvailCalc;
import psdi.app.person.PersonGroupViewSetRemote;
import psdi.app.ticket.TicketRemote;
import psdi.app.workorder.WMAssignmentSet;
import psdi.app.workorder.WORemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class SKDOwnerBean extends DataBean implements IProjectManagerCallback{

	
	/**
	 * Stays null when the lookup in the constructor fails, because the failure is only logged; it
	 * is used only on the GWORKASSIGN path of selectrecord.
	 */
	SKDAppService scheduler;
	/**
	 * Work order whose unique id came from the event that opened the dialog; it is the record
	 * handed to the e-signature check.
	 */
	MboRemote mbo;
	/**
	 * Captured once in initialize and later passed to the model refresher for the scheduler
	 * applications.
	 */
	long uniqueId;
	/**
	 * Set by applySelectOwner from the clicked row and read afterwards by selectrecord, so the two
	 * must run in that order.
	 */
	String selectedPersonID;
	String selectedPersonGroup;
	
	public SKDOwnerBean(){
		
		try {
			scheduler = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
		} catch (Throwable t){
			Log.error("Unable to load SCHEDULER service",t);
		}	
	}
	
	protected void initialize() throws MXException, RemoteException  {
		super.initialize();
		UserInfo ui = app.getAppBean().getMbo().getUserInfo();
		// The current event at initialize time is the one that opened the dialog, so its unique id
		// identifies the work order the dialog acts on.
		uniqueId = this.clientSession.getCurrentEvent().getUniqueId();
		mbo = (WORemote)MXServer.getMXServer().getMboSet("WORKORDER", ui).getMboForUniqueId(uniqueId);		
	}
	
	public synchronized void checkESigAuthenticated(String option) throws MXException, RemoteException {
		// Uppercases the option and keeps only the text after the first underscore when it
		// contains LIST_; for example "list_owner" becomes "LIST_OWNER", the underscore sits at
		// index 4, and "OWNER" is checked. Positions match because uppercasing keeps the length.
		String eSig = option.toUpperCase();
		if(eSig.indexOf("LIST_")>-1) {
			eSig = eSig.substring(option.indexOf("_")+1, option.length());
		}
		((SKDProjectAppBean) app.getAppBean()).checkESigAccess(eSig, mbo);
	}
	
	/**
	 * Returns an extra where fragment starting with " and ", or an empty string when there is no
	 * filterdate or no organization and site can be resolved from the record or its insert
	 * defaults. The fragment requires a personcal and workperiod match in the resolved
	 * organization with positive work hours whose shift covers the filter time. This can be a
	 * shift on the filter date, or an overnight shift (start not before end) that began on the
	 * filter date or on the day before.
	 */
	private String calcCalendarWhere(MboRemote mbo) throws MXException,
	      RemoteException {
	    Date filterDateTime = mbo.getDate("filterdate");
	    if (filterDateTime != null)
	    {
	      String calOrgId = mbo.getString("orgid");
	      if ((calOrgId == null) || (calOrgId.equals("")))
	      {
	        calOrgId = mbo.getInsertOrganization();
	      }
	      boolean considerPersonAvail = false;
	      String checkavailsiteid = mbo.getString("siteid");
	      if ((checkavailsiteid == null) || (checkavailsiteid.equals("")))
	      {
	        checkavailsiteid = mbo.getInsertSite();
	      }
	      if (!(calOrgId != null && !calOrgId.equals("") && checkavailsiteid != null && !checkavailsiteid
	          .equals("")))
	        return "";
	      else
	      {
	        // The OWNERCHECKAVAIL setting for the site decides whether modified availability
	        // records are also consulted.
	        considerPersonAvail = ((Mbo) mbo).getMboServer().getMaxVar().getBoolean("OWNERCHECKAVAIL", checkavailsiteid);
	        String RSNCODEWork = ((Mbo) mbo).getTranslator().toExternalList("RSNCODE", "WORK", mbo);
	        String RSNCODENonWork = ((Mbo) mbo).getTranslator().toExternalList("RSNCODE", "NON-WORK", mbo);
	        // Parameter map: :1 organization, :2 filter date, :3 previous day, then four groups of
	        // three starting at :4, :7, :10 and :13, each being the filter time on one base
	        // calendar followed by that base's start and end values. Every time test is repeated
	        // once per base so that whichever base the stored times use can match.
	        String availsql = " and (exists (select c.personid from personcal c join workperiod w on c.calnum = w.calnum and c.shiftnum = w.shiftnum and c.orgid = w.orgid where w.orgid = :1 and persongroupview.personid = c.personid and ((w.workdate = :2 and (w.starttime <= :4 and w.endtime >= :4 or w.starttime <= :7 and w.endtime >= :7 or w.starttime <= :10 and w.endtime >= :10 or w.starttime <= :13 and w.endtime >= :13)) or (w.workdate = :3 and w.starttime >= w.endtime and (w.endtime >= :4 and w.endtime <= :6 or w.endtime >= :7 and w.endtime <= :9 or w.endtime >= :10 and w.endtime <= :12 or w.endtime >= :13 and w.endtime <= :15)) or (w.workdate = :2 and w.starttime >= w.endtime and (w.starttime <= :4 and w.starttime >= :5 or w.starttime <= :7 and w.starttime >= :8 or w.starttime <= :10 and w.starttime >= :11 or w.starttime <= :13 and w.starttime >= :14))) and w.workhours > 0";

	        
	        if (considerPersonAvail)
	        {
	          // With availability checking, a person is excluded while covered by a modavail row
	          // with a non-work reason code, and accepted when covered by one with a work reason
	          // code, using the same time tests as the shift clause.
	          availsql = availsql 
	               + " and (not exists (select personid from modavail m where m.personid = persongroupview.personid and m.reasoncode in (" 
	               + RSNCODENonWork + ") " 
	               + "and ((m.workdate = :2 and (m.starttime <= :4 and m.endtime >= :4 or m.starttime <= :7 and m.endtime >= :7 or m.starttime <= :10 and m.endtime >= :10 or m.starttime <= :13 and m.endtime >= :13)) "+
	               "or (m.workdate = :3 and m.starttime >= m.endtime and (m.endtime >= :4 and m.endtime <= :6 or m.endtime >= :7 and m.endtime <= :9 or m.endtime >= :10 and m.endtime <= :12 or m.endtime >= :13 and m.endtime <= :15)) " +
	               "or (m.workdate = :2 and m.starttime >= m.endtime and (m.starttime <= :4 and m.starttime >= :5 or m.starttime <= :7 and m.starttime >= :8 or m.starttime <= :10 and m.starttime >= :11 or m.starttime <= :13 and m.starttime >= :14))) "+
	              "and m.workhours > 0 )))) " +
	              "or (exists (select personid from modavail m where m.personid = persongroupview.personid and m.reasoncode in ("+
	              RSNCODEWork+") " +
	              "and ((m.workdate = :2 and (m.starttime <= :4 and m.endtime >= :4 or m.starttime <= :7 and m.endtime >= :7 or m.starttime <= :10 and m.endtime >= :10 or m.starttime <= :13 and m.endtime >= :13)) "+
	              "or (m.workdate = :3 and m.starttime >= m.endtime and (m.endtime >= :4 and m.endtime <= :6 or m.endtime >= :7 and m.endtime <= :9 or m.endtime >= :10 and m.endtime <= :12 or m.endtime >= :13 and m.endtime <= :15)) "+
	              "or (m.workdate = :2 and m.starttime >= m.endtime and (m.starttime <= :4 and m.starttime >= :5 or m.starttime <= :7 and m.starttime >= :8 or m.starttime <= :10 and m.starttime >= :11 or m.starttime <= :13 and m.starttime >= :14))) "+
	              "and m.workhours > 0 ))";
	        }
	        else
	        {
	          // Without availability checking, this closes the exists subquery and the group
	          // opened at the start of the fragment.
	          availsql = availsql + "))";
	        }
	        AvailCalc availCalc = new AvailCalc();
	        UserInfo userInfo = MXServer.getMXServer().getSystemUserInfo();

	        // getCalDate keeps only the calendar date; stepping the Calendar back one day gives
	        // the date an overnight shift must start on to still cover the filter time.
	        Date DateOnly = availCalc.getCalDate(filterDateTime);
	        Calendar cal = Calendar.getInstance();
	        cal.setTime(filterDateTime);
	        cal.add(Calendar.DATE, -1);
	        Date prevDate = availCalc.getCalDate(cal.getTime());

	        Date JAN1970Time = availCalc.getCalTime(filterDateTime, "JAN1970");
	        Date JAN1970StartTime = availCalc.getCalTime("JAN1970", true);
	        Date JAN1970EndTime = availCalc.getCalTime("JAN1970", false);
	        Date DEC1900Time = availCalc.getCalTime(filterDateTime, "DEC1900");
	        Date DEC1900StartTime = availCalc.getCalTime("DEC1900", true);
	        Date DEC1900EndTime = availCalc.getCalTime("DEC1900", false);
	        Date JAN1900Time = availCalc.getCalTime(filterDateTime, "JAN1900");
	        Date JAN1900StartTime = availCalc.getCalTime("JAN1900", true);
	        Date JAN1900EndTime = availCalc.getCalTime("JAN1900", false);
	        Date JAN1899Time = availCalc.getCalTime(filterDateTime, "JAN1899");
	        Date JAN1899StartTime = availCalc.getCalTime("JAN1899", true);
	        Date JAN1899EndTime = availCalc.getCalTime("JAN1899", false);
	        // Formatted under the system user; parameter 1 is bound as an ORGANIZATION.ORGID value
	        // and the rest as dates or timestamps in the order of the map above.
	        SqlFormat sqf = new SqlFormat(userInfo, availsql);
	        sqf.setObject(1, "ORGANIZATION", "ORGID", calOrgId);
	        sqf.setDate(2, DateOnly);
	        sqf.setDate(3, prevDate);
	        sqf.setTimestamp(4, JAN1970Time);
	        sqf.setTimestamp(5, JAN1970StartTime);
	        sqf.setTimestamp(6, JAN1970EndTime);
	        sqf.setTimestamp(7, DEC1900Time);
	        sqf.setTimestamp(8, DEC1900StartTime);
	        sqf.setTimestamp(9, DEC1900EndTime);
	        sqf.setTimestamp(10, JAN1900Time);
	        sqf.setTimestamp(11, JAN1900StartTime);
	        sqf.setTimestamp(12, JAN1900EndTime);
	        sqf.setTimestamp(13, JAN1899Time);
	        sqf.setTimestamp(14, JAN1899StartTime);
	        sqf.setTimestamp(15, JAN1899EndTime);

	        return sqf.format();
	      }

	    }
	    else
	    {
	      return "";
	    }
	  }
	
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException {
		// Returns null when the base bean has no set, so callers get no lookup instead of a
		// failure.
		MboSetRemote personset = super.getMboSetRemote();
		if (personset == null) {
			return null;
		}
		if (personset instanceof PersonGroupViewSetRemote) {
			((PersonGroupViewSetRemote) personset).setIsLookup(true);
		}

		// Limits the lookup to the person group held on the parent bean's record.
		personset.setQbe("persongroup", this.getParent().getString("persongroup"));
		String rel = "status in (:&synonymlist&_personstatus[ACTIVE])";
		StringBuffer additionalWhere = new StringBuffer(rel);
		// The calendar clause comes from the parent's first record; when it is empty only the
		// ACTIVE status filter applies.
		additionalWhere.append(this.calcCalendarWhere(this.getParent().getMbo(0)));
		personset.setUserWhere(new SqlFormat(additionalWhere.toString())
				.format());
		// Reset makes the new QBE and user where take effect before the set is returned.
		personset.reset();
		personset.setTableDomainLookup(true);
		return personset;
	}
	
	/**
	 * Writes the chosen owner to the selected records first, then updates the client view in a way
	 * that depends on the current app. Always returns EVENT_HANDLED.
	 */
	public int selectrecord() throws MXException, RemoteException {
		try {
			// Owners are saved here before any client refresh, so a later failure in this method
			// leaves them saved.
			applySelectOwner();
			// Scheduler applications get the change by marking the dialog's record as changed and
			// setting OWNER and OWNERGROUP in their model, then the dialog is closed.
			if(this.app.getId().equalsIgnoreCase("SCHEDACM") || this.app.getId().equalsIgnoreCase("SCHEDMAX")){
				
				Map<String,Object> updatedProperties = new HashMap<String,Object>();
				updatedProperties.put("Changed", 1);
				updatedProperties.put("OWNER", selectedPersonID);
				updatedProperties.put("OWNERGROUP", selectedPersonGroup);
				SKDRefreshModelFromDialogAction refresher = new SKDRefreshModelFromDialogAction(this.app,this.clientSession,uniqueId,false);
				refresher.refreshModel(updatedProperties);
				WebClientEvent closeEvt = new WebClientEvent("dialogclose",this.app.getCurrentPageId(),null,this.clientSession);
				WebClientRuntime.sendEvent(closeEvt);
				
			} else if(this.app.getId().equalsIgnoreCase("GWORKASSIGN")){
				
				// Selected records are unique ids held as strings and trimmed before parsing.
				String[] selectedRecords = ((SKDPersonSearchBean)getParent()).selectedRecords;
				MboSetRemote mboSet = MXServer.getMXServer().getMboSet("WORKORDER", this.getMbo().getUserInfo());
				MboRemote mbo = null;
				ReplyBuilder reply = new ReplyBuilder();

				for (int i = 0; i < selectedRecords.length; i++) {
					long id = Long.parseLong(selectedRecords[i].trim());
					mbo = mboSet.getMboForUniqueId(id);
					
					// The id is first built without an assignment, then normalised by
					// GanttUtil.getID so it can be looked up in the schedule.
					String activityID = GWAGanttUtil.buildGWAAssignmentID(mbo,null);
					activityID = GanttUtil.getID(activityID);
					
					String projectID = this.app.getAppBean().getMbo().getString("SKDPROJECTID");
					// The schedule is loaded for every selected record and get blocks until it is
					// ready; a failure or interruption ends the loop and skips the client push and
					// dialog close.
					Future<GWASchedule> scheduleFuture = scheduler.loadScheduleGWA(projectID, this);
					GWASchedule schedule = scheduleFuture.get();
					IMXActivity activity = schedule.getActivityForId(activityID);
					//if activity was not found for activityID, check by ASSIGNMENTTID if workassign with assignment exists
					if(activity == null) {
						WMAssignmentSet wmassignSet = (WMAssignmentSet) MXServer.getMXServer().getMboSet("WMASSIGNMENT", this.getMbo().getUserInfo());
						// Only the first assignment found for the work order is tried when
						// building the fallback id.
						wmassignSet.setWhere(" workorderid ="+mbo.getUniqueIDValue() );
						wmassignSet.reset();
						MboRemote wmmbo = wmassignSet.getMbo(0);
						if(wmmbo != null) {
							activityID = GWAGanttUtil.buildGWAAssignmentID(mbo,wmmbo);
							activityID = GanttUtil.getID(activityID);
							activity = schedule.getActivityForId(activityID);
						}
					}
					// Records with no matching activity are skipped; for matches, the in-memory
					// activity and the reply change get the same values so the server model and
					// the grid agree.
					if(activity != null){
						
						JSONObject change = reply.addChange(activityID);
						
						activity.setProperty("OWNER", selectedPersonID);
						activity.setProperty("OWNERGROUP", selectedPersonGroup);
						
						change.put("OWNER", selectedPersonID);
						change.put("OWNERGROUP", selectedPersonGroup);
						change.put("_OBJECTNAME", activity.getString("_OBJECTNAME"));
					}
				}
				
				String miniappId = "schacm_workview_viewer_miniapp";
				// The collected changes go out as one skd.refreshAssignment event to the work view
				// miniapp.
				MiniAppControl.pushClientEvent(
						clientSession, 
						miniappId, 
						"skd.refreshAssignment", 
						reply.serialize());
				WebClientEvent closeEvt = new WebClientEvent("dialogclose",this.app.getCurrentPageId(),null,this.clientSession);
				WebClientRuntime.sendEvent(closeEvt);
			} else {
				// Other applications simply get a dialogok event.
				WebClientEvent closeEvt = new WebClientEvent("dialogok",this.app.getCurrentPageId(),null,this.clientSession);
				WebClientRuntime.sendEvent(closeEvt);
			}			
		} catch (MXException e) {
			// MXExceptions become warnings on the application's main set; the other caught
			// exceptions are dropped and the method still reports the event as handled.
			this.app.getAppBean().getMboSet().addWarning(e);
		}
		catch (ExecutionException e) {
			//ignore
		}
		catch (InterruptedException e) {
			//ignore
		}
		catch (IOException e) {
			//ignore			
		}
		
		return EVENT_HANDLED;
	}
	
	private void applySelectOwner() throws MXException, RemoteException {
		WebClientEvent event = this.app.getWebClientSession().getCurrentEvent();
		// The clicked row of the person list gives the person id and group applied to every
		// selected record.
		int row = this.getRowIndexFromEvent(event);
		selectedPersonID = getMbo(row).getString("personid");
		selectedPersonGroup = getMbo(row).getString("persongroup");
		String[] selectedRecords = ((SKDPersonSearchBean)getParent()).selectedRecords;
		MboSetRemote mboSet = MXServer.getMXServer().getMboSet("WORKORDER", this.getMbo().getUserInfo());
		// Non-interactive mode is held for the whole loop and turned back on after it.
		this.getMbo().getUserInfo().setInteractive(false);
		MboRemote mbo = null;

		for (int i = 0; i < selectedRecords.length; i++) {
			try {
				long id = Long.parseLong(selectedRecords[i].trim());
				mbo = mboSet.getMboForUniqueId(id);
				// Records the user may not change the owner of under the OWNER signature option
				// are skipped without a warning.
				if (!mbo.sigOptionAccessAuthorized("OWNER")) {
					continue;
				}
				// Tickets and work orders each apply owner and owner group through their own
				// interface; a record based on neither is saved unchanged.
				if(mbo.isBasedOn("TICKET")){
					((TicketRemote)mbo).applyOwner(selectedPersonID);
					((TicketRemote)mbo).applyAssignedOwnerGroup(selectedPersonGroup);
				}
				else if(mbo.isBasedOn("WORKORDER")){
					((WORemote)mbo).applyOwner(selectedPersonID);
					((WORemote)mbo).applyAssignedOwnerGroup(selectedPersonGroup);
				}
				// Each record is saved on its own, so one failing record becomes a warning and
				// does not undo records saved earlier.
				mbo.getThisMboSet().save();
			} catch (MXException e) {
				this.app.getAppBean().getMboSet().addWarning(e);
			}
		}
		this.getMbo().getUserInfo().setInteractive(true);
		// All records share one WORKORDER set, so its warnings cover the whole loop; they are
		// shown to the user without waiting for a reply.
		this.clientSession.addMXWarnings(mbo.getThisMboSet().getWarnings());	
		this.clientSession.handleMXWarnings(false);
	}
	
	public UserInfo getUserInfo() {
		
		// Provides the session user to the scheduler service through the callback interface when a
		// schedule is loaded.
		return this.clientSession.getUserInfo();
	}
}
