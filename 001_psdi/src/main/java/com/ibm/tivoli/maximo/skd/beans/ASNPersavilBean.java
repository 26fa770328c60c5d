/*
 * Dialog bean for editing the modified availability of the people behind labor records picked in a
 * scheduler view. getMboSetRemote reads the selected labor IDs from the request and builds a
 * PERSON set for them. It also sets that person's display window from the project or the loaded
 * resource schedule. execute copies newly added availability rows to the other selected people and
 * saves them. It then refreshes the calling app's Gantt or mini app according to the app ID.
 * execute and checkESigAuthenticated use the selection, person and project ID stored by
 * getMboSetRemote, so that method must run first.
 */
package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.MiniAppControl;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.ILogResourcesGanttModelToTreeGridSerializer;
import com.ibm.tivoli.maximo.miniapps.scheduler.MXSerializationHelper;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGIBMJsonWriter;
import com.ibm.tivoli.maximo.skd.gresource.model.GRSchedule;
import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXResource;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.Log;

import ilog.views.gantt.IlvReservation;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;

public class ASNPersavilBean extends DataBean implements
		IProjectManagerCallback {
	/**
	 * The person record for the last selected labor that was found, used for the e-signature
	 * check.
	 */
	MboRemote mbo;
	String personId = "";
	String selection;
	/**
	 * Labor unique IDs taken from the selection parameter, which execute walks again.
	 */
	String[] selectedRecords = null;
	SKDAppService scheduler;
	/**
	 * Set only when the app bean is a GWA or GResource project bean, and otherwise left as it was.
	 * It is the ID passed to the schedule loads.
	 */
	String projectId;
	public ASNPersavilBean() {
		// A failed lookup is only logged, leaving scheduler null.
		try {
			scheduler = (SKDAppService) MXServer.getMXServer().lookup(
					"SCHEDULER");
		} catch (Throwable t) {
			Log.error("Unable to load SCHEDULER service", t);
		}
	}

	@Override
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException {
		DataBean appbean = app.getAppBean();
		if(appbean instanceof GWAProjectAppBean || appbean instanceof GResourceProjectAppBean){
		  projectId = clientSession.getRequestParameter("projectid");
		}
		UserInfo ui = app.getAppBean().getMbo().getUserInfo();
		selection = clientSession.getRequestParameter("selection");
		// For example "[12,34]" becomes "12,34", which splits into "12" and "34".
		if (selection.contains("[")) {
			selection = selection.substring(1, selection.length() - 1);
		}
		selectedRecords = selection.split(",");
		MboSetRemote mboSetRemote = MXServer.getMXServer().getMboSet("PERSON",
				ui);
		Date startDate = null;
		Date endDate = null;
		for (String selectedRecord : selectedRecords) {
			long uniqueId = Long.parseLong(selectedRecord);
			MboRemote labor = MXServer.getMXServer().getMboSet("LABOR", ui)
					.getMboForUniqueId(uniqueId);

			if (labor != null) {
				// Each pass replaces the exact-match filter with this labor's personid and resets
				// the set. So after the loop, the set and mbo hold only the last found labor's
				// person.
				mboSetRemote.setQbeExactMatch(true);
				mboSetRemote.setQbe("personid", labor.getString("personid"));
				setPersonId(labor.getString("personid"));
				mboSetRemote.reset();
				mbo = mboSetRemote.getMbo(0);

				MboRemote skdproject = app.getAppBean().getMbo();
				if (app.getId().equalsIgnoreCase("GRESOURCE")) {
					GRSchedule schedule = null;
					// This blocks until the GRESOURCE schedule loads. The window starts at its
					// first day of month, or the server date when there is none, and runs
					// getDateRangeSize days. A start day D with 31 days ends at D plus 31.
					try {
						Future<GRSchedule> scheduleFuture = scheduler
								.loadScheduleGR(projectId, this);
						schedule = scheduleFuture.get();
					} catch (InterruptedException | ExecutionException e) {
						Log.error("Error loading data model for GWW", e);
					}
					if (schedule != null) {
						startDate = schedule.getFirstDayMonth();
						if (startDate == null) {
							startDate = MXServer.getMXServer().getDate();
						}
						int days = schedule.getDateRangeSize();
						GregorianCalendar cal = new GregorianCalendar();
						cal.setTime(startDate);
						cal.add(GregorianCalendar.DATE, days);
						endDate = cal.getTime();

					}

				}
				// If the person's window starts before the project's startdateacm, it is moved to
				// begin there. It then spans MODAVAILROWS days inclusive: with 7, the end is the
				// start plus 6. This takes precedence over the GRESOURCE window.
				if ((skdproject.getDate("startdateacm") != null
						&& mbo.getDate("displayfrom").before(
								skdproject.getDate("startdateacm")))) {
					int modAvaildays = ((Mbo) mbo).getMboServer().getMaxVar()
							.getInt("MODAVAILROWS", "");
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(skdproject.getDate("startdateacm"));
					cal.add(GregorianCalendar.DATE, modAvaildays - 1);
					Date modEndDate = cal.getTime();
					mbo.setValue("displayto", modEndDate);
					mbo.setValue("displayfrom",
							skdproject.getDate("startdateacm"));
				} else if (app.getId().equalsIgnoreCase("GRESOURCE")
						&& mbo != null) {

					mbo.setValue("displayfrom", startDate,
							MboConstants.NOACCESSCHECK);
					mbo.setValue("displayto", endDate,
							MboConstants.NOACCESSCHECK);
				}
			}
		}
		return mboSetRemote;
	}
	
	@Override
	public synchronized void checkESigAuthenticated(String option )
	throws MXException, RemoteException
	{
		// For example "LIST_SAVE" is reduced to "SAVE". An option without "LIST_" is passed whole
		// in upper case.
		String eSig = option.toUpperCase();
		if ( eSig.indexOf( "LIST_" ) > -1 )
			eSig = eSig.substring( option.indexOf( "_" ) + 1, option.length() );
		((SKDProjectAppBean) app.getAppBean() ).checkESigAccess( eSig , mbo);
	}

	public void setPersonId(String personId) throws MXException,
			RemoteException {
		this.personId = personId;
	}

	public String getPersonId() throws MXException, RemoteException {
		return this.personId;
	}

	public synchronized int execute() throws MXException, RemoteException {
		// If the dialog has no modify-availability table, copying is skipped and only the standard
		// save and refresh run.
		DataBean modAvailTable = app.getDataBean("v21t2-personavail_modify");
		if (modAvailTable != null) {
			UserInfo ui = app.getAppBean().getMbo().getUserInfo();

			MboSetRemote modAvailSet = modAvailTable.getMboSet();
			int size = modAvailSet.count();
			for (int i = 0; i < size; i++) {
				MboRemote modAvail = modAvailSet.getMbo(i);
				// Only rows added in this dialog are copied or pruned.
				if (!modAvail.isNew()) {
					continue;
				}
				// The results list holds one person, the last selected labor's; its tick decides
				// whether the row is copied to each other selected labor's person.
				for (int j = 0; j < selectedRecords.length; j++) {
					// With three labors selected and the tick set, a new row whose person is one
					// of them gets two copies, one for each other person.
					long laborId = Long.parseLong(selectedRecords[j].trim());
					MboRemote labor = MXServer.getMXServer()
							.getMboSet("LABOR", ui).getMboForUniqueId(laborId);
					if (!labor.getString("personid").equals(
							modAvail.getString("personid"))) {
						DataBean save = app.getDataBean("results1_showlist");
						if (save.getMbo(0).isSelected()) {
							MboRemote newModAvail = modAvail.copy();
							newModAvail.setValue("personid",
									labor.getString("personid"));
						}
					}
				}
				// New rows whose owning person is not ticked are discarded, so they are not saved.
				if (!modAvail.getOwner().isSelected()) {
					modAvail.delete(MboConstants.NOACCESSCHECK
							| MboConstants.NOVALIDATION_AND_NOACTION);
				}
			}
			// Copies and deletions are saved before the dialog's own save.
			modAvailSet.save();
		}
		// The dialog's own save comes after, so that the rows added above are still new there.
		super.execute();

		if (app.getId().equalsIgnoreCase("rlassign")) {
			
			UserInfo ui = app.getAppBean().getMbo().getUserInfo();


  			MboRemote projectMbo = app.getAppBean().getMbo();
  			// The project ID here is the project MBO's unique ID as text, not the stored projectId
  			// field.
  			String projectId = new Long(projectMbo.getUniqueIDValue()).toString();

  			SKDAppService skdService;
  			skdService = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
  			try {

  				// drop the modified availability reservations of each selected labor and refresh the model
  				MXGanttModel model = skdService.getFutureModel(clientSession.getUserInfo(), projectId).get();
     		  
             
          		for (int i = 0; i < selectedRecords.length; i++) {
     				long refreshid = Long.parseLong(selectedRecords[i].trim());
     				MboRemote laborRefresh = MXServer.getMXServer().getMboSet("LABOR",ui).getMboForUniqueId(refreshid);
     				// Resources are found by the labor code and org joined with "_".
     				MXResource res = (MXResource) GanttUtil.findResourceById(laborRefresh.getString("LABORCODE")+"_"+laborRefresh.getString("ORGID"), model);
     				Iterator<IlvReservation> reservations = model.reservationIterator(res);
     				while (reservations.hasNext()) {
     					IlvReservation reserv = reservations.next();
     					MXActivity act = (MXActivity) reserv.getActivity();
     					// Per labor, reservations whose activity has _OBJECTNAME MODAVAIL are
     					// removed before refreshModel is called. refreshModel runs once for each
     					// selected labor.
     					if ("MODAVAIL".equals(act.getProperty("_OBJECTNAME"))) {
     						model.removeReservation(reserv);
     					}
     				}
     				skdService.refreshModel(clientSession.getUserInfo(), projectMbo, model);

     				// send the resource and its changed activities to the tree grid

     				ReplyBuilder reply = new ReplyBuilder();
     				UIOptions opts = new UIOptions(new Properties());
     				TGIBMJsonWriter jsonWriter = new TGIBMJsonWriter(reply.Changes());
     				ILogResourcesGanttModelToTreeGridSerializer serializer = new ILogResourcesGanttModelToTreeGridSerializer(new MXSerializationHelper(clientSession.getUserInfo()),opts);
     	  			       	  						
     	  			// The reply carries the resource row plus only those activities whose ERRVAL
     	  			// property was modified.
     	  			serializer.encondeResource(jsonWriter, model, res, null);
     	  			reservations = model.reservationIterator(res);
     				while (reservations.hasNext()) {
     					IlvReservation reserv = reservations.next();
     					MXActivity act = (MXActivity) reserv.getActivity();
     					if (act.isPropertyModified("ERRVAL")){
     						serializer.encodeRunActivity(jsonWriter, model, res, act, null);
     					}
     				}
     	  			
     	  			// These keys are taken out of the change set before it is pushed to the
     	  			// assignments mini app.
     	  			reply.Changes().remove("_DEFAULTCONTRACTNUM");
  	  			    reply.Changes().remove("_DEFAULTVENDOR");
  	  			    reply.Changes().remove("_LABORDEFAULTSKILL");
  	  			    reply.Changes().remove("_DEFAULTVENDOR");
  	  			    reply.Changes().remove("_CRAFTSKILLMAP");
  	  			    reply.Changes().remove("_MODIFIED");
  	  			    reply.Changes().remove("DEFAULTSKILL");
  	  			    reply.Changes().remove("CanExpand");
  	  			    reply.Changes().remove("CalcOrder");
  	  			    reply.Changes().remove("nameIcon");
  	  			    reply.Changes().remove("nameIconWidth");
  	  			    reply.Changes().remove("nameIconEventArgs");
  	  			    reply.Changes().remove("nameIconAlign");
  	  			    reply.Changes().remove("ERRVALFormula");
  	  			    reply.Changes().remove("Def");
  	  			    reply.Changes().remove("Expanded");
  	  			    reply.Changes().remove("Calculated");
  	  			  
  	  			    MiniAppControl.pushClientEvent(clientSession, "assignments_miniapp", "skd.refreshAssignment", reply.serialize());
     			}
     			

         	} catch (Exception e) {
     			// Any failure in this block is rethrown as a system exception, including an
     			// interrupted or failed model load.
     			throw new MXSystemException("system","remoteexception",e);
         	}
		}

		else if (app.getId().equalsIgnoreCase("GWORKASSIGN")) {

			// For GWORKASSIGN, the week data is reloaded and the work viewer is told to refresh
			// and clear its selection. Load or update errors are only logged.
			Future<GWASchedule> scheduleFuture = scheduler.loadScheduleGWA(
					projectId, this);
			try {
				GWASchedule schedule = scheduleFuture.get();
				schedule.reloadWeekData();
				String miniappId = "schacm_workview_viewer_miniapp";
				JSONObject data = new JSONObject();
				data.put("clearSelection", true);
				MiniAppControl.pushClientEvent(clientSession, miniappId,
						"skd.refreshResource", data.serialize());

			} catch (InterruptedException | ExecutionException e) {
				Log.error("Error loading data model for GWW", e);
			} catch (IOException e) {
				Log.error("Error updating data model for GWW", e);
			}

		} else if (app.getId().equalsIgnoreCase("GRESOURCE")) {
			// For GRESOURCE, the week data is reloaded and the resource Gantt is told to refresh
			// with no payload. Load errors are only logged.
			Future<GRSchedule> scheduleFuture = scheduler.loadScheduleGR(
					projectId, this);
			try {
				GRSchedule schedule = scheduleFuture.get();
				schedule.reloadWeekData();
				String miniappId = "viewerng_resourcetabs_rshb_gantt";
				MiniAppControl.pushClientEvent(clientSession, miniappId,
						"skd.refreshResource", null);
			} catch (InterruptedException | ExecutionException e) {
				Log.error("Error loading data model for GWW", e);
			}
		}

		// Always returns EVENT_HANDLED.
		return EVENT_HANDLED;
	}

    /**
     * Supplies the callback's user from the current client session.
     */
    public UserInfo getUserInfo() {
        return clientSession.getUserInfo();
    }
}
