/*
 * Serves the scheduling Gantt grid in a paged client grid and applies the user's edits to the
 * shared Schedule model. The client posts named events that land on the @MXEvent handlers:
 * ModelSerializer answers the layout, page, child and full-data loads, and uploaded changes flow
 * through processChange into activity times, properties and constraints before the schedule saves
 * them. Two fields carry state between requests: selectedLevel, set by the expand-to-level action
 * and read by later child loads, and reloadGanttPage, a background reload started after an upload
 * and awaited before a context menu is built. Critical path actions, refreshes and context-menu
 * actions change the schedule on the server and send back only the fields they changed.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.max;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEvent;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEventParam;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.MXSerializationHelper;
import com.ibm.tivoli.maximo.miniapps.scheduler.TMenu;
import com.ibm.tivoli.maximo.miniapps.scheduler.TMenuItem;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.scheduler.constraint.ConstraintUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.max.export.MaxExcelExport;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.DynamicTooltip;
import com.ibm.tivoli.maximo.miniapps.scheduler.util.SKDActivityDuration;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataRow;
import com.ibm.tivoli.maximo.miniapps.treegrid.Dependency;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.SchedulerLicenses;
import com.ibm.tivoli.maximo.skd.beans.GSMaxProjectAppBean;
import com.ibm.tivoli.maximo.skd.common.util.DateTimeUtility;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Constraint;
import com.ibm.tivoli.maximo.skd.max.model.ConstraintBuilder;
import com.ibm.tivoli.maximo.skd.max.model.MaxActivityModelProcessor;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.GanttConfig;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXActivityPropertyInfo;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.skd.model.SKDActionInfo;
import com.ibm.tivoli.maximo.skd.model.SKDUIInfo;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.skd.util.PerfTimer;
import com.ibm.tivoli.maximo.util.DateRange;
import com.ibm.tivoli.maximo.util.Range;

import ilog.views.gantt.IlvConstraintType;
import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvTimeInterval;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import psdi.app.common.DateUtility;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.HTML;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.StringUtility;
import psdi.webclient.controls.TabGroup;
import psdi.webclient.system.session.WebClientSession;

public class SchedulerMaxWorkView extends BaseLargeGanttView {
	
	/**
	 * Assigned to opts.syncId in createUIOptions together with syncEnabled, so every grid built
	 * from these options carries the same sync id.
	 */
	public static final String SCHEDMAX_SYNC_ID = "schedmax_sync";
	/**
	 * Key under which addMultipleDependencyInfo puts into the menu item values the name of the
	 * HTTP session attribute that holds the dependency lists.
	 */
	public static final String SESSION_VALUES_REF = "session_values_ref";
	/**
	 * Serves both as the event name of _expandToLevel and as the action name that
	 * addActionMenuItems checks to hide the item on leaf rows and turn it into a level submenu.
	 */
	private static final String EXPAND_TO_LEVEL_ACTION = "_expandToLevel";
	
	/**
	 * Built once in the constructor and kept for the life of the view; ui gets it as an argument
	 * each time the layout is built, and modelSerializer keeps it.
	 */
	MaxSerializationHelper helper;
	UISerializer ui;
	ModelSerializer modelSerializer;
	/**
	 * A value of -1 means no level has been picked; once _expandToLevel stores a level, every
	 * later child load in async_load_gantt_page passes it on, and nothing in this class resets it.
	 */
	Integer selectedLevel = -1;
	/**
	 * 	Background task reloading the current page and the changed activities after uploaded changes.
	 *  It is awaited before building the context menu.
	 */
	Future reloadGanttPage;
	
	
	/**
	 * helper is created first because modelSerializer takes it in its constructor; ui only
	 * receives it later, in getLayoutUI.
	 */
	public SchedulerMaxWorkView() {
		this.helper = new MaxSerializationHelper(this);
		this.ui = new UISerializer(this.uiOptionsSupplier(), this.beanSupplier());
		this.modelSerializer = new ModelSerializer(this.uiOptionsSupplier(), helper);
		
	}
	
	/**
	 * Only flips the compliance flag on the current schedule; projectid is not read, and the call
	 * always returns true; refreshToolbarItems later shows this flag as the COMPLIANCE toolbar
	 * value.
	 */
	@MXEvent("async_set_compliance")
	public boolean async_set_compliance (
			@MXEventParam("projectid") String id,
			@MXEventParam("state") boolean state
		) {
		
		Log.debug("Enabling Compliance Mode: {}", state);
		this.getSchedule().setComplianceEnabled(state);
		return true;
	}
	
	/**
	 * appName and projectId are not used; the layout is always built from the schedule currently
	 * held by this view.
	 */
	@MXEvent(value="async_load_gantt_project_ui", produces="text/json" )
	public JSONObject getLayoutUI(
			WebClientSession sess,
			@MXEventParam("appname") String appName, 
			@MXEventParam("projectid") String projectId
		) throws Exception {
		
		Schedule schedule = getSchedule();
		return this.ui.buildUI(schedule, this.helper);
	}
	
	
	/**
	 * Builds the grid options from the schedule's properties, adds one toolbar item per configured
	 * toolbar action (some are left out by license, a server property or a sigop check), wires the
	 * client handlers for the known actions, then sets the grid-wide flags and the print header.
	 */
	@Override 
	public UIOptions createUIOptions(String projectId) {
		Schedule schedule = getSchedule();
		List<SKDActionInfo> actions = schedule.getToolbarActions();
		
		Log.debug("Adding {} Icons to the Toolbar", actions.size());
		
		UIOptions opts = new UIOptions(schedule.getProperties());
		// The config id joins a fixed prefix with projectId, so each project gets its own id.
		opts.cfgId = CfgId("SCHEDMAX_" + projectId);
		opts.toolbarVisible = true;
		opts.searchVisible = false; 
		opts.ganttOptions.addPrintHeader(schedule.getProjectName()+" - "+schedule.getProjectDescription());
		
		opts.ganttOptions.infoRowName = label("infoRow");
		opts.ganttOptions.filterName = label("Filter");
		opts.ganttOptions.toolbarName = label("toolbar");
		opts.ganttOptions.pagerName = label("pager");
		
		opts.filterToggleVisible = false; 
		addFilterToggle(opts);
		
		// Toolbar Items
		for(final SKDActionInfo tb : actions) {
			// The critical-path filter needs the Scheduler Plus license; without it the action
			// gets no toolbar item at all.
			if(tb.getActionName().equals("CPMFILTER") && !SchedulerLicenses.get().isSchedulerPlusEnabled()){
				continue;
			}
			
			// The PDF button appears only when a converter path is configured; an empty value or
			// any error while reading the property also hides it.
			if(tb.getActionName().equals("PRINTPDF")){
				try {
					String pdfConverter = getMXSession().getProperty("skd.pdf.converter.path");
					if(pdfConverter==null || pdfConverter.isEmpty()){
						continue;
					}
				} catch (Exception e) {
					continue;
				}
				
			}
			// The duration-lock toggle is shown only when the user holds the LOCKDUR sigop on the
			// project record; a failed check hides it as well.
			if(tb.getActionName().equals("LOCKDUR")){
				MboRemote skdProject = null;
				try{
					
					skdProject = app.getAppBean().getMbo();
					if(!skdProject.sigopGranted("LOCKDUR")){
						continue;
					}
				}catch(Exception e){
					continue; 
				}
			
			}
			// Items are keyed by action name, the same name matched below to attach the client
			// handler.
			UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem(tb.getActionName());
			ti.tooltip = tb.getTitle();
			if(!StringUtility.isEmpty(tb.getIcon())) {
				ti.icon = tb.getIcon();
				ti.width = tb.getIconwidth();
				ti.Height = tb.getIconHeigth();
			}
			ti.type = tb.getIconType();
			
			// The icon config is JSON merged into the item's props; if it fails to parse, the
			// error is logged and the Value check below still runs on whatever props the item
			// already had.
			if(tb.getIconConfig()!=null) {
				try {
					ti.props.putAll(JSONObject.parse(tb.getIconConfig()));
					
				}catch(IOException e) {
					Log.error("MALFORMED TOOLBAR ICON CONFIG: " + tb.getIconConfig(), e);
				}
				// A "Value" entry is moved out of props into the item value, so it sets the item's
				// state instead of being passed on as a plain prop.
				if(ti.props.containsKey("Value")) {
					ti.value = ti.props.get("Value");
					ti.props.remove("Value");
				}
				
			}
			
			Log.debug( "Adding Toolbar Icon for {}", tb);
			// CPMALL always gets a fixed icon chosen by license here, which replaces any icon
			// taken from the action configuration above.
			if(tb.getActionName().equals("CPMALL")) {
				ti.onclick = "this._runCPM()";
				if(SchedulerLicenses.get().isSchedulerPlusEnabled()){
					ti.icon= "miniapps/scheduler/tb_CPM_bidirectional.png";
				}
				else{
					ti.icon= "miniapps/scheduler/tb_CPM.gif";
				}
			}else if(tb.getActionName().equals("CPMSEL")){
				ti.onclick = "this._runCPMSelected()";
			}else if(tb.getActionName().equals("CPMCREATE")){
				ti.onclick = "this._createLinksCPM()";
			}else if(tb.getActionName().equals("CPMFILTER")){
				// CPMFILTER is made a switch: checking and unchecking call different client
				// handlers, and iconChecked shows while it is on.
				ti.Switch=1;
				ti.onCheck = "this._enableFilterCPM()";
				ti.onUnCheck="this._disableFilterCPM()";
				ti.iconChecked = "miniapps/scheduler/tb_CPM_filter_on.png";

			}else if(tb.getActionName().equals("PRINTPDF")){
				ti.onclick= "this._printToPDF()";
			}else if(tb.getActionName().equals("UPDSUM")){
				ti.onclick= "this._runUpdateSummary()";
				
			}else if(tb.getActionName().equals("LOCKDUR")){
				// The lock button starts pressed only when skd.duration.lock reads as true; a
				// missing property or an error while reading it leaves the value at 0.
				boolean lockDuration = false;
				String propertyValue = null;
				try {
					propertyValue = getMXSession().getProperty("skd.duration.lock");
				} catch (IOException | MXException e) {
					
				}
				if(propertyValue!=null){
					lockDuration = MXPropertyUtil.getBoolean(propertyValue);
				}
				if(lockDuration){
					ti.value=1;
				}
				else{
					ti.value=0;
				}
			}
		}
		
		opts.gridTitle = schedule.getNonEmptyTitleForProject();
		opts.syncEnabled = true;
		opts.syncId = SCHEDMAX_SYNC_ID;
		opts.resizeOptions = 1;
		opts.saveExpanded = false;
		opts.saveSelected = false;
		opts.printExpanded = true;
		// The info row is off unless gsmax.inforow.enabled is set; the template below is used only
		// when it is on.
		opts.infoRowEnbled = MXPropertyUtil.getBoolean(opts.getBooleanProperty("gsmax.inforow.enabled", false));
	
		// The label lookup falls back to the given default template; the {{...}} placeholders are
		// filled in on the client.
		opts.infoRowTextTemplate = label("skd.inforow.gslp","Start {{start}} / End {{end}} / {{rows}} Rows / {{pages}} Pages / {{pagesize}} Rows per Page {{pc:percentcomplete,/ [pc]% Complete}}");
		
		// A positive gslp.expandlevels turns on tree icons in the header with that many levels;
		// createExpandToLevelSubmenu reads the same property to size its submenu.
		if(opts.getIntProperty("gslp.expandlevels", 0)>0) { 
			opts.treeIconsInHeader = 1;
			opts.minTreeIconsInHeader = opts.getIntProperty("gslp.expandlevels", 0);
	
		}
		
		// A failed print-header lookup is logged, and the options are still returned without that
		// header.
		try {
			setGanttPrintHeader(opts);
		}catch(RemoteException | MXException e) {
			Log.error("Failed to Apply Printing Header configuration", e);
		}
		
		return opts;
	}
	
	/**
	 * Adds the critical-path warning flag, the project name and an optional PDF export base URL to
	 * the base options; any Maximo or remote error is swallowed, so the map can hold only the
	 * entries added before the failure.
	 */
	@Override 
	public Map<String,?> getOptions() {
		Map options = super.getOptions();
		
		try {
			String showCriticalPathImpactWarning = this.getMXSession().getProperty("skd.cp.impactwarning.enabled");
			// Only the exact text "1" turns the warning on; a missing property or any other value
			// turns it off.
			boolean showMessage = showCriticalPathImpactWarning!=null && showCriticalPathImpactWarning.equals("1") ? true : false;
			options.put("showCriticalPathImpactWarning", showMessage);
			options.put("projectName", app.getAppBean().getMbo().getString("NAME"));
			
			String pdfExportBaseUrl = this.getMXSession().getProperty("skd.pdf.export.baseurl");
			if(pdfExportBaseUrl!=null && pdfExportBaseUrl.length() > 0){
				options.put("pdfExportBaseUrl", pdfExportBaseUrl);
			}
			
		}catch( RemoteException | MXException e) {
			
		}
		
		return options;
	}
	
	/**
	 * Expands a header template from skd.printing.header by replacing each {PROP} with that
	 * attribute of the project record. Example: "{NAME} - {DESCRIPTION}" finds NAME and
	 * DESCRIPTION and becomes the two values joined by " - ". With no property set, no header is
	 * added here. The header added in createUIOptions is already in place, so this one is added
	 * after it.
	 */
	private void setGanttPrintHeader(UIOptions opts ) throws MXException, RemoteException {
		MboRemote skdProject = app.getAppBean().getMbo();
		String header = this.getMXSession().getProperty("skd.printing.header");
		if(header == null) {
			return;
		}
		// The reluctant "(.*?)" stops at the first closing brace, so "{A}{B}" yields the two names
		// A and B instead of one name spanning both.
		Pattern pattern = Pattern.compile("\\{(.*?)\\}");
		Matcher matcher = pattern.matcher(header);
		List<String> projectProperties =  new ArrayList<>();
		
		while(matcher.find()) {
			// Cuts off the brace on each side, the same text as the captured group.
			String propertyName = header.substring(matcher.start()+1, matcher.end()-1);
			projectProperties.add(propertyName);
		}
		// Each placeholder is replaced in full, so a name listed twice is simply replaced again
		// with no effect.
		for(String property: projectProperties) {
			header = header.replace("{" + property + "}", skdProject.getString(property));
		}
		// Braces left over after the replacements, such as an unclosed "{", are stripped so they
		// never reach the printed header.
		header=header.replace("{", "");
		header=header.replace("}", "");
		opts.ganttOptions.addPrintHeader(header);
	}
	
	/**
	 * Reads the export configuration from the Data parameter and streams an .xls file back; with
	 * no Data nothing is written to the response.
	 */
	@MXEvent(value = "async_export_xls", produces="application/vnd.ms-excel" )
	public void async_export_xls(WebClientSession sess) throws IOException, InterruptedException, ExecutionException, MXException {
		HttpServletResponse response = sess.getResponse();
		
		String data = sess.getRequest().getParameter("Data");
		data = HTML.decode(data);
		
		// HTML.decode runs before this check, so the null case depends on what it returns for a
		// missing parameter.
		if( data != null ) {
			JSONObject exportConfiguration = JSONObject.parse(data);
			Log.debug( "Performing Excel Export:: JSON {}", exportConfiguration );
			
			// set up the Excel response
			String encoding = "UTF-8";
			response.setContentType("application/vnd.ms-excel; charset=" + encoding);
			response.setHeader("Pragma", "public");
			response.setHeader("Cache-Control", "max-age=0");
			// The project name goes into the download file name as it is, with a fixed prefix and
			// the .xls suffix.
			String filename = "Scheduler Export - " + getSchedule().getProjectName() + ".xls";
			response.setHeader("Content-Disposition", "attachment; filename=" + filename);
			OutputStream os = response.getOutputStream();
			
			try {
				// The export works on a clone of the schedule, so building the sheet does not
				// touch the live model; if cloning fails the trace is printed and the response
				// stays empty but is still flushed.
				MaxExcelExport export = new MaxExcelExport( getSchedule().clone(), exportConfiguration );
				export.export(os);
				
			} catch (CloneNotSupportedException e) {				
				e.printStackTrace();
			}
			
			os.flush();
			
		}
	}
	
	/**
	 * Applies any configuration change the grid sends with the root-page request, then serializes
	 * the root pages; a configuration that fails to apply is logged and the pages are still built
	 * with the previous settings.
	 */
	@MXEvent( value="async_load_gantt_pages", produces="text/json" )
	public synchronized JSONObject async_load_gantt_pages( WebClientSession sess) throws Exception {
		String data = sess.getRequest().getParameter("Data");
		data = HTML.decode(data);
		if( Log.isDebug() ) {
			Log.debug( "[{}]Handling TreeGrid Load Root Pages: {}", this.creator.getId(), data);
		}
		
		Schedule schedule = getSchedule();
		
		// An empty or missing Data skips the configuration step and just returns the pages.
		if( !StringUtility.isEmpty( data ) ) {
			try {
				schedule.applyConfigurationChange(JSONObject.parse(data));
			}catch( Throwable t ) {
				Log.error( "Failed to Apply Configuration from TreeGrid UI", t);
			}
		}
		
		return modelSerializer.serializeRootPages(schedule);
	}
	
	/**
	 * Serves either one page or the children of one row, depending on the id in the first Body row
	 * of the request. A numeric id such as "3" loads page 3; any id that is not a number is taken
	 * as a row id and its children are loaded. With no Data, or if the request cannot be parsed,
	 * page 1 is served.
	 */
	@MXEvent( value="async_load_gantt_page", produces="text/json" )
	public synchronized JSONObject async_load_gantt_page( WebClientSession sess) throws Exception {
		String data = sess.getRequest().getParameter("Data");
		data = HTML.decode(data);
		if( Log.isDebug() ) {
			Log.debug( "[{}]Handling TreeGrid Load Page: {}", this.creator.getId(), data);
		}
		boolean loadingPage = true;
		int page = 1;
		String id = null;
		// The parse failure is logged at debug level only, and loadingPage stays true, so the
		// reply falls back to page 1.
		if( !StringUtility.isEmpty( data ) ) {
			try {
				JSONObject jo = JSONObject.parse(data);
				DataBuilder query = new DataBuilder(jo);
				JSONArray body = query.Body();
				
				id = String.valueOf(((JSONObject)body.get(0)).get("id"));
				
				try {
					// Integer.parseInt also rejects ids with spaces or decimals, which then count
					// as row ids.
					page = Integer.parseInt(id);
				} catch(Exception e) {
					loadingPage = false;
				}
				
			}catch( Throwable t ) {
				Log.debug( "Failed to parse PAGE info from the TreeGrid Request Configuration", new Object[]{t});
			}
		}
		
		
		Schedule schedule = getSchedule();
		JSONObject result;
		// selectedLevel is read only on the children branch; page loads ignore it.
		if(loadingPage) {
		
			result = modelSerializer.serializePage(schedule, page);
		} else {
			if( this.selectedLevel > -1) {
				result = modelSerializer.serializeChildren(schedule, id, this.selectedLevel);
			}else {
				result = modelSerializer.serializeChildren(schedule, id);
			}
		}
		
		return result;
	}
	
	/**
	 * The request data is only logged; every record of the schedule is serialized whatever the
	 * request holds.
	 */
	@MXEvent( value="async_load_gantt_data", produces="text/json" )
	public synchronized JSONObject async_load_gantt_data( WebClientSession sess) throws Exception {
		String data = sess.getRequest().getParameter("Data");
		data = HTML.decode(data);
		if( Log.isDebug() ) {
			Log.debug( "[{}]Handling TreeGrid Load Page: {}", this.creator.getId(), data);
		}
		
		Schedule schedule = getSchedule();
		return modelSerializer.serializeAllRecords(schedule);
	}
	
	/**
	 * Only date is used; the column, row id and project id parameters are ignored.
	 */
	@Override 
	@MXEvent( "async_get_tooltip_for_date" )
	public DynamicTooltip getTooltipForDate(WebClientSession sess,
			@MXEventParam("projectid") String projectid,
			@MXEventParam("col") String col,
			@MXEventParam("id") String id,
			@MXEventParam("date") long date) 
			throws MXException, RemoteException, InterruptedException, ExecutionException {
		
		Schedule schedule = getSchedule();
		return getTooltipForDateInSchedule(schedule, schedule.getProperties(), date);
	}
	
	/**
	 * Applies a batch of uploaded grid changes, saves them, and replies with extra changes the
	 * client must show: corrected times, child times of changed parents, and the info row. Any
	 * error at any stage becomes an error reply, and changes already merged into the schedule
	 * before the error are not rolled back here.
	 */
	@Override 
	@MXEvent(value="async_upload_changes", produces="text/json" )
	public ReplyBuilder async_upload_changes(WebClientSession sess) {
		ReplyBuilder reply = new ReplyBuilder();
		String data = sess.getRequest().getParameter("Data");
		data = HTML.decode(data);
		if( Log.isDebug() ) {
			Log.debug( "[{}]Handling TreeGrid Changes: {}", this.creator.getId(), data);
		}
		
		try {
			System.out.println("Data Received: " + data);
			Schedule schedule = getSchedule();
			
			JSONObject jo = JSONObject.parse(data);
			JSONArray changes = (JSONArray) jo.get("Changes");
			
			// parents holds changed rows that have children (Count above 0), whose children's
			// times are sent back after saving; changedActivitiesIDs holds every processed row id.
			List<String> parents = new ArrayList<>();
			List<String> changedActivitiesIDs= new ArrayList<>();
			// Stays true only while every change holds at least one of the listed keys. Example:
			// one change with WOPRIORITY and one with only startTime makes it false, and the page
			// cache is then invalidated. Changes skipped as empty below still count toward this
			// flag.
			boolean skipCacheInvalidation=true;
			if( changes != null && changes.size() > 0 ) {

				boolean changed = false;
				
				// Changes are processed from the last to the first
				for(int i=changes.size()-1; i >= 0; i--) {
					
					JSONObject change = (JSONObject) changes.get(i);
					skipCacheInvalidation = skipCacheInvalidation && (change.containsKey("_TG_DESENDANTS") || change.containsKey("_TG_DESENDANTS_EnforceLeadLag") || change.containsKey("WOPRIORITY") || change.containsKey("INTSHIFT") || change.containsKey("INTERRUPTIBLE") 
				    		|| change.containsKey("SNECONSTRAINT") || change.containsKey("FNLCONSTRAINT") || change.containsKey("TARGSTARTDATE") || change.containsKey("TARGCOMPDATE") || change.containsKey("name") || change.containsKey("MILESTONE") || change.containsKey("SUPERVISOR")); 
					
					
					// A change holding at most two keys, two of them id and Changed, carries no
					// field value and is skipped.
					if(change.size() <= 2 && change.get("id")!=null && change.get("Changed")!=null) {
						Log.debug("Skipping Empty Change: {}", change);
						
						continue;
					}
					
					// Changes that hold a RUN key are never processed here, even when marked
					// Changed, Deleted or Added.
					if ((change.get("Changed")!=null || change.get("Deleted") != null || change.get("Added") != null) && change.get("RUN")==null) {
						processChange(change, sess, reply );
						changed = true;
						String id = (String)change.get("id");
						if(id != null  ) {
							changedActivitiesIDs.add(id);
						    // The lookup runs after processChange, so it sees the activity with
						    // the change already applied.
						    Activity activity = schedule.getPagingManager().getItemById(id);
						    if(activity != null && activity.getInt("Count")>0) {
								parents.add(activity.getID());
							}
						}
						
					}
				}
				
				// Constraints are saved before activities; both run only when at least one change
				// was processed.
				if( changed ) {
					schedule.saveChangedConstraints(); 
					schedule.saveChangedActivities();
					
					if( !skipCacheInvalidation ) {
						// The current page number is read before invalidate so the background task
						// can load that page again; the task also looks up each changed activity
						// so they are back in the cache.
						final int currentPage=schedule.getPagingManager().getCurrentPage();
						schedule.getPagingManager().invalidate();
						Runnable reloadGanttActivities = new Runnable() {
							@Override
							public void run() {
								try{
									schedule.getPagingManager().getPage(currentPage);
									
									for(String modifiedActivityID : changedActivitiesIDs) {
										schedule.getPagingManager().getItemById(modifiedActivityID);
									}
								}catch(Exception e) {
									e.printStackTrace();
								}
							}};
						
						// A new cached pool is created for each upload; the Future is kept so
						// addActionMenuItems can wait for this reload before reading the paging
						// cache.
						reloadGanttPage=Executors.newCachedThreadPool().submit(reloadGanttActivities);
					}
					// A changed parent can move its children, so the children are serialized again
					// and their start, end and duration are added to the reply. Children that were
					// themselves changed are left out, since the client already holds their
					// values.
					for(String parentID : parents){
					
						DataBuilder dataBuilder = (DataBuilder)modelSerializer.serializeChildren(schedule, parentID);
						// Any missing level (no builder, no Body, empty Body) gives null, and that
						// parent adds nothing to the reply.
						DataRow dataRow = dataBuilder!=null && dataBuilder.Body()!=null && !dataBuilder.Body().isEmpty()? (DataRow)dataBuilder.Body().get(0) : null;
						JSONArray children =  dataRow!=null ? (JSONArray) dataRow.get("Items"):null;
						if(children!=null) {
							for(int i =0;i<children.size();i++) {
								JSONObject child =  (JSONObject) children.get(i);
								String childID = (String) child.get("id");
								if(childID!=null && !changedActivitiesIDs.contains(childID)) {
									JSONObject newChild=new JSONObject();
									newChild.put("id", childID);
									newChild.put("startTime", child.get("startTime"));
									newChild.put("endTime", child.get("endTime"));
									newChild.put("MXDURATION", child.get("MXDURATION"));
									reply.Changes().add(newChild);
								}
							}
						}
					}
				}
			}
								
		} catch( Throwable e) {
			// Catching Throwable means even runtime errors from casts or parsing come back to the
			// grid as an error reply instead of an exception.
			populateErrorReply( reply, e );
		}
		
		if( Log.isDebug() ) {
			Log.debug( "[{}]Change Response : {}", this.creator.getId(), reply);
		}
		
		return reply;
	}
	
	/**
	 * Runs the critical path over the whole schedule; ids and values are not used.
	 */
	@SuppressWarnings("unchecked")
	@MXEvent("_cpmall" )
	public JSONObject _cpmall (WebClientSession sess, String ids, String values ) throws Exception {
		Log.debug( "Handling Server side CPMALL Event" );
		
		try {
			// The boolean result tells whether a critical path exists; it is returned to the
			// client as HasCritical.
			boolean result = ConstraintUtil.performCPMALL(this.getSchedule(), this, app.getAppBean());
			Log.debug( "Finished CPM All");
			
			this.getSchedule().saveChangedActivities();
			// The paging cache is cleared so the reload the reply asks for reads fresh dates.
			this.getSchedule().getPagingManager().clearCachedData();
			
			// The shared reload reply is cloned before HasCritical is set, so the shared instance
			// is not changed for other callers.
			ReplyBuilder cpmResult = (ReplyBuilder) ReplyBuilder.OK_RELOAD_MODEL_INSTANCE_READONLY.clone();
			cpmResult.setValue("HasCritical", result);
			
			return cpmResult;
		} catch( Throwable t ) {
			Log.error( "CPM ALL FAILED", t );
			return ReplyBuilder.newErrorReply(t.getMessage());
		}
	}
	
	/**
	 * ids is a comma list in which spaces around commas are dropped; for example "A , B,C" gives
	 * A, B and C. Unlike the other CPM handlers, errors are not caught here and reach the caller.
	 */
	@SuppressWarnings("unchecked")
	@MXEvent("_cpmselected" )
	public JSONObject _cpmselected (WebClientSession sess, @MXEventParam("ids") String ids, String values) throws Exception {
		ReplyBuilder builder = new ReplyBuilder();

		Log.debug( "Handling Server side CPMSELECTED Event with Selected {}", ids);
		TreeGridUtil.ITGSerializationHelper helper = new MXSerializationHelper(sess.getUserInfo());

		// Only the activities the CPM run reports as modified are saved and sent back, each with
		// start, end, the uncommitted flag and duration.
		IMXActivity[] modified = ConstraintUtil.performCPMSelected(this.getSchedule(), this, Arrays.asList(ids.split("\\s*,\\s*")), app.getAppBean());
		this.getSchedule().saveChangedActivities();
		if( modified != null ) {
			for(IMXActivity act : modified ) {
				LargeGanttUtil.encodeFields(act, new String[] {"startTime", "endTime", "_UNCOMMITTED", "MXDURATION"}, this.getSchedule(), builder, helper);
			}
				
		}
		Log.debug( "CPMSELECTED Event Completed with Selected {}", ids);
		
		return builder;
	}
	
	/**
	 * Creates links between the selected activities, runs the critical path over the same ids, and
	 * returns the new times and dependency strings; any error becomes an error reply.
	 */
	@SuppressWarnings("unchecked")
	@MXEvent("_cpmcreatelinks" )
	public JSONObject _cpmcreatelinks (WebClientSession sess, @MXEventParam("ids") String ids, String values ) throws Exception {
		Log.debug("Handling Server side CPM Create Links Event for {}", ids);
		
		try {
			ReplyBuilder builder = new ReplyBuilder();
			
			Log.debug( "Creating Links...");
			// Links must exist before the CPM run on the next step, because that run schedules
			// along them.
			ConstraintUtil.createLinkedConstraints(this.getSchedule(), this, Arrays.asList(ids.split("\\s*,\\s*")), this.getCurrentProjectId());
			
			
			Log.debug( "Performing CPM...");
			// The ids string is split again here, so both steps receive the same list.
			IMXActivity[] modified = ConstraintUtil.performCPMSelected(this.getSchedule(), this, Arrays.asList(ids.split("\\s*,\\s*")), app.getAppBean());
			TreeGridUtil.ITGSerializationHelper helper = new MXSerializationHelper(sess.getUserInfo());
			
			if( modified != null ) {
				for(IMXActivity act : modified ) {
					LargeGanttUtil.encodeFields(act, new String[] {"startTime", "endTime", "_TG_DESENDANTS"}, this.getSchedule(), builder, helper);
				}
					
			}
			
			getOptions();
			
			// Activities are saved before constraints here, the reverse of the order used after an
			// upload.
			this.getSchedule().saveChangedActivities();
			this.getSchedule().saveChangedConstraints();
			
			
			Log.debug( "Finished CPM CREATE");
			
			return builder;
		} catch( Throwable t ) {
			Log.error( "CPM CREATE FAILED", t );
			return ReplyBuilder.newErrorReply("CPM CREATE Failed", t);
		}
	}
	/**
	 * Sets Visible on activities for the critical-path filter and sends only that field back. When
	 * filtering, an activity is hidden only if its CRITICAL value is present and false and nothing
	 * in its subtree counts as critical. A row with no CRITICAL value counts as critical, so it
	 * stays visible along with its ancestors.
	 */
	@SuppressWarnings("unchecked")
	@MXEvent("_cpmfilter" )
	public JSONObject _cpmfilter (WebClientSession sess, @MXEventParam("filteredByCriticalPath") boolean filteredByCriticalPath) throws Exception {
		Log.debug( "Handling Server side CPM Filter Event");
		ReplyBuilder builder = new ReplyBuilder();
		TreeGridUtil.ITGSerializationHelper helper = new MXSerializationHelper(sess.getUserInfo());
		
		try {
			Schedule schedule = getSchedule();
			MaxActivityModelProcessor modelProcessor = new MaxActivityModelProcessor(schedule);
			Iterator<IMXActivity> iterator = modelProcessor.activityPreorderIterator();
			while (iterator.hasNext()) {
				boolean modifiedActivity = false;
				IMXActivity activity = iterator.next();
				boolean hasChildrenInCriticalPath = false;
				// The subtree is walked again for every activity, so the cost grows with the depth
				// of the tree as well as its size.
				Iterator<IMXActivity> childrenIterator = modelProcessor.activityPreorderIterator(activity);
				while (childrenIterator.hasNext()) {
					IMXActivity child = childrenIterator.next();
					// The scan stops at the first critical or unmarked descendant, since one is
					// enough to keep the activity shown.
					if (child.getProperty("CRITICAL")==null || child.getBoolean("CRITICAL")) {
						hasChildrenInCriticalPath = true;
						break;
					}
				}
				if (filteredByCriticalPath) {
					if (activity.getProperty("CRITICAL")!=null && activity.getBoolean("CRITICAL") == false && hasChildrenInCriticalPath==false) {
						activity.setProperty("Visible", 0);
						modifiedActivity = true;
					}
				} else {
					// Turning the filter off makes every activity visible and sends every row, not
					// only the hidden ones.
					activity.setProperty("Visible", 1);
					modifiedActivity = true;
				}
				if (modifiedActivity) {
					LargeGanttUtil.encodeFields(activity, new String[] {"Visible"}, this.getSchedule(), builder, helper);
				}
			}
			Log.debug( "Finished CPM Filter");
			
			return builder;
		} catch( Throwable t ) {
			Log.error( "CPM ALL FAILED", t );
			return ReplyBuilder.newErrorReply("CPM Failed", t);
		}
	}
	
	/**
	 * Resolves each selected id to its activity and asks the scheduler service to refresh them
	 * from the database with the final flag set to false; _refreshSelected is the same call with
	 * true.
	 */
	@SuppressWarnings("unchecked")
	@MXEvent("_discardRefreshSelected" )
	public JSONObject _discardRefreshSelected (WebClientSession sess, @MXEventParam("ids") String ids  ) throws Exception {
		SKDAppService skdService = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
		ReplyBuilder builder = new ReplyBuilder();

		Log.debug( "Handling Server side Discard and Refresh Selected event with selected {}", ids);
		TreeGridUtil.ITGSerializationHelper helper = new MXSerializationHelper(sess.getUserInfo());
		Schedule schedule = this.getSchedule();
		
		List<IMXActivity> selectedActivities = new ArrayList<IMXActivity>();
		List<String> selectedIDs = Arrays.asList(ids.split("\\s*,\\s*"));
		for (String id : selectedIDs) {
			IMXActivity activity = (IMXActivity)GanttUtil.findActivityById(id, schedule);
			selectedActivities.add(activity);
		}
		MboRemote skdProject=this.app.getAppBean().getMbo();
		// Every property of each refreshed activity except id is sent back, so the grid row is
		// rewritten in full.
		List<IMXActivity> updatedActivities = skdService.refreshSelectedActivities(schedule, getUserInfo(), skdProject, selectedActivities, false);
		for(IMXActivity updatedActivity:updatedActivities){
			// The names are copied into a new list so that removing id does not change the
			// activity's own name set.
			List<String> propertyNameList = new ArrayList<String>(updatedActivity.getPropertyNames());
			propertyNameList.remove("id");
			String[] propertyNames = propertyNameList.toArray(new String[0]);
			LargeGanttUtil.encodeFields(updatedActivity, propertyNames , this.getSchedule(), builder, helper);
		}
		Log.debug( "Discard and Refresh Selected Event completed with selected {}", ids);
		return builder;
	}
	
	/**
	 * Same flow as _discardRefreshSelected, except the scheduler service is called with the final
	 * flag set to true.
	 */
	@SuppressWarnings("unchecked")
	@MXEvent("_refreshSelected" )
	public JSONObject _refreshSelected (WebClientSession sess, @MXEventParam("ids") String ids  ) throws Exception {
		SKDAppService skdService = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
		ReplyBuilder builder = new ReplyBuilder();

		Log.debug( "Handling Server side Refresh Selected event with selected {}", ids);
		TreeGridUtil.ITGSerializationHelper helper = new MXSerializationHelper(sess.getUserInfo());
		Schedule schedule = this.getSchedule();
		
		List<IMXActivity> selectedActivities = new ArrayList<IMXActivity>();
		List<String> selectedIDs = Arrays.asList(ids.split("\\s*,\\s*"));
		for (String id : selectedIDs) {
			IMXActivity activity = (IMXActivity)GanttUtil.findActivityById(id, schedule);
			selectedActivities.add(activity);
		}
		MboRemote skdProject=this.app.getAppBean().getMbo();
		// The only difference from the discard variant is the true passed as the last argument.
		List<IMXActivity> updatedActivities = skdService.refreshSelectedActivities(schedule, getUserInfo(), skdProject, selectedActivities, true);
		for(IMXActivity updatedActivity:updatedActivities){
			List<String> propertyNameList = new ArrayList<String>(updatedActivity.getPropertyNames());
			propertyNameList.remove("id");
			String[] propertyNames = propertyNameList.toArray(new String[0]);
			LargeGanttUtil.encodeFields(updatedActivity, propertyNames , this.getSchedule(), builder, helper);
		}
		Log.debug( "Refresh Selected Event completed with selected {}", ids);
		return builder;
	}
	
	/**
	 * Stores the requested level for later child loads and replies with the shared read-only OK;
	 * nothing is expanded on the server at this point.
	 */
	@SuppressWarnings("unchecked")
	@MXEvent(EXPAND_TO_LEVEL_ACTION )
	public JSONObject _expandToLevel (WebClientSession sess,@MXEventParam("level")Integer level ) throws Exception{
		Log.debug( "Handling Server side Expand To Level Event with Selected {}", id);
		// From here on, every children load in async_load_gantt_page passes this level to the
		// serializer.
		this.selectedLevel = level;
		Log.debug( "Expand To Level Event Completed with Selected {}", id);
		return ReplyBuilder.OK_INSTANCE_READONLY;
	}
	
	/**
	 * Runs the project bean's summary update and replies with the shared instance that tells the
	 * client to reload the model; ids and values are not used.
	 */
	@SuppressWarnings("unchecked")
	@MXEvent("_updateSummary" )
	public JSONObject _updateSummary ( WebClientSession sess, String ids, String values ) throws Exception {
		GSMaxProjectAppBean appBean = (GSMaxProjectAppBean) app.getAppBean();
		
		// Run the Maximo UPDSUMMARY_LONGOP command
		appBean.UPDSUMMARY_LONGOP();
		
		return ReplyBuilder.OK_RELOAD_MODEL_INSTANCE_READONLY;
	}
	
	/**
	 * Tells the client which resource miniapp is on the current tab of the resources tab group.
	 */
	@SuppressWarnings("unchecked")
	@MXEvent("_getSelectedTab" )
	public JSONObject _getSelectedTab (WebClientSession sess ) throws Exception {
		JSONObject selectedTab = new JSONObject();
		TabGroup tabGroup = (TabGroup)this.app.getApplicationPage().getControlInstance("resourcestabgroup");
		String tabId = tabGroup.getCurrentTab().getId();
		String miniappId = null;
		
		// Only the resourcebucket_tabs tab maps to the first id; any other tab maps to the second.
		if(tabId.equals("resourcebucket_tabs")){
			miniappId = "viewerng_resourcetabs_rshb_gantt_max";
		}else{
			miniappId = "viewerng_resourcetoolszonestabs_rshb_gantt_max";
		}
		
		selectedTab.put("currentResourceMiniapp", miniappId);
		return selectedTab; 
	}
	
	
	/**
	 * Applies one uploaded row change to its activity. A null change, a missing id or an unknown
	 * activity returns at once, with no info row and no merge. Field updates run only for rows
	 * marked Changed; Deleted and Added rows just get the info row and the merge at the end.
	 */
	public void processChange( JSONObject change, WebClientSession sess, ReplyBuilder reply ) throws Exception {
		// The early returns also skip mergeChangedActivity, so nothing from such a change is
		// queued for saving.
		if( change == null ) return;
		
		String id = (String) change.get("id");
		if( id == null ) return; 
		
		Schedule schedule = getSchedule();
		
		Activity activity = schedule.getPagingManager().getItemById(id);
		if( activity == null ) return;
		
		// The time fields are applied before the other properties, and only a successful time
		// update lets the other properties be applied.
		if (change.get("Changed") != null) {
			updateBooleanProperty("INTERRUPTIBLE", change, activity);
			if(change.containsKey("INTERRUPTIBLE") )
			{
				// updateDuration reads _INTERRUPTIBLE, so the mirror has to be set before the time
				// update below.
				activity.setProperty("_INTERRUPTIBLE",activity.getProperty("INTERRUPTIBLE"));
			}
			// INTSHIFT accepts an empty string, so the user can clear the shift.
			updateStringProperty("INTSHIFT", change, activity, true);
			int timesupdated=0;
			// A result of -1 means the time update failed; the activity's current times are sent
			// back to reset the row. In that case none of the other fields in this change are
			// applied, because they sit in the else branch.
			if ((timesupdated = updateStartEndTimes(schedule, change, sess, activity))== -1)
			{
				reply.addChange(GanttUtil.getTreeGridID(activity.getId()), "startTime", Long.valueOf(GanttUtil.toTreeGridDate( activity.getStartTime(), this.getTimeZone())));
        		reply.addChange(GanttUtil.getTreeGridID(activity.getId()), "endTime", Long.valueOf(GanttUtil.toTreeGridDate( activity.getEndTime(), this.getTimeZone())));
			}
			else
			{
				// A result of 0 means no dates or interruptible settings were given, so no times
				// are sent back.
				if(timesupdated>0)
				{
					
					reply.addChange(GanttUtil.getTreeGridID(activity.getId()), "startTime", Long.valueOf(GanttUtil.toTreeGridDate( activity.getStartTime(), this.getTimeZone())));
	        		reply.addChange(GanttUtil.getTreeGridID(activity.getId()), "endTime", Long.valueOf(GanttUtil.toTreeGridDate( activity.getEndTime(), this.getTimeZone())));
	        		// Code 4 (only the interruptible flag or shift changed) also sends the
	        		// interruptible flag and the non-working parts, or an empty string when there
	        		// are none.
	        		if(timesupdated==4){
	        			reply.addChange(GanttUtil.getTreeGridID(activity.getId()), "startTime", Long.valueOf(GanttUtil.toTreeGridDate( activity.getStartTime(), this.getTimeZone())));
	            		reply.addChange(GanttUtil.getTreeGridID(activity.getId()), "endTime", Long.valueOf(GanttUtil.toTreeGridDate( activity.getEndTime(), this.getTimeZone())));
	            		reply.addChange(GanttUtil.getTreeGridID(activity.getID()), "_INTERRUPTIBLE", activity.getProperty("_INTERRUPTIBLE"));
	            		if(LargeGanttUtil.isInterruptable(schedule, activity) ) {
	            			String nwParts = LargeGanttUtil.getTGNWParts(schedule, activity, helper);
	            			if(nwParts != null) { 
	            				activity.put("_NWPARTS", nwParts);  
	            				reply.addChange(GanttUtil.getTreeGridID(activity.getID()), "_NWPARTS", nwParts);
	            			} else
	            				reply.addChange(GanttUtil.getTreeGridID(activity.getID()), "_NWPARTS", "");
	            		}
	            		else
	            			reply.addChange(GanttUtil.getTreeGridID(activity.getID()), "_NWPARTS", "");
	        		}
	        		// Rows with an object name get their duration back in formatted duration text,
	        		// since the recompute may have changed MXDURATION.
	        		if(activity.getProperty("_OBJECTNAME")!=null){
	        			Double duration = activity.getDouble("MXDURATION");
	        			String formattedDuration = MXFormat.doubleToDuration(duration);
	        			 reply.addChange(GanttUtil.getTreeGridID(activity.getID()), "MXDURATION", formattedDuration);
	        		}
	        		
				}
				// STATUS and name ignore empty strings, while INTSHIFT and SUPERVISOR accept them,
				// so only the second pair can be cleared.
				updateStringProperty("STATUS", change, activity, false);
				updateStringProperty("_INTERNALSTATUS", change, activity, false);
				updateIntProperty("PCPHYS", change, activity);
				updateIntProperty("WOPRIORITY",change,activity);
				updateDateTimeProperty("SNECONSTRAINT", change, activity);
				updateDateTimeProperty("FNLCONSTRAINT", change, activity);
				updateDateTimeProperty("TARGSTARTDATE", change, activity);
				updateDateTimeProperty("TARGCOMPDATE", change, activity);
				updateStringProperty("name", change, activity, false);
				updateStringProperty("SUPERVISOR", change, activity, true);
				updateBooleanProperty("MILESTONE", change, activity);
				
				// Any of these edits flags the row as uncommitted; pure time edits are flagged in
				// updateStartEndTimes and dependency edits are tracked on the constraints.
				if(change.containsKey("WOPRIORITY") || change.containsKey("INTSHIFT") || change.containsKey("INTERRUPTIBLE") || change.containsKey("SNECONSTRAINT") || 
					change.containsKey("FNLCONSTRAINT") || change.containsKey("TARGSTARTDATE") || change.containsKey("TARGCOMPDATE") || change.containsKey("MILESTONE") || 
					change.containsKey("name") || change.containsKey("SUPERVISOR")){
					activity.setProperty("_UNCOMMITTED", 1);
				}

		        // A plain dependency edit compares the old and new dependency strings; the
		        // EnforceLeadLag form rewrites every old dependency.
		        if( change.containsKey("_TG_DESENDANTS")) {
					updateConstraints( (String) change.get("_TG_DESENDANTS"), activity, schedule, reply, false, null);
		        } else if( change.containsKey("_TG_DESENDANTS_EnforceLeadLag")) {
		        	// The value has the form "dependencies|flag"; for example, "...|true" keeps
		        	// the part before the bar as the dependencies and sets optimize to true.
		        	String descendants = (String) change.get("_TG_DESENDANTS_EnforceLeadLag");
		        	String[] values = descendants.split("\\|");
		        	descendants= values[0];
		        	boolean optimize = Boolean.parseBoolean(values[1]);
					updateConstraints( descendants, activity, schedule, reply, true, optimize);
		        }
		        
		        // Non-working parts are recomputed only for interruptible leaves, and sent only
		        // when the computation returns a value.
		        if (LargeGanttUtil.isInterruptable(schedule, activity)){
					if(schedule.getChildNodeCount(activity)==0){
	        			String nwparts=LargeGanttUtil.getTGNWParts(schedule, activity, helper);
	        			if (nwparts!=null)
	        			{
	        				activity.put("_NWPARTS", nwparts);  
	        				reply.addChange(GanttUtil.getTreeGridID(activity.getID()), "_NWPARTS", nwparts);
	        			}
					}
				}
		        
		        // The schedule's actual range is widened so it still covers this activity's new
		        // interval; it never shrinks here.
		        DateRange r = new DateRange( schedule.getActualStartEnd());
		        r.ensureRange( activity.getTimeInterval());
		        
		        schedule.getActualStartEnd().set( (Range) r );
			}
		}
		
		// An INFO row goes into the reply for every change that reaches this point, so the
		// client's info row text stays up to date.
		JSONObject info = reply.addChange("INFO");
		info.put("INFO", GanttUtil.getInfoRowText(schedule, this.getUIOptions()));
		
		// merge the activity changes into the model for future save
		schedule.mergeChangedActivity( activity );
	}
	
	/**
	 * Returns 0 when no dates or interruptible settings were given, 3 when either date was given
	 * (codes 1 and 2 are overwritten by 3 in the same call, since each branch fills in the missing
	 * date), 4 when only the interruptible flag or shift changed, and -1 on any error. The grid
	 * sends dates in the session zone, and they are converted to the server zone only when stored.
	 */
	public int updateStartEndTimes(Schedule schedule, JSONObject change, WebClientSession sess, Activity activity) throws Exception {
		try {
			int updated = 0;
			
			// getDate throws on a zero or negative value, which ends up as the -1 result.
			Date st = getDate(change, "startTime");
			Date et = getDate(change, "endTime");
			
			// The stored times are moved into the session zone so old and new dates can be
			// compared in the grid's frame.
			Date oldStartTime = DateUtility.getDate(activity.getStartTime(), TimeZone.getDefault(), sess.getTimeZone());
			Date oldEndTime = DateUtility.getDate(activity.getEndTime(), TimeZone.getDefault(), sess.getTimeZone());
			// A zero previous duration marks a zero-length activity, which the steps below keep at
			// zero length.
			double previousDuration = DateTimeUtility.durationBetweenTwoDates(oldStartTime, oldEndTime);
			SKDActivityDuration skdActivityDuration = new SKDActivityDuration(sess.getUserInfo(), schedule);

			// Example: old 08:00 to 08:00 and a new start of 10:00 with no end gives 10:00 to
			// 10:00, instead of keeping the old end.
			if( et == null && st != null && previousDuration == 0) {
				// A zero length activity with only a new start stays zero length
				et = st;
			}
			
			boolean endTimeModified = false;
			
			// Validate
			if( st == null && et != null ) {
				// This end time is only provisional; the final interval is set in one step further
				// down.
				activity.setEndTime(et);
				st = oldStartTime; // Use the original
				
				// Use Duration if we have it
				if(change.containsKey("MXDURATION")){
					// The duration may come as a plain number such as "2.5" or as duration text,
					// which MXFormat converts to hours.
					String durationValue = (String)change.get("MXDURATION");
					double newDuration = 0;
					try {
						newDuration = Double.parseDouble(durationValue);
					} catch (NumberFormatException e) {
						newDuration = MXFormat.durationToDouble(durationValue);
					}
					
					// Only interruptible leaf activities get their end moved to start plus working
					// hours; endTimeModified then stops the interruptible recalculation further
					// down from overriding it.
					if(activity.getBoolean("INTERRUPTIBLE") && schedule.getChildNodeCount(activity) == 0){
						et = skdActivityDuration.addWorkingHours(st, newDuration, true);
						endTimeModified = true;
					}
				} else {
					// Find the Maximum Time
					MaxActivityModelProcessor modelProcessor = new MaxActivityModelProcessor(schedule);
					// Without a duration, the new end is pushed out to the latest end among the
					// activity's children, so a parent never ends before them.
					Iterator<IMXActivity> childrenIterator = modelProcessor.childActivityIterator(activity);
					while (childrenIterator.hasNext()) {
						IMXActivity child = childrenIterator.next();
						
						if (child.getEndTime().after(et)) {
							et = child.getEndTime();
						}
					}
				}
				
				// Overwritten by 3 below, because st now holds the old start.
				updated=1;
			}
			
			// A new start with no end keeps the old end, so the duration changes instead of the
			// activity moving.
			if( st != null && et == null ) {
				
				activity.setStartTime(st);
				et = oldEndTime; // Use the original
				
				updated=2;
			}
			
			// Reached whenever either date was given, because the branches above fill in the other
			// one.
			if( st != null && et != null ) {
				// Only a zero-length activity has an end before its start corrected; for other
				// activities the order is left as sent.
				if( et.before(st) && previousDuration == 0) {
					et = st;
				} 
				
				// If the end time was already recalculated from the duration above, keep it
				if (activity.getBoolean("INTERRUPTIBLE") && !endTimeModified) {
					// Moves the start off non-working time and fits the end to the duration when
					// either date falls outside working time.
					Date[] dates = calculateInterruptibleActivityTimes(schedule, sess, skdActivityDuration, activity, st, et, previousDuration, false);
					st =dates[0];
					et = dates[1];
				}
				
				// Activities whose id is the text WORKORDER keep their stored duration.
				if(!activity.getId().equals("WORKORDER")){
					updateDuration(schedule, oldStartTime, oldEndTime, st, et, activity);
				}
				
				// Dates are converted back from the session zone to the server's default zone
				// before they are stored, the reverse of the conversion at the top.
				st = DateUtility.getDate(st, clientSession.getTimeZone(), TimeZone.getDefault());
				et = DateUtility.getDate(et, clientSession.getTimeZone(), TimeZone.getDefault());
				
				activity.setTimeInterval(st, et);
				Log.debug( "Updated Date Interval Property for {} with Start '{}' and End '{}'", activity.getId(), st, et);
				
				updated=3;
			}
			
			// Runs only when no dates were sent but the interruptible flag or shift changed; the
			// old times are then recomputed for the new setting.
			boolean interruptibleShiftModified = change.containsKey("INTSHIFT");
			if (st == null && et == null && (change.containsKey("INTERRUPTIBLE") || interruptibleShiftModified)) {
				st = oldStartTime;
				et = oldEndTime;
				// Interruptible leaves get shift-aware times, with the shift-changed flag forcing
				// the recalculation.
				if (activity.getBoolean("INTERRUPTIBLE") && schedule.getChildNodeCount(activity) == 0) {
					Date[] dates = calculateInterruptibleActivityTimes(schedule, sess, skdActivityDuration, activity, st, et, previousDuration, interruptibleShiftModified);
					st = dates[0];
					et = dates[1];
				}
				else
				{
					// Other activities end MXDURATION hours after their old start; for example,
					// 08:00 with a duration of 4 ends at 12:00.
					double currentDuraton = activity.getDouble("MXDURATION");
					et = DateUtility.addHours(st, currentDuraton);
					
				}
				
				if(!activity.getId().equals("WORKORDER")){
					updateDuration(schedule, oldStartTime, oldEndTime, st, et, activity);
				}
				
				st = DateUtility.getDate(st, clientSession.getTimeZone(), TimeZone.getDefault());
				et = DateUtility.getDate(et, clientSession.getTimeZone(), TimeZone.getDefault());
				activity.setTimeInterval(st, et);
				Log.debug( "Updated Date Interval Property for {} with Start '{}' and End '{}'", activity.getId(), st, et);
				updated=4;
			}

			// For parents, the hours the start moved are kept in _STARTTIME_DIFF.
			if( activity.getLong("Count") > 0 ) {

				Double timeDiff = DateTimeUtility.durationBetweenTwoDates(oldStartTime, st);
				activity.setProperty("_STARTTIME_DIFF", timeDiff);
			}

			// Any time change flags the activity as uncommitted so it is included in the next
			// save.
			if (updated>0)
				activity.setProperty("_UNCOMMITTED", 1);
			
			return updated;
		}catch( Throwable t ) {
			// Changes made before the error, such as a provisional start or end, stay on the
			// activity; the caller sends the current times back.
			Log.error( "Failed to update start and end times from treegrid, will send back alternate orginal times", t);
			
			return -1;
		}
	}
	
	/**
	 * Returns the dates unchanged when both fall in working time and the shift did not change.
	 * Otherwise the start moves to the next shift start when it is outside working time, and the
	 * end is start plus MXDURATION working hours. Example: a start on a day off with an 8-hour
	 * duration moves to the next shift start and ends 8 working hours later. previousDuration is
	 * not used.
	 */
	private Date[] calculateInterruptibleActivityTimes(Schedule schedule, WebClientSession sess, SKDActivityDuration skdActivityDuration, Activity activity, Date st, Date et, double previousDuration, boolean interruptibleShiftModified) throws Exception {
		String intShift = (String)activity.getProperty("INTSHIFT");
		boolean hasIntShift = (intShift != null && intShift.trim().length() > 0);
		
		// Validate the start date is on a working day
		boolean isStartTimeOnWorkingTime = hasIntShift ? skdActivityDuration.isWorkingDate(st, intShift) : skdActivityDuration.isWorkingDate(st);
		
		// Validate the end date is on a working day
		boolean isEndTimeOnWorkingTime = hasIntShift ? skdActivityDuration.isWorkingDate(et, intShift) : skdActivityDuration.isWorkingDate(et);
		
		// In case the start date or the end date are not in a working day- 
		// need to recalculate the times based on the current activity duration
		
		if ((isStartTimeOnWorkingTime == false || isEndTimeOnWorkingTime == false) ||  interruptibleShiftModified) {
			
			// The end is derived from the stored MXDURATION, not from the dates sent, so the
			// activity keeps its working length.
			double duration = (Double)activity.getProperty("MXDURATION");
			
			// With a shift set, both the next-shift search and the working-hours addition use that
			// shift's calendar; otherwise the default calendar is used.
			if (intShift != null && intShift.trim().length() > 0) {
				if (isStartTimeOnWorkingTime == false) {
					st = skdActivityDuration.getNextShift(st, intShift);
				}

				et = skdActivityDuration.addWorkingHours(st, duration, true, intShift);
			} else {
				if (isStartTimeOnWorkingTime == false) {
					st = skdActivityDuration.getNextShift(st);
				}
				
				et = skdActivityDuration.addWorkingHours(st, duration, true);
			}
		}

		Date[] dates = new Date[2];
		dates[0] = st;
		dates[1] = et;
	
		return dates;
	}
	
	/**
	 * Sets MXDURATION in hours from the new interval. When the activity is interruptible, or the
	 * property says non-working time is excluded, the non-working hours in the interval are
	 * subtracted. Example: a 48-hour span containing 32 non-working hours gives 16. If either old
	 * date is null, nothing changes.
	 */
	public void updateDuration(Schedule schedule, Date oldStartTime, Date oldEndTime,  Date newStartTime, Date newEndTime, Activity activity) throws Exception
	{
		// Without both old dates the duration is left as it is.
		if(oldStartTime==null||oldEndTime==null){
			return;
		}
		UserInfo userInfo= this.getUserInfo();
		
		SKDActivityDuration skdActivityDuration = new SKDActivityDuration(userInfo, schedule);
		boolean isActivityInterruptible =false;
		boolean durationIncludeNonWorkingTime = true;
		// Non-working time counts toward the duration unless skd.duration.includeNonWorkingTime is
		// set to false.
		String propertyValue = this.getMXSession().getProperty("skd.duration.includeNonWorkingTime");
		
		if(propertyValue!=null){
			durationIncludeNonWorkingTime = MXPropertyUtil.getBoolean(propertyValue);
		}
		
		// This is the mirror set in processChange, not INTERRUPTIBLE itself.
		isActivityInterruptible = activity.getBoolean("_INTERRUPTIBLE");
		String intshift = (String) activity.getProperty("INTSHIFT");
		IlvDuration activityDuration = new IlvTimeInterval(newStartTime, newEndTime).getDuration();
		double durationInDouble = 0.0d;
		durationInDouble = GanttUtil.IlvDurationToDouble(activityDuration, userInfo);
		double nwTime = 0;
		// Uses the activity's shift calendar when INTSHIFT is set, and the default calendar
		// otherwise.
		if(isActivityInterruptible == true || !durationIncludeNonWorkingTime){

			if (intshift != null && !intshift.equals("")) {
				nwTime = skdActivityDuration.getNonWorkingHoursBetweenStartAndEndDatesForShift(intshift, newStartTime, newEndTime);
			} else {
				nwTime = skdActivityDuration.getNonWorkingHoursBetweenStartAndEndDates(newStartTime, newEndTime);
			}
			durationInDouble -= nwTime;
		}
		// A negative result, which means more non-working hours than the span itself, falls back
		// to the raw span length.
		if(durationInDouble < 0) {
			durationInDouble = GanttUtil.IlvDurationToDouble(activityDuration, userInfo);
		}
		activityDuration = new IlvDuration(Math.abs((long) (durationInDouble * 3600000)));
		activity.setProperty("MXDURATION", new Double(durationInDouble));
	}
	
	/**
	 * Missing, null or empty values return null. Numbers are taken as epoch milliseconds. Text
	 * with "/" and ":" is parsed as MM/dd/yyyy HH:mm, text with only "/" as MM/dd/yyyy, and any
	 * other text as a number. A result of zero or less, including a date that failed to parse,
	 * throws.
	 */
	@Override
	protected Date getDate( JSONObject obj, String prop ) {
		// An empty string counts as no value, so updateDateTimeProperty clears the property
		// instead of throwing.
		if (obj.containsKey(prop) && obj.get(prop)!= null && !"".equals( obj.get(prop))) {

			Object rawValue = obj.get(prop);
			long val = 0;

			// Fractional numbers are cut to whole milliseconds by longValue.
			if( rawValue instanceof Number ) {
				val = ((Number) rawValue).longValue();
			} else if( rawValue != null && rawValue.toString().trim().length() > 0 ) {
				// Values with "/" are parsed as dates or date times, anything else as millis
				
				boolean inDateFormat = (rawValue.toString().contains("/") && !rawValue.toString().contains(":"));
				// Text with a colon but no slash is not a date; it goes to the numeric branch
				// below.
				boolean inDateTimeFormat = (rawValue.toString().contains("/") && rawValue.toString().contains(":"));
				
				// Check whether it is in the date format 
				if(inDateFormat || inDateTimeFormat){
					try {
						String dateMask;
						if(inDateTimeFormat){
							dateMask = "MM/dd/yyyy HH:mm";
						}else{
							dateMask = "MM/dd/yyyy";
						}
						Date value = DateTimeUtility.parseDate(dateMask, rawValue.toString());
						val = value.getTime();
	
					} catch (Throwable e) {
					}
				}
				else{
					// Numeric text is read as a double first, so "1500000000000.0" becomes the
					// long 1500000000000; text that is not a number throws NumberFormatException.
					val = Double.valueOf( rawValue.toString() ).longValue();
				}
			}

			// A parse failure above leaves val at 0, so it ends up here as an invalid date.
			if( val <= 0 ) {
				Log.warn( "Invalid Date From TreeGrid {}", rawValue );
				throw new RuntimeException( "Invalid Date From TreeGrid " + rawValue);
			}
			
			return new Date(val);
		}
		
		return null;
	}
	
	/**
	 * Null is never stored; an empty string is stored only when acceptEmptyString is true, and any
	 * other non-empty text is always stored.
	 */
	protected void updateStringProperty( String prop, JSONObject obj, Activity act, boolean acceptEmptyString) {
		if( obj.containsKey(prop) ) { 
			String val = (String) obj.get(prop);
				
			// The value is cast to String, so a number sent under a string key throws
			// ClassCastException.
			if( (val != null && val.length() > 0 ) || (val != null && acceptEmptyString ) ) {
				act.put(prop, val);
				Log.debug( "Updated String Property for {} '{}' with '{}'", act.getId(), prop, val);
			}
		}
	}

	/**
	 * Removes every constraint touching the selected activities, in either direction. It is
	 * reached by name from the context-menu handler, which tries this four-argument signature
	 * after the three-argument one. Each constraint is collected once even when both ends are
	 * selected. The affected end activities get their new dependency string in the reply.
	 */
	public ReplyBuilder _DELETECONSTRAINTS( WebClientSession session, String value, String valueList, JSONObject selection ) throws IOException, MXException, InterruptedException, ExecutionException {
		ReplyBuilder builder = new ReplyBuilder();
		Schedule model = getSchedule();
		
		Log.debug( "Deleting Constraints for ", selection);
		
		// An empty selection gives an empty list, and the reply then holds no changes.
		List<Activity> selectedActivities = LargeGanttUtil.resolveSelectedActivitiesById( model, (JSONArray) selection.get("activities") );
		List<Constraint> selectedConstraints = new ArrayList<>();
		
		// Both from and to constraints are gathered; contains keeps a link between two selected
		// rows from being counted twice.
		if(!selectedActivities.isEmpty() ) { 
			for(Activity act : selectedActivities ) {
				for( Constraint c : act.getFromConstraints() ) {
					if( !selectedConstraints.contains(c))
						selectedConstraints.add(c);
				}
				
				for( Constraint c : act.getToConstraints() ) {
					if( !selectedConstraints.contains(c))
						selectedConstraints.add(c);
				}
			}
			
			// Both ends of every removed link are affected, including rows outside the selection.
			List<IMXActivity> affected = new ArrayList<IMXActivity>();
			for( Constraint c : selectedConstraints ) {
				if( !affected.contains(c.getFromActivity())) {
					affected.add(c.getFromActivity());
				}
				
				if( !affected.contains(c.getToActivity())) {
					affected.add(c.getToActivity());
				}
				
				// The constraint is marked removed and merged before it is taken out of the model,
				// so the save still knows to delete it; an error here is logged as already
				// removed.
				try {
					c.put("OPERATION","CONSTRAINTREMOVED");
					model.mergeChangedConstraint(c);
					c.remove(model);
					
				}catch( Throwable t ) {
					Log.debug("Constaint: {} has likely alreay been removed", c);
				}
			}
			
			// Nothing is saved when no constraints were found.
			if( affected.size() > 0 ) {
				model.saveChangedConstraints();
				model.saveChangedActivities();
				
				for( IMXActivity a: affected ) {
					JSONObject o = builder.addChange(a.getID());
					
					// A missing dependency string is sent as empty, so the grid clears the row's
					// links instead of keeping old ones.
					String des = a.getString("_TG_DESENDANTS");
					if(des == null) des = "";
					
					o.put("_TG_DESENDANTS", des);
				}
			}
		}
		
		return builder;
	}
	
	/**
	 * Compares the grid's new dependency string with the one last stored on the activity, and
	 * applies deletions, then insertions, then modifications. The new string is then stored as the
	 * base for the next comparison.
	 */
	protected void updateConstraints( String treeGridDescendents, Activity from, final Schedule schedule, ReplyBuilder reply, boolean forceUpdate, Boolean optimize ) throws RemoteException, MXException, IOException {
		// Both strings use the grid's dependency format; Dependency.parseAll reads each into one
		// entry per link.
		List<Dependency> newDeps = Dependency.parseAll(treeGridDescendents);
		// the current dependencies stored on the activity
		String currentCPM = (String) from.get("_TG_DESENDANTS");
		List<Dependency> oldDeps = Dependency.parseAll(currentCPM);
				
		// Deletions run before insertions, so a link removed and added again in one edit is
		// rebuilt rather than kept.
		processDeletedConstraints( ConstraintUtil.getDeletedDependencies(oldDeps, newDeps), from, schedule);
		processInsertedConstraints( ConstraintUtil.getInsertedDependencies( oldDeps, newDeps), from, schedule);
		List<Dependency> modifiedDependencies; 
		
		// if forceUpdate is set to true, we don't compare the old and new dependencies
		// just perform the modification on each one
		if(forceUpdate) {
			// With forceUpdate every old dependency is rewritten, so lead/lag and optimize are
			// pushed even when nothing in the string changed.
			modifiedDependencies = oldDeps;
		} else {
			modifiedDependencies = ConstraintUtil.getModifiedDependencies(oldDeps, newDeps);
		}
		
		// optimize is null for plain edits, so they never touch the OPTIMIZE value.
		processModifiedConstraints( modifiedDependencies, from, schedule, optimize);
		
		// keep track of the last CPM state 
		from.put("_TG_DESENDANTS", treeGridDescendents);
	}
	
	/**
	 * For each dependency whose target row is cached, the link is valid and a constraint exists,
	 * updates its type when it differs, sets the lead/lag hours and the changed marker, and queues
	 * it for saving. Rows, links or constraints that fail any of these checks are logged and
	 * skipped.
	 */
	private void processModifiedConstraints( List<Dependency> modifiedDeps, Activity from, final Schedule schedule, Boolean optimize) throws RemoteException, MXException, IOException {
		if( modifiedDeps.size() == 0 ) return;
		
		for(Dependency dep : modifiedDeps) {
			Activity to = schedule.getPagingManager().getItemById(dep.getRow());
			if( to == null ) {
				Log.debug("MODIFIED: Failed to find Dependency Row for {}", dep);
				continue;
			}
			
			// Validity is checked for the pair before any lookup of the constraint.
			if(LargeGanttUtil.isValid(from, to, this.getUserInfo())) {
				IlvConstraintType type = ConstraintUtil.getConstraintType(dep);
				Constraint constraint = LargeGanttUtil.findConstraintFor(from, to);
								
				if( constraint == null ) {
					Log.debug( "Attempting to modify a Constraint that does not exist {}", dep);
					continue;
				}
				
				Log.debug("Modifying Constraint for {}", dep);
				
				// The type is set only when it differs.
				if( !type.equals(constraint.getType()) ) {
					constraint.setType(type); 
				}
					
				// The lag from the grid string is converted to hours and always written, even when
				// unchanged.
				constraint.put("LEADLAGHOURS", ConstraintUtil.parseLeadLagHrs(dep.getLag()));
				constraint.put("OPERATION","CONSTRAINTCHANGED");
				
				// OPTIMIZE is written only for the EnforceLeadLag form, which is the only caller
				// that passes a non-null value.
				if(optimize != null) {
					constraint.put("OPTIMIZE", optimize);
				}
				schedule.mergeChangedConstraint( constraint );
			} else {
				Log.debug( "Attempting to modify a Constraint that is not Valid {}", dep);
			}
		}
	}
	
	/**
	 * Removed dependencies are not checked with isValid; any existing constraint between the two
	 * rows is marked removed and dropped.
	 */
	private void processDeletedConstraints( List<Dependency> deletedDeps, Activity from, final Schedule schedule ) throws RemoteException, MXException, IOException {
		if( deletedDeps.size() == 0 ) return;
		
		for(Dependency dep : deletedDeps) {
			Activity to = schedule.getPagingManager().getItemById(dep.getRow());
			if( to == null ) {
				Log.debug("DELETED: Failed to find Dependency Row for {}", dep);
				continue;
			}
		
			// Only the link from this activity to the target row is looked up, so links in the
			// other direction are left alone.
			Constraint constraint = LargeGanttUtil.findConstraintFor(from, to);							
			if( constraint == null ) {
				Log.debug( "Attempting to delete Constraint for {} but it does not exist", dep);
				continue;
			}
			Log.debug("Deleting Constraint for {}", dep);
			
			// No longer among the TreeGrid dependencies, mark it removed and drop it
			constraint.put("OPERATION","CONSTRAINTREMOVED");
			schedule.mergeChangedConstraint(constraint);
			constraint.remove(schedule);
		}
	}
	
	/**
	 * Builds a constraint only when none exists yet between the two rows; an existing one is left
	 * as it is, and its type and lag are handled by the modification step.
	 */
	private void processInsertedConstraints( List<Dependency> newDeps, Activity from, final Schedule schedule ) throws RemoteException, MXException, IOException {
		if( newDeps.size() == 0 ) return;
		
		// One builder serves every new link in this call.
		ConstraintBuilder builder = new ConstraintBuilder(MXServer.getMXServer());
		for(Dependency dep : newDeps) {
			Activity to = schedule.getPagingManager().getItemById(dep.getRow());
			if( to == null ) {
				Log.debug("INSERT: Failed to find Dependency Row for {}", dep);
				continue;
			}
			
			if(LargeGanttUtil.isValid(from, to, this.getUserInfo())) {
				IlvConstraintType type = ConstraintUtil.getConstraintType(dep);
				Constraint constraint = LargeGanttUtil.findConstraintFor(from, to);
				
				// New constraints are flagged inserted and new, so the save step creates them
				// instead of updating them.
				if( constraint == null ) {
					Log.debug("Creating new Constrain for {}", dep );

					constraint = builder.build( schedule, from, to, type );
					constraint.put("OPERATION","CONSTRAINTINSERTED");
					constraint.put("_NEWCONSTRAINT",Boolean.TRUE);
					schedule.mergeChangedConstraint(constraint);
				} else {
					// An existing link is left unchanged here; processModifiedConstraints applies
					// any change to it.
					Log.debug("Updating Existing Constraint", constraint);
				}
			} else {
				Log.debug("Invalid Constrain for {}", dep);
			}
		}
	}
	
	
	
	/**
	 * Chooses the action frame code from the clicked column: "dependency" uses AD,
	 * "multiple-dependency" uses MD, and other columns use A when property info exists. The G and
	 * name columns also add AG items, so a name column with property info gets both sets.
	 */
	@Override 
	protected TMenu getContextMenuFor(TMenu menu, final UserInfo userInfo, final String projectId, final String propName, String propValue, String[] ids) throws Exception {
		PerfTimer timer = PerfTimer.create( "SchedulerMaxWorkView.getContextMenuFor(): project: " + projectId + "; col: " + propName );
		
		Schedule schedule = getSchedule();
		
		timer.tick();
		GanttConfig ganttConfig = schedule.getGanttConfig();
		IMXActivityPropertyInfo actproptinfo= ganttConfig.getActivityPropertyInfo(propName);
		timer.tick();
		
		// A missing property info is only logged; the dependency frames and the G/name frame still
		// build their items.
		if( actproptinfo == null ) {
			Log.warn("getContextMenuFor(): No Menu for Project: {}, AppName: {}, Column: {}", projectId, this.getAppName(), propName);
		}
		
		// The dependency frames pass propValue as it is; addActionMenuItems parses it for AD and
		// compares it with "from" for MD.
		if("dependency".equals(propName)){
			Log.debug("Adding Dependency Menu Items for {}", propValue);
			addActionMenuItems(menu, ids, schedule, actproptinfo, projectId, propName, propValue, "AD");
		}else if("multiple-dependency".equals(propName)){
			Log.debug("Adding Dependency Menu Items for {}", propValue);
			addActionMenuItems(menu, ids, schedule, actproptinfo, projectId, propName, propValue, "MD");
		}else{
			// Only this branch turns a null propValue into an empty string.
			if(actproptinfo!=null) {
				if(propValue==null)
					propValue = "";
				
				addActionMenuItems(menu, ids, schedule, actproptinfo, projectId, propName, propValue, "A");
			}
			// The AG items are added after the A items, so both appear in the menu.
			if("G".equalsIgnoreCase(propName) || propName.equals("name")){
				addActionMenuItems(menu, ids, schedule, actproptinfo, projectId, propName, propValue, "AG");
			}
		}
		timer.tick();
		
		return menu;
	}

	/**
	 * Calls the method whose name is the action text, first with (session, id, values) and, when
	 * no such method exists, again with the selection JSON added. For example, "_cpmall" matches
	 * the three-argument form and "_DELETECONSTRAINTS" the four-argument one. Any other error
	 * becomes an error reply.
	 */
	@MXEvent(value = "on_handle_context_menu_item",produces = "text/json")
	public Object on_handle_applink_menu_item(WebClientSession sess, @MXEventParam("id")String id,
			@MXEventParam("value")String action, @MXEventParam("values")String values,@MXEventParam("selection")JSONObject selection) throws MXException, RemoteException {
		
		try {
			
			Log.debug( "CONTEXT MENU ITEM ACTION: {}; Action: {}; Values; {}; Selection: {}", id, action, values, selection );
			
			// Action Item is selected, call the bean method named after the action
			Object reply = null;
			// The first attempt uses the three-argument form, which most handlers in this class
			// have.
			Object[] params = new Object[]{sess, id, values };
			String actionMethod = action;
			Class[] paramTypes = new Class[] {WebClientSession.class, String.class, String.class};
			
			// Only NoSuchMethodException leads to the second attempt; any other failure goes
			// straight to the error reply.
			try{
				reply = callBeanMethod(actionMethod, paramTypes, params);
			} catch (NoSuchMethodException nsme){
				// No method with these arguments, try again with the selection added
				Log.debug( "No Method for: {}, will try same method with different args", actionMethod );
				params = new Object[]{sess, id, values, selection };
				paramTypes = new Class[] {WebClientSession.class, String.class, String.class, JSONObject.class};
				// If this attempt also fails, the outer catch returns the error reply.
				reply = callBeanMethod(actionMethod, paramTypes, params);
			}
			
			return reply;
			
		}catch( Throwable t ) {
			return ReplyBuilder.newErrorReply("Failed to process event action " + action, t );
		}
	}
	
	/**
	 * Adds the action items for one frame, then for a single selection the hyperlink items. Every
	 * error is swallowed, so a failure leaves the menu with whatever items were added before it.
	 * The first selected id is taken as the clicked activity.
	 */
	@SuppressWarnings("unchecked")
	public void addActionMenuItems(TMenu popupmenu, String[] selectedactivitys, Schedule schedule, IMXActivityPropertyInfo actproptinfo,
				String projectId, String propName, String propValue, String frame) throws Exception {
		HashMap<String, HashMap<String, String>> linkedAppMap;
		HashMap<String, String> linkedApps;

		try {

			// Snapshot projects get no menu items at all.
			if (this.app.getAppBean().getMbo().getBoolean("snapshot")) {
				return;
			}

			// Get the appropriate Action list
			HashMap<String, HashMap<String, SKDActionInfo>> skdactioninfo = schedule.getSkdActionInfo();

			if (skdactioninfo.isEmpty()) {
				Log.warn("Missing SKDACTIONs for Project: {}", projectId);
				return;
			}

			// The activity actions are sorted for the frame before filtering, which sets the order
			// of the menu items.
			HashMap<String, SKDActionInfo> skdactivityactions = sortSKDAction(skdactioninfo.get("SKDACTIVITY"), frame);

			// Waits for the background reload started by the last upload so the cache lookups
			// below see reloaded data; the field is cleared so later menus do not wait again.
			if (reloadGanttPage != null) {
				reloadGanttPage.get();
				reloadGanttPage = null;
			}

			// Load the selected activity
			Activity act = (Activity) schedule.getPagingManager().getItemById(selectedactivitys[0]);
			// An id that is not in the paging cache yields no menu items.
			if (act == null)
				return;

			if (skdactivityactions.size() == 0) {
				Log.warn("Failed to get ACTIONS for Project: {}, Frame: {}", projectId, frame);
				Log.debug("SKDACTIONINFO: {}", skdactioninfo);
				Log.debug("SKDACTIONS: {}", skdactivityactions.values());
			}

			for (Iterator<SKDActionInfo> actions = skdactivityactions.values().iterator(); actions.hasNext();) {
				SKDActionInfo actionsValue = actions.next();

				if (actionsValue == null) {
					continue; // Should NEVER HAPPEN, but will cause a NPE below
				}
				// Users without save access see only the actions on the read-only list.
				if (!app.hasSaveAccess() && !readOnlyRightClickMenus.contains(actionsValue.getActionName())) {
					continue;
				}
				// enable "Expand To Level" only for activities with children
				if (actionsValue.getActionName().equals(EXPAND_TO_LEVEL_ACTION) && act.getLong("Count") ==  0) {
					// A Count of 0 means the row has no children, so there is nothing to expand.
					continue;
				}
				// multi record actions for any selection, single record actions only for one selected row
				if (!"true".equals(actionsValue.getMultiRec())
						&& (!"false".equals(actionsValue.getMultiRec()) || selectedactivitys.length != 1)) {
					// MultiRec "true" shows the action for any selection, "false" only when
					// exactly one row is selected, and any other value, including null, never
					// shows it.
					continue;
				}
				// A blank license means no check; otherwise the action shows only when that
				// license is present.
				if (actionsValue.getLicense() != null && !actionsValue.getLicense().equalsIgnoreCase("")
						&& !isLicensePresent(actionsValue.getLicense())) {
					continue;
				}
				//this check is to verify whether or not to show "Optimize Splitting" right-click menu option on a group activity	
				if (actionsValue.getActionName().equalsIgnoreCase("optsplit")) {
					// Optimize Splitting is hidden on non-task activities that have children;
					// tasks always keep it, and a missing _ISTASK counts as not a task.
					Boolean activityIsTask = (Boolean) act.getProperty("_ISTASK");
					if (activityIsTask == null) {
						activityIsTask = Boolean.FALSE;
					}
					if (activityIsTask == false) {
						JSONArray children = schedule.getPagingManager().getChildren(act, false);
						if (children.size() > 0) {
							continue;
						}
					}
				}

				// The values carry what the client posts back with the chosen action, such as the
				// event target, project, clicked activity and action metadata.
				TMenuItem item = popupmenu.newItem(actionsValue.getTitle(), actionsValue.getActionName());
				item.Values.put("eventtargetid", creator.getId());
				item.Values.put("projectid", projectId);
				item.Values.put("activityid", act.getId());
				item.Values.put("skdobjectname", actionsValue.getSKDObjectName());
				item.Values.put("objectname", actionsValue.getObjectName());
				item.Values.put("actionname", actionsValue.getActionName());
				item.Values.put("multirec", actionsValue.getMultiRec());
				item.Values.put("title", actionsValue.getTitle());
				item.Values.put("selectedrows", selectedactivitys.length + "");
				// Single-row items also get the dialog, the times in milliseconds and, for the
				// dependency frames, the link details; a failure there is only logged and the item
				// stays.
				if (selectedactivitys.length == 1) {
					if (!StringUtility.isEmpty(actionsValue.getDialogName())) {
						item.Values.put("dialogname", actionsValue.getDialogName());
					}
					item.Values.put("startTime", new Long(act.getStartTime().getTime()));
					item.Values.put("endTime", act.getEndTime() != null ? new Long(act.getEndTime().getTime()) : null);

					// AD adds the fields of one link, while MD stores the link lists in the HTTP
					// session and passes only their key.
					if ("AD".equals(frame)) {
						try {
							addDependencyInfo(item.Values, selectedactivitys[0], propValue, schedule);
						} catch (Throwable t) {
							Log.warn("Failed to resolve dependency info for {} and {}", selectedactivitys, propValue);
						}
					} else if ("MD".equals(frame)) {
						try {
							addMultipleDependencyInfo(item.Values, selectedactivitys[0], propValue, schedule);
						} catch (Throwable t) {
							Log.warn("Failed to resolve dependency info for {} and {}", selectedactivitys, propValue);
						}
					}

				} else {
					// Multi-row items open the LIST_ variant of the dialog.
					if (!StringUtility.isEmpty(actionsValue.getDialogName())) {
						item.Values.put("dialogname", "LIST_" + actionsValue.getDialogName());
					}
				}
				// uniqueid is the objectid of activity used to identify the object
				item.Values.put("uniqueid", String.valueOf(act.get("_OBJECTID")));
				// object ids of the selected rows with the same object name as the clicked activity
				List<String> selectionAct = new ArrayList<String>();
				// Keeps only selected rows with the same object name as the clicked activity, as
				// object ids; for example, two rows of that type and one of another give two ids,
				// written as "[12, 15]" by Arrays.toString.
				for (int i = 0; i < selectedactivitys.length; i++) {
					Activity act1 = (Activity) schedule.getPagingManager().getItemById(selectedactivitys[i]);
					if(act.getObjectName().equals(act1.get("_OBJECTNAME")))
					selectionAct.add(String.valueOf(act1.get("_OBJECTID")));
				}
				// The id list is sent as a single string, not a JSON array.
				item.Values.put("selection", Arrays.toString(selectionAct.toArray()));
				item.Values.put("linkedapp", actionsValue.getActionName());
				
				if(item.Values.get("actionname") != null) {
					String actionName = (String)item.Values.get("actionname");
					
					// The expand action becomes a submenu with one entry per level instead of a
					// plain item.
					if(actionName.equals(EXPAND_TO_LEVEL_ACTION)) {
						createExpandToLevelSubmenu(selectedactivitys, projectId,
								actionsValue, act, item, selectionAct);
					}
				}
				
			}

			// perform hyper link menu processing
			SKDUIInfo skdUIInfo = loadSKDUIInfo();
			
			// smartFindLink is true when the links come from the column's property info instead of
			// the activity's own link map; only then are the linked value and attribute filled in.
			boolean smartFindLink;

			// Hyperlink items are built only for a single selection.
			if (selectedactivitys.length == 1) {
				try {
					smartFindLink = false;
					// Links on the activity for this column come first; only when there are none
					// does the property info supply its list for the activity's object name.
					linkedAppMap = act.getApplinkMap();
					linkedApps = linkedAppMap.get(propName);
					// With no property info this lookup throws, and the catch drops all hyperlink
					// items.
					if (linkedApps == null) {
						linkedApps = actproptinfo.getApplinkAppList(String.valueOf(act.get("_OBJECTNAME")));
						smartFindLink = true;
					}
					String title = skdUIInfo.getSKDUserLocaleData().getSKDMessage("PopupmenuCaptionHYPERLINK").getMessageValue();
					for (Map.Entry<String, String> map : linkedApps.entrySet()) {
						TMenuItem item = popupmenu.newItem(title + " " + map.getValue(), "GOTO");
						item.Values.put("title", title + " " + map.getValue());
						item.Values.put("dialogname", "GOTO");
						item.Values.put("uniqueid", act.get("_OBJECTID"));
						item.Values.put("objectname", act.get("_OBJECTNAME"));

						// With a link from the activity's own map, the linked value and attribute
						// are sent empty.
						if (!smartFindLink) {
							item.Values.put("linkedvalue", "");
							item.Values.put("linkedattribute", "");
						} else {
							item.Values.put("linkedvalue", act.get(actproptinfo.getPropertyName()));
							item.Values.put("linkedattribute",actproptinfo.getAttrName((String) act.get("_OBJECTNAME")));
						}
						item.Values.put("linkedapp", map.getKey());

					}
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Turns the expand item into a submenu by clearing its own value and values, then adds one
	 * entry for each level from the activity's level plus one up to gslp.expandlevels. Example: an
	 * activity at Level 1 with expandlevels 4 gets entries 2, 3 and 4; when the next level is
	 * above the limit, the submenu is empty.
	 */
	private void createExpandToLevelSubmenu(String[] selectedactivitys, String projectId,
			SKDActionInfo actionsValue, Activity act, TMenuItem item, List<String> selectionAct) {
		// The parent item no longer carries values, so only the level entries post an action.
		item.Value = null;
		item.Values = null;
		item.Menu = 1;
		int expandLevels = getUIOptions().getIntProperty("gslp.expandlevels", 0);
		// The first entry is one level below the clicked activity.
		int currentLevel = (int)act.getLong("Level") + 1;
		
		// Each entry's caption is its level number, and each carries the same action values as a
		// plain item.
		for(int i = currentLevel ; i <= expandLevels;i++) {
			TMenuItem subitem = item.newItem(String.valueOf(i), actionsValue.getActionName());
			
			subitem.Values.put("eventtargetid", creator.getId());
			subitem.Values.put("projectid", projectId);
			subitem.Values.put("activityid", act.getId());
			subitem.Values.put("skdobjectname", actionsValue.getSKDObjectName());
			subitem.Values.put("objectname", actionsValue.getObjectName());
			subitem.Values.put("actionname", actionsValue.getActionName());
			subitem.Values.put("multirec", actionsValue.getMultiRec());
			subitem.Values.put("title", actionsValue.getTitle());
			subitem.Values.put("selectedrows", selectedactivitys.length + "");
			subitem.Values.put("uniqueid", String.valueOf(act.get("_OBJECTID")));
			subitem.Values.put("selection", Arrays.toString(selectionAct.toArray()));
		}
	}
	
	/**
	 * Fills the menu values for one link: depInfo names the target row and the selected row is the
	 * predecessor. It adds the link's lag, optimize and split settings, plus each end's WONUM and
	 * description. For task rows it also adds TASKID and the parent's WONUM.
	 */
	protected void addDependencyInfo( Map<String, Object> values, String fromId, String depInfo, Schedule schedule ) throws InterruptedException, ExecutionException {
		// depInfo is the clicked cell's value, parsed as a single dependency.
		Dependency dep = Dependency.parseOne(depInfo);
		Activity aFrom = schedule.getPagingManager().getItemById(fromId);
		Activity aTo = schedule.getPagingManager().getItemById(dep.getRow());
		
		values.put("depFrom", aFrom.getId());
		values.put("depTo", aTo.getId());
		values.put("depType", dep.getType());
		// A missing constraint throws here; the caller logs it and keeps the menu item with the
		// values set so far.
		Constraint constraint = LargeGanttUtil.findConstraintFor(aFrom, aTo);
		values.put("depLag", constraint.get("LEADLAGHOURS"));
		values.put("depOptimize", constraint.get("OPTIMIZE"));
		values.put("depOptsplit", constraint.get("OPTSPLIT"));
		values.put("depPredWonum", aFrom.get("WONUM"));
		// A TASKID marks a task, whose parent is looked up through _PARENTID to give the parent
		// work order number.
		if(aFrom.get("TASKID")!=null) {
			String parentID = GanttUtil.getID(aFrom.getString("_PARENTID"));
			Activity aFromParent  = schedule.getPagingManager().getItemById(parentID);
			values.put("depPredTaskId", aFrom.get("TASKID"));
			values.put("depPredParentWonum", aFromParent.get("WONUM"));
		}
		values.put("depPredDesc", aFrom.get("name"));
		
		
		values.put("depSuccWonum", aTo.get("WONUM"));
		if(aTo.get("TASKID")!=null) {
			String parentID = GanttUtil.getID(aTo.getString("_PARENTID"));
			Activity aToParent  = schedule.getPagingManager().getItemById(parentID);
			values.put("depSuccTaskId", aTo.get("TASKID"));
			values.put("depSuccParentWonum", aToParent.get("WONUM"));
		}
		values.put("depSuccDesc", aTo.get("name"));
	}

	/**
	 * After the base refresh, the COMPLIANCE item shows the schedule's compliance flag as 1 or 0;
	 * when there is no such item, nothing more is done.
	 */
	@Override
	protected void refreshToolbarItems(UIOptions uiOptions) {
		super.refreshToolbarItems(uiOptions);
		// Holds the item only when the COMPLIANCE action is on the toolbar.
		final UIOptions.ToolbarOptions.ToolBarItem ti = uiOptions.toolbar.getItem("COMPLIANCE");
		if(ti != null) {	
			ti.value = getSchedule().isComplianceEnabled() ? 1 : 0;
		}
	}
	
	// Stores the dependency lists of the selected activity in the HTTP session and passes its key
	private void addMultipleDependencyInfo(Map<String, Object> values, String selectedID, String depInfo,
			Schedule schedule) throws InterruptedException, ExecutionException {
		// The selected id must be in the paging cache.
		Activity selectedActivity = schedule.getPagingManager().getItemById(selectedID);
		// "from" selects the missing-from list plus the activity's to-constraints; any other value
		// selects the missing-to list plus its from-constraints.
		boolean from = depInfo.equals("from");
		JSONArray constraints = new JSONArray();
		List<Constraint> regularConstraints;
		if(from) {
			constraints.addAll((JSONArray)selectedActivity.get("_MISSING_FROM_DEPENDENCIES"));
			regularConstraints = selectedActivity.getToConstraints();
		} else {
			constraints.addAll((JSONArray)selectedActivity.get("_MISSING_TO_DEPENDENCIES"));
			regularConstraints = selectedActivity.getFromConstraints();
		}
		
		// Each model constraint is turned into the same kind of JSON entry as the missing ones, so
		// both can be flattened together below; the first five characters of each activity ID are
		// dropped.
		for (Constraint constraint : regularConstraints) {
			JSONObject obj = new JSONObject();
			obj.put("fromActivity", constraint.getFromActivity().getID().substring(5));
			obj.put("toActivity", constraint.getToActivity().getID().substring(5));
			obj.put("constraintType", constraint.getTypeForPersistence());
			obj.put("LEADLAGHOURS", constraint.get("LEADLAGHOURS"));
			obj.put("OPTIMIZE", constraint.get("OPTIMIZE"));
			obj.put("OPTSPLIT", constraint.get("OPTSPLIT"));
			constraints.add(obj);
		}
		StringBuilder depFrom = new StringBuilder(), depTo = new StringBuilder(), depType = new StringBuilder(), depLag = new StringBuilder(),depOptimize = new StringBuilder(), depOptsplit = new StringBuilder();
		
		// Builds parallel lists in which position i of every list describes the same link, each
		// entry followed by a comma; for example, two links give "a,b," in depFrom. Null values
		// are appended as the text "null".
		for(int i = 0; i < constraints.size(); i++) {
			JSONObject obj = (JSONObject)constraints.get(i);
			depFrom.append(obj.get("fromActivity")).append(",");
			depTo.append(obj.get("toActivity")).append(",");
			depType.append(obj.get("constraintType")).append(",");
			depLag.append(obj.get("LEADLAGHOURS")).append(",");
			depOptimize.append(obj.get("OPTIMIZE")).append(",");
			depOptsplit.append(obj.get("OPTSPLIT")).append(",");
		}
		
		// The lists go into the HTTP session instead of the menu values; the menu item only
		// carries the key.
		Map<String, Object> storedValues = new HashMap<String, Object>();
		
		storedValues.put("depFrom", depFrom.toString());
		storedValues.put("depTo", depTo.toString());
		storedValues.put("depType", depType.toString());
		storedValues.put("depLag", depLag.toString());
		storedValues.put("depOptimize", depOptimize.toString());
		storedValues.put("depOptsplit", depOptsplit.toString());
		storedValues.put("from", from);
		// The key is the selected id, so a later menu on the same activity replaces the stored
		// lists.
		String key = selectedID;
		clientSession.getHttpSession().setAttribute(key, storedValues);
		
		// The client reads the stored lists back through this reference.
		values.put(SESSION_VALUES_REF,key);
	}
	
	
	/**
	 * When the key is present, stores the date as epoch milliseconds, or clears the property when
	 * the value is null or empty. An invalid date throws from getDate, which the upload handler
	 * turns into an error reply.
	 */
	@Override
	public void updateDateTimeProperty(String prop, JSONObject obj, IMXActivity act) {
		if( obj.containsKey(prop) ) {
			// The date is stored as given, with no time zone conversion, unlike the start and end
			// times.
			Date d = getDate(obj, prop);
			if( d != null ) {
				act.setProperty(prop, d.getTime());
			}else{
				act.setProperty(prop, null);
			}
			Log.debug( "Updated Date Property for {} '{}' with '{}'", act.getID(), prop, d);
		}
	}
	
	
}
