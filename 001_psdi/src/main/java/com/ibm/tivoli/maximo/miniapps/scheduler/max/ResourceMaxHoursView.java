/*
 * Builds the scheduler's resource-hours Gantt view for the current project record, held by the app
 * bean. It sets up the toolbar and print header, and serves the async events for layout,
 * date-ranged row data, tooltips and context menus. Row data comes from the schedule's resource
 * manager. Each resource becomes a row under one of two group rows, and shared helpers fill in its
 * properties and load/availability values. The last requested date range is kept in fields, so a
 * later data request with -1 bounds reuses it.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.max;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEvent;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEventParam;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.Selection;
import com.ibm.tivoli.maximo.miniapps.scheduler.TMenu;
import com.ibm.tivoli.maximo.miniapps.scheduler.TMenuItem;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.ResourceHoursViewModelHelper;
import com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.ResourceHoursViewUIHelper;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.DynamicTooltip;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataRow;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGIBMJsonWriter;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGJsonWriter;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.miniapps.treegrid.UIBuilder;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.model.SKDActionInfo;
import com.ibm.tivoli.maximo.skd.model.SKDUIInfo;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.skd.util.PerfTimer;
import com.ibm.tivoli.maximo.util.Range;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.session.WebClientSession;

/**
 * A view whose rows are resources, not activities, with values shown in hours.
 */
public class ResourceMaxHoursView extends BaseLargeGanttView
{
	/**
	 * Looked up once in the constructor and used only when building the context menu's hyperlink
	 * items.
	 */
	SKDAppService scheduler;

	/**
	 * The last range requested with real bounds; both stay null until the first such request to
	 * getProjectData.
	 */
	Date startDate;
	Date endDate;

	public ResourceMaxHoursView()
	{
		try {
			// If the lookup throws, the stack trace is printed and the field stays null, so
			// construction itself never fails.
			scheduler = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	@Override
	public Map<String, ?> getOptions()
	{
		// Adds to the base options the project name and the ACM start and end dates from the
		// project record. If reading the record fails, the trace is printed and the options
		// gathered so far are still returned.
		Map options = super.getOptions();
		try {
			options.put("projectName", app.getAppBean().getMbo().getString("NAME"));
			options.put("startDate", GanttUtil.toTreeGridUTCDate(app.getAppBean().getMbo().getDate("STARTDATEACM")));
			options.put("endDate", GanttUtil.toTreeGridUTCDate(app.getAppBean().getMbo().getDate("ENDDATEACM")));
			options.put("_showResourceValuesInHours", Boolean.TRUE);

		} catch (RemoteException | MXException e)
		{
			e.printStackTrace();
		}

		return options;
	}

	/**
	 * Does nothing when the skd.printing.header property is unset.
	 */
	protected void setGanttPrintHeader(UIOptions opts) throws MXException, RemoteException {
		MboRemote skdProject = app.getAppBean().getMbo();
		String header = getMXSession().getProperty("skd.printing.header");
		if (header == null) {
			return;
		}
		// The lazy match makes each brace pair its own placeholder; for example "Plan {NAME} /
		// {SITEID}" yields NAME and SITEID, not one long match.
		Pattern pattern = Pattern.compile("\\{(.*?)\\}");
		Matcher matcher = pattern.matcher(header);
		List<String> projectProperties = new ArrayList<>();

		while (matcher.find()) {
			// Drops the braces at start and end to keep only the property name.
			String propertyName = header.substring(matcher.start()+1, matcher.end()-1);
			projectProperties.add(propertyName);
			
		}

		for (String property : projectProperties) {
			// The name is used as a regex pattern, while quoteReplacement makes characters such as
			// $ or \ in the project value literal; "Plan {NAME}" with NAME "P1" becomes "Plan
			// {P1}".
			header = header.replaceAll(property, Matcher.quoteReplacement(skdProject.getString(property)));
		}
		// The braces left around each substituted value are removed last, so "Plan {P1}" ends as
		// "Plan P1".
		header = header.replace("{", "");
		header = header.replace("}", "");
		
		opts.ganttOptions.addPrintHeader(header);
	}
	

	/**
	 * Builds the options for resources mode, with sync on and the Gantt never hideable.
	 */
	@Override
	protected UIOptions createUIOptions(String projectId) throws IOException, MXException
	{
		UIOptions opts = new UIOptions(getSchedulerProperties());

		opts.mode = UIOptions.UIMode.Resources;
		// The config id is keyed by project, so column and layout settings are stored per project.
		opts.cfgId = CfgId("RHVM_"+projectId);
		opts.syncEnabled = true;
		opts.syncId = "";
     	opts.toolbarVisible = true;
     	opts.resizeOptions = 1;
		opts.ganttCanHide = false;
		
		// The order of these calls sets the order of the toolbar buttons; the PDF button only
		// appears when a converter is configured.
		opts.toolbar.addItem("Print");
		addPrintPDFAction(opts);
		opts.toolbar.addItem("Columns");
		opts.toolbar.addItem("ExpandAll");
		opts.toolbar.addItem("CollapseAll");
		addResourceDisplay(opts);
		addRefreshResource(opts);
		addShowHideNumbersForResource(opts);
		
		// A bad header setting is logged and the view still opens without a print header.
		try {
			setGanttPrintHeader(opts);
		} catch (RemoteException | MXException e) {
			Log.error("Failed to Apply Printing Header configuration", e);
		}

		opts.ganttOptions.infoRowName=label("infoRow");
		opts.ganttOptions.filterName = label("Filter");
		opts.ganttOptions.toolbarName = label("toolbar");
		opts.ganttOptions.pagerName = label("pager");

		return opts;
	}


	/**
	 * A switch button that starts unchecked (value 0); checking and unchecking call matching
	 * client-side scripts.
	 */
	protected void addFilterWorkorderForResource(UIOptions opts)
	{
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("FILTERWORK");
		ti.type="Button";
		ti.onCheck = "this._enableFilterWorkAction()";
		ti.onUnCheck = "this._disableFilterWorkAction()";
		ti.tooltip=label("tg_filter_wo_for_resoources");
     	ti.icon="miniapps/scheduler/ac28_labourFilter_off.png";
		ti.iconChecked="miniapps/scheduler/ac28_labourFilter_on.png";
		ti.Height=28;
		ti.width=30;
		ti.Switch=1;
		ti.value=0;
	}


	/**
	 * Declared as a switch starting at 0 but has no check handlers, so any action is left to the
	 * client toolbar code.
	 */
	protected void addRefreshResource(UIOptions opts)
	{
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("REFRESH_RESOURCES");
		ti.type="Button";
		ti.tooltip=label("tg_refresh_resources");
     	ti.icon="miniapps/scheduler/nav_icon_refresh.gif";
		ti.Height=28;
		ti.width=30;
		ti.Switch=1;
		ti.value=0;

	}


	/**
	 * Adds a PDF print button only when a converter path is configured.
	 */
	protected void addPrintPDFAction(UIOptions opts)
	{
		try
		{
			String pdfConverter = getMXSession().getProperty("skd.pdf.converter.path");

			// A null or empty path means no converter, so no button is added.
			if ( pdfConverter == null || pdfConverter.isEmpty() )
			{
				return;
			}

		} catch (RemoteException | MXException e)
		{
			// ignore
		}

		// Also reached when reading the property threw, so the button is added in that case too.
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("PRINTPDF");
		ti.type="Button";
		ti.onclick = "this._printToPDF()";
		ti.tooltip=label("printpdf_tooltip");
     	ti.icon="miniapps/scheduler/nav_icon_pdf.gif";
		ti.Height=28;
		ti.width=30;
	}


	/**
	 * A switch that toggles the load/availability numbers shown in the grid.
	 */
	protected void addShowHideNumbersForResource(UIOptions opts)
	{
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("SHOW_HIDE_NUMBERS");
		ti.type="Button";
		ti.onCheck = "this._showLoadAvailNumbersAction()";
		ti.onUnCheck = "this._hideLoadAvailNumbersAction()";
		ti.tooltip=label("show_hide_load_avail_crafts");
     	ti.icon="miniapps/scheduler/btn_toggle_zone_loadavail_numbers_off.gif";
		ti.iconChecked="miniapps/scheduler/btn_toggle_zone_loadavail_numbers_on.gif";
		ti.Height=28;
		ti.width=30;
		ti.Switch=1;
		// Starts at 1, unlike the other switches here, so the numbers are shown at first.
		ti.value=1;
	}



	/**
	 * Hands the options, UI info, schedule and its start/end to the shared helper, which builds
	 * the layout JSON.
	 */
	@MXEvent(value="async_load_project_ui", produces="text/json")
	public JSONObject getLayoutUI(WebClientSession sess, @MXEventParam("appname") String appName, @MXEventParam("projectid") String projectId) throws Exception
	{
		return ResourceHoursViewUIHelper.getLayoutUI(sess, this, getUIOptions(), loadSKDUIInfo(), getSchedule(), getSchedule().getProjectStartEnd());
	}


	/**
	 * Bounds of -1 mean no range was sent; the last stored range is reused, or a bare ROOT row is
	 * returned when none is stored yet.
	 */
	@MXEvent(value="async_load_project_data", produces="text/json")
	public JSONObject getProjectData(@MXEventParam("start") long start, @MXEventParam("end") long end) throws Exception
	{
		// Real bounds are converted from grid dates in the view's time zone and stored for later
		// -1 calls.
		if ( start != -1 && end != -1 )
		{
			startDate = TreeGridUtil.fromTreeGridDate(start, getTimeZone());
			endDate = TreeGridUtil.fromTreeGridDate(end, getTimeZone());

			return getProjectDataForDates(startDate, endDate);
		}
		else if ( startDate != null && endDate != null )
		{
			return getProjectDataForDates(startDate, endDate);
		}

		// With no range known, only the empty root row is sent so the grid can still render.
		UIBuilder data = new DataBuilder();

		DataRow row = data.addRow();
		row.setValue("id", "ROOT");

		return data;
	}

	/**
	 * Stores the chosen display mode on the project and asks the client to reload the model.
	 */
	@MXEvent(value="async_change_resource_display_mode", produces="text/json")
	public JSONObject changeResourceDisplayMode(WebClientSession sess, @MXEventParam("display") String display) throws Exception
	{
		// The reply is a shared constant; the Reload flag is set on that same object, which is
		// also the one returned.
		ReplyBuilder reply = ReplyBuilder.OK_RELOAD_MODEL_INSTANCE_READONLY;

		try
		{
			app.getAppBean().setValue("RESOURCEDISPLAY", display);
			app.getAppBean().save();
		} catch (Throwable e)
		{

		}

		// Any failure in setting or saving is swallowed, so the client reloads even when the mode
		// was not saved.
		reply.IO().put("Reload", 1);
		return ReplyBuilder.OK_RELOAD_MODEL_INSTANCE_READONLY;
	}


	/**
	 * Builds the tree: one ROOT row holding the range in epoch milliseconds, with the resource
	 * rows below it.
	 */
	public JSONObject getProjectDataForDates(Date start, Date end)
	{
		Log.debug("ResourceMaxHoursView: Loading Date for start: {}, end: {}", start, end);

		UIBuilder data = new DataBuilder();

		DataRow row = data.addRow();
		row.setValue("id", "ROOT");
		row.setValue("_start", start.getTime());
		row.setValue("_end", end.getTime());

		// Without a resource manager only the ROOT row with the range is returned, and a warning
		// is logged.
		if ( getSchedule().getResourceManager() == null )
		{
			Log.warn("Missing Resource Manager on Schedule.  Can't get resource data.");
			return data;
		}
		
		try
		{
			processResoures(row, getSchedule(), new Range<Date>(start,end));
		} catch (IOException | MXException e)
		{
			e.printStackTrace();
		}

		return data;	
	}


	/**
	 * Sets the visible range and display settings on the schedule model, then adds one row per
	 * resource under its group row.
	 */
	protected void processResoures(DataRow parentNode, Schedule model, Range<Date> dateRange) throws IOException, MXException
	{
		// The model is given the range before resources are fetched for that same range.
		model.setCurrentVisibleRange(dateRange);

		// Only the object names for index 0 are asked for; the final true is passed straight to
		// getResources.
		List<String> objectNames = GanttUtil.getResourceObjectNames(0);
		Iterator<IMXResource> resources = model.getResourceManager().getResources(model, dateRange, objectNames, true).iterator();

		// The display value on the record is translated to its internal value before being given
		// to the model.
		model.setResourceDisplay(MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("RESOURCEDISPLAY", app.getAppBean().getString("RESOURCEDISPLAY")));
		model.setAlternateAvail(app.getAppBean().getBoolean("ALTERNATEAVAIL"));
		model.setWeekday(app.getAppBean().getString("STARTWEEKDAY"));

		model.setAllowPastLoad(app.getAppBean().getBoolean("allowpastload"));
		// Group rows by name; only CRAFT and AMCREWT are created here, so resources of any other
		// named group have no parent row.
		Map<String, DataRow> dataGroupRows = new HashMap<String, DataRow>(); 
		
		DataRow craftsRow = parentNode.addRow();
		craftsRow.setValue("id", "CRAFT");
		craftsRow.setValue("name", "Crafts");
		craftsRow.setValue("_DATAGROUPNAME","CRAFT");
		dataGroupRows.put("CRAFT", craftsRow);
		
		DataRow crewTypesRow = parentNode.addRow();
		crewTypesRow.setValue("id", "AMCREWT");
		crewTypesRow.setValue("name", "Crew Types");
		crewTypesRow.setValue("_DATAGROUPNAME","AMCREWT");
		dataGroupRows.put("AMCREWT", crewTypesRow);

		while(resources.hasNext())
		{
			IMXResource resource = resources.next();
			
	
			// Stops at the first cost-type resource, so it and every resource after it are left
			// out of the tree.
			if ("COSTTYPE".equals(resource.getProperty("_DATAGROUPNAME")))
				break;
						
			// Resources with a group name go under that group's row; those without one go straight
			// under ROOT.
			DataRow row;
			if ( resource.getProperty("_DATAGROUPNAME") != null )
			{
				DataRow dataGroupRow = dataGroupRows.get(resource.getProperty("_DATAGROUPNAME"));
				row = dataGroupRow.addRow();				
			}
			else
				row= parentNode.addRow();	

			// Every resource row uses the CRAFT row definition, whatever its group.
			row.put("Def", "CRAFT");


			TGJsonWriter writer = new TGIBMJsonWriter(row);
			
			// Properties are written first, then load and availability for the model's current
			// range and settings.
			ResourceHoursViewModelHelper.applyResourceProperties(writer, resource, getSerializationHelper(), true);

			ResourceHoursViewModelHelper.applyLoadAndAvail(writer, resource, model, clientSession.getUserInfo(), getSerializationHelper(), getUIOptions());			
		}

	}
	

	/**
	 * Converts the grid's long date to a server date and delegates; an IOException is logged and
	 * yields null, so no tooltip is shown.
	 */
	@Override
	@MXEvent(value="async_get_tooltip_for_date")
	public DynamicTooltip getTooltipForDate(WebClientSession sess, @MXEventParam("projectid") String projectid,
													@MXEventParam("col") String col,
													@MXEventParam("id") String id,
													@MXEventParam("date") long date)
							throws MXException, RemoteException, InterruptedException, ExecutionException	{		

		try
		{
			Date d = TreeGridUtil.toMaximoDate(date);
			Log.debug("Fetching Resource Hours ToolTip for Maximo Date: {}, Long Date: {} , for Row: {}", d, date, id);
			
			return ResourceHoursViewUIHelper.getTooltipForDate(this, getSchedule(), id, d);
		} catch (IOException e)
		{
			Log.error("Failed to create Tooltip", e);
			return null;
		}
	}


	/**
	 * Adds the loading text for resources to the base messages.
	 */
	@Override
	protected void addMessages(JSONObject msgs)
	{
		super.addMessages(msgs);
		msgs.put("loading_resources", label("loading_resources"));
	}




	/**
	 * Builds the right-click menu for the grid; the timer logs how long it took.
	 */
	@MXEvent(value="async_get_table_context_menu", produces="text/json")
	public TMenu async_get_table_context_menu(WebClientSession sess, @MXEventParam("projectid") String projectId,
															@MXEventParam("id") String id,
															@MXEventParam("col") String column,
															@MXEventParam("value") String value,
															@MXEventParam("selection") JSONObject selection) throws Exception {

		TMenu menu = new TMenu();
		Log.debug("{}.async_get_table_context_menu: id:{}, col: {}, value: {}, sel: {}", this.getClass().getSimpleName(), id, column, value, selection);

		PerfTimer timer = PerfTimer.create(this.getClass().getSimpleName()+": async_get_table_context_menu("+projectId+","+id+","+column+","+value+")");
		Selection selected = new Selection(selection);
		// The id string is split on commas with surrounding spaces, so "L1 , L2" gives
		// ["L1","L2"].
		getContextMenuFor(menu, sess.getUserInfo(), projectId, column, value, id.split("\\s*,\\s*"), selected);

		timer.done();
		return menu;
	}


	/**
	 * Passes the schedule's future, not the loaded model, so waiting for it is left to the menu
	 * builder; "R" is the frame used to filter actions.
	 */
	protected TMenu getContextMenuFor(TMenu menu, UserInfo userInfo, String projectId, String propName, String propValue, String[] ids, Selection selected) throws Exception
	{
		PerfTimer timer = PerfTimer.create(this.getClass().getSimpleName()+".getContextMenuFor()");

	   	Future<? extends IMXGanttModel> modelFuture = getScheduleFuture();

	    addActionMenuItems(menu, ids , modelFuture, projectId, propName, propValue, selected, "R");

		timer.done();
		return menu;
	}

	/*
	 *  Adds External application jump links that are valid for the current resource.
	 */


    protected void addActionMenuItems(TMenu popupmenu, String[] selectedresources, Future<? extends IMXGanttModel> modelFuture, String projectId, String colName, String colValue, Selection selected, String frame) throws Exception {

		// Adds scheduler actions and app links for one resource. Every error is swallowed, so a
		// failure partway leaves the items added so far.
		Log.debug("ResourceMaxHours.addActionMenuItems: colName:{}, resources:{}, selection: {}, frame: {}", colName, selectedresources, selected, frame);

		// Selecting more or less than one resource gives an empty menu.
		if ( selectedresources.length != 1 )
			return;

		try {

			// Blocks until the schedule model has loaded.
			IMXGanttModel model = modelFuture.get();
			
			IMXResource res = model.getResourceForId(selectedresources[0]);
			

			if ( res == null )
			{
				Log.debug("ResourceMaxHours.addActionMenuItems: No Resource for {}", selectedresources[0]);
				return;
			}
			Log.debug("RESOURCE: {}", res);
			HashMap<String, HashMap<String, SKDActionInfo>>	skdactioninfo = model.getSkdActionInfo();
			// With no action info at all, neither actions nor app links are added.
			if (skdactioninfo.isEmpty())  return;
			// Only activity actions are used, sorted and filtered by the frame passed in.
			HashMap<String, SKDActionInfo> skdactivityactions = sortSKDAction(skdactioninfo.get("SKDACTIVITY"), frame);
			Iterator<SKDActionInfo> actions = skdactivityactions.values().iterator();
			while (actions.hasNext())
			{
				SKDActionInfo pmactionsValue = actions.next();
				// Keeps actions marked multi-record "true", or "false" when one row is selected;
				// any other value, or null, is skipped.
				if (pmactionsValue == null || 
						!(("true".equals(pmactionsValue.getMultiRec())) || ("false".equals(pmactionsValue.getMultiRec())) && selectedresources.length == 1))
					continue;
				// An action that names a license is skipped when that license is missing; a null
				// or empty license never blocks it.
				if (pmactionsValue.getLicense() != null && !pmactionsValue.getLicense().equalsIgnoreCase("") && !isLicensePresent(pmactionsValue.getLicense()))
					continue;
				
				// Every pass compares the same resource, so with one selected row sameResources
				// stays true.
				if ("true".equals(pmactionsValue.getMultiRec()))
				{
					String refObjName = "";
					boolean sameResources = true;
					for (int l = 0; l < selectedresources.length; l++)
					{
						if (l == 0) {
							refObjName = res.getProperty("_OBJECTNAME") + "";
						}  
						if (l > 0) {
							if (! (refObjName.equalsIgnoreCase(res.getProperty("_OBJECTNAME") + "") ) ) {
								sameResources = false;
								break;
							}
						}
						
					}
					if (! sameResources)
						continue;
				}
				
				// An action is offered only when its object name matches the resource's, ignoring
				// case.
				if (pmactionsValue.getObjectName().equalsIgnoreCase(res.getProperty("_OBJECTNAME") + ""))
				{
					TMenuItem item = popupmenu.newItem(pmactionsValue.getTitle(), pmactionsValue.getActionName());
					item.Values.put("projectid", projectId);
					item.Values.put("skdobjectname", pmactionsValue.getSKDObjectName());
					item.Values.put("objectname", pmactionsValue.getObjectName());
					item.Values.put("actionname", pmactionsValue.getActionName());
					item.Values.put("multirec", pmactionsValue.getMultiRec());
					item.Values.put("title", pmactionsValue.getTitle());
					item.Values.put("selectedrows", selectedresources.length + "");
					// One selected row uses the plain dialog name; more would use a LIST_ prefix
					// when the name is non-empty.
					if (selectedresources.length == 1)
						item.Values.put("dialogname", pmactionsValue.getDialogName()); 
					else  {
						if (pmactionsValue.getDialogName() != null && !pmactionsValue.getDialogName().equals("") )
							item.Values.put("dialogname", "LIST_" + pmactionsValue.getDialogName()); 
					}
					item.Values.put("uniqueid",  res.getProperty("_OBJECTID") + "");
					// Builds a bracketed id list, one entry per selected row; with one row it
					// gives "[" + object id + "]".
					String selection = "[";
					String comma = "";
					for (int i = 0; i < selectedresources.length; i++)
					{
						selection = selection + comma + res.getProperty("_OBJECTID") + ""; 
						comma = ",";
					}
					selection = selection + "]";
					item.Values.put("selection", selection);   
					item.Values.put("linkedapp", pmactionsValue.getActionName());
				}
				
			}
				

			
			// Finds the apps for the resource's object type; a null result skips all link items.
			List<String> apps = scheduler.getSKDDD().getAppFromMaxApps(res.getString("_OBJECTNAME"), this.getUserInfo());
			if  (apps != null)
			{
				SKDUIInfo skdUIInfo = loadSKDUIInfo();
				HashMap<String, String> appDesc = new HashMap<String, String>();
				Map<String, String> authList = scheduler.getAuthAppDescMap(getUserInfo(), apps, appDesc);
				// Adds a GOTO link per authorized app, titled with the hyperlink caption and the
				// app description, then always adds a link to the availability-override app.
				if ( authList != null )
				{
					String title = skdUIInfo.getSKDUserLocaleData().getSKDMessage("PopupmenuCaptionHYPERLINK").getMessageValue();
					for (Map.Entry<String, String> me : authList.entrySet())
					{
						TMenuItem item = popupmenu.newItem(title + " " + me.getValue(), "GOTO");
						item.Values.put("title", title + " " + me.getValue());
						item.Values.put("dialogname", "GOTO");
						item.Values.put("uniqueid", res.getProperty("_OBJECTID"));
						item.Values.put("objectname", me.getKey());
						item.Values.put("linkedvalue", "");
						item.Values.put("linkedattribute", me.getKey());
						item.Values.put("linkedapp", me.getKey());
					}
					// Added after the loop only when the authorized list is non-null, even if that
					// list is empty.
					TMenuItem item = popupmenu.newItem(title + " " + getAppDescForApp("SCHOVAVAIL", getUserInfo()), "GOTO");
					item.Values.put("title", title + " " + getAppDescForApp("SCHOVAVAIL", getUserInfo()));
					item.Values.put("dialogname", "GOTO");
					item.Values.put("uniqueid", res.getProperty("_OBJECTID"));
					item.Values.put("objectname", "SKDOVERRIDEAVAIL");
					item.Values.put("linkedvalue", "");
					item.Values.put("projectname", "");
					item.Values.put("linkedattribute", "SKDOVERRIDEAVAIL");
					item.Values.put("linkedapp", "schovavail");   
				}
			}
		} catch (Throwable e)
		{

		}

	}

}
