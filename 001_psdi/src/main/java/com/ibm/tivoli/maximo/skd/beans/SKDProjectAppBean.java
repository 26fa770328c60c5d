/*
 * Web-client bean for scheduler project records, routing toolbar and list actions through
 * authorization checks into saves, commits and auxiliary calculations. SAVE is the hub. It
 * validates the project, can refresh only selected Gantt activities and push them to the client,
 * and otherwise stores the service bean's pending model and config changes before the record save
 * and project data update. The COMMSEL* handlers fill the shared ids and objectname fields that
 * COMMIT and COMMITCONSTRAINTS read, and both commits end by calling SAVE. setupBean must run
 * first, because it caches the remote service, its session bean and the workflow director.
 */
package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.miniapps.control.MiniAppControl;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.MXSerializationHelper;
import com.ibm.tivoli.maximo.miniapps.scheduler.max.LargeGanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data.Shift;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.app.SKDCostSet;
import com.ibm.tivoli.maximo.skd.app.SKDPMFOCostSet;
import com.ibm.tivoli.maximo.skd.app.SKDProject;
import com.ibm.tivoli.maximo.skd.app.SKDProjectRemote;
import com.ibm.tivoli.maximo.skd.condition.ShowPrintJobs;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.SKDActionInfo;
import com.ibm.tivoli.maximo.skd.resources.ListDataSets;
import com.ibm.tivoli.maximo.skd.resources.SKDResourceLoadCalculator;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.SKDAppServiceBeanRemote;
import com.ibm.tivoli.maximo.skd.service.SKDAppServiceCache;
import com.ibm.tivoli.maximo.skd.service.SKDAppServiceRemote;
import com.ibm.tivoli.maximo.skd.service.SKDAsyncJobSubmitter;
import com.ibm.tivoli.maximo.skd.util.SKDActivityAdjust;
import com.ibm.tivoli.maximo.slroute.SLRouteServiceRemote;
import com.ibm.tivoli.maximo.util.DateRangeWithValue;

import ilog.views.gantt.IlvGanttModel;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import psdi.app.pm.PMRemote;
import psdi.app.signature.SigOptionInfo;
import psdi.app.signature.SignatureServiceRemote;
import psdi.app.workorder.WOActivityRemote;
import psdi.app.workorder.WOChangeRemote;
import psdi.app.workorder.WOReleaseRemote;
import psdi.app.workorder.WORemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.MaximoThread;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.webclient.controls.TabGroup;
import psdi.webclient.controls.ToolbarButton;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.ESigLoginException;
import psdi.webclient.system.controller.RequestHandler;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;
import psdi.workflow.DirectorInput;
import psdi.workflow.WFInstanceSetRemote;
import psdi.workflow.WorkFlowService;
import psdi.workflow.WorkflowDirector;

/**
 * Confirmations follow one pattern. On the first pass the message return is negative, so the
 * handler throws a yes/no/cancel exception. The resubmitted event then carries the reply, and the
 * same handler reads it to choose a branch.
 */
public class SKDProjectAppBean extends AppBean
{
	/**
	 * Mini-app id and event name that CREATESLR pushes to the dispatch view after routes are
	 * created, so that view reloads.
	 */
	private static final String DISPATCH_MINIAPP_ID = "dispath_gantt";
	private static final String REFRESH_EVENT_ID = "miniapp.scheduler.refresh";

	/**
	 * Object names that isSelectiveRefresh accepts as the target of an SKDACTIVITY action. Any
	 * other object makes it return false for that action.
	 */
	public static Set<String> woClassSet = new HashSet();
	/**
	 * Tab ids on which SAVE may take the selective-refresh path instead of a full record save.
	 */
	public static Set<String> graphicalViewTabs = new HashSet<String>();
	/**
	 * Holds the optimization run id through getCurrentSkdODMERunID and setCurrentSkdODMERunID. It
	 * starts at 0 until a caller sets it.
	 */
	private long currentSkdODMERunID = 0;
	static {
		woClassSet.add("WORKORDER");
		woClassSet.add("WOCHANGE");
		woClassSet.add("WORELEASE");
		woClassSet.add("WOACTIVITY");

		graphicalViewTabs.add("viewerng");
		graphicalViewTabs.add("workview_viewer");
		graphicalViewTabs.add("assignment_viewer");
		graphicalViewTabs.add("viewermax");
	}
	
	/**
	 * Taken from the client session in setupBean. WFINIT sets the process name on it before
	 * starting input.
	 */
	WorkflowDirector director;
	/**
	 * Both remote references are filled once in setupBean. A null service bean makes SAVE, COMMIT
	 * and the dirty checks return early or fall back to the record-only behavior.
	 */
	SKDAppServiceBeanRemote appServiceBeanRemote=null;
	SKDAppServiceRemote appServiceRemote = null;
	
	protected static final String SEPARATOR_TOKEN = "\247";
	boolean checkStatus = true;
	/**
	 * When true, SAVE skips saving the service bean's pending model and config changes. REFRESHALL
	 * sets it after clearing those changes.
	 */
	private boolean isRefreshAll = false;
	/**
	 * Scenario ids chosen for comparison. structureChangedEvent empties the set whenever the
	 * bean's rows change.
	 */
	private Set <Long> selectedScenarios = new TreeSet<Long>();
	private JSONArray compareItems = new JSONArray();
	/**
	 * SAVE calls updateProjectData only while this is true and then sets it back to true. Callers
	 * that only want the record stored, such as applink and the cost and labor calculations, set
	 * it to false just before calling SAVE.
	 */
	protected boolean populateSkdData = true;
	/**
	 * Internal TIMEPERIOD values that calculatelaborhrs translates to the display value stored on
	 * daily and weekly labor-hour rows.
	 */
	protected static final String DAILY_TIME_PERIOD = "15";
	protected static final String WEEK_TIME_PERIOD = "13";
	
	@Override
	public void initializeApp() throws MXException, RemoteException
	{
		// Outside app-link mode, the result list is first filtered to default scenarios that are
		// not history records, using the user's locale for the yes/no display values.
		if(!app.inAppLinkMode())
		{
			DataBean resultsBean = app.getResultsBean();
			resultsBean.setQbe("dfltscenario", MXFormat.getDisplayYesValue(clientSession.getLocale()));
			resultsBean.setQbe("historyflag", MXFormat.getDisplayNoValue(clientSession.getLocale()));
		    resultsBean.reset();
		}
		// An additional event on the opening request is queued as a gototab event, so the app
		// opens on that tab after initialization.
		if (this.clientSession.getCurrentEvent().getAdditionalEvent() != null)
        {
			clientSession.queueEvent( new psdi.webclient.system.controller.WebClientEvent("gototab", app.getId(), this.clientSession.getCurrentEvent().getAdditionalEvent(), clientSession));
		}
		super.initializeApp();
	}
	
	/**
	 * SAVE goes through these steps in order: validate the shift requirement, decide whether this
	 * is a long operation, try a selective Gantt refresh, decide whether project data must be
	 * repopulated, then save. A commit in progress or a missing service bean ends the call without
	 * saving. Other handlers call SAVE directly, so it must stay safe to re-enter with
	 * populateSkdData and isCommittingSelected preset.
	 */
	public int SAVE() throws MXException, RemoteException
	{
		DataBean appBean = this.app.getDataBean();
		appBean.checkForAppError();
		boolean dolongop = false;
		SKDProjectRemote skdProject = (SKDProjectRemote)getMbo();
		// Assignment-type projects (RLASSIGN, CGRPASSIGN, GWORKASSIGN) need a shift. The check
		// throws before any state is changed, so nothing is half-saved.
		if(skdProject != null && (skdProject.getString("USEWITH").equalsIgnoreCase("RLASSIGN") 
				|| skdProject.getString("USEWITH").equalsIgnoreCase("CGRPASSIGN") 
				|| skdProject.getString("USEWITH").equalsIgnoreCase("GWORKASSIGN")) 
				&& skdProject.isNull("SHIFTNUM"))
		{
			throw new MXApplicationException("scheduler", "shiftrequired");
		}
		ControlInstance calledFrom = clientSession.getCurrentEvent().getSourceControlInstance();
		TabGroup maintab = (TabGroup)app.getApplicationPage().getControlInstance("maintabs");
		String tabid = maintab.getCurrentTab().getId();
		// Only a SAVE toolbar button outside the viewerng tab runs as a long operation. SAVE is
		// then entered again through runLongOp, and the second pass must not redo the first pass's
		// steps.
		if (!tabid.equals("viewerng") && calledFrom != null && calledFrom instanceof ToolbarButton && 
			calledFrom.getProperty("mxevent").equals("SAVE")) {
			dolongop = true;
		}
		// The "list_" prefix is removed so the id can match an action's dialog name. For example,
		// "list_status" becomes "status" before isSelectiveRefresh compares it.
		String componentID = calledFrom != null ? calledFrom.getId() : null;
		if (componentID != null)
			componentID = componentID.replace("list_", "");
		String selection = calledFrom != null ? calledFrom.getProperty("selection") : null;
		MboRemote mbo = getMbo();
		boolean selectiveRefresh;
		// The selective path needs all of the following: a graphical tab, a source control with a
		// selection, and a project that already exists in the database.
		if (graphicalViewTabs.contains(tabid) && componentID != null && selection != null && mbo != null && !getMbo().isNew()) {
			IMXGanttModel model = loadModel();
			// When COMMSELECTED commits and then calls SAVE, the committed ids replace the
			// control's selection, and the refresh is forced to be selective without checking the
			// action configuration.
			if (isCommittingSelected) {
				selectiveRefresh = true;
				selection = ids;
			} else {
				selectiveRefresh = isSelectiveRefresh(componentID, model);
			}
			if (selectiveRefresh) {
				MboRemote project = app.getAppBean().getMbo();
				List<IMXActivity> selectedActivities = new ArrayList<IMXActivity>();
				// A selection such as "[12, 15]" loses its brackets and is split on commas with
				// optional spaces into "12" and "15". Each id is then matched against the
				// activity's _OBJECTID field in the model.
				selection = selection.replace("[", "");
				selection = selection.replace("]", "");
				List<String> selectedIDs = Arrays.asList(selection.split("\\s*,\\s*")); 
				for (String id : selectedIDs) {
					GanttUtil.FieldPredicate predicate = new GanttUtil.FieldPredicate("_OBJECTID", new Long(id));
					IMXActivity activity = GanttUtil.find(predicate, model.getRootNode(), model);
					selectedActivities.add(activity);
					// For SCHEDACM projects, the direct children of each selected activity are
					// refreshed as well. Deeper descendants are not added.
					if (skdProject.getString("USEWITH").equals("SCHEDACM")) {
						int childCount = model.getChildNodeCount(activity);
						for (int i = 0; i < childCount; i ++ ) {
							IMXActivity child = model.getChildNode(activity, i);
							selectedActivities.add(child);
						}
					}
				}
				// The service reloads the chosen activities into the model and returns the changed
				// ones. These are pushed to the Gantt client, and the method returns without a
				// record save or a data repopulation.
				List<IMXActivity> updatedActivities = getSKDAppService().refreshSelectedActivities(model, clientSession.getUserInfo(), project,
						selectedActivities, true);
				sendChangesToGantt(model, updatedActivities);
				return EVENT_HANDLED;
			}
		}	
		// For a toolbar save of a scheduler-type project, data is repopulated only when one of the
		// query child sets has unsaved changes. If TOPLEVELONLY or DATERESTRICT changed, or
		// nothing is pending, the flag keeps its current value. Any other project type always
		// repopulates.
		if (calledFrom != null && calledFrom instanceof ToolbarButton && 
			calledFrom.getProperty("mxevent").equals("SAVE"))
		{
			if(skdProject != null && (skdProject.getString("USEWITH").equalsIgnoreCase("SCHEDULER") 
					|| skdProject.getString("USEWITH").equalsIgnoreCase("SCHEDACM") || skdProject.getString("USEWITH").equalsIgnoreCase("SCHEDMAX")))
			{
				if(skdProject.toBeSaved() && !skdProject.isModified("TOPLEVELONLY") && !skdProject.isModified("DATERESTRICT"))
				{
					if(skdProject.getString("USEWITH").equalsIgnoreCase("SCHEDULER"))
						populateSkdData = skdProject.getMboSet("SKDACTQUERY").toBeSaved() || skdProject.getMboSet("SKDRESQUERY").toBeSaved() || skdProject.getMboSet("SKDLABORQUERY").toBeSaved();
					else
						populateSkdData = skdProject.getMboSet("SKDACTQUERY").toBeSaved() || skdProject.getMboSet("SKDRESQUERY").toBeSaved() || skdProject.getMboSet("SKDLABORQUERY").toBeSaved()
							|| skdProject.getMboSet("SKDASSETACTQUERY").toBeSaved() || skdProject.getMboSet("SKDLOCACTQUERY").toBeSaved()
							|| skdProject.getMboSet("SKDASSETLOCQUERY").toBeSaved();
				}
			}
			else populateSkdData = true;		
		}	
		if(skdProject == null)
		{
			// When this bean has no current record, the parent bean's record is used. If that is
			// also missing, SAVE ends with nothing done.
			skdProject = (SKDProjectRemote)(getParent().getMbo());
		}
		if (skdProject == null)
		{
			return EVENT_HANDLED;
		}
        // Marking the project modified makes super.SAVE store it even when only the service bean
        // holds changes. The marking is skipped on the long-op pass that is already running.
        if(skdProject != null && !skdProject.toBeSaved() && (!dolongop || dolongop && !clientSession.hasLongOpStarted())) {
           skdProject.setModified(true);
        }
		
		SKDAppServiceBeanRemote serviceBean = getSKDAppServiceBean();
		
		if(!dolongop) {
			if(skdProject != null) {
				if(isCommitInProgress()) {
					clientSession.loadDialog( "commitstillinprogress" );
					return EVENT_HANDLED; // Return back without saving. Commit is already in progress.
				}
			}
			if(serviceBean == null) 
				return EVENT_HANDLED; //Return back without saving
			
			
			// During a refresh-all, pending model and config changes were already discarded, so
			// they are not written back here.
			if (!isRefreshAll) {
				serviceBean.saveConfigChanges();
				serviceBean.saveModelChanges();
			}
			// The record save comes first. Project data is rebuilt after it only when
			// populateSkdData is set, and then the flag is restored to true for the next call.
			super.SAVE();
			if(skdProject != null && populateSkdData) {
				skdProject.updateProjectData();
			}
			populateSkdData = true;
			// updateProjectDatesForModel is an empty hook in this class. It runs only on the
			// non-long-op path.
			updateProjectDatesForModel(skdProject);
		} else {
			// On the first long-op pass, model and config changes are stored once before runLongOp
			// starts. The record save and data update then run only when runLongOp returns true.
			if(!clientSession.hasLongOpStarted()) {
				// model and config changes are saved once, before the long op starts
				if(skdProject != null) {
					if(isCommitInProgress()) {
						clientSession.loadDialog( "commitstillinprogress" );
						return EVENT_HANDLED; // Return back without saving. Commit is already in progress.
					}
				}
				if(serviceBean == null) 
					return EVENT_HANDLED; //Return back without saving
				if (!isRefreshAll) {
					serviceBean.saveConfigChanges();
					serviceBean.saveModelChanges();
				} 
			}
			if(clientSession.runLongOp(this, "SAVE")) {
				super.SAVE();
				if(skdProject != null && populateSkdData) {
					skdProject.updateProjectData();
				}
				populateSkdData = true;
			}
		}
		return EVENT_HANDLED;
	}
	
	/**
	 * Looks in the model's SKDACTIVITY action table for the first action whose use-with matches
	 * this app id, whose dialog name matches the component id (case ignored), and whose object is
	 * a work order class, and returns that action's selective-refresh flag. A missing table, or no
	 * matching action, gives false.
	 */
	private boolean isSelectiveRefresh(String componentID, IMXGanttModel model) {
		boolean selectiveRefresh = false;
		HashMap<String,HashMap<String,SKDActionInfo>> skdActionInfo = model.getSkdActionInfo();
		if (skdActionInfo == null) {
			return false;
		}
		HashMap<String,SKDActionInfo> skdActions = skdActionInfo.get("SKDACTIVITY");
		if (skdActions == null) {
			return false;
		}
		for (SKDActionInfo skdAction : skdActions.values()) {
			if (skdAction.getUseWith().equalsIgnoreCase(app.getId()) &&
				skdAction.getDialogName().equalsIgnoreCase(componentID) &&
				woClassSet.contains(skdAction.getObjectName())) {
				selectiveRefresh = skdAction.isSelectiveRefresh();
				break;
			}
		}
		return selectiveRefresh;
	}

	/**
	 * For each updated activity, every property except "id" is encoded into one reply, after its
	 * shifts are adjusted to the merged shift list. SCHEDMAX uses the large-model types and
	 * encoder, and other apps use MXGanttModel. The whole reply goes as a single refreshSelected
	 * event to the mini-app named by getGanttMiniappID. Any exception is rethrown as a system I/O
	 * exception.
	 */
	private void sendChangesToGantt(IMXGanttModel model, List<IMXActivity> updatedActivities) throws MXException {
		ReplyBuilder builder = new ReplyBuilder();
		TreeGridUtil.ITGSerializationHelper helper = new MXSerializationHelper(clientSession.getUserInfo());
		try {
			SKDActivityAdjust actAdjust = new SKDActivityAdjust(clientSession.getUserInfo().getLocale(), clientSession.getUserInfo().getTimeZone());
			for (IMXActivity updatedActivity : updatedActivities) {
				List<String> propertyNameList = new ArrayList(updatedActivity.getPropertyNames());
				propertyNameList.remove("id");
				String[] propertyNames = propertyNameList.toArray(new String[0]);
				if (app.getId().equalsIgnoreCase("SCHEDMAX")) {
					actAdjust.adjustActivityForMergedShiftList((Activity)updatedActivity, ((Schedule)model));
					LargeGanttUtil.encodeFields(updatedActivity, propertyNames, (Schedule)model, builder, helper);
				} else {
					actAdjust.adjustActivityForMergedShiftList((MXActivity)updatedActivity, ((MXGanttModel)model));
					GanttUtil.encodeFields(updatedActivity, propertyNames, (MXGanttModel)model, builder, helper);
				}
			}
			MiniAppControl.pushClientEvent(clientSession, getGanttMiniappID(), "skd.workview.refreshSelected", builder.serialize());
		} catch (Exception e) {
			throw new MXSystemException("system", "ioexception", e);
		} 
	}

	/**
	 * REFRESH is refused while a commit is in progress. Otherwise it saves, shows the refresh
	 * message, and fires a structure change so dependent beans reload.
	 */
	public int REFRESH() throws MXException, RemoteException {
		SKDProjectRemote skdProject = (SKDProjectRemote)getMbo();
		if(skdProject != null) {
			if(isCommitInProgress()) {
				clientSession.loadDialog( "commitstillinprogress" );
				return EVENT_HANDLED; // Return back 
			}
		}
		SAVE();
		WebClientEvent event = clientSession.getCurrentEvent();
		clientSession.showMessageBox(event, "scheduler", "refreshproject", null);
		fireStructureChangedEvent();
		return EVENT_HANDLED;
	}
	
	/**
	 * REFRESHALL asks for confirmation first. A CANCEL or YES reply ends it with nothing
	 * refreshed, and any other reply goes on. Pending model changes are discarded and isRefreshAll
	 * is set before SAVE, so SAVE does not store them again. Uncommitted project data is deleted
	 * only when no commit is running.
	 */
	public int REFRESHALL() throws MXException, RemoteException {
		SKDProjectRemote skdProject = (SKDProjectRemote)getMbo();
		if(skdProject != null) {
			if(isCommitInProgress()) {
				clientSession.loadDialog( "commitstillinprogress" );
				return EVENT_HANDLED; // Return back 
			}
		}
		WebClientEvent event = clientSession.getCurrentEvent();
		int msgRet = event.getMessageReturn();
		if (msgRet < 0) 
		{
			throw new MXApplicationYesNoCancelException("refreshdatawarning", "scheduler", "RefreshData");
		}
		else if(msgRet == MXApplicationYesNoCancelException.CANCEL || msgRet == MXApplicationYesNoCancelException.YES) return EVENT_HANDLED;
		isRefreshAll = true;
		clearModelDirty();
		if (!isCommitInProgress()) {
			skdProject.deleteUncommitData();
			SAVE();
		}
		
		clientSession.showMessageBox(clientSession.getCurrentEvent(), "scheduler", "refreshproject", null);
		fireStructureChangedEvent();
		return EVENT_HANDLED;
	}	

	/**
	 * This method call will be used only when you want to ensure access to the app/action authorization.
	 * @param objName - application class name 
	 * @param sigoption - action name
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void appsSigOptionAccessAuthorized(String objName, String sigoption, String siteId) throws MXException, RemoteException 
	{
		// The object name is mapped to its table through MAXOBJECT.entityname. Every application
		// whose main table is that table is then checked for the option at the given site.
		final MXSession mxs = app.getWebClientSession().getMXSession();
		final ProfileRemote profile = mxs.getProfile();
		final UserInfo ui = this.getMXSession().getUserInfo();
	
		// From the object name all the MAXAPPS recs are fetched.
		final MboSetRemote objectSet = MXServer.getMXServer().getMboSet("MAXOBJECT", ui);
		objectSet.setQbeExactMatch(true);
		objectSet.setQbe("OBJECTNAME", objName);
		objectSet.reset();
		final String tableName = objectSet.getMbo(0).getString("entityname");
	
		final MboSetRemote maxAppSet = MXServer.getMXServer().getMboSet("MAXAPPS", ui);
		maxAppSet.setQbeExactMatch(true);
		maxAppSet.setQbe("MAINTBNAME", tableName);
		maxAppSet.reset();
	
		// For each app the specified sigoption is checked if it has access.. if atleast one returns true the loop breaks
		MboRemote maxAppsMbo;
		boolean authorized = false;
		// The loop ends at the first missing row, which is the end of the set. The first
		// application that grants the option authorizes the action. If no application grants it,
		// or none exist, the method throws notauthorized.
		for (int i = 0; (maxAppsMbo = maxAppSet.getMbo(i)) != null; i++) 
		{
			if (profile.getAppOptionAuth(maxAppsMbo.getString("app"), sigoption, siteId)) 
			{
				authorized = true;
				break;
			}
		}
		if (!authorized) 
		{
			throw new MXApplicationException("access", "notauthorized");
		}
	}

	/**
	 * The record's remote type selects the object name to check. Types are tested in the order
	 * shown and the first match wins. A record of none of these types passes with no check.
	 */
	public void checkESigAccess(String sigoption, MboRemote mboRemote) throws MXException, RemoteException {
		if (mboRemote instanceof WOActivityRemote) {
			appsESigAccessAuthorized( "WOACTIVITY", sigoption);
		} else if (mboRemote instanceof WORemote) {
			appsESigAccessAuthorized("WORKORDER", sigoption);
		} else if (mboRemote instanceof WOChangeRemote ) {
			appsESigAccessAuthorized("WOCHANGE", sigoption);
		} else if (mboRemote instanceof WOReleaseRemote ){
			appsESigAccessAuthorized("WORELEASE", sigoption);
		} 
	}
	

	/**
	 * The work order comes from the current event's unique id. Its woclass synonym is translated
	 * to the internal value, and that value picks the object name. For example, a synonym of
	 * ACTIVITY is checked as WOACTIVITY. Other classes pass with no check.
	 */
	public void checkESigAccess(String sigoption) throws MXException, RemoteException {
		MboSetRemote woSet = MXServer.getMXServer().getMboSet("WORKORDER", getMbo().getUserInfo());
		WORemote woMbo = (WORemote)woSet.getMboForUniqueId(this.clientSession.getCurrentEvent().getUniqueId());
		String woclass = woMbo.getString("woclass");
		woclass = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("WOCLASS", woclass);

		if(woclass.equalsIgnoreCase("ACTIVITY")){
			appsESigAccessAuthorized( "WOACTIVITY", sigoption);
		} else if(woclass.equalsIgnoreCase("WORKORDER")){
			appsESigAccessAuthorized("WORKORDER", sigoption);
		} else if(woclass.equalsIgnoreCase("CHANGE")){
			appsESigAccessAuthorized("WOCHANGE", sigoption);
		} else if( woclass.equalsIgnoreCase("RELEASE")){
			appsESigAccessAuthorized("WORELEASE", sigoption);
		} 
	}

	 /**
	  * This works the opposite way to the authorization check. If any application for the table
	  * has the option with e-signature enabled, it throws ESigLoginException so the framework asks
	  * for a signature. When the signature was just validated, the flag is consumed and the check
	  * is skipped.
	  */
	 private void  appsESigAccessAuthorized(String objName, String sigoption ) throws MXException, RemoteException 
	 {
		if(esigvalidated)
		{
			esigvalidated= false;
			// The validated marker is kept on the app during a long operation and on the request
			// otherwise, so the code that runs next can find it.
			if(clientSession.hasLongOpStarted())
				app.put("esigvalidated", "true");
			else
				clientSession.getRequest().setAttribute("esigvalidated", "true");
			return ;
		}
		final UserInfo ui = this.getMXSession().getUserInfo();
		// From the object name all the MAXAPPS recs are fetched.
		final MboSetRemote objectSet = MXServer.getMXServer().getMboSet("MAXOBJECT", ui);
		objectSet.setQbeExactMatch( true);
		objectSet.setQbe("OBJECTNAME", objName);
		objectSet.reset();
		final String tableName = objectSet.getMbo(0).getString("entityname");
		final MboSetRemote maxAppSet = MXServer.getMXServer().getMboSet("MAXAPPS", ui);
		maxAppSet.setQbeExactMatch(true);
		maxAppSet.setQbe("MAINTBNAME", tableName);
		maxAppSet.reset();
		boolean authorized = false;
		MboRemote maxAppsMbo;
		for( int i = 0; (maxAppsMbo = maxAppSet.getMbo( i)) != null; i++) {
			Map map = ((SignatureServiceRemote)MXServer.getMXServer().lookup("SIGNATURE")).getSigCache().getSigoCache(maxAppsMbo.getString("app"));
			if ((map != null) && (!map.isEmpty()) && (map.containsKey(sigoption))) {
				SigOptionInfo sigo = (SigOptionInfo)map.get(sigoption);
				if (sigo.isEsigEnabled()) {
					authorized = true;
					break;
				} 
			}
		}
		if ( authorized) {
			throw new ESigLoginException(this.sessionContext.getCurrentEvent(), sigoption, this);
		}
    }

	/**
	 * This variant takes the site from the given record and checks the application that matches
	 * its remote type. A record of any other type passes with no check.
	 */
	public void checkActionAccess(String sigoption, MboRemote mboRemote) throws MXException, RemoteException 
	{
		String siteId =mboRemote.getString("siteid");
		if (mboRemote instanceof WOActivityRemote) 
		{
			appsSigOptionAccessAuthorized( "WOACTIVITY", sigoption, siteId);
		} 
		else if (mboRemote instanceof WORemote) 
		{
			appsSigOptionAccessAuthorized("WORKORDER", sigoption, siteId);
		} 
		else if (mboRemote instanceof WOChangeRemote ) 
		{
			appsSigOptionAccessAuthorized("WOCHANGE", sigoption, siteId);
		} 
		else if (mboRemote instanceof WOReleaseRemote ) {
			appsSigOptionAccessAuthorized("WORELEASE", sigoption, siteId);
		} 
	}
	

	/**
	 * The selection request parameter, for example "[101,102]", is stripped and stored in the
	 * selectedRecords field. Only the first id decides the site and work order class. An empty
	 * selection leaves the field from an earlier call in use.
	 */
	public void checkActionAccess(String sigoption) throws MXException, RemoteException 
	{
		MboSetRemote woSet = MXServer.getMXServer().getMboSet("WORKORDER", getMbo().getUserInfo());
		String selection = this.clientSession.getRequestParameter("selection");
		if (selection.length() > 0) 
		{
			selection = selection.substring(1, selection.length() - 1);
			this.selectedRecords = selection.split(",");
		}
		WORemote woMbo = (WORemote)woSet.getMboForUniqueId(Long.parseLong(this.selectedRecords[0], 10));
		String siteId = woMbo.getString("siteid");
		String woclass = woMbo.getString("woclass");
		woclass = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("WOCLASS", woclass);
		
		if(woclass.equalsIgnoreCase("ACTIVITY"))
		{
			appsSigOptionAccessAuthorized( "WOACTIVITY", sigoption, siteId);
		} 
		else if(woclass.equalsIgnoreCase("WORKORDER"))
		{
			appsSigOptionAccessAuthorized("WORKORDER", sigoption, siteId);
		} 
		else if(woclass.equalsIgnoreCase("CHANGE"))
		{
			appsSigOptionAccessAuthorized("WOCHANGE", sigoption, siteId);
		} 
		else if( woclass.equalsIgnoreCase("RELEASE"))
		{
			appsSigOptionAccessAuthorized("WORELEASE", sigoption, siteId);
		} 
	}

	/**
	 * The PM id is taken from selectedRecords, so a handler such as COMMSELECTEDPM must parse the
	 * selection before calling this.
	 */
	public void checkPMActionAccess(String sigoption) throws MXException, RemoteException 
	{
		MboSetRemote pmSet = MXServer.getMXServer().getMboSet("PM", getMbo().getUserInfo());
		PMRemote pmMbo = (PMRemote)pmSet.getMboForUniqueId(Long.parseLong(this.selectedRecords[0], 10));
		String siteId = pmMbo.getString("siteid");
		appsSigOptionAccessAuthorized( "PM", sigoption, siteId);
	}
	

    public int OWNER() throws MXException, RemoteException 
    {
    	checkActionAccess("OWNER");
		return EVENT_CONTINUE;
    }

    /**
     * The LIST_ handlers check that all selected records share a work order class before they run
     * the single-record handler.
     */
    public int LIST_OWNER() throws MXException, RemoteException 
    {
    	checkSameType(false);
		return OWNER();
    }

    public int LIST_ASGNEWPRNT() throws MXException, RemoteException 
    {
    	checkSameType(false);
		return ASGNEWPRNT();
    }

    public int LIST_NEWWRKPKG() throws MXException, RemoteException 
    {
    	checkSameType(false);
		return NEWWRKPKG();
    }
    
    public int CREATEJP() throws MXException, RemoteException 
    {
    	checkActionAccess("CREATEJP");
		return EVENT_CONTINUE;
    }

    public int ITEMAVAIL() throws MXException, RemoteException 
    {
    	checkActionAccess("ITEMAVAIL");
		return EVENT_CONTINUE;
    }
	
    public int ASGNEWPRNT() throws MXException, RemoteException 
    {
    	checkActionAccess("ASGNEWPRNT");
		return EVENT_CONTINUE;
    }

    public int NEWWRKPKG() throws MXException, RemoteException 
    {
    	checkActionAccess("ASGNEWPRNT");
		return EVENT_CONTINUE;
    }

    public int ASSIGN() throws MXException, RemoteException 
    {
    	checkActionAccess("ASSIGN");
		return EVENT_CONTINUE;
    }

    public int LIST_STATUS() throws MXException, RemoteException 
    {
    	checkSameType(false);
		return STATUS();
    }
    
    public int LIST_WFINIT() throws MXException, RemoteException 
    {
    	checkSameType(true);
		return WFINIT();
    }
  
    /**
     * Compares the internal work order class of every non-task record in the selection. Outside
     * workflow, ACTIVITY counts as WORKORDER, so activities and work orders may be mixed. For
     * example, "[5,7]" where 5 is a WORKORDER and 7 is a CHANGE throws sameWOClass. A selection of
     * at most two characters, such as "[]", is not checked.
     */
    public void checkSameType(boolean initWF) throws MXException, RemoteException 
    {
        String selection = this.clientSession.getRequestParameter("selection");
        if(selection.length() <= 2 )
    		return ;
        selection = selection.substring(1, selection.length() - 1);
        String[] selectedRecords = selection.split(",");
        MboSetRemote woSet = MXServer.getMXServer().getMboSet("WORKORDER", getMbo().getUserInfo());
        long id = Long.parseLong(selectedRecords[0].trim());
        String nextType = "";
        String prevType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("WOCLASS", woSet.getMboForUniqueId(id).getString("woclass"));
        if(!initWF && prevType.equalsIgnoreCase("ACTIVITY"))
        {
            prevType = "WORKORDER";
        }
        for (int i = 1; i < selectedRecords.length; i++) 
        {
            id = Long.parseLong(selectedRecords[i].trim());
            if(!woSet.getMboForUniqueId(id).getBoolean("istask"))
            {
            	nextType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("WOCLASS", woSet.getMboForUniqueId(id).getString("woclass"));
            	if(!initWF && nextType.equalsIgnoreCase("ACTIVITY"))
            	{
            		nextType = "WORKORDER";
            	}
            	if(!prevType.equalsIgnoreCase(nextType))
            	{
                	throw new MXApplicationException("scheduler", "sameWOClass");
            	}
            	prevType = nextType;
            }
        }
    }

    /**
     * STATUS sets populateSkdData so the next SAVE rebuilds project data after the status change,
     * then lets the framework run the action.
     */
    public int STATUS() throws MXException, RemoteException 
    {
    	checkActionAccess("STATUS");
    	populateSkdData = true;
		return EVENT_CONTINUE;
    }

    /**
     * Starts a workflow on the record named by the request. For a single selection: one available
     * process starts directly; none, while instances are already active, is an error; several
     * return EVENT_CONTINUE so the framework can offer a choice. Multiple selections are handed to
     * the list_wfinit event.
     */
    public int WFINIT() throws MXException, RemoteException 
    {
    	checkActionAccess("INIT");
        MboRemote mbo = null;

        String selection = this.clientSession.getRequestParameter("selection");
        selection = selection.substring(1, selection.length() - 1);
        String[] selectedRecords = selection.split(",");
        
        long uniqueid = -1;
        String objectname = "";
        // The event value names the process. It is set on the director before startInput so the
        // chosen process starts, and it also narrows the query in getCurrentMboProcesses.
        String processName = this.clientSession.getCurrentEvent().getValueString();

	    director.setProcessName(processName);

	    if (!WebClientRuntime.isNull(this.clientSession.getRequestParameter("uniqueid"))) 
	    {
	        uniqueid = Long.parseLong(this.clientSession.getRequestParameter("uniqueid"));       
	    }

	    if (!WebClientRuntime.isNull(this.clientSession.getRequestParameter("objectname"))) 
	    {
	        objectname = this.clientSession.getRequestParameter("objectname");            
	    }        

        MboSetRemote womsr = null;
        
        // The record is looked up from the objectname and uniqueid request parameters, not from
        // the selection. The selection is used only to count records.
        womsr = MXServer.getMXServer().getMboSet(objectname, this.clientSession.getUserInfo());
        
        if(womsr != null)
        	mbo = womsr.getMboForUniqueId(uniqueid);
       
        MboSetRemote availableProcesses = null;
        
        if (selectedRecords.length == 1) {
            if (mbo != null) {
                boolean isList = false;
                availableProcesses = getCurrentMboProcesses(mbo, processName, isList);
                WorkFlowService wfs = (WorkFlowService) MXServer.getMXServer().lookup("WORKFLOW");
                WFInstanceSetRemote wfisr = wfs.getActiveInstances(mbo);

                if (wfisr.count() > 0 && availableProcesses.count() == 0) {
                    throw new MXApplicationException("skdworkflow", "ProcessesAlreadyStarted");
                } else if (availableProcesses.count() == 1) {
                    director.startInput(this.clientSession.getCurrentApp().getId(), mbo, DirectorInput.initiate);
                    getWorkflowDirections(director);

                    return EVENT_HANDLED;
                } else {
                    return EVENT_CONTINUE;
                }
            } else {
                return EVENT_HANDLED;
            }
        } else if (selectedRecords.length > 1) {
            WebClientRuntime.sendEvent(this.clientSession, this.app.getCurrentPageId(), "list_wfinit", null);
        }
        return EVENT_HANDLED;
    }

    /**
     * Every ticket action runs the same checks in order: sigoption authorization, then the
     * e-signature prompt, which may throw to ask for a signature, then ticket creation on the work
     * order of the current event.
     */
    public int CREATECHG() throws MXException, RemoteException 
    {
    	checkActionAccess("CREATECHG");
    	checkESigAccess("CREATECHG");
    	createWOTicket("CREATECHG");
		return EVENT_HANDLED;
    }

    public int CREATEPROB() throws MXException, RemoteException 
    {
    	checkActionAccess("CREATEPROB");
    	checkESigAccess("CREATEPROB");
    	createWOTicket("CREATEPROB");
		return EVENT_HANDLED;
    }

    public int CREATEINCT() throws MXException, RemoteException 
    {
    	checkActionAccess("CREATEINCT");
    	checkESigAccess("CREATEINCT");
    	createWOTicket("CREATEINCT");
		return EVENT_HANDLED;
    }

    public int CREATESREQ() throws MXException, RemoteException 
    {
    	checkActionAccess("CREATESREQ");
    	checkESigAccess("CREATESREQ");
    	createWOTicket("CREATESREQ");
		return EVENT_HANDLED;
    }

    public int CREATEREL() throws MXException, RemoteException 
    {
    	checkActionAccess("CREATEREL");
    	checkESigAccess("CREATEREL");
    	createWOTicket("CREATEREL");
		return EVENT_HANDLED;
    }

    public int CREATECOMM() throws MXException, RemoteException 
    {
    	checkActionAccess("CREATECOMM");
		return EVENT_CONTINUE;
    }
    
    /**
     * ids holds the comma-separated unique ids of a partial commit, and it is shared between the
     * COMMSEL* handlers, COMMIT, COMMITCONSTRAINTS and SAVE. An empty value means a full-project
     * commit. objectname is passed to the work-order commit calls. isCommittingSelected tells SAVE
     * to refresh ids selectively.
     */
    String ids = "";
    String objectname = "";
    String[] selectedRecords;
    boolean isCommittingSelected = false;
	MboSetRemote workflowSet;
	
    /**
     * The selection is read from the event map. A non-empty objectname request parameter sets
     * objectname to WORKORDER and checks save access. checkWOSelected then keeps only non-task ids
     * after confirmation, and the commit runs only when ids remain. The shared fields are cleared
     * afterwards so later commits are full commits.
     */
    public int COMMSELECTED() throws MXException, RemoteException 
    {
        String selection = this.clientSession.getCurrentEvent().getEventMap().get("selection");
        if (selection.length() > 0) 
        {
            selection = selection.substring(1, selection.length() - 1);
            selectedRecords = selection.split(",");
        }
        if(this.clientSession.getRequestParameter("objectname").length() > 0)
        {
        	objectname = "WORKORDER";
        	checkActionAccess("SAVE");
        }
        ids = "";
        checkWOSelected(selectedRecords);
        if(ids.length() > 0)
        {
        	isCommittingSelected = true;
        	COMMIT();
        }
        ids = "";
        isCommittingSelected = false;
		return EVENT_CONTINUE;
    }

    /**
     * PM records are not filtered for tasks, and isCommittingSelected stays false, so the SAVE at
     * the end of COMMIT does not force a selective refresh.
     */
    public int COMMSELECTEDPM() throws MXException, RemoteException 
    {
        String selection = this.clientSession.getRequestParameter("selection");
        if (selection.length() > 0) 
        {
            selection = selection.substring(1, selection.length() - 1);
            selectedRecords = selection.split(",");
        }
        if(this.clientSession.getRequestParameter("objectname").length() > 0)
        {
        	objectname = "PM";
        	this.checkPMActionAccess("SAVE");
        }
        ids = "";
        setSelectedIDsforPM(selectedRecords);
        if(ids.length() > 0)
        	COMMIT();
        
        ids ="";
        
		return EVENT_CONTINUE;
    }

    /**
     * Here ids is the bracket-stripped selection as given, with no task filtering and no
     * confirmation. For example, "[3,4]" commits constraints for "3,4".
     */
    public int COMMSELCONST() throws MXException, RemoteException 
    {
        String selection = this.clientSession.getCurrentEvent().getEventMap().get("selection");
        if (selection.length() > 0) 
        {
            selection = selection.substring(1, selection.length() - 1);
            selectedRecords = selection.split(",");
        }
        if(this.clientSession.getRequestParameter("objectname").length() > 0)
        {
        	objectname = "WORKORDER";
        	checkActionAccess("SAVE");
        }
        ids = selection;
        if(ids.length() > 0)
        {
        	isCommittingSelected = true;
        	COMMITCONSTRAINTS();
        }
        
        ids = "";
        isCommittingSelected = false;
		return EVENT_CONTINUE;
    }
    
    public int COMMSELCONSTS() throws MXException, RemoteException 
    {
    	return COMMSELCONST();
    }
    
    /**
     * The trimmed ids are appended to the existing ids field without clearing it, so callers empty
     * ids first. For example, " 8" and " 9" give "8,9".
     */
    public void setSelectedIDsforPM(String[] selectedRecords) throws MXException, RemoteException 
    {
        String comma = "";
        for (int i = 0; i < selectedRecords.length; i++) 
        {
        	long id = Long.parseLong(selectedRecords[i].trim());
        	ids += comma + id;
        	comma = ",";
        }
    }

	/**
	 * Collects the non-task ids of the selection and throws nowoselected when none remain. On the
	 * first pass it throws a message, assignupdate for GRPASSIGN projects and taskupdate for
	 * others. Only a YES reply keeps the ids. Any other reply empties ids, which makes the caller
	 * skip the commit.
	 */
	public String checkWOSelected(String[] selectedRecords) throws MXException, RemoteException 
    {
    	WebClientEvent event = clientSession.getCurrentEvent();
        MboSetRemote woSet = MXServer.getMXServer().getMboSet("WORKORDER", getMbo().getUserInfo());
        String comma = "";
        ids="";
        for (int i = 0; i < selectedRecords.length; i++) 
        {
        	long id = Long.parseLong(selectedRecords[i].trim());
        	if(!woSet.getMboForUniqueId(id).getBoolean("istask"))
        	{
        		ids += comma + id;
        		comma = ",";
        	}
        }
        if(ids.length() == 0)
            throw new MXApplicationException("scheduler", "nowoselected");

        int msgRet = event.getMessageReturn();
		if( msgRet < 0)
		{
			MboRemote appMbo = app.getAppBean().getMbo();
			if(appMbo.getString("usewith").equals("GRPASSIGN"))
				throw new MXApplicationException("scheduler", "assignupdate");
			else
				throw new MXApplicationException("scheduler", "taskupdate");
		}
		else if(msgRet == MXApplicationYesNoCancelException.YES);
		else if(msgRet == MXApplicationYesNoCancelException.NO)
        	ids = "";
        else
        	ids = "";
        return ids;
    }
    
    public int LIST_COMMSELECTED() throws MXException, RemoteException 
    {
    	checkSameType(false);
		return COMMSELECTED();
    }

    public int LIST_COMMSELECTEDPM() throws MXException, RemoteException 
    {
		return COMMSELECTEDPM();
    }

    public int LIST_REMOVE() throws MXException, RemoteException 
    {
		return REMOVE();
    }

    /**
     * Only task records are removed. REMOVE then refreshes the whole project, except in SCHEDACM,
     * where project data is updated directly without SAVE.
     */
    public int REMOVE() throws MXException, RemoteException 
    {
    	checkActionAccess("SAVE");
        String selection = this.clientSession.getRequestParameter("selection");
        if (selection.length() > 0) 
        {
            selection = selection.substring(1, selection.length() - 1);
            selectedRecords = selection.split(",");
        }
        ids ="";
        checkTaskSelected(selectedRecords);
        if(ids.length() > 0)
        	removeTaskFromSKD(ids);
        ids = "";
        
        if (!this.app.getId().equalsIgnoreCase("SCHEDACM"))
        	REFRESH();
        else
        {
        	SKDProjectRemote skdProject = (SKDProjectRemote)getMbo();
        	skdProject.updateProjectData();
        }
    	
    	return EVENT_HANDLED;
    }
    
    /**
     * Each task's inctasksinsched flag is cleared without an access check and saved at once, one
     * record at a time. In SCHEDACM and SCHEDMAX the in-memory model is also told that the task
     * was deleted through a Deleted=1 property.
     */
    private void removeTaskFromSKD(String ids) throws MXException, RemoteException 
    {
        MboSetRemote woSet = MXServer.getMXServer().getMboSet("WORKORDER", getMbo().getUserInfo());
        MboRemote woMbo = null;
        String [] taskIds = ids.split(",");
        for (int i = 0; i < taskIds.length; i++) 
        {
        	long taskId = Long.parseLong(taskIds[i].trim());
        	woMbo = woSet.getMboForUniqueId(taskId);
        	woMbo.setValue("inctasksinsched", false, MboConstants.NOACCESSCHECK);
        	woMbo.getThisMboSet().save();
        	if (this.app.getId().equalsIgnoreCase("SCHEDACM") || this.app.getId().equalsIgnoreCase("SCHEDMAX")) {
        		Map<String,Object> updatedProperties = new HashMap<String,Object>();
                SKDRefreshModelFromDialogAction refresher = new SKDRefreshModelFromDialogAction(this.app, this.clientSession, taskId, true);
                updatedProperties.put("Deleted", 1);
	        	refresher.refreshModel(updatedProperties);
        	}
        }
    }

	/**
	 * This is the inverse of checkWOSelected: it keeps only task ids and throws notasksselected
	 * when there are none.
	 */
	public String checkTaskSelected(String[] selectedRecords) throws MXException, RemoteException 
    {
        MboSetRemote woSet = MXServer.getMXServer().getMboSet("WORKORDER", getMbo().getUserInfo());
        String comma = "";
        ids="";
        for (int i = 0; i < selectedRecords.length; i++) 
        {
        	long id = Long.parseLong(selectedRecords[i].trim());
        	if(woSet.getMboForUniqueId(id).getBoolean("istask"))
        	{
        		ids += comma + id;
        		comma = ",";
        	}
        }
        if(ids.length() == 0)
            throw new MXApplicationException("scheduler", "notasksselected");
        return ids;
    }

    public int CREATEWO() throws MXException, RemoteException 
    {
    	checkActionAccess("CREATEWO");
    	checkESigAccess("CREATEWO");
    	createWOTicket("CREATEWO");
		return EVENT_HANDLED;
    }
    
    /**
     * A failure while creating the ticket is added as a warning on the app's record set, not
     * thrown. The work order set's warnings are then handed to the session for display. An action
     * name not listed here creates nothing.
     */
    private void createWOTicket(String actionName) throws MXException, RemoteException 
    {
        MboSetRemote woSet = MXServer.getMXServer().getMboSet("WORKORDER", getMbo().getUserInfo());
		WORemote woMbo = (WORemote)woSet.getMboForUniqueId(this.clientSession.getCurrentEvent().getUniqueId());
		try
		{
			if(actionName.equalsIgnoreCase("CREATEPROB"))
			{
				woMbo.createProblem();
			}
			else if(actionName.equalsIgnoreCase("CREATEINCT"))
			{
				woMbo.createIncident();
			}
			else if(actionName.equalsIgnoreCase("CREATESREQ"))
			{
				woMbo.createServiceRequest();
			}
			else if(actionName.equalsIgnoreCase("CREATEWO"))
			{
				woMbo.createWorkorder();
			}
			else if(actionName.equalsIgnoreCase("CREATECHG"))
			{
				woMbo.createChange();
			}
			else if( actionName.equalsIgnoreCase("CREATEREL"))
			{
				woMbo.createRelease();
			}
		}
		catch (MXException e)
		{
			app.getAppBean().getMboSet().addWarning(e);
		}
		this.clientSession.addMXWarnings(woMbo.getThisMboSet().getWarnings());
		this.clientSession.handleMXWarnings(false);
    }

    public int LIST_MODIFYWO() throws MXException, RemoteException 
    {
    	checkSameType(false);
		return MODIFYWO();
    }

    /**
     * A selection of more than one record opens the modifywo dialog. A single record continues to
     * the framework's default handling.
     */
    public int MODIFYWO() throws MXException, RemoteException 
    {
    	checkActionAccess("MODIFYWO");
        String selection = this.clientSession.getRequestParameter("selection");
        selection = selection.substring(1, selection.length() - 1);
        String[] selectedRecords = selection.split(",");
        if(selectedRecords.length > 1)
        {
        	this.clientSession.loadDialog("modifywo");
        	return EVENT_HANDLED;
        }
		return EVENT_CONTINUE;
    }

	
	/**
	 * Discards the service bean's model changes. Remote and application errors are printed and not
	 * rethrown.
	 */
	public void clearModelDirty() {
		SKDAppServiceBeanRemote serviceBean = getSKDAppServiceBean();
		if(serviceBean != null) 
			try {
				serviceBean.clearModelChanges();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (MXException e) {
				e.printStackTrace();
			}
	}
	
	public int CLEAR() throws MXException, RemoteException
	{
		SKDAppServiceBeanRemote serviceBean = getSKDAppServiceBean();
		
		// The record state is cleared before the model changes, and the superclass result is
		// returned unchanged.
		int clearRetVal = super.CLEAR();
		
		if(serviceBean != null)
			serviceBean.clearModelChanges();
		return clearRetVal;
	}
	
	/**
	 * canCommit and canPublish may throw to stop the action. The flags are set on the project for
	 * the dialog that the framework opens after EVENT_CONTINUE.
	 */
	public int PUBLISH() throws MXException, RemoteException
	{
		SKDProjectRemote skdProject = (SKDProjectRemote)getMbo();
		skdProject.canCommit(this.getMXSession().getUserInfo().getPersonId());
		skdProject.canPublish();
		skdProject.setPublishFlag(true);
		skdProject.setScenarioFlag(false);
		return EVENT_CONTINUE;
	}
	
	public int SCENARIO() throws MXException, RemoteException
	{
		SKDProjectRemote skdProject = (SKDProjectRemote)getMbo();
		checkmofapikey();
		skdProject.canCreateScenario();
		skdProject.setScenarioFlag(true);
		return EVENT_CONTINUE;
	}
	
	 /**
	  * Finds the default scenario by project name and moves the app bean to it. When the viewer
	  * tab is showing, the viewer is told to display that scenario.
	  */
	 public int MOVETODFLT() throws MXException, RemoteException {
		  TabGroup maintab = (TabGroup)app.getApplicationPage().getControlInstance("maintabs");
	       String tabid = maintab.getCurrentTab().getId();
		  SKDProjectRemote skdProject = (SKDProjectRemote)getMbo();
		  long uid = skdProject.getDefaultScenarioUniqueId(getString("name"));
		  String selectedScenarioProject = new Long(uid).toString();
		  MboRemote defaultSKDProject = app.getAppBean().getMboForUniqueId(uid);
		  ((SKDProject)defaultSKDProject).setScenarioProjectString(defaultSKDProject);
	      if (tabid.equalsIgnoreCase("viewer"))
	            sentViewScenarioEvent(selectedScenarioProject, defaultSKDProject);
		  return EVENT_HANDLED;
	}
	 
	public void sentViewScenarioEvent(String selectedScenarioProject, MboRemote defaultSKDProject) throws MXException, RemoteException
	{
		// The argument map holds a single entry: the project uid string as the key, with the
		// project's scenario string as the value. GRPASSIGN projects target the viewer id stored
		// under asnviewerId, and others use skdviewerId.
		Map<String, String> args = new HashMap();
		args.put(selectedScenarioProject, ((SKDProject)defaultSKDProject).getScenarioString(defaultSKDProject));
		String viewerIdKey = "skdviewerId";
		if(defaultSKDProject != null && defaultSKDProject.getString("usewith").equals("GRPASSIGN"))
			viewerIdKey = "asnviewerId";
		WebClientEvent appletEvent = new WebClientEvent("skdappletevent", (String)this.app.get(viewerIdKey), args, this.clientSession);
		appletEvent.addParameter("skdappletevent_targeteventname", "view_scenario");
		clientSession.queueEvent(appletEvent);
	}
	
	public int SNAPSHOT() throws MXException, RemoteException
	{
		SKDProjectRemote skdProject = (SKDProjectRemote)getMbo();
		// Clearing both flags marks the new record as neither a published schedule nor a scenario.
		skdProject.canCreateSnapShot();
		skdProject.setPublishFlag(false);
		skdProject.setScenarioFlag(false);
		return EVENT_CONTINUE;
	}
	
	public int COMMIT() throws MXException, RemoteException
	{
		return COMMIT(true);
	}
	
	/**
	 * With confirmation on, the first pass throws to ask. A NO reply, or YES with no service, ends
	 * the commit. After authorization and the in-progress check, pending changes are stored so the
	 * commit sees them. The commit then runs either as an async job or directly, depending on the
	 * service.
	 */
	public int COMMIT(boolean confirmation) throws MXException, RemoteException
	{
		WebClientEvent eventConfirmation = clientSession.getCurrentEvent();
		SKDAppServiceRemote service = getSKDAppService();
		if(confirmation) {
			int msgRet = eventConfirmation.getMessageReturn();
			if ( msgRet < 0)
			{
				throw new MXApplicationYesNoCancelException("commitcontinueid", "scheduler", "commitcontinue");
			}
			else if( msgRet == MXApplicationYesNoCancelException.NO)
				return EVENT_HANDLED;
			else if(msgRet == MXApplicationYesNoCancelException.YES && service == null)
				return EVENT_HANDLED;
			
		}
		
		SKDAppServiceBeanRemote serviceBean = getSKDAppServiceBean();
		if(serviceBean == null) 
			return EVENT_HANDLED;
		
		SKDProjectRemote skdProject = (SKDProjectRemote)getMbo();
		skdProject.canCommit(this.getMXSession().getUserInfo().getPersonId());
		if(isCommitInProgress()) {
			clientSession.loadDialog( "commitstillinprogress" );
			return EVENT_HANDLED; // Return back without commit. Commit is already in progress.
		}
		String useWith = skdProject.getString("USEWITH");
		serviceBean.saveConfigChanges();
		serviceBean.saveModelChanges();
		
		// For an async commit, the project's SKDASYNCOBJ set is limited to this project and
		// submitted as the SKDCOMMITJOB job, and the user sees the in-progress dialog instead of
		// the commit message.
		boolean asyncNeeded = service.asyncCommitNeeded(skdProject);
		if(asyncNeeded)
		{		
			MboSetRemote skdAsyncObjSet = null;
			skdAsyncObjSet = skdProject.getMboSet("SKDASYNCOBJ");
			skdAsyncObjSet.setWhere("skdprojectid = " + new Long(skdProject.getUniqueIDValue()).toString());
			SKDAsyncJobSubmitter skdAsyncJobSubmitter = (SKDAsyncJobSubmitter)skdAsyncObjSet;
			skdAsyncJobSubmitter.setDescription("Scheduler commit job");
			skdAsyncJobSubmitter.setJobName("SKDCOMMITJOB");
			skdAsyncJobSubmitter.execute();
			clientSession.loadDialog( "commitinprogress" );
		}
		else
		{
			String projectId = skdProject.getUniqueIDValue() + "";
			boolean isdefault = skdProject.getBoolean("DFLTSCENARIO");
			// For assignment and capacity projects, only a non-default scenario is committed,
			// either fully or for the ids. For a default scenario this branch commits nothing.
			if(useWith != null && (useWith.equals("GRPASSIGN") || useWith.equals("RLASSIGN") || useWith.equals("RLCAPACITY")))
			{	
				if(!isdefault)
				{
					if (ids.isEmpty()) {
						service.commitScenario(skdProject.getUserInfo(), projectId);
					} else {
						service.commitScenario(skdProject.getUserInfo(), projectId, ids);
					}
				}
			}
			else if(useWith != null && useWith.equals("SCHEDMAX"))
			{	
				if (ids.isEmpty()) {
					service.commitMaxSchedule(skdProject.getUserInfo(), projectId, false);
				} else {
					service.commitMaxSchedule(skdProject.getUserInfo(), projectId, ids, false);
				}
			}
			else {
				if (ids.isEmpty()) {
					service.commitModifiedModelChanges(skdProject.getUserInfo(), projectId);
				} else {
					service.commitModifiedModelChanges(skdProject.getUserInfo(), projectId, ids, objectname);
				}
			}
			WebClientEvent event = clientSession.getCurrentEvent();
			clientSession.showMessageBox(event, "scheduler", "commitproject", null);
		}
		// Server warnings collected for this connection are joined with newlines into one message
		// box and then cleared so they are not shown again.
		final ArrayList warnings = MXServer.getMXServer().getWarnings(this.getMXSession().getUserInfo().getConnectionKey());
		if (warnings != null && warnings.size() > 0)
		{
			StringBuilder messageBuilder = new StringBuilder();
			for (int i = 0; i < warnings.size(); i++)
			{
				final MXException warning = (MXException) warnings.get(i);
				messageBuilder.append(warning.getMessage());
				messageBuilder.append("\n");
			}
			MXServer.getMXServer().clearWarnings(this.getMXSession().getUserInfo().getConnectionKey());
			this.clientSession.showMessageBox(this.clientSession.getCurrentEvent(), "", messageBuilder.toString(), 2);
		}
		// A full commit reloads the bean, staying on the project. A partial commit keeps the current
		// row so the selective refresh in SAVE can apply.
		if (ids.isEmpty()) {
			long uid = getUniqueIdValue();
			fireStructureChangedEvent();
			reset();
			getMboForUniqueId(uid);
		} 
		// With isCommittingSelected set, this SAVE takes the selective Gantt path for the
		// committed ids.
		SAVE();
		return EVENT_HANDLED;
	}
	
	public int COMMITCONSTRAINTS() throws MXException, RemoteException
	{
		return COMMITCONSTRAINTS(true);
	}
	
	/**
	 * Follows the same flow as COMMIT, but passes true as the last argument to the service calls.
	 * It has no async path and no assignment-scenario branch.
	 */
	public int COMMITCONSTRAINTS(boolean confirmation) throws MXException, RemoteException
	{
		WebClientEvent eventConfirmation = clientSession.getCurrentEvent();
		SKDAppServiceRemote service = getSKDAppService();
		if(confirmation) 
		{
			int msgRet = eventConfirmation.getMessageReturn();
			if (msgRet < 0)
			{
				throw new MXApplicationYesNoCancelException("commitcontinueid", "scheduler", "commitcontinue");
			}
			else if( msgRet == MXApplicationYesNoCancelException.NO)
			{
				return EVENT_HANDLED;
			}
			else if(msgRet == MXApplicationYesNoCancelException.YES && service == null)
			{
				return EVENT_HANDLED;
			}
		}
		
		SKDAppServiceBeanRemote serviceBean = getSKDAppServiceBean();
		if(serviceBean == null) 
		{
			return EVENT_HANDLED;
		}
		SKDProjectRemote skdProject = (SKDProjectRemote)getMbo();
		
		skdProject.canCommit(this.getMXSession().getUserInfo().getPersonId());
		if(isCommitInProgress()) 
		{
			clientSession.loadDialog( "commitstillinprogress" );
			return EVENT_HANDLED; // Return back without commit. Commit is already in progress.
		}
		
		String useWith = skdProject.getString("USEWITH");
		serviceBean.saveConfigChanges();
		serviceBean.saveModelChanges();
		
		String projectId = skdProject.getUniqueIDValue() + "";
		
		if( useWith != null && useWith.equals("SCHEDMAX"))
		{
			if (ids.isEmpty()) 
			{
				service.commitMaxSchedule(skdProject.getUserInfo(), projectId, true);
			} 
			else 
			{
				service.commitMaxSchedule(skdProject.getUserInfo(), projectId, ids, true);
			}
		} 
		else 
		{
			if (ids.isEmpty()) 
			{
				service.commitModifiedModelChanges(skdProject.getUserInfo(), projectId, true);
			} 
			else 
			{
				service.commitModifiedModelChanges(skdProject.getUserInfo(), projectId, ids, objectname, true);
			}
		}
		
		WebClientEvent event = clientSession.getCurrentEvent();
		clientSession.showMessageBox(event, "scheduler", "commitproject", null);
		
		if (ids.isEmpty()) 
		{
			long uid = getUniqueIdValue();
			fireStructureChangedEvent();
			reset();
			getMboForUniqueId(uid);
		} 
		SAVE();
		return EVENT_HANDLED;
	}
	
	
	
	public void setupBean(WebClientSession wcs)
    {
        // The superclass runs first so clientSession is set before the service and workflow
        // references are read from it.
        super.setupBean(wcs);

        HttpSession session = wcs.getHttpSession();

        appServiceBeanRemote = createSKDAppServiceBean(session);
        appServiceRemote = createSKDAppService(session);
        director = clientSession.getWorkflowDirector();
        workflowSet = director.getWfSet();
    }
    
    public SKDAppServiceBeanRemote getSKDAppServiceBean()
    {
        return appServiceBeanRemote;
    }

    public SKDAppServiceRemote getSKDAppService()
    {
        return appServiceRemote;
    }

  
    /**
     * The service bean is cached in the HTTP session, so every bean in the session shares one
     * instance and its pending changes. Lookup failures are printed, and the method returns null.
     */
    private SKDAppServiceBeanRemote createSKDAppServiceBean(HttpSession session)
    {
        Object obj = session.getAttribute("com.ibm.tivoli.maximo.skd.service.SKDAppServiceBean");
        if(obj != null)
            return (SKDAppServiceBeanRemote)obj;
        MXSession mxSession = (MXSession)session.getAttribute("MXSession");
        if(mxSession == null)
            return null;
        try
        {
            SKDAppServiceRemote skdAppServiceRemote = (SKDAppServiceRemote)mxSession.lookup("SCHEDULER");
            SKDAppServiceBeanRemote skdAppServiceBeanRemote = skdAppServiceRemote.getSKDAppServiceBean(mxSession.getUserInfo());
            session.setAttribute("com.ibm.tivoli.maximo.skd.service.SKDAppServiceBean", skdAppServiceBeanRemote);
            return skdAppServiceBeanRemote;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the HTTP session has no MXSession or the lookup fails. The error is
     * printed, not thrown.
     */
    public SKDAppServiceRemote createSKDAppService(HttpSession session)
    {
        MXSession mxSession = (MXSession)session.getAttribute("MXSession");
        if(mxSession == null)
            return null;
        try
        {
            return (SKDAppServiceRemote)mxSession.lookup("SCHEDULER");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
    
    public int applink() throws RemoteException, MXException{
		// The project is stored without rebuilding its data. For SCHEDULER and GRPASSIGN projects,
		// a background thread then starts loading the model into the session cache before
		// navigation.
		populateSkdData = false;
		SAVE();
		SKDProjectRemote skdProject = (SKDProjectRemote)getMbo();
		String projId = skdProject.getString("skdprojectid");
		UserInfo ui = this.getMXSession().getUserInfo();
		String usewith = skdProject.getString("USEWITH");
		if (usewith.equals("SCHEDULER") || usewith.equals("GRPASSIGN"))
		{
			SKDModelCacheThread skdModelCacheThread = new SKDModelCacheThread(ui, projId);
			skdModelCacheThread.start();
		}
		
	      long uniqueid = -1;
	      String objectname = "";
	      String linkedAppId = "";
	      String linkedValue = "";
	      String linkedAttribute = "";
	      // readOnlyMode is fixed to true, so the app is always marked returninputR/O before the
	      // link is followed.
	      boolean readOnlyMode = true;
	      if (!WebClientRuntime.isNull(this.clientSession.getRequestParameter("uniqueid"))) {
	        uniqueid = Long.parseLong(this.clientSession.getRequestParameter("uniqueid"));
	      }

	      if (!WebClientRuntime.isNull(this.clientSession.getRequestParameter("objectname"))) {
	        objectname = this.clientSession.getRequestParameter("objectname");
	      }

	      if (!WebClientRuntime.isNull(this.clientSession.getRequestParameter("linkedvalue"))) {
	    	  linkedValue = this.clientSession.getRequestParameter("linkedvalue");
	      }

	      if (!WebClientRuntime.isNull(this.clientSession.getRequestParameter("linkedapp"))) {
	        linkedAppId = this.clientSession.getRequestParameter("linkedapp");
	      }

	      if (!WebClientRuntime.isNull(this.clientSession.getRequestParameter("linkedattribute"))) {
	        linkedAttribute = this.clientSession.getRequestParameter("linkedattribute");
	      }

	      if ((!WebClientRuntime.isNull(linkedAttribute)) && (!WebClientRuntime.isNull(linkedValue))) {
	        MboRemote mbo = null;
	        MboSetRemote womsr = null;
	        womsr = MXServer.getMXServer().getMboSet(objectname, this.clientSession.getUserInfo());
	        if (womsr != null) {
	          mbo = womsr.getMboForUniqueId(uniqueid);
	        }
	        if (mbo != null) {
	          // The encoded apostrophe "&#039;" in the request value is turned back into "'"
	          // before the search.
	          MboSetRemote msr = mbo.smartFind(linkedAppId, linkedAttribute, replaceString(linkedValue, "&#039;", "'"), true);
	          if (msr != null) {
	            // A where clause from smartFind is stored as appstartupwhere for the target app.
	            // Without one, the first match's unique id replaces the request's id.
	            String completeWhereClause = msr.getCompleteWhere();
	            if (!WebClientRuntime.isNull(completeWhereClause)) {
	              this.clientSession.getRequest().getSession().setAttribute("appstartupwhere", completeWhereClause);
	            } else {
	              MboRemote mbo2 = msr.getMbo(0);
	              if (mbo2 != null)
	                uniqueid = mbo2.getUniqueIDValue();
	            }
	          }
	        }
	      }

	      this.clientSession.getCurrentApp().setAppLinkBean(this);
	      if (readOnlyMode) {
	        this.clientSession.getCurrentApp().put("returninputR/O", "true");
	      }

	      // The target URL is built from the current request URI. For example, linkedapp ABC and
	      // uniqueid 42 give "?event=gotoapp&value=ABC&uniqueid=42". The uniqueid part is left out
	      // while the id is still -1.
	      StringBuffer newUrl = new StringBuffer(this.clientSession.getRequest().getRequestURI());
	      newUrl.append("?event=gotoapp&value=");
	      newUrl.append(linkedAppId);
	      if (uniqueid > -1L) {
	        newUrl.append("&uniqueid=");
	        newUrl.append(uniqueid);
	      }
	      
	      this.clientSession.getCurrentApp().put("applinked", "true");		
	      this.clientSession.gotoApplink(newUrl.toString());

		return EVENT_HANDLED;
	}
    
    public int searchwork() throws RemoteException, MXException{      
		String showall="";
		// A showall value of "true" clears the activity QBE on the app bean before the framework
		// continues the search.
		if (!WebClientRuntime.isNull(this.clientSession.getRequestParameter("showall"))) {
			showall= this.clientSession.getRequestParameter("showall");
		} 
		if (showall!=null && showall.equals("true"))
			app.getAppBean().setValue("SKDACTIVITYQBE", "");
		return EVENT_CONTINUE;
    }

	/**
	 * Pending model changes in the service bean count as unsaved even when the record itself is
	 * clean. A remote error falls back to the record's own state.
	 */
	public boolean toBeSaved() throws MXException
	{
		SKDAppServiceBeanRemote serviceBean = getSKDAppServiceBean();
		if(serviceBean != null)
		{
			try {
				boolean hasModelChanges = serviceBean.hasModelChanges();
				if(hasModelChanges)
					return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return super.toBeSaved();
	}

	public int DUPESCHEDL() throws MXException, RemoteException
	{
		DataBean appBean = app.getAppBean();
		MboRemote currentMbo = appBean.getMbo();
		// The current record's uid is stored in origschedule and dupeschedule is set on the app
		// bean before DUPLICATE runs.
		app.getAppBean().getMbo().setValue("origschedule", currentMbo.getUniqueIDValue());
		app.getAppBean().setValue("dupeschedule", "true");
		super.DUPLICATE();
		return EVENT_HANDLED;
	}
    
    /**
     * Replaces every occurrence of pattern. For example, ("a&#039;b", "&#039;", "'") gives "a'b".
     * Scanning resumes after the inserted text, so a replacement that contains the pattern is not
     * replaced again. Returns str unchanged when any argument is null.
     */
    public static String replaceString(String str, String pattern, String replacement) 
    {
        int i = -1;
        int j = 0;
        if ((str == null) || (replacement == null) || (pattern == null)) {
          return str;
        }
        String t;
        while ((i = str.indexOf(pattern, j)) >= 0) {
          t = str.substring(0, i) + replacement + str.substring(i + pattern.length());
          str = t;
          j = i + replacement.length();
        }
        return str;
      }
  
    /**
     * Remembers the project that solutionsTabChanged last handled. structureChangedEvent sets it
     * back to null so the next tab change can refresh again.
     */
    protected Long currentuid = null;
        
	/**
	 * Loads a project's model into the SKDMODELMAP session attribute, keyed by project id, so
	 * later readers find it already built.
	 */
	class SKDModelCacheThread extends MaximoThread {		
		HttpSession httpSession = null;
		String projId = "";
		UserInfo userInfo;
		
		public SKDModelCacheThread() {
			super("SKDModelCacheThread");
		}
		
		/**
		 * The HTTP session is captured when the thread is created, because run executes outside
		 * the request.
		 */
		public SKDModelCacheThread(UserInfo ui, String projectId) {
			super("SKDModelCacheThread");
			httpSession = clientSession.getHttpSession();
			projId = projectId;
			userInfo = ui;
		}
		
		@SuppressWarnings("unchecked")
		public void run () {
			// The body holds the client session's lock. The model is fetched only when it is
			// missing from the map. Fetch errors are printed, and the map is left unchanged.
			synchronized(clientSession) {
				IlvGanttModel model = null;
				HashMap<String, IlvGanttModel> modelMap = (HashMap<String, IlvGanttModel>) httpSession.getAttribute("SKDMODELMAP");
				if (modelMap != null && !modelMap.isEmpty()) {
					model = modelMap.get(projId);
				}
				if (model == null) {
					try {
						SKDAppService service = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
						model = service.getModel(userInfo, projId);
						if (modelMap == null) {
							modelMap = new HashMap<String, IlvGanttModel>();
						}
						modelMap.put(projId, model);
						httpSession.setAttribute("SKDMODELMAP", modelMap);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (MXException e) {
						e.printStackTrace();
					}
				}
			}
						
		}
	}

	/**
	 * If both the record and the model are dirty, the user is asked first: NO returns
	 * EVENT_HANDLED and CANCEL returns 0. A dirty record is then saved and its data rebuilt. On
	 * the first visit after a structure change, the viewer or main tab with autorefreshgview set
	 * rebuilds data without saving.
	 */
	public int solutionsTabChanged() throws MXException, RemoteException {
		boolean isSaved = false;
		DataBean appBean = this.app.getAppBean();
		MboRemote currentMbo = appBean.getMbo();
		if (currentMbo != null) ((SKDProject)currentMbo).setScenarioProjectString(currentMbo);
		 
		if ( currentMbo !=null) {
			// get the service bean
			SKDAppServiceBeanRemote serviceBean = getSKDAppServiceBean();
			if (serviceBean != null) {
				boolean hasModelChanges = serviceBean.hasModelChanges();
				if (currentMbo.toBeSaved() && hasModelChanges) {
					int answer = skdSaveYesNoCheck();
					if (answer == MXApplicationYesNoCancelException.NO )
						return EVENT_HANDLED;
					if (answer == MXApplicationYesNoCancelException.CANCEL)
						return 0 ;
				}
			} 
			if (currentMbo.toBeSaved()){
				isSaved =true;
				super.SAVE();
			}

			if (isSaved) {
				SKDProjectRemote  skdProject = (SKDProjectRemote)getMbo();
	            skdProject.updateProjectData();			
	            long uid = ((currentMbo).getUniqueIDValue());
				currentuid= (uid);
				return EVENT_HANDLED;
			}
			
			if (currentuid ==null){
				long uid = (currentMbo).getUniqueIDValue();
				currentuid= new Long(uid);
				WebClientEvent event = clientSession.getCurrentEvent();
				String targetId = event.getTargetId();
					if ((targetId.equals("viewer") || targetId.equals("mainrec")) &&
							app.getAppBean().getBoolean("autorefreshgview")) {
					SKDProjectRemote skdProject = (SKDProjectRemote)getMbo();
					skdProject.updateProjectData();
				}
			}
		}
		return EVENT_HANDLED;
	}
	
	public void structureChangedEvent(DataBean speaker)
	{
		// After the superclass handles the change, the remembered uid and scenario choices are
		// reset. On the viewer tab with autorefreshgview set, project data is rebuilt. Errors here
		// are printed and not rethrown.
		super.structureChangedEvent(speaker);
		currentuid = null;
		selectedScenarios.clear();
		TabGroup maintab = (TabGroup)this.clientSession.getCurrentApp().getCurrentPage().getControlInstance("maintabs");
		try {
			if ((maintab != null) && (maintab.getCurrentTab() != null) &&
				(maintab.getCurrentTab().getId().equalsIgnoreCase("viewer")) &&
				(app.getAppBean().getBoolean("autorefreshgview"))) {
				SKDProjectRemote  skdProject = (SKDProjectRemote)getMbo();
				skdProject.updateProjectData();			
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns YES after saving, NO after discarding model and config changes, and CANCEL for any
	 * other reply. The first call throws to ask the user.
	 */
	public int skdSaveYesNoCheck() throws MXException {
		WebClientEvent event = clientSession.getCurrentEvent();
		int msgRet = event.getMessageReturn();
		if (msgRet < 0) 
		{
			throw new MXApplicationYesNoCancelException("saveyesnocontinueid", "scheduler", "saveyesnocontinue");
		}
		else if(msgRet == MXApplicationYesNoCancelException.YES)
		{
			try {
				SAVE();			
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return MXApplicationYesNoCancelException.YES;
		}
		else if (msgRet == MXApplicationYesNoCancelException.NO ) {
				SKDAppServiceBeanRemote serviceBean = getSKDAppServiceBean();
				if(serviceBean != null) 
					try {
						serviceBean.clearModelChanges();
						serviceBean.clearConfigChanges();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
	    		return MXApplicationYesNoCancelException.NO;
		}
		return MXApplicationYesNoCancelException.CANCEL;
	}
	
	public void save() throws MXException 
	{
		try {
			SKDAppServiceBeanRemote serviceBean = getSKDAppServiceBean();
			// The record is stored before model and config changes, which is the reverse of SAVE,
			// where config and model changes are stored before the record.
			super.save();
			if (serviceBean != null) 
			{
				serviceBean.saveModelChanges();
				serviceBean.saveConfigChanges();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Reads COMMITINPRG from a freshly queried SKDPROJECT row, not from the bean's copy, so the
	 * stored value is used. A value of 1 gives true. Any other value, a missing row, or no current
	 * record gives false.
	 */
	public boolean isCommitInProgress() throws MXException, RemoteException {

		SKDProjectRemote skdProject = (SKDProjectRemote)getMbo();
		if(skdProject == null) {
			return false;
		}
		long uidValue = skdProject.getUniqueIDValue();
		
		MboSetRemote skdProjectSet1 = getMXSession().getMboSet("SKDPROJECT");
		skdProjectSet1.setQbeExactMatch(true);
		skdProjectSet1.setQbe("SKDPROJECTID", ""+uidValue);
		MboRemote skdProject1 = skdProjectSet1.getMbo(0);
		
		if(skdProject1 != null && skdProject1.getInt("COMMITINPRG") == 1)
			return true;
		return false;
	}

	public int DELETE() throws MXException, RemoteException {
		SKDProjectRemote skdProject = (SKDProjectRemote)getMbo();
		if(skdProject != null) {
			if(isCommitInProgress()) {
				clientSession.loadDialog( "commitstillinprogress" );
				return EVENT_HANDLED; // Return back 
			}
		}
		// Only a default scenario that still has scenarios asks first. An OK or YES reply deletes,
		// and any other reply stops. A project with no scenarios, or a record that is not a
		// default scenario, is deleted without asking.
		WebClientEvent event = clientSession.getCurrentEvent();
		int msgRet = event.getMessageReturn();
		if (msgRet < 0)
		{
		    if (getBoolean("dfltscenario") && !(skdProject.getMboSet("SKDPROJECTSCENARIO")).isEmpty())
		    {
			throw new MXApplicationYesNoCancelException("deleteall", "scheduler", "deletescenarios");
		    }
		}
		else if (msgRet == MXApplicationYesNoCancelException.OK || msgRet == MXApplicationYesNoCancelException.YES) {
		    }
		else
		{
		    return EVENT_HANDLED;
		}
		
		super.DELETE();
		return EVENT_HANDLED;
	}

	 /**
	  * On the first pass the user is asked only when save access exists and toBeSaved is true.
	  * Otherwise the method returns true. YES saves. NO discards model and config changes and
	  * resets the bean, but only when the service bean exists. Any other reply returns false.
	  */
	 public boolean saveYesNoCheck() throws MXException
	    {
	        WebClientEvent event = clientSession.getCurrentEvent();
	        int msgRet = event.getMessageReturn();
	        if (msgRet < 0) 
	        {
	            if (app.hasSaveAccess() && toBeSaved()) 
	            {
	                throw new MXApplicationYesNoCancelException("savecontinueid", "jspmessages", "savecontinue");
	            }
	        }
	        else if (msgRet == MXApplicationYesNoCancelException.YES) 
	        {
	            save();
	        }
	        else if (msgRet == MXApplicationYesNoCancelException.NO) 
	        {
	    		SKDAppServiceBeanRemote serviceBean = getSKDAppServiceBean();
	    		if(serviceBean != null)
					try {
						serviceBean.clearModelChanges();
						serviceBean.clearConfigChanges();
		                reset();
		                resetRemote = true;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
	        }
	        else 
	        {
	            return false;
	        }
	        return true;
	    }

	    /**
	     * Uses the same decision logic as saveYesNoCheck, exposed under the name the framework
	     * calls for interaction checks.
	     */
	    public boolean saveYesNoInteractionCheck() throws MXException
	    {
	        WebClientEvent event = clientSession.getCurrentEvent();
	        int msgRet = event.getMessageReturn();
	        if (msgRet < 0) 
	        {
	            if (app.hasSaveAccess() && toBeSaved()) 
	            {
	                throw new MXApplicationYesNoCancelException("savecontinueid", "jspmessages", "savecontinue");
	            }
	        }
	        else if (msgRet == MXApplicationYesNoCancelException.YES) 
	        {
	            save();
	        }
	        else if (msgRet == MXApplicationYesNoCancelException.NO) 
	        {
	    		SKDAppServiceBeanRemote serviceBean = getSKDAppServiceBean();
	    		if(serviceBean != null)
					try {
						serviceBean.clearModelChanges();
						serviceBean.clearConfigChanges();
		                reset();
		                resetRemote = true;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
	        }
	        else 
	        {
	            return false;
	        }
	        return true;
	    }

    public int skdProjectDataChange() throws MXException, RemoteException {
		// The uid is captured before reset so the same project can be fetched again after the rows
		// are rebuilt.
		long uid = getUniqueIdValue();
		fireStructureChangedEvent();
		reset();
		getMboForUniqueId(uid);
		return EVENT_HANDLED;
	}

    
    public int commitfailed() throws MXException, RemoteException {

        clientSession.loadDialog("commitopfailed");
        return EVENT_CONTINUE;
    }
	
	/**
	 * In list mode, the method returns every active process for the record's object. Otherwise it
	 * returns active processes that are not already running on this record, limited to
	 * goProcessName when one is given. The :yes placeholder is filled by SqlFormat with the yes
	 * value.
	 */
	private MboSetRemote getCurrentMboProcesses(MboRemote controlled, String goProcessName, boolean isList) throws RemoteException, MXException {
        MboSetRemote availableProcesses = null;
        SqlFormat sqf;
        if (isList) {
            sqf = new SqlFormat("objectname = :1 and active = :yes");
            sqf.setObject(1, "WFPROCESS", "OBJECTNAME", controlled.getName());
            sqf.setLong(3, controlled.getUniqueIDValue());
            availableProcesses = controlled.getMboSet("$AVAILABLEPROCS", "WFPROCESS", sqf.format());
            availableProcesses.reset();
        } else {
            if (goProcessName != null && 
                !goProcessName.equals("")) {
                sqf = new SqlFormat("objectname = :1 and active = :yes and processname = :4 and processname not in (select processname from wfinstance where wfinstance.ownertable = :2 and wfinstance.ownerid = :3 and wfinstance.active = :yes)");
                sqf.setObject(4, "WFPROCESS", "PROCESSNAME", goProcessName);
            } else {
                sqf = new SqlFormat("objectname = :1 and active = :yes and processname not in (select processname from wfinstance where wfinstance.ownertable = :2 and wfinstance.ownerid = :3 and wfinstance.active = :yes)");
            }
            sqf.setObject(1, "WFPROCESS", "OBJECTNAME", controlled.getName());
            sqf.setObject(2, "WFINSTANCE", "OWNERTABLE", controlled.getName());
            sqf.setLong(3, controlled.getUniqueIDValue());
            availableProcesses = controlled.getMboSet("$AVAILABLEPROCS", "WFPROCESS", sqf.format());
            availableProcesses.reset();
        }
        return availableProcesses;
    }
	
	public int CREATESLR() throws MXException, RemoteException
	{
		MboRemote skdProj = getMbo();
		String useWith = skdProj.getString("USEWITH");

		// A start date is required for GRPASSIGN projects through STARTDATE and for RLASSIGN
		// projects through STARTDATEACM.
		if (useWith != null && ((useWith.equals("GRPASSIGN") && skdProj.isNull("STARTDATE")) || (useWith.equals("RLASSIGN") && skdProj.isNull("STARTDATEACM"))))
		{
			throw new MXApplicationException("slroute","startdate_required");
		}

		// Asks whether all existing routes should be replaced. A reply of CANCEL cancels.
		int userInput = MXApplicationYesNoCancelException.getUserInput("slr_replace_all",
				MXServer.getMXServer(), skdProj.getUserInfo());
		// CANCEL ends the action. The date-range check below runs only when no reply to
		// slr_replace_all has been recorded yet (NULL).
		if (userInput == MXApplicationYesNoCancelException.CANCEL)
		{
			return EVENT_HANDLED;
		}
		else if (userInput == MXApplicationYesNoCancelException.NULL)
		{
			final int userInputDialogCanceledAnswer = -1;

			Date startDate = null;
			Date endDate = null;

			if (useWith.equals("RLASSIGN"))
			{
				startDate = skdProj.getDate("STARTDATEACM");
				endDate = skdProj.getDate("ENDDATEACM");
			}
			else
			{
				startDate = skdProj.getDate("STARTDATE");
				endDate = skdProj.getDate("ENDDATE");
			}

			// The long-operation prompt appears when the range is at least two weeks. For example,
			// a start on day 1 moves to day 15. An end on day 10 comes before that, so there is no
			// prompt. An end on day 20 does not, so the user is asked.
			if (startDate != null && endDate != null)
			{
				GregorianCalendar tempCal = new GregorianCalendar();

				tempCal.setTime(startDate);
				tempCal.add(Calendar.DATE, 14); // add two weeks (14 days)
				startDate = tempCal.getTime();

				if (startDate.after(endDate) == false)
				{
					// date range of two weeks or more: confirm the long operation
					final String dialogId = this.getId() + "slroute_longop";
					final int input = MXApplicationYesNoCancelException.getUserInput(dialogId,
							MXServer.getMXServer(), skdProj.getUserInfo());
					// -1 means no reply yet, so the method throws to ask. OK goes on, and any
					// other reply stops.
					switch (input)
					{
						case userInputDialogCanceledAnswer:
							throw new MXApplicationYesNoCancelException(dialogId, "slroute",
									"daterangelongop");

						case MXApplicationYesNoCancelException.OK:
							break;

						default:
							return EVENT_HANDLED;
					}

				}
			}
		}
		if ((useWith.equals("GRPASSIGN") && !skdProj.isNull("STARTDATE") && skdProj.isNull("ENDDATE"))
				|| (useWith.equals("RLASSIGN") && !skdProj.isNull("STARTDATEACM") && skdProj.isNull("ENDDATEACM")))
		{	
			throw new MXApplicationException("scheduler", "noenddate");
		}
		
		// Unsaved changes are saved first so the route service works from the stored project.
		if (skdProj.isNew() || skdProj.toBeSaved()) 
		{
			SAVE();			
		}

		SLRouteServiceRemote slrService = (SLRouteServiceRemote) 
		MXServer.getMXServer().lookup("SLROUTE");
		Integer totalRecCreated = slrService.createSLRBasedOnSKDProject(skdProj);

		// A count greater than -1 is treated as success. The cached model and FWM_APP_CACHE are
		// removed, the dispatch view is told to refresh when it is the current tab type, and the
		// number of routes created is shown.
		if (totalRecCreated.intValue() > -1)
		{
			clientSession.getHttpSession().removeAttribute("_model");
			clientSession.getCurrentApp().remove("FWM_APP_CACHE");

			String tabType = (String) app.getApplicationPage().get("currentapptabtype");
			
			if(tabType != null && tabType.equals("dispatch")) {
				MiniAppControl.pushClientEvent(clientSession, DISPATCH_MINIAPP_ID, REFRESH_EVENT_ID, null);
			}
			
			clientSession.showMessageBox(clientSession.getCurrentEvent(), "scheduler", "slrapplysuccess", new Object[] { totalRecCreated });
		}
		return EVENT_HANDLED;
	}
	
	/**
	 * Both compliance dates are required. After compliance starts, a structure change and a record
	 * save follow.
	 */
	public int startcompliance() throws MXException, RemoteException {
		SKDProjectRemote skdProject = (SKDProjectRemote) getMbo();
		
		if (skdProject != null) {
			
			Date compstart = skdProject.getDate("skdcompstart");
			Date compend = skdProject.getDate("skdcompend");
			
			if(compstart == null || compend == null){
				throw new MXApplicationException("calendar", "startEndDateNotNull");
			}
			
			skdProject.startScheduleCompliance();
			
		}
		
		this.fireStructureChangedEvent();
		super.save();
		return EVENT_CONTINUE;
	}
	
	public int endcompliance() throws MXException, RemoteException {
		SKDProjectRemote skdProject = (SKDProjectRemote) getMbo();
		
		if (skdProject != null) {
			
			Date compstart = skdProject.getDate("skdcompstart");
			Date compend = skdProject.getDate("skdcompend");
			
			if(compstart == null || compend == null){
				throw new MXApplicationException("calendar", "startEndDateNotNull");
			}
			
			// The schedule field is made editable and skdcomplaststart is set to the compliance
			// end date before compliance ends.
			skdProject.setFieldFlag("schedule", MboConstants.READONLY, false);
			skdProject.setValue("skdcomplaststart", compend, MboConstants.NOACCESSCHECK);
			skdProject.endScheduleCompliance(skdProject, compend);
		}
		
		this.fireStructureChangedEvent();
		super.save();
		return EVENT_CONTINUE;
	}
	
	/**
	 * The model is initialized when any activity of the project is still uninitialized. The cost
	 * set is then filled, and the project is stored without rebuilding its data.
	 */
	public int calculatewocost() throws MXException, RemoteException 
	{
		System.out.println("*** CALCULATE COST ***");
		long st = System.currentTimeMillis();
        MboRemote skdProject = app.getAppBean().getMbo();
    	if(!isInitialized(skdProject))
    	{
    		System.out.println("** INITIALIZING PROJECT **");
    		initializeModel(skdProject);
    	}
	    MboSetRemote skeCostSet = skdProject.getMboSet("SKDCOST");
	    ((SKDCostSet)skeCostSet).populate();
        populateSkdData = false;
        SAVE();

       
        long et = System.currentTimeMillis();
        System.out.println("** CALCULATE COST: TIME: " + (et - st));

		return EVENT_CONTINUE;
	}
	
	protected void initializeModel(final MboRemote skdProject)
			throws RemoteException, MXException
	{
		SKDAppService service = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
		service.getModel(getMXSession().getUserInfo(), String.valueOf(skdProject.getLong("skdprojectid")));
	}
	
	/**
	 * Returns true only when no SKDACTIVITY row of the project has initialized = 0. The temporary
	 * set is closed before returning.
	 */
	protected boolean isInitialized(final MboRemote skdProject) throws RemoteException, MXException
	{
		boolean initialized = false;
		
		MboSetRemote set = MXServer.getMXServer().getMboSet("SKDACTIVITY", getMXSession().getUserInfo());
		set.setWhere("initialized = 0 and skdprojectid = " + skdProject.getLong("skdprojectid"));
		set.reset();
		set.moveFirst();
		
		if(set.getMbo() == null)
			initialized = true;
		
		set.cleanup();
		set.close();
		
		return initialized;
	}
	
	/**
	 * Returns the app bean's record only when it exposes skdprojectid value data. Errors are
	 * printed, and null is returned.
	 */
	public SKDProject getCurrentProject() throws RemoteException, MXException
	{
    	SKDProject skdProject = (SKDProject) app.getAppBean().getMbo();
  
    	try
		{
            MboValueData mvd = skdProject.getMboValueData("skdprojectid");
            if(mvd != null)
            	return skdProject;
		}
		catch(RemoteException e)
		{
			e.printStackTrace();
		}
		catch (MXException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds the daily, weekly and monthly SKDLABORHRS records of the current project.
	 */
	public int calculatelaborhrs() throws MXException, RemoteException
	{   
		SKDProject skdProject = getCurrentProject();
		SKDResourceLoadCalculator calculator = new SKDResourceLoadCalculator(skdProject);
		List<ListDataSets> result = calculator.calculateLaborHrs();
		Iterator<ListDataSets> resourceIterator = result.iterator();
		MboSetRemote skdLaborHrsSet = skdProject.getMboSet("SKDLABORHRS");
		Calendar c = Calendar.getInstance(clientSession.getUserInfo().getTimeZone(), clientSession.getUserInfo().getLocale());
		Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
		TreeSet<String> usedAvailKeys = new TreeSet<String>();
		TreeSet<String> usedLoadKeys = new TreeSet<String>();
		
		// For each resource and shift, the daily, weekly and monthly buckets are keyed from the
		// shift start. A row is added when availability or load is above zero and the
		// "resource-key" string is new. Minutes become hours, so a load of 450 gives 7.5. When
		// there is no availability range, the load range supplies the dates.
		while(resourceIterator.hasNext())
		{
			ListDataSets resource = resourceIterator.next();
			Iterator<Shift> shiftIterator = resource.shiftDatesList.iterator();

			while (shiftIterator.hasNext())
			{
				Shift shift = shiftIterator.next();
				if(resource != null && resource.listAvailDataSets != null && resource.listAvailDataSets.dailyShiftBucket != null)
				{
					String key = resource.listAvailDataSets.dailyShiftBucket.calculateKey(shift.shiftStartDate);
					DateRangeWithValue availRange = resource.listAvailDataSets.dailyShiftBucket.get(key);
					DateRangeWithValue loadRange = resource.listLoadDataSets.dailyShiftBucket.get(key);
					
					if((availRange != null && availRange.getValue() > 0.0) || (loadRange != null && loadRange.getValue() > 0.0))
					if(!usedAvailKeys.contains(String.format("%s-%s", resource.resourceName, key)) 
					&& !usedLoadKeys.contains(String.format("%s-%s", resource.resourceName, key)))
					{
						usedAvailKeys.add(String.format("%s-%s", resource.resourceName, key));
						usedLoadKeys.add(String.format("%s-%s", resource.resourceName, key));
						DateRangeWithValue currentRange = availRange != null ? availRange : loadRange;
						MboRemote mbo = skdLaborHrsSet.addAtEnd();
						c.setTime(currentRange.getStart());
						mbo.setValue("skdprojectid", skdProject.getString("skdprojectid"));
						mbo.setValue("YEAR", String.valueOf(c.get(Calendar.YEAR)));
						mbo.setValue("DAILY", currentRange.getStart());
						mbo.setValue("TIMEPERIOD", translate.toExternalDefaultValue("TIMEPERIOD", DAILY_TIME_PERIOD, mbo));
						mbo.setValue("CRAFT", resource.resourceName);
						mbo.setValue("PLANDURLABORHRS", 0);
						mbo.setValue("PLANWPLABORHRS", loadRange == null ? 0.0 :  (loadRange.getValue() / 60.0));
						mbo.setValue("AVAILLABORHRS", availRange == null ? 0.0 : (availRange.getValue() / 60.0));
						mbo.setValue("contentuid", UUID.randomUUID().toString());
					}
				}
					
				if(resource != null && resource.listAvailDataSets != null && resource.listAvailDataSets.weeklyShiftBucket != null)
				{
					String key = resource.listAvailDataSets.weeklyShiftBucket.calculateKey(shift.shiftStartDate);
					DateRangeWithValue availRange = resource.listAvailDataSets.weeklyShiftBucket.get(key);
					DateRangeWithValue loadRange = resource.listLoadDataSets.weeklyShiftBucket.get(key);
					if((availRange != null && availRange.getValue() > 0.0) || (loadRange != null && loadRange.getValue() > 0.0))
					if(!usedAvailKeys.contains(String.format("%s-%s", resource.resourceName, key)) 
					&& !usedLoadKeys.contains(String.format("%s-%s", resource.resourceName, key)))
					{
						usedAvailKeys.add(String.format("%s-%s", resource.resourceName, key));
						usedLoadKeys.add(String.format("%s-%s", resource.resourceName, key));
						DateRangeWithValue currentRange = availRange != null ? availRange : loadRange;
						MboRemote mbo = skdLaborHrsSet.addAtEnd();
						c.setTime(currentRange.getStart());
						mbo.setValue("skdprojectid", skdProject.getString("skdprojectid"));
						mbo.setValue("YEAR", String.valueOf(c.get(Calendar.YEAR)));
						mbo.setValue("DAILY", currentRange.getStart());
						mbo.setValue("startweekdate", currentRange.getStart());
						mbo.setValue("TIMEPERIOD", translate.toExternalDefaultValue("TIMEPERIOD", WEEK_TIME_PERIOD, mbo));
						mbo.setValue("CRAFT", resource.resourceName);
						mbo.setValue("PLANDURLABORHRS", 0);
						mbo.setValue("PLANWPLABORHRS", loadRange == null ? 0.0 :  (loadRange.getValue() / 60.0));
						mbo.setValue("AVAILLABORHRS", availRange == null ? 0.0 : (availRange.getValue() / 60.0));
						mbo.setValue("contentuid", UUID.randomUUID().toString());
					}
				}
				// The TIMEPERIOD of a monthly row is the month number from 1 to 12, because
				// Calendar.MONTH counts from 0.
				if(resource != null && resource.listAvailDataSets != null && resource.listAvailDataSets.monthlyShiftBucket != null)
				{
					String key = resource.listAvailDataSets.monthlyShiftBucket.calculateKey(shift.shiftStartDate);
					DateRangeWithValue availRange = resource.listAvailDataSets.monthlyShiftBucket.get(key);
					DateRangeWithValue loadRange = resource.listLoadDataSets.monthlyShiftBucket.get(key);
					if((availRange != null && availRange.getValue() > 0.0) || (loadRange != null && loadRange.getValue() > 0.0))
					if(!usedAvailKeys.contains(String.format("%s-%s", resource.resourceName, key)) 
					&& !usedLoadKeys.contains(String.format("%s-%s", resource.resourceName, key)))
					{
						usedAvailKeys.add(String.format("%s-%s", resource.resourceName, key));
						usedLoadKeys.add(String.format("%s-%s", resource.resourceName, key));
						DateRangeWithValue currentRange = availRange != null ? availRange : loadRange;
						MboRemote mbo = skdLaborHrsSet.addAtEnd();
						c.setTime(currentRange.getStart());
						mbo.setValue("skdprojectid", skdProject.getString("skdprojectid"));
						mbo.setValue("YEAR", String.valueOf(c.get(Calendar.YEAR)));
						mbo.setValue("DAILY", currentRange.getStart());
						int monthValue = c.get(Calendar.MONTH) + 1;
						mbo.setValue("TIMEPERIOD", translate.toExternalDefaultValue("TIMEPERIOD", String.valueOf(monthValue), mbo));
						mbo.setValue("CRAFT", resource.resourceName);
						mbo.setValue("PLANDURLABORHRS", 0);
						mbo.setValue("PLANWPLABORHRS", loadRange == null ? 0.0 :  (loadRange.getValue() / 60.0));
						mbo.setValue("AVAILLABORHRS", availRange == null ? 0.0 : (availRange.getValue() / 60.0));
						mbo.setValue("contentuid", UUID.randomUUID().toString());
					}
				}
			}
		}
		// The labor-hour rows are stored and reloaded, and then the project is stored without
		// rebuilding its data.
		skdLaborHrsSet.save();
		skdLaborHrsSet.reset();
        populateSkdData = false;
        SAVE();
		return EVENT_CONTINUE;
	}

	protected void sumDuration(Date startTime, Date endTime, long durationQtt)
	{
		Date duration = new Date(durationQtt);
		endTime.setHours((int) (startTime.getHours() + duration.getTime()));
		endTime.setMinutes(startTime.getMinutes() + duration.getMinutes());
		endTime.setSeconds(startTime.getSeconds() + duration.getSeconds());
	};
	
	public int calculatewocostall() throws MXException, RemoteException 
	{
        MboRemote skdProject = app.getAppBean().getMbo();
        
        DataBean scenarioOneWeekDataBean = app.getDataBean("skdcostcomp_week_table");
        DataBean scenarioTwoWeekDataBean = app.getDataBean("skdcostcomp2_week_table");
        DataBean scenarioOneMonthDataBean = app.getDataBean("skdcostcomp_month_table");
        DataBean scenarioTwoMonthDataBean = app.getDataBean("skdcostcomp2_month_table");
        DataBean scenarioOneYearDataBean = app.getDataBean("skdcostcomp_year_table");
        DataBean scenarioTwoYearDataBean = app.getDataBean("skdcostcomp2_year_table");
        

        SqlFormat sqf = new SqlFormat("skdprojectid = :1");
        MboSetRemote skdProjectSet = MXServer.getMXServer().getMboSet("SKDPROJECT", getMbo().getUserInfo());
        // Empty ids become "0". The ids are parsed with the default locale's NumberFormat, so a
        // grouped value such as "1,234" gives 1234. A parse failure leaves the remaining ids at 0.
        String skdid1 = app.getAppBean().getString("skdid1");
        skdid1 = skdid1.isEmpty() ? "0" : skdid1;
        String skdid2 = app.getAppBean().getString("skdid2");
        skdid2 = skdid2.isEmpty() ? "0" : skdid2;
        long projectId1 = 0;
        long projectId2 = 0;

        NumberFormat numberFormat = NumberFormat.getInstance();
        try {
        	projectId1 = numberFormat.parse(skdid1).longValue();
        	projectId2 = numberFormat.parse(skdid2).longValue();
        }catch (ParseException e) { }
        
        MboRemote skdProjectMbo1 = skdProjectSet.getMboForUniqueId(projectId1);
        
        sqf.setLong(1, projectId1);
		// Both cost sets are filled only when the first scenario exists. The second set is also
		// filled only when the second scenario exists, and both use the start weekday of skdproject1.
		if (skdProjectMbo1 != null)
		{
			MboSetRemote skdCostSet1 = skdProjectMbo1.getMboSet("$SKDCOST1", "SKDCOST", sqf.format());
			((SKDCostSet) skdCostSet1).populate(skdProject.getString("skdproject1.startweekday"), projectId1);
			
			MboRemote skdProjectMbo2 = skdProjectSet.getMboForUniqueId(projectId2);

			if (skdProjectMbo2 != null)
			{
				sqf.setLong(1, projectId2);
				MboSetRemote skdCostSet2 = skdProjectMbo2.getMboSet("$SKDCOST2", "SKDCOST", sqf.format());
				((SKDCostSet) skdCostSet2).populate(skdProject.getString("skdproject1.startweekday"), projectId2);
			}

			// All six comparison tables that exist on the page are reloaded, but only inside the
			// first-scenario branch.
			if (scenarioOneWeekDataBean != null) 
			{
				scenarioOneWeekDataBean.reloadTable();
			}
			if (scenarioTwoWeekDataBean != null) 
			{
				scenarioTwoWeekDataBean.reloadTable();
			}
			if (scenarioOneMonthDataBean != null) 
			{
				scenarioOneMonthDataBean.reloadTable();
			}
			if (scenarioTwoMonthDataBean != null) 
			{
				scenarioTwoMonthDataBean.reloadTable();
			}
			if (scenarioOneYearDataBean != null) 
			{
				scenarioOneYearDataBean.reloadTable();
			}
			if (scenarioTwoYearDataBean != null) 
			{
				scenarioTwoYearDataBean.reloadTable();
			}			
		}

		return EVENT_CONTINUE;
	}
	
    public void checkStatus(boolean doCheck) throws MXException, RemoteException
    {
        checkStatus = doCheck;
    }
    
    public int COMPARE() throws MXException, RemoteException {
		RequestHandler.showDialog(this.sessionContext, "selectcomparescenarios");
		return EVENT_HANDLED;
	}
	
    public Set <Long> getSelectedScenarios() {
    	return selectedScenarios;
    }
    
    /**
     * Each type handler (RESLPARAM, CAPPPARAM, LABORPARAM, SPATLPARAM) needs the optimization API
     * key and a current project, and sets that scenario type only when it differs.
     */
    public int RESLPARAM() throws MXException, RemoteException
    {
        MboRemote skdProject = app.getAppBean().getMbo();
        checkmofapikey();
		if(skdProject == null)
		{
			throw new MXApplicationException("scheduler", "scheduler_scenariotemplate");
		}
		String optmztype = skdProject.getString("type");
		if(optmztype == null || !optmztype.equals("RESLEVEL"))
		{
			((SKDProject) skdProject).setScenarioType("RESLEVEL");
		}
		return EVENT_CONTINUE;
    }
    
    public int CAPPPARAM() throws MXException, RemoteException
    {
        MboRemote skdProject = app.getAppBean().getMbo();
        checkmofapikey();
		if(skdProject == null)
		{
			throw new MXApplicationException("scheduler", "scheduler_scenariotemplate");
		}
		String optmztype = skdProject.getString("type");
		if(optmztype == null || !optmztype.equals("CAPPLAN"))
		{
			((SKDProject) skdProject).setScenarioType("CAPPLAN");
		}
		return EVENT_CONTINUE;
    }
    
    public int LABORPARAM() throws MXException, RemoteException
    {
        MboRemote skdProject = app.getAppBean().getMbo();
        checkmofapikey();
		if(skdProject == null)
		{
			throw new MXApplicationException("scheduler", "scheduler_scenariotemplate");
		}
		String optmztype = skdProject.getString("type");
		if(optmztype == null || !optmztype.equals("LABORMOD"))
		{
			((SKDProject) skdProject).setScenarioType("LABORMOD");
		}
		return EVENT_CONTINUE;
    }
    
    public int SPATLPARAM() throws MXException, RemoteException
    {
        MboRemote skdProject = app.getAppBean().getMbo();
        checkmofapikey();
		if(skdProject == null)
		{
			throw new MXApplicationException("scheduler", "scheduler_scenariotemplate");
		}
		String optmztype = skdProject.getString("type");
		if(optmztype == null || !optmztype.equals("SPATIAL"))
		{
			((SKDProject) skdProject).setScenarioType("SPATIAL");
		}
		return EVENT_CONTINUE;
    }
    
    /**
     * SCHEDMAX projects need ALTERNATEAVAIL. Every project needs the API key, a type, and no PM
     * query under the project name. The dialog name comes from the type, so RESLEVEL opens
     * reslevel_optmz.
     */
    public int RUNOPTMZ() throws MXException, RemoteException
    {
        MboRemote skdProject = app.getAppBean().getMbo();
        
        String appname = skdProject.getThisMboSet().getApp();
        
        if(appname != null && appname.equals("SCHEDMAX"))
        {
        	if(skdProject.getBoolean("ALTERNATEAVAIL") == false)
        	{
        		throw new MXApplicationException("scheduler", "scheduler_gslpcannotrunoptmz");
        	}
        }
        
        checkmofapikey();
		String optmztype = skdProject.getString("type");
		boolean noPM = true;
		MboSetRemote skdactPMSet = skdProject.getMboSet("$skdactPMSet", "SKDQUERY", "name=:name and objectname='PM'");
		skdactPMSet.reset();
		noPM = skdactPMSet.isEmpty();
		if(optmztype == null || optmztype.equals("")|| !noPM)
		{
			throw new MXApplicationException("scheduler", "scheduler_cannotrunoptmz");
		}
		else
		{
			String dialogname = optmztype.toLowerCase()+"_optmz";
			RequestHandler.showDialog(this.sessionContext, dialogname);
		}
		return EVENT_HANDLED;
    }
    
    public void setRefreshAll(boolean refreshAll) {
    	isRefreshAll = refreshAll;
    }
    
	/**
	 * With no scenario and exactly one entry in SCENARIOPROJECTS, the method throws. With exactly
	 * one scenario, it moves to that scenario. When the combined set has two entries, it moves to
	 * the second one. Otherwise the results dialog opens. Moving to a scenario also notifies the
	 * viewer tab.
	 */
	public int SWSCEN() throws MXException, RemoteException {
		MboSetRemote scenarioSet = app.getAppBean().getMbo().getMboSet("skdprojectscenario");
		MboSetRemote scenarioAndSnapshotsSet = app.getAppBean().getMbo().getMboSet("SCENARIOPROJECTS");
		int count = scenarioSet.count();
		int countScenAndSnap = scenarioAndSnapshotsSet.count();
		if (count == 0 && countScenAndSnap == 1) {
			throw new MXApplicationException("scheduler", "noscenarios");	
		} 
		else if ( count == 1) {
			long uid = scenarioSet.getMbo(0).getUniqueIDValue();
			String selectedScenarioProject = new Long(uid).toString();
			MboRemote moveToSKDProject = app.getAppBean().getMboForUniqueId(uid);
			((SKDProject)moveToSKDProject).setScenarioProjectString(moveToSKDProject);
			TabGroup maintab = (TabGroup)app.getApplicationPage().getControlInstance("maintabs");
	        String tabid = maintab.getCurrentTab().getId();
	        if (tabid.equalsIgnoreCase("viewer"))
	              sentViewScenarioEvent(selectedScenarioProject, moveToSKDProject);
			return EVENT_HANDLED;
		}
		else if (countScenAndSnap == 2) {
			long uid = scenarioAndSnapshotsSet.getMbo(1).getUniqueIDValue();
			String selectedScenarioProject = new Long(uid).toString();
			MboRemote moveToSKDProject = app.getAppBean().getMboForUniqueId(uid);
			((SKDProject)moveToSKDProject).setScenarioProjectString(moveToSKDProject);
			TabGroup maintab = (TabGroup)app.getApplicationPage().getControlInstance("maintabs");
	        String tabid = maintab.getCurrentTab().getId();
	        if (tabid.equalsIgnoreCase("viewer"))
	              sentViewScenarioEvent(selectedScenarioProject, moveToSKDProject);
			return EVENT_HANDLED;
		}
		else {
			clientSession.loadDialog("manresults");
			return EVENT_HANDLED;
		}

	}
    
	public int ODMERUNMON() throws MXException, RemoteException, IOException, ServletException { 
        checkmofapikey();	
		clientSession.loadDialog("ODMERUNPRG");
        return EVENT_HANDLED;
    }

	/**
	 * Follows the same steps as calculatewocost, for the PM forecast cost set.
	 */
	public int calculatepmfocost() throws MXException, RemoteException 
	{
		System.currentTimeMillis();
        MboRemote skdProject = app.getAppBean().getMbo();
    	if(!isInitialized(skdProject))
    	{
    		System.out.println("** INITIALIZING PROJECT **");
    		initializeModel(skdProject);
    	}
	    MboSetRemote skePMCostSet = skdProject.getMboSet("SKDPMFOCOST");
	    ((SKDPMFOCostSet)skePMCostSet).populate();
        populateSkdData = false;
        SAVE();
        System.currentTimeMillis();
		return EVENT_CONTINUE;
	}

	public JSONArray getCompareItems() {
		return compareItems;
	}

	public void setCompareItems(JSONArray compareItems) {
		this.compareItems = compareItems;
	}

	/**
	 * Checks RESCHDASSN access and sets populateSkdData so the next SAVE rebuilds project data.
	 */
	public int RESCHDASSN() throws MXException, RemoteException 
    {
    	checkActionAccess("RESCHDASSN");
    	populateSkdData = true;
		return EVENT_CONTINUE;
    }

	/**
	 * Stamps the current time into the last-modified field that matches the percent-complete type.
	 * Any other type leaves the record unchanged.
	 */
	public void updatePercentCompleteLastCall(MboRemote mbo, IMXGanttModel.PercentCompleteType percentCompleteType) throws RemoteException, MXException {
		Date modifiedStade = new Date();
		if(percentCompleteType.equals(IMXGanttModel.PercentCompleteType.TASK))
			mbo.setValue("PCTASKCOMPLM" , modifiedStade, 11L);
		else if(percentCompleteType.equals(IMXGanttModel.PercentCompleteType.ACTUAL))
			mbo.setValue("PCACTHRSLM" , modifiedStade, 11L);
		else if(percentCompleteType.equals(IMXGanttModel.PercentCompleteType.PHYSICAL))
			mbo.setValue("PCPHYSLM" , modifiedStade, 11L);
	}
	
	public int COPYSCHEDU() throws MXException, RemoteException {
	    INSERT();
		return EVENT_CONTINUE;
	}
	
	/**
	 * Blocks until the service's future model is ready. Interruption or failure is rethrown as a
	 * system exception without the cause.
	 */
	protected IMXGanttModel loadModel() throws RemoteException, MXException {
		MboRemote project = app.getAppBean().getMbo();
		String projectId = project.getString("SKDPROJECTID");
		UserInfo userInfo = clientSession.getUserInfo();
		SKDAppServiceCache appCache = new SKDAppServiceCache(projectId);
		Future<MXGanttModel> model = ((SKDAppService)getSKDAppService()).getFutureModel(userInfo, projectId, appCache);
		try {
			return model.get();
		} catch (InterruptedException e) {
			throw new MXSystemException("system", "");
		} catch (ExecutionException e) {
			throw new MXSystemException("system", "");
		}
	}
	
	protected void updateProjectDatesForModel(final MboRemote skdProject)
	{
	}
	
	/**
	 * Names the mini-app that receives refreshSelected events from sendChangesToGantt.
	 */
	protected String getGanttMiniappID()
	{
		return "schacm_workview_viewer_miniapp";
	}
	
	/**
	 * For a dirty project in an interactive session, the user is asked first. YES saves and
	 * continues, NO continues without saving, and CANCEL stops. Non-interactive sessions continue.
	 */
	public int ROLLPRJ() throws MXException, RemoteException {
		SKDProjectRemote skdProject = (SKDProjectRemote)getMbo();
		if(skdProject.toBeSaved())
		{
        	UserInfo userInfo = getMbo().getUserInfo();
        	if(userInfo.isInteractive())
        	{
        		int userInput = MXApplicationYesNoCancelException.getUserInput("lostchangesid",
        				MXServer.getMXServer(), userInfo);
        		switch(userInput)
        		{
        		case MXApplicationYesNoCancelException.NULL:
        			throw new MXApplicationYesNoCancelException("lostchangesid", "scheduler", "lostchanges");
        		case MXApplicationYesNoCancelException.CANCEL:
        			return EVENT_HANDLED;
        		case MXApplicationYesNoCancelException.YES:
        			save();
        			return EVENT_CONTINUE;
        		case MXApplicationYesNoCancelException.NO:
        			return EVENT_CONTINUE;
        		default:
        			break;
        		}
        	}
		}
		return EVENT_CONTINUE;
	}

	/**
	 * PRINTJOBS access is decided by the ShowPrintJobs condition on the current record instead of
	 * by the superclass.
	 */
	public boolean hasSigOptionAccess(String sigOption) throws RemoteException, MXException
	{
		if(sigOption != null && sigOption.equals("PRINTJOBS"))
		{
			ShowPrintJobs printJobsCondition =  new ShowPrintJobs();
			return printJobsCondition.evaluateCondition(getMbo(), null);
		}
		return super.hasSigOptionAccess(sigOption);
	}
	public long getCurrentSkdODMERunID(){
		return currentSkdODMERunID;
	}
	public void setCurrentSkdODMERunID(long skdODMERunId)
	{
		this.currentSkdODMERunID = skdODMERunId;
	}
	
	 /**
	  * Passes only when skd.optimization.service is unset or equal to "2" and the API key property
	  * is non-empty. Otherwise it throws. The optimization handlers call it before doing anything
	  * else.
	  */
	 public int checkmofapikey() throws MXException, RemoteException {
		    String optservice = MXServer.getMXServer().getProperty("skd.optimization.service");
			String mosAPIKey = MXServer.getMXServer().getProperty("optimization.mofapi.apikey");
		    if((optservice == null || optservice.equals("2") )&& (mosAPIKey != null && !mosAPIKey.equals("") ))
		    {
		        return EVENT_CONTINUE;
		    	
		    }
	        else throw new MXApplicationException("scheduler", "scheduler_cannotrunoptmzapikey");
	    }
	    
	    public int CONFOPTSRV() throws MXException, RemoteException {
	    	checkmofapikey();
	        return EVENT_CONTINUE;
	    }
	    
	    public int ODMEVIEW() throws MXException, RemoteException {
	    	checkmofapikey();
	        return EVENT_CONTINUE;
	    }
	    
	    public int ODMESCHD() throws MXException, RemoteException {
	    	checkmofapikey();
	        return EVENT_CONTINUE;
	    }
	    
	    public int SCENARIOR() throws MXException, RemoteException {
	    	checkmofapikey();
	        return EVENT_CONTINUE;
	    }
	    
	    public int SCENARIOC() throws MXException, RemoteException {
	    	checkmofapikey();
	        return EVENT_CONTINUE;
	    }
	    
	    public int SCENARIOS() throws MXException, RemoteException {
	    	checkmofapikey();
	        return EVENT_CONTINUE;
	    }
}
