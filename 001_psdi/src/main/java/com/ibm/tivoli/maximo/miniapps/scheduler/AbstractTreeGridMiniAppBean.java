package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.HasOptions;
import com.ibm.tivoli.maximo.miniapps.control.ResetListener;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.DynamicTooltip;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.GenericTextResolver;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.ShiftTextResolver;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.model.SKDActionInfo;
import com.ibm.tivoli.maximo.skd.model.SKDCalendarInfo;
import com.ibm.tivoli.maximo.skd.model.SKDUIInfo;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.SKDAppServiceBean;
import com.ibm.tivoli.maximo.skd.service.SKDAppServiceBeanRemote;
import com.ibm.tivoli.maximo.skd.service.SKDState;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.util.DateRangeWithValue;
import com.ibm.tivoli.maximo.util.Range;
import com.ibm.tivoli.maximo.util.TextReplacement;
import com.ibm.tivoli.maximo.util.buckets.AbstractShiftBucketDataSet;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvGanttModel;
import ilog.views.gantt.model.general.IlvGeneralActivity;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpSession;

import psdi.mbo.MaxMessage;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import com.ibm.tivoli.maximo.util.Supplier;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.DatasrcInstance;
import psdi.webclient.system.session.WebClientSession;

/**
 * The base of the scheduler's TreeGrid mini-app beans: the project of the application's current
 * record, the scheduler's properties, labels and tooltip templates (messages of the group
 * "scheduler"), the view's options and the serialization of its rows for the user.
 */
public abstract class AbstractTreeGridMiniAppBean extends DataBean implements ResetListener, HasOptions {

	/** A shift's working period (or break) on a date. */
	public static class ShiftInfo {
		/**
		 * Start of the period; periodAt counts the start inside it and the end outside.
		 */
		public Date start;
		public Date end;
	}

	/** The availability period of a bucketed data set that a date falls in. */
	public static class BucketInfo {
		public DateRangeWithValue dateRange;
		public AbstractShiftBucketDataSet bucketDataSet;
	}

	/** The control that made the bean (the mini-app control of its presentation). */
	protected DatasrcInstance creator;
	/**
	 * Null until first use and again after onReset; getSerializationHelper makes it on demand.
	 */
	protected TreeGridUtil.ITGSerializationHelper helper;
	protected Properties props;
	protected UIOptions uiOptions;
	protected SKDState lastSavedState;
	/** The actions a user without save access still gets in the context menus. */
	protected Set<String> readOnlyRightClickMenus = new HashSet<String>();

	@Override
	public void setupBean(WebClientSession wcs, AppInstance app, DatasrcInstance control, DataBean parent) {
		// Set before the super call, because DataBean's setup ends in setupBean(wcs), where the
		// views prepare their data and may need the creator.
		this.creator = control;
		// DataBean's setup ends with setupBean(wcs), where the views prepare their project data
		super.setupBean(wcs, app, control, parent);
	}

	@Override
	public void setupBean(WebClientSession wcs) {
		// Only the first call sets up. DataBean's own setup calls this, so a later explicit call
		// must not run the setup again.
		if (clientSession == null) {
			super.setupBean(wcs);
		}
	}

	/** Forgets the view's state so that the next request builds it again. */
	public void onReset() {
		// With both cleared, getUIOptions and getSerializationHelper build new ones on their next
		// call.
		uiOptions = null;
		helper = null;
	}

	// ---- the project and the user

	/** The SKDPROJECTID of the application's current record; null when it has none (no project chosen). */
	public String getCurrentProjectId() {
		try {
			// No current record gives null. Any failure while reading it is logged and also gives
			// null, so callers see only "no project".
			MboRemote project = app.getAppBean().getMbo();
			return project == null ? null : project.getString("SKDPROJECTID");
		} catch (Exception e) {
			Log.error("No current project", e);
			return null;
		}
	}

	/** The project an event names (its projectid), else the current one. */
	public String getProjectId(JSONObject projectOptions) {
		Object id = projectOptions == null ? null : projectOptions.get("projectid");
		// A missing or empty projectid falls back to the current record's project.
		return id == null || id.toString().length() == 0 ? getCurrentProjectId() : id.toString();
	}

	public UserInfo getUserInfo() {
		return clientSession.getUserInfo();
	}

	public TimeZone getTimeZone() {
		TimeZone tz = getUserInfo().getTimeZone();
		// A user with no time zone gets the server's default zone.
		return tz == null ? TimeZone.getDefault() : tz;
	}

	public String getAppName() {
		return app == null ? null : app.getApp();
	}

	/**
	 * The service bean of the HTTP session, kept under the name the project app bean
	 * (SKDProjectAppBean) keeps it, so that the view's changes reach that bean's SAVE.
	 */
	public SKDAppServiceBeanRemote getSKDAppServiceBean(WebClientSession sess) throws MXException, RemoteException {
		HttpSession session = sess.getHttpSession();
		// Kept under SKDAppServiceBean's class name. The first request of the session creates the
		// bean and later ones reuse it, so every view shares its unsaved changes.
		Object bean = session.getAttribute(SKDAppServiceBean.class.getName());
		if (bean == null) {
			bean = getSKDAppService().getSKDAppServiceBean(sess.getUserInfo());
			session.setAttribute(SKDAppServiceBean.class.getName(), bean);
		}
		return (SKDAppServiceBeanRemote) bean;
	}

	protected SKDAppService getSKDAppService() throws MXException, RemoteException {
		return (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
	}

	public boolean isLicensePresent(String licenseKey) {
		try {
			// If the licence keys cannot be read, the result is false, as if the licence were
			// absent.
			return SKDAppService.isLicensePresent(licenseKey);
		} catch (MXException | RemoteException e) {
			Log.error("Failed to read the licence keys", e);
			return false;
		}
	}

	// ---- properties, labels and templates

	public void loadSchedulerProperties() throws MXException, IOException {
		props = getSKDAppService().getALLSKDViewerProperties();
	}

	public Properties getSchedulerProperties() {
		// On a load failure an empty set is returned but props stays null, so the next call tries
		// to load again.
		if (props == null) {
			try {
				loadSchedulerProperties();
			} catch (MXException | IOException e) {
				Log.error("Failed to load the scheduler properties", e);
				return new Properties();
			}
		}
		return props;
	}

	private String message(String key) {
		// Messages are read from the "scheduler" group; a missing message gives null.
		MaxMessage m = MXServer.getMXServer().getMaxMessageCache().getMaxMessage("scheduler", key);
		return m == null ? null : m.getMessage();
	}

	/** The text of a label of the views (a scheduler message), else its key. */
	public String label(String key) {
		return label(key, key);
	}

	public String label(String key, String defaultValue) {
		String text = message(key);
		return text == null ? defaultValue : text;
	}

	/** A tooltip template (a scheduler message of the template's name); null when there is none. */
	public String loadTooltip(String name) throws IOException {
		return message(name);
	}

	/** The id under which the TreeGrid keeps the user's settings of a view. */
	public String CfgId(String id) {
		// Every character other than a letter, digit or "_" becomes "_". For example, user USER1.A
		// with id wo-view gives USER1_A_wo_view.
		return (getUserInfo().getUserName() + "_" + id).replaceAll("[^A-Za-z0-9_]", "_");
	}

	/** The actions offered in a frame (A, AG, AD, ...: an action without USEWITH is offered in all), by their order. */
	public HashMap<String, SKDActionInfo> sortSKDAction(HashMap<String, SKDActionInfo> actions, String frame) {
		// A LinkedHashMap keeps the sorted order for callers that iterate the result. A null input
		// gives an empty map.
		LinkedHashMap<String, SKDActionInfo> sorted = new LinkedHashMap<String, SKDActionInfo>();
		if (actions == null) {
			return sorted;
		}
		List<SKDActionInfo> list = new ArrayList<SKDActionInfo>();
		for (SKDActionInfo a : actions.values()) {
			// Null entries are skipped. USEWITH is compared without regard to case.
			if (a != null && (a.getUseWith() == null || a.getUseWith().length() == 0 || a.getUseWith().equalsIgnoreCase(frame))) {
				list.add(a);
			}
		}
		// The sort is stable, so actions of equal order keep the input map's iteration order.
		Collections.sort(list, new Comparator<SKDActionInfo>() {
			public int compare(SKDActionInfo a, SKDActionInfo b) {
				return Integer.compare(a.getOrder(), b.getOrder());
			}
		});
		for (SKDActionInfo a : list) {
			// If two actions have the same name, the name keeps its first position but takes the
			// later action.
			sorted.put(a.getActionName(), a);
		}
		return sorted;
	}

	// ---- page options and toolbar items

	/** The options of the page: the project, and the view's messages. */
	public Map<String, ?> getOptions() {
		JSONObject options = new JSONObject();
		// This is null when no record is current; the page must cope with that.
		options.put("projectid", getCurrentProjectId());
		JSONObject msgs = new JSONObject();
		addMessages(msgs);
		options.put("messages", msgs);
		return options;
	}

	/** The messages the view's page shows. */
	protected void addMessages(JSONObject msgs) {
		msgs.put("loading", label("loading"));
	}

	/**
	 * The resource display switch of the toolbar: the values of the RESOURCEDISPLAY domain, the
	 * project's own selected.
	 */
	public void addResourceDisplay(UIOptions opts) {
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("RESOURCEDISPLAY");
		ti.type = "Enum";
		ti.tooltip = label("resource_display");
		ti.onChange = "this._changeResourceDisplayMode(Value)";
		try {
			MboSetRemote values = MXServer.getMXServer().getMboSet("SYNONYMDOMAIN", getUserInfo());
			SqlFormat where = new SqlFormat("domainid = 'RESOURCEDISPLAY'");
			values.setWhere(where.format());
			StringBuilder names = new StringBuilder();
			StringBuilder keys = new StringBuilder();
			for (MboRemote v = values.moveFirst(); v != null; v = values.moveNext()) {
				// Each entry is preceded by "|", giving "|A|B". Names and keys are appended
				// together, so their positions stay aligned. An empty description shows the value
				// instead.
				names.append('|').append(v.getString("DESCRIPTION").length() == 0 ? v.getString("VALUE") : v.getString("DESCRIPTION"));
				keys.append('|').append(v.getString("VALUE"));
			}
			values.close();
			ti.Enum = names.toString();
			ti.EnumKeys = keys.toString();
			// The selected key is the current record's own RESOURCEDISPLAY.
			ti.value = app.getAppBean().getMbo().getString("RESOURCEDISPLAY");
		} catch (MXException | RemoteException e) {
			Log.error("Failed to read the resource display values", e);
		}
	}

	/** The quick search box of the toolbar: the rows holding the text typed are shown. */
	public void addQuickSearch(UIOptions opts) {
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("QUICKSEARCH");
		ti.type = "Text";
		ti.tooltip = label("quick_search");
		ti.onChange = "this._QuickSearchAction(Value)";
		ti.width = 150;
	}

	/** The toolbar switch that shows or hides the filter row; checked when the view shows it. */
	public void addFilterToggle(UIOptions opts) {
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("FILTERTOGGLE");
		ti.type = "Button";
		ti.onCheck = "this._ShowFilterAction()";
		ti.onUnCheck = "this._HideFilterAction()";
		ti.tooltip = label("toggle_filter");
		ti.Switch = 1;
		ti.value = opts.filterToggleVisible ? 1 : 0;
	}

	/** The toolbar switch that shows or hides the dependency links of the Gantt chart; checked when show is set. */
	public void addToggleDependencies(UIOptions opts, boolean show) {
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("TOGGLEDEPS");
		ti.type = "Button";
		ti.onCheck = "this._ShowDependenciesAction()";
		ti.onUnCheck = "this._HideDependenciesAction()";
		ti.tooltip = label("toggle_dependencies");
		ti.Switch = 1;
		ti.value = show ? 1 : 0;
	}

	/** The grid's title: the project's title for a Gantt view, none for a plain table. */
	public void setGridTitleInUIOptions(UIOptions opts, boolean table) {
		// A plain table has no title, so the model is not loaded for it.
		if (table) {
			return;
		}
		try {
			// get() blocks until the project's model is ready. A failure is logged and leaves
			// gridTitle as it was.
			IMXGanttModel model = getSKDAppService().getFutureModel(getUserInfo(), getCurrentProjectId(), null).get();
			if (model instanceof com.ibm.tivoli.maximo.skd.model.MXGanttModel) {
				opts.gridTitle = ((com.ibm.tivoli.maximo.skd.model.MXGanttModel) model).getNonEmptyTitleForProject();
			}
		} catch (Exception e) {
			Log.error("Failed to read the project's title", e);
		}
	}

	// ---- changes of the grid's rows

	/**
	 * Sets the activity's text property from the change when the change holds it (an empty text only
	 * clears it when markAsChanged is set, that is for a user's field, which then marks the activity uncommitted).
	 */
	public void updateStringProperty(String prop, JSONObject change, IMXActivity act, boolean markAsChanged) {
		// A key that is absent changes nothing. A key present with null also changes nothing.
		if (change.containsKey(prop)) {
			Object v = change.get(prop);
			String value = v == null ? null : v.toString();
			// An empty text is written only when markAsChanged is set, so the grid's empty cells
			// do not wipe scheduler fields.
			if (value != null && (value.length() > 0 || markAsChanged)) {
				act.setProperty(prop, value);
				if (markAsChanged) {
					act.setProperty("_UNCOMMITTED", Integer.valueOf(1));
				}
				Log.debug("Updated String Property for {} '{}' with '{}'", new Object[] { act.getID(), prop, value });
			}
		}
	}

	/** Sets the activity's whole number property from the change when the change holds it (empty: none). */
	public boolean updateIntProperty(String prop, JSONObject change, IMXActivity act) {
		if (change.containsKey(prop)) {
			Object v = change.get(prop);
			// Null or empty sets the property to null. Fractions are cut toward zero: "2.7" gives
			// 2. Text that is not a number throws NumberFormatException.
			Integer value = v == null || v.toString().length() == 0 ? null
					: Integer.valueOf(v instanceof Number ? ((Number) v).intValue() : (int) Double.parseDouble(v.toString()));
			act.setProperty(prop, value);
			Log.debug("Updated Int Property for {} '{}' with '{}'", new Object[] { act.getID(), prop, value });
			return true;
		}
		return false;
	}

	/** Sets the activity's flag from the change (the grid sends 1 or 0) when the change holds it. */
	public void updateBooleanProperty(String prop, JSONObject change, IMXActivity act) {
		if (change.containsKey(prop)) {
			Object v = change.get(prop);
			// Only a Boolean true, "1", "1.0" or "true" (any case) gives true. Null, "0", "Y" and
			// other values give false.
			Boolean value = Boolean.valueOf(v instanceof Boolean ? ((Boolean) v).booleanValue()
					: v != null && ("1".equals(v.toString()) || "1.0".equals(v.toString()) || "true".equalsIgnoreCase(v.toString())));
			act.setProperty(prop, value);
			Log.debug("Updated Boolean Property for {} '{}' with '{}'", new Object[] { act.getID(), prop, value });
		}
	}

	/** Sets the activity's date property from the change (a grid date in the user's zone) when the change holds it. */
	public void updateDateTimeProperty(String prop, JSONObject change, IMXActivity act) {
		if (change.containsKey(prop)) {
			// A null or empty value clears the date.
			act.setProperty(prop, getDate(change, prop));
		}
	}

	// ---- replies

	public void populateErrorReply(ReplyBuilder reply, Throwable t) {
		Log.error("Failed to process the changes", t);
		// A Result of -1 tells the grid that the upload failed.
		reply.IO().put("Result", Integer.valueOf(-1));
		// If the exception has no message, its toString is shown.
		reply.IO().put("Message", t.getMessage() == null ? t.toString() : t.getMessage());
	}

	/** A date of a TreeGrid change (a number in the user's zone), null when absent. */
	protected Date getDate(JSONObject change, String name) {
		Object v = change.get(name);
		if (v == null || v.toString().length() == 0) {
			return null;
		}
		// Text is parsed as a double and cut to whole milliseconds. Text that is not a number
		// throws.
		return TreeGridUtil.fromTreeGridDate(((Number) (v instanceof Number ? v : Double.valueOf(v.toString()))).longValue(), getTimeZone());
	}

	/** Calls the bean's public method of that name and parameters (a context menu action); NoSuchMethodException when it has none. */
	public Object callBeanMethod(String name, Class[] types, Object[] params) throws Exception {
		try {
			// getMethod finds only public methods, inherited ones included, and the parameter
			// types must match exactly.
			return getClass().getMethod(name, types).invoke(this, params);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// The handler's own exception is unwrapped so that callers see it. An Error cause
			// stays wrapped.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	public Object callMethod(String name, Class[] types, Object[] params) throws Exception {
		return callBeanMethod(name, types, params);
	}

	// ---- serialization and options

	public TreeGridUtil.ITGSerializationHelper getSerializationHelper() {
		if (helper == null) {
			helper = createSerializationHelper(getUserInfo());
		}
		return helper;
	}

	/** The helper that writes values for the user (dates in the user's time zone). */
	protected TreeGridUtil.ITGSerializationHelper createSerializationHelper(UserInfo userInfo) {
		return new MXSerializationHelper(userInfo);
	}

	public void setSerializationHelper(MXSerializationHelper mxSerializationHelper) {
		helper = mxSerializationHelper;
	}

	/** Prepares the project's data for the user: the serialization helper. */
	public void initializeProjectData() {
		// Unlike getSerializationHelper, this always replaces the helper.
		helper = createSerializationHelper(getUserInfo());
	}

	protected abstract UIOptions createUIOptions(String projectId) throws MXException, IOException;

	/** The view's options, made once for the project; the toolbar items that follow the view's state are set again. */
	protected UIOptions getUIOptions(String projectId) throws IOException, MXException {
		// The options are built once per bean until onReset. projectId matters only at that
		// moment; a later project reuses them until a reset.
		if (uiOptions == null) {
			uiOptions = createUIOptions(projectId);
		}
		// This runs on every call, so state-dependent toolbar items follow the view even when the
		// options are cached.
		refreshToolbarItems(uiOptions);
		return uiOptions;
	}

	public UIOptions getUIOptions() {
		try {
			return getUIOptions(getCurrentProjectId());
		} catch (IOException | MXException e) {
			// Callers must handle null when the options cannot be built.
			Log.error("Failed to create the view's options", e);
			return null;
		}
	}

	/** Sets the toolbar items that follow the view's state; a view whose toolbar does not change sets none. */
	protected void refreshToolbarItems(UIOptions options) {
	}

	/** The scheduler's labels and settings of the view's application. */
	public SKDUIInfo loadSKDUIInfo() throws MXException, IOException {
		return getSKDAppService().getSKDUIInfo(getUserInfo(), getAppName());
	}

	// ---- events every view answers

	/** The context menu of the selected rows (ids, comma-separated) at the column and value. */
	public TMenu async_get_table_context_menu(WebClientSession sess, String projectId, String id, String column, String value) throws Exception {
		// Ids are split at commas, with any spaces around them removed: "A, B ,C" gives A, B and
		// C.
		return getContextMenuFor(new TMenu(), sess.getUserInfo(), projectId, column, value, id.split("\\s*,\\s*"));
	}

	protected abstract TMenu getContextMenuFor(TMenu menu, UserInfo userInfo, String projectId, String propName, String propValue, String[] ids) throws Exception;

	public abstract ReplyBuilder async_upload_changes(WebClientSession sess);

	public abstract DynamicTooltip getTooltip(WebClientSession sess, String projectid, String col, String id) throws MXException, RemoteException, InterruptedException, ExecutionException;

	public abstract DynamicTooltip getTooltipForCPM(WebClientSession sess, String projectid, String fromId, String toId) throws MXException, RemoteException, InterruptedException, ExecutionException;

	public abstract DynamicTooltip getTooltipForDate(WebClientSession sess, String projectid, String col, String id, long date) throws MXException, RemoteException, InterruptedException, ExecutionException;

	/** The tooltip of a point of the view's chart; a view that draws no points has none. */
	public DynamicTooltip getTooltipForPoint(String id, int pointIndex) throws MXException, RemoteException, InterruptedException, ExecutionException {
		return null;
	}

	/** Forgets what the view keeps between requests; a view that keeps nothing of its own has nothing to forget. */
	public void clearSavedState() {
	}

	/** The view's options, read when a serializer asks for them. */
	public Supplier<UIOptions> uiOptionsSupplier() {
		// Each get() asks for the options anew, so the serializer sees options rebuilt after a
		// reset.
		return new Supplier<UIOptions>() {
			public UIOptions get() {
				return getUIOptions();
			}
		};
	}

	/** The view itself, for a serializer that reads the bean's settings. */
	public Supplier<DataBean> beanSupplier() {
		return new Supplier<DataBean>() {
			public DataBean get() {
				return AbstractTreeGridMiniAppBean.this;
			}
		};
	}

	public abstract Range<Date> getCalculatedProjectMinMax();

	public abstract Range<Date> getActualStartEnd();

	// ---- tooltips

	/**
	 * The tooltip of an activity's cell: the template "activity_tooltip_template" with the
	 * activity's properties (and col, the column).
	 */
	public DynamicTooltip getTooltip(WebClientSession sess, IMXGanttModel model, String col, String id) {
		// A model that is not an IlvGanttModel, or an unknown id, leaves a null here, and the
		// method then returns null.
		IlvActivity a = model instanceof IlvGanttModel ? GanttUtil.findActivityById(id, (IlvGanttModel) model) : null;
		String tip;
		try {
			tip = loadTooltip("activity_tooltip_template");
		} catch (IOException e) {
			Log.error("Failed to create Tooltip", e);
			return null;
		}
		if (!(a instanceof IMXActivity && a instanceof IlvGeneralActivity) || tip == null) {
			return null;
		}
		GenericTextResolver resv = new GenericTextResolver(model, getUserInfo());
		// Null properties are left out, so their placeholders get whatever the resolver gives for
		// unknown names.
		for (String name : ((IlvGeneralActivity) a).getPropertyNames()) {
			Object v = ((IMXActivity) a).getProperty(name);
			if (v != null) {
				resv.put(name, v);
			}
		}
		// This is put after the properties, so a property named col is hidden by the column.
		resv.put("col", col);
		DynamicTooltip tt = new DynamicTooltip();
		tt.htmlTip = TextReplacement.newPrefixDollarTextReplacement(resv).doReplacements(tip);
		return tt;
	}

	/**
	 * The tooltip of a date of the Gantt: the template "date_tooltip_template" with the date and
	 * the project's work period at it (shift_start, shift_end).
	 */
	public DynamicTooltip getTooltipForDateInSchedule(IMXGanttModel model, Properties properties, long date) {
		String tip;
		try {
			tip = loadTooltip("date_tooltip_template");
		} catch (IOException e) {
			Log.error("Failed to load the date tooltip", e);
			return null;
		}
		if (tip == null) {
			return null;
		}
		// The date comes as a TreeGrid number in the user's zone.
		Date d = TreeGridUtil.fromTreeGridDate(date, getTimeZone());
		GenericTextResolver resv = new GenericTextResolver(model, getUserInfo());
		resv.put("date", d);
		resv.addResolverData(new ShiftTextResolver(getShiftWorkPeriodInfoForDate(model, d), null, null, model, getUserInfo()));
		DynamicTooltip tt = new DynamicTooltip();
		tt.htmlTip = TextReplacement.newPrefixDollarTextReplacement(resv).doReplacements(tip);
		return tt;
	}

	// ---- shifts

	/** The work period of the resource's shift (its SHIFTNUM) that holds the date, else null. */
	public ShiftInfo getShiftWorkPeriodInfoForDate(IMXResource resource, IMXGanttModel model, Date d) {
		SKDCalendarInfo cal = shiftOf(resource, model);
		return cal == null ? null : periodAt(cal.getWorkPeriods(), d, false);
	}

	/** The merged work period of the project's shifts that holds the date, else null. */
	public ShiftInfo getShiftWorkPeriodInfoForDate(IMXGanttModel model, Date d) {
		// The list is flat: start, end, start, end. [s1,e1,s2,e2,s3] gives two periods, and the
		// unpaired s3 is ignored.
		List<Date> merged = model.getMergedWorkPeriods();
		if (merged == null) {
			return null;
		}
		List<Date[]> periods = new ArrayList<Date[]>();
		for (int i = 0; i + 1 < merged.size(); i += 2) {
			periods.add(new Date[] { merged.get(i), merged.get(i + 1) });
		}
		return periodAt(periods, d, false);
	}

	/** The break between two work periods of the resource's shift on one day that holds the date, else null. */
	public ShiftInfo getShiftBreakInfoForDate(IMXResource resource, IMXGanttModel model, Date d) {
		SKDCalendarInfo cal = shiftOf(resource, model);
		return cal == null ? null : periodAt(cal.getWorkPeriods(), d, true);
	}

	/**
	 * The modified availability of the resource at the date. The resource models the views load
	 * (crafts and crew types of a project) keep no modified availability, so there is none.
	 */
	public IMXActivity getModAvailForDate(IMXResource resource, IMXGanttModel model, Date d) {
		// This always returns null.
		return null;
	}

	private static SKDCalendarInfo shiftOf(IMXResource resource, IMXGanttModel model) {
		Object shift = resource.getProperty("SHIFTNUM");
		if (shift == null || model.getShiftCalendarInfo() == null) {
			return null;
		}
		for (SKDCalendarInfo cal : model.getShiftCalendarInfo().values()) {
			// SHIFTNUM is compared as text, and the first calendar that matches wins.
			if (shift.toString().equals(cal.getShiftnum())) {
				return cal;
			}
		}
		return null;
	}

	/** The period (or, with gaps, the gap between two periods of one day) that holds the date. */
	private static ShiftInfo periodAt(List<Date[]> periods, Date d, boolean gaps) {
		if (periods == null || d == null) {
			return null;
		}
		// The list is copied before sorting, so the caller's list keeps its order.
		List<Date[]> sorted = new ArrayList<Date[]>(periods);
		Collections.sort(sorted, new Comparator<Date[]>() {
			public int compare(Date[] a, Date[] b) {
				return a[0].compareTo(b[0]);
			}
		});
		for (int i = 0; i < sorted.size(); i++) {
			Date[] p = sorted.get(i);
			// The start counts as inside and the end as outside: 08:00–12:00 holds 08:00 but not
			// 12:00.
			if (!gaps && !d.before(p[0]) && d.before(p[1])) {
				return shiftInfo(p[0], p[1]);
			}
			if (gaps && i + 1 < sorted.size()) {
				Date[] next = sorted.get(i + 1);
				// Only a gap shorter than 24 hours between neighbouring periods counts. An
				// overnight 17:00–08:00 (15 h) counts; a 48-hour weekend does not.
				if (!d.before(p[1]) && d.before(next[0]) && next[0].getTime() - p[1].getTime() < 24L * 3600 * 1000) {
					return shiftInfo(p[1], next[0]);
				}
			}
		}
		return null;
	}

	private static ShiftInfo shiftInfo(Date start, Date end) {
		ShiftInfo s = new ShiftInfo();
		s.start = start;
		s.end = end;
		return s;
	}
}
