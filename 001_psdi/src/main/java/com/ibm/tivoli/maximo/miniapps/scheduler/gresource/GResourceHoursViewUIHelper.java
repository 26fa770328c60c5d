/*
 * Builds the read-only grid-plus-Gantt layout for a resource hours view and renders the HTML hover
 * tooltips for its cells and parent rows. The getLayoutUI overloads narrow down to one: Future to
 * model, then model to its project start/end range. That method fills a UIBuilder with config,
 * visible and hidden columns, row defs, filters and zoom levels, and returns the builder itself.
 * The tooltip methods look up per-week, per-day properties on a resource, fill a loaded template
 * through a GenericTextResolver subclass, and splice in sub-templates for shifts or modified
 * availabilities rendered once per item.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.gresource;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.scheduler.AbstractTreeGridMiniAppBean;
import com.ibm.tivoli.maximo.miniapps.scheduler.BaseTreeGridMiniAppBean;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIHelper;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.DynamicTooltip;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.FormatUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.GanttTextResolver;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.GenericTextResolver;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.ResourceTextResolver;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.gworkassign.ShiftTextResolver;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataRow;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridColumn;
import com.ibm.tivoli.maximo.miniapps.treegrid.UIBuilder;
import com.ibm.tivoli.maximo.skd.gresource.model.GRSchedule;
import com.ibm.tivoli.maximo.skd.model.IGanttConfigInfo;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.IMXGanttPropertyInfo;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.model.ISKDUIInfo;
import com.ibm.tivoli.maximo.skd.model.IWeekGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.skd.model.SKDUIInfo;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.util.Range;
import com.ibm.tivoli.maximo.util.TextReplacement;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.webclient.system.session.WebClientSession;

public class GResourceHoursViewUIHelper {
	/**
	 * Key of the row identifier column; it is added hidden and cannot be exported, printed, sorted
	 * or filtered.
	 */
	public static final String COL_ID = "id";
	/**
	 * Used as the craft column id, as the name of the row def that carries the craft icon, and as
	 * the prefix of the CRAFT* filter keys, so all three stay in step.
	 */
	public static final String COL_RESOURCE = "CRAFT";
	/**
	 * Used as the description column id; the same literal "name" is set as MainCol and used in the
	 * name* filter keys.
	 */
	public static final String COL_DESCRIPTION = "name";
	/**
	 * Zoom entry names kept by getLayoutUI; all other entries in the builder's zoom list are
	 * dropped, and these two are renamed to "week" and "month".
	 */
	private static final List<String> ZOOM_LEVELS = Arrays.asList("weeks2", "weeks5");

	public static JSONObject getLayoutUI(WebClientSession sess, BaseTreeGridMiniAppBean bean, UIOptions uiOptions, SKDUIInfo skdUIInfo, Future modelFuture) throws Exception {
		// Blocks on the future until the model is ready; the result must be an IMXGanttModel, and
		// any failure inside the task surfaces as an ExecutionException.
		return getLayoutUI(sess, bean, uiOptions, skdUIInfo, (IMXGanttModel) modelFuture.get());
	}

	public static JSONObject getLayoutUI(WebClientSession sess, BaseTreeGridMiniAppBean bean, UIOptions uiOptions, SKDUIInfo skdUIInfo, IMXGanttModel model) throws Exception {
		return getLayoutUI(sess, bean, uiOptions, skdUIInfo, model, model.getProjectStartEnd());
	}

	/**
	 * Later in this method the model is cast to GRSchedule, so the model passed in must be a
	 * GRSchedule or a ClassCastException is thrown. Common settings are applied first and
	 * view-specific values afterwards, because any key put here overrides what the GanttUtil
	 * helpers set.
	 */
	public static JSONObject getLayoutUI(WebClientSession sess, AbstractTreeGridMiniAppBean bean, UIOptions uiOptions, SKDUIInfo skdUIInfo, IMXGanttModel model, Range<Date> projectDates) throws Exception {
		UIBuilder builder = new UIBuilder();
		//setup defaults
		GanttUtil.addCommonActions(builder, uiOptions);
		// Replaces the click-cell action set by the common actions, so a click focuses the cell
		// and clears any selection of Gantt runs.
		builder.Actions().put("OnClickCell", "Focus AND StartEdit + DeselectGanttRunAll");
		GanttUtil.addCommonCFG(sess, builder.Cfg(), uiOptions, bean);
		GanttUtil.addCommonLangCFG(builder, sess.getUserInfo(), skdUIInfo);
		GanttUtil.setCommonPrintExportMenuOptions(builder, sess.getUserInfo());
		GanttUtil.addTreeDef(builder.Def());
		builder.Cfg().put("AutoUpdate", 1);
		builder.Cfg().put("AutoUpdateLap", 1);
		builder.Cfg().put("CenterMessage", 0x1);
		// Editing, copying and deleting are all switched off, so the grid is view-only.
		builder.Cfg().put("Editing", 0);
		builder.Cfg().put("Copying", 0);
		builder.Cfg().put("Deleting", 0);
		builder.Cfg().put("GroupTree", 0x1);
		builder.Cfg().put("MainCol", "name");
		GanttUtil.createAndAddToolbar(builder, uiOptions);
		GanttUtil.setLeftPanelOptions(builder.Panel(), uiOptions);
		if (uiOptions.additionalLockedColumns.size() > 0) {
			// Each extra locked column from the options is copied into the left section. Its label
			// goes into the header under the column's id only when the label is non-null, which
			// leaves unlabelled columns without a header entry.
			for (TreeGridColumn c : uiOptions.additionalLockedColumns) {
				JSONObject Col = builder.addLeftCol();
				Col.putAll(c.getColumnModel());
				if (c.getLabel() != null) {
					builder.Header().put(c.getId(), c.getLabel());
				}
			}
		}
		//add columns
		JSONObject col = null;
		// hide() sets Visible to false before the column is restricted to moving within its own
		// section; the puts that follow also hide it and bar it from export, printing, sorting and
		// filtering.
		col = GanttUtil.ColMoveInSectionOnly(hide(builder.addCol(COL_ID, "ID")));
		col.put("Visible", false);
		col.put("Hidden", true);
		col.put("CanExport", false);
		col.put("CanHide", false);
		col.put("CanPrint", false);
		col.put("CanSort", false);
		col.put("CanFilter", false);

		IGanttConfigInfo ganttConfig = model.getGanttConfigInfo();
		// Column titles come from the Gantt config. SKILLLEVEL and CREWWORKGROUP are looked up as
		// activity properties and the others as resource properties. Every lookup except
		// CREWWORKGROUP assumes its property info exists, because getTitle is called on the result
		// without a check.
		IMXGanttPropertyInfo propertyInfo = ganttConfig.getResourcePropertyInfo(COL_RESOURCE);
		col = GanttUtil.ColMoveInSectionOnly(builder.addCol(COL_RESOURCE, propertyInfo.getTitle()));
		col.put("CaseSensitive", false);
		col.put("Visible", false);
		col.put("Hidden", true);

		propertyInfo = ganttConfig.getResourcePropertyInfo(COL_DESCRIPTION);
		col = GanttUtil.ColMoveInSectionOnly(builder.addCol(COL_DESCRIPTION, propertyInfo.getTitle()));
		col.put("RelWidthType", 5);
		col.put("CaseSensitive", false);
		col.put("Hidden", false);

		propertyInfo = ganttConfig.getActivityPropertyInfo("SKILLLEVEL");
		col = GanttUtil.ColMoveInSectionOnly(builder.addCol("SKILLLEVEL", propertyInfo.getTitle()));
		col.put("RelWidthType", 5);
		col.put("CaseSensitive", false);
		col.put("Visible", false);
		col.put("Hidden", true);

		propertyInfo = ganttConfig.getResourcePropertyInfo("SHIFTNUM");
		col = GanttUtil.ColMoveInSectionOnly(builder.addCol("SHIFTNUM", propertyInfo.getTitle()));
		col.put("RelWidthType", 5);
		col.put("CaseSensitive", false);
		col.put("Visible", false);
		col.put("Hidden", true);

		propertyInfo = ganttConfig.getActivityPropertyInfo("CREWWORKGROUP");
		// CREWWORKGROUP is optional: its column is added only when the activity config defines it.
		if (propertyInfo != null) {
			col = GanttUtil.ColMoveInSectionOnly(builder.addCol("CREWWORKGROUP", propertyInfo.getTitle()));
			col.put("RelWidthType", 5);
			col.put("CaseSensitive", false);
			col.put("Visible", false);
			col.put("Hidden", true);
		}

		propertyInfo = ganttConfig.getResourcePropertyInfo("WORKLOCATION");
		col = GanttUtil.ColMoveInSectionOnly(builder.addCol("WORKLOCATION", propertyInfo.getTitle()));
		col.put("RelWidthType", 5);
		col.put("CaseSensitive", false);
		col.put("Visible", false);
		col.put("Hidden", true);

		propertyInfo = ganttConfig.getResourcePropertyInfo("CREWASSIGNMENT");
		col = GanttUtil.ColMoveInSectionOnly(builder.addCol("CREWASSIGNMENT", propertyInfo.getTitle()));
		col.put("RelWidthType", 5);
		col.put("CaseSensitive", false);
		col.put("Visible", false);
		col.put("Hidden", true);
		// This column holds a boolean crew-assignment value rather than text.
		col.put("Type", "Bool");

		//add internal cols
		addInternalColumns(builder);
		// Runs after every left and main column has been added, so the auto-expand setting sees
		// the full column list.
		UIHelper.setAutoExpand(builder.Cols(), builder.Header());

		JSONObject Gantt = builder.addGantt();

		//setup gantt bar sizes
		Gantt.put("GanttPaging", true);
		Gantt.put("GanttPagingFixed", 6);
		Gantt.put("GanttHeaderPaging1", 0x1);
		Gantt.put("GanttHeaderPaging2", 0x1);
		Gantt.put("GanttHeaderPaging3", 0x1);
		Gantt.put("GanttHeaderPaging4", 0x1);
		Gantt.put("GanttMenu", "");

		// Must run before the zoom filtering further down, because that loop reads whatever zoom
		// entries the builder holds at that point.
		configureGantt(bean, model, projectDates, Gantt, builder, uiOptions, skdUIInfo);

		UIHelper.setAutoExpand(builder.RightCols(), builder.Header(), "_gresizer");

		// Takes the last right column, which is expected to be the resizer column just
		// auto-expanded. This relies on RightCols holding at least one entry, since get(size() -
		// 1) on an empty list throws.
		JSONObject gresizer = (JSONObject) builder.RightCols().get(builder.RightCols().size() - 1);
		gresizer.put("RelWidthType", 9);

		//add RUN def
		JSONObject RunDef = builder.addDef();
		// The Run def wires the Gantt run to the hidden RUN, START, END and DUR columns through
		// formulas. Its summary column list uses the same names that addInternalColumns creates,
		// so renaming a hidden column means changing both places.
		RunDef.put("CDef", "Run");
		RunDef.put("CalcOrder", "RUN,START,END,DUR");
		RunDef.put("Calculated", 0x1);
		RunDef.put("DURCanEdit", "0");
		RunDef.put("DURFormula", "ganttrunduration()");
		RunDef.put("DURNoUpload", "1");
		RunDef.put("DURUndo", 0);
		RunDef.put("ENDCanEdit", 0x1);
		RunDef.put("ENDFormula", "ganttrunend()");
		RunDef.put("GGanttDuration", "");
		RunDef.put("GGanttEnd", "");
		RunDef.put("GGanttRun", "RUN");
		RunDef.put("GGanttRunAdjust", "Error,NoRound");
		RunDef.put("GGanttRunDuration", "DUR");
		RunDef.put("GGanttRunEnd", "END");
		RunDef.put("GGanttRunMoveRight", "Move");
		RunDef.put("GGanttRunStart", "START");
		RunDef.put("GGanttRunSummary", "0");
		RunDef.put("GGanttStart", "");
		RunDef.put("GGanttSummary", "0");
		RunDef.put("GGanttSummaryCDef", "RunData");
		RunDef.put("GGanttSummaryCols", "START,END,,TYPE,TEXT,CLASS,TIP,id,,STATE,TOP,HEIGHT");
		RunDef.put("Name", "Run");
		RunDef.put("RUNFormula", "ganttrunsum()");
		RunDef.put("RUNUndo", 0);
		RunDef.put("STARTCanEdit", 0);
		RunDef.put("STARTFormula", "ganttrunstart()");
		//now add the RunData Def
		JSONObject RunDataDef = builder.addDef();
		RunDataDef.put("CanFilter", 0);
		RunDataDef.put("Hidden", 0x1);
		RunDataDef.put("Name", "RunData");
		RunDataDef.put("Visible", 0);

		// Base cell def named Data. BlockedData and FullyBookedData inherit from it through "Def"
		// and change only the CSS class.
		JSONObject AvailCell = builder.addDef();
		AvailCell.put("CLASS", "AvailCell");
		AvailCell.put("HEIGHT", "44");
		AvailCell.put("Name", "Data");
		AvailCell.put("TYPE", "SOLID");
		AvailCell.put("Visible", "0");
		AvailCell.put("WIDTH", "64");

		JSONObject BlockedData = builder.addDef();
		BlockedData.put("CLASS", "BlockedCell");
		BlockedData.put("Def", "Data");
		BlockedData.put("Name", "BlockedData");
		BlockedData.put("Visible", "0");

		JSONObject FullyBookedData = builder.addDef();
		FullyBookedData.put("CLASS", "FullyBookedCell");
		FullyBookedData.put("Def", "Data");
		FullyBookedData.put("Name", "FullyBookedData");
		FullyBookedData.put("Visible", "0");

		//craft row def with icon
		JSONObject CraftDef = builder.addDef();
		CraftDef.put("Name", COL_RESOURCE);
		CraftDef.put("nameIcon", "miniapps/scheduler/tr_craft.gif");
		CraftDef.put("nameIconWidth", 30);

		//setup filter headers
		JSONObject Filter1 = new JSONObject();
		// One filter row is added to the head, with visibility taken from the options. CRAFT and
		// SHIFTNUM use menu type 1 and name uses type 0; all three default to no filter and all
		// rows.
		builder.Head().add(Filter1);
		Filter1.put("Kind", "Filter");
		Filter1.put("Visible", uiOptions.filterVisible);
		Filter1.put("CRAFTMenuItems", UIHelper.getTGFilterMenuForTypeAsString(1));
		Filter1.put("CRAFTRange", 1);
		Filter1.put("CRAFTButton", "Defaults");
		Filter1.put("CRAFTDefaults", "|*FilterOff|*RowsAll");
		Filter1.put("nameMenuItems", UIHelper.getTGFilterMenuForTypeAsString(0));
		Filter1.put("nameRange", 1);
		Filter1.put("nameButton", "Defaults");
		Filter1.put("nameDefaults", "|*FilterOff|*RowsAll");
		Filter1.put("SHIFTNUMMenuItems", UIHelper.getTGFilterMenuForTypeAsString(1));
		Filter1.put("SHIFTNUMRange", 1);
		Filter1.put("SHIFTNUMButton", "Defaults");
		Filter1.put("SHIFTNUMDefaults", "|*FilterOff|*RowsAll");

		//setup lap config
		builder.Cfg().put("VisibleLap", 0);
		builder.Cfg().put("ExpandedLap", 0);
		builder.Cfg().put("ColsLap", 0);
		builder.Cfg().put("ColsPosLap", 0);
		builder.Cfg().put("WidthLap", 0);
		builder.Cfg().put("GanttLap", 0);
		builder.Cfg().put("AutoSortLap", 0x1);
		builder.Cfg().put("GroupLap", 0x1);
		builder.Cfg().put("GroupedLap", 0x1);
		builder.Cfg().put("HoverLap", 0x1);
		builder.Cfg().put("ScrollLeftLap", 0x1);
		builder.Cfg().put("SectionWidthLap", 0);
		builder.Cfg().put("PrintLap", 0x1);
		builder.Cfg().put("ResizingMainLap", 0);//saving resizing main columns
		builder.Cfg().put("ScrollTopLap", 0x1);
		builder.Cfg().put("SearchLap", 0x1);
		builder.Cfg().put("SearchedLap", 0x1);
		builder.Cfg().put("ShowDragLap", 0x1);
		builder.Cfg().put("SortLap", 0);
		builder.Cfg().put("SortIconsLap", 0x1);
		builder.Cfg().put("SortedLap", 0x1);
		builder.Cfg().put("StyleLap", 0x1);
		builder.Cfg().put("CheckIntervalLap", 0x1);
		builder.Cfg().put("ClearSelected", 6);
		builder.Cfg().put("FilteredLap", 0x1);
		builder.Cfg().put("FilterLap", 0);
		//show filter parent rows
		builder.Cfg().put("FilterHideParents", 0);
		// From here on, zoom and dates depend on GRSchedule. A selected range of 1 picks the month
		// zoom and 2 picks the week zoom; any other value leaves GanttZoom as the earlier setup
		// put it.
		GRSchedule schedule = (GRSchedule) model;
		// 1 = month range, 2 = week range
		if (schedule.getSelectedDateRange() == 1) {
			Gantt.put("GanttZoom", "month");
		}
		else if (schedule.getSelectedDateRange() == 2) {
			Gantt.put("GanttZoom", "week");
		}

		//show the gantt view as boxes
		Gantt.put("GanttTask", "Box");
		Gantt.put("GanttStart", "START");
		Gantt.put("GanttEnd", "END");
		Gantt.put("GanttRun", "RUN");
		// Positions the chart at the schedule's first day of the month, converted with the bean's
		// time zone.
		Gantt.put("GanttZoomDate", GanttUtil.toTreeGridDate(schedule.getFirstDayMonth(), bean.getTimeZone()));
		Gantt.remove("GanttMenu");
		//keep only the week and month zoom levels and rename them
		JSONArray selectedZoomLevels = new JSONArray();
		// The name check happens before the rename, and the renamed object is the same one already
		// added to the kept list. For example, an entry named "weeks5" is kept, then renamed
		// "month" with size "M", and the kept list shows the new name. Swapping the two steps
		// would drop both entries. Entries with other names are not renamed and are discarded when
		// the list is replaced.
		for (int i = 0; i < builder.Zoom().size(); i++) {
			JSONObject zoom = (JSONObject) builder.Zoom().get(i);
			if (ZOOM_LEVELS.contains(zoom.get("Name"))) {
				selectedZoomLevels.add(zoom);
			}
			if (zoom.get("Name").equals("weeks5")) {
				zoom.put("Name", "month");
				zoom.put("GanttSize", "M");
			}
			else if (zoom.get("Name").equals("weeks2")) {
				zoom.put("Name", "week");
				zoom.put("GanttSize", "w0");
			}
		}
		// Replaces the builder's whole zoom list, so only the two renamed levels remain
		// selectable.
		builder.setValue("Zoom", selectedZoomLevels);

		Gantt.put("GanttSizeFit", 2);
		Gantt.put("GanttSmoothZoom", 2);

		//units and data units are weeks
		Gantt.put("GanttUnits", "w");
		Gantt.put("GanttDataUnits", "w");
		Gantt.put("GanttZoomDateAlign", "Left");

		return builder;
	}

	/**
	 * Adds the hidden helper columns that the Run def's formulas and summary column list refer to:
	 * TEXT, START, END, DUR, TIP, CLASS, TYPE, STATE, TOP, HEIGHT and RUN. None of them can be
	 * exported, hidden, printed, sorted or filtered by the user.
	 */
	private static void addInternalColumns(UIBuilder builder) {

		JSONObject textColumn = builder.addCol("TEXT");
		textColumn.put("Spanned", 0x1);
		textColumn.put("Type", "Text");
		textColumn.put("Align", "Center");
		textColumn.put("VAlign", "middle");
		textColumn.put("Visible", false);
		textColumn.put("Hidden", true);
		textColumn.put("CanExport", false);
		textColumn.put("CanHide", false);
		textColumn.put("CanPrint", false);
		textColumn.put("CanSort", false);
		textColumn.put("CanFilter", false);

		JSONObject startColumn = builder.addCol("START");
		startColumn.put("Type", "Date");
		startColumn.put("Visible", false);
		startColumn.put("Hidden", true);
		startColumn.put("CanExport", false);
		startColumn.put("CanHide", false);
		startColumn.put("CanPrint", false);
		startColumn.put("CanSort", false);
		startColumn.put("CanFilter", false);

		JSONObject endColumn = builder.addCol("END");
		endColumn.put("Type", "Date");
		endColumn.put("Visible", false);
		endColumn.put("Hidden", true);
		endColumn.put("CanExport", false);
		endColumn.put("CanHide", false);
		endColumn.put("CanPrint", false);
		endColumn.put("CanSort", false);
		endColumn.put("CanFilter", false);

		JSONObject durColumn = builder.addCol("DUR");
		durColumn.put("Type", "Float");
		durColumn.put("Visible", false);
		durColumn.put("Hidden", true);
		// DUR is the only helper column allowed to be empty.
		durColumn.put("CanEmpty", "1");
		durColumn.put("CanExport", false);
		durColumn.put("CanHide", false);
		durColumn.put("CanPrint", false);
		durColumn.put("CanSort", false);
		durColumn.put("CanFilter", false);

		JSONObject tipColumn = builder.addCol("TIP");
		tipColumn.put("Type", "Text");
		tipColumn.put("Visible", false);
		tipColumn.put("Hidden", true);
		tipColumn.put("CanExport", false);
		tipColumn.put("CanHide", false);
		tipColumn.put("CanPrint", false);
		tipColumn.put("CanSort", false);
		tipColumn.put("CanFilter", false);

		JSONObject classColumn = builder.addCol("CLASS");
		classColumn.put("Type", "Text");
		classColumn.put("Visible", false);
		classColumn.put("Hidden", true);
		classColumn.put("CanExport", false);
		classColumn.put("CanHide", false);
		classColumn.put("CanPrint", false);
		classColumn.put("CanSort", false);
		classColumn.put("CanFilter", false);

		JSONObject typeColumn = builder.addCol("TYPE");
		typeColumn.put("Type", "Text");
		typeColumn.put("Visible", false);
		typeColumn.put("Hidden", true);
		typeColumn.put("CanExport", false);
		typeColumn.put("CanHide", false);
		typeColumn.put("CanPrint", false);
		typeColumn.put("CanSort", false);
		typeColumn.put("CanFilter", false);

		JSONObject stateColumn = builder.addCol("STATE");
		stateColumn.put("Type", "Text");
		stateColumn.put("Visible", false);
		stateColumn.put("Hidden", true);
		stateColumn.put("CanExport", false);
		stateColumn.put("CanHide", false);
		stateColumn.put("CanPrint", false);
		stateColumn.put("CanSort", false);
		stateColumn.put("CanFilter", false);

		JSONObject topColumn = builder.addCol("TOP");
		topColumn.put("Type", "Float");
		topColumn.put("Visible", false);
		topColumn.put("Hidden", true);
		topColumn.put("CanExport", false);
		topColumn.put("CanHide", false);
		topColumn.put("CanPrint", false);
		topColumn.put("CanSort", false);
		topColumn.put("CanFilter", false);

		JSONObject heightColumn = builder.addCol("HEIGHT");
		heightColumn.put("Type", "Float");
		heightColumn.put("Visible", false);
		heightColumn.put("Hidden", true);
		heightColumn.put("CanExport", false);
		heightColumn.put("CanHide", false);
		heightColumn.put("CanPrint", false);
		heightColumn.put("CanSort", false);
		heightColumn.put("CanFilter", false);

		JSONObject runColumn = builder.addCol("RUN");
		runColumn.put("Type", "Text");
		runColumn.put("Visible", false);
		runColumn.put("Hidden", true);
		runColumn.put("CanExport", false);
		runColumn.put("CanHide", false);
		runColumn.put("CanPrint", false);
		runColumn.put("CanSort", false);
		runColumn.put("CanFilter", false);

	}

	/**
	 * Changes the given column object in place and returns it, so it can wrap addCol inside a
	 * chained call.
	 */
	public static JSONObject hide(JSONObject col) {
		col.put("Visible", false);
		return col;
	}

	public static void configureGantt(BaseTreeGridMiniAppBean bean, IMXGanttModel model, JSONObject Gantt, UIBuilder builder, UIOptions options, ISKDUIInfo uiInfo) throws MXException, IOException {
		// Convenience overload that takes the date range from the model's project start and end.
		configureGantt(bean, model, model.getProjectStartEnd(), Gantt, builder, options, uiInfo);
	}

	public static void configureGantt(AbstractTreeGridMiniAppBean bean, IMXGanttModel model, Range<Date> projectDates, JSONObject Gantt, UIBuilder builder, UIOptions options, ISKDUIInfo uiInfo) throws MXException, IOException {
		// Applies the common Gantt settings, then start and end from the model in the bean's time
		// zone, then the zoom levels, then locale-specific formats. getLayoutUI puts its own
		// overrides onto the same Gantt object after this returns.
		GanttUtil.addCommonGantt(Gantt, options);
		GanttUtil.addCommonGanttStartEnd(Gantt, model, bean.getTimeZone(), false);
		GanttUtil.addGanttZooms(builder, uiInfo, options, bean, Gantt);
		GanttUtil.updateFormatForLocale(builder.Format(), bean.getUserInfo(), uiInfo);
	}

	/**
	 * Builds the tooltip for one resource on one day. It returns null when no resource has this
	 * id, when the template cannot be loaded, or when an IOException occurs.
	 */
	public static DynamicTooltip getTooltip(AbstractTreeGridMiniAppBean bean, IWeekGanttModel model, String id, Date date) throws MXException, RemoteException, InterruptedException, ExecutionException {
		try {
			IMXResource res = model.getResourceForId(id);
			if (res != null) {
				// get the availability for that resource for a specific week day.
				int weekIndex = model.getWeekUtility().getWeekIndex(date);
				int selectedDay = model.getWeekUtility().getDayIndex(date);
				String preffix = "WEEK" + weekIndex + "_";
				double avail = res.getDouble(preffix + "DAY" + selectedDay);
				JSONObject shiftInfo = (JSONObject) res.getProperty("STATICSHIFTINFO" + selectedDay);
				JSONArray modAvails = (JSONArray) res.getProperty(preffix + "MODAVAILINFO" + selectedDay);

				DynamicTooltip tt = new DynamicTooltip();
				String template = "laborcrew_load_and_avail_tooltip_template"; //$NON-NLS-1$
				String tip = bean.loadTooltip(template);
				if (tip == null) {
					Log.warn("Failed to load tooltip {}", template); //$NON-NLS-1$
					return null;
				}
				GenericTextResolver resv = new GenericTextResolver(model, bean.getUserInfo()) {

					// Properties in this list are rendered as time-only strings through
					// MXFormat.timeToString instead of the general formatter.
					List<String> timeProperties = Arrays.asList("shift_start", "shift_end", "modavail_start", "modavail_end");

					@Override
					protected boolean formatDateAsUTC() {
						return true;
					}

					@Override
					public String resolve(String in) {
						if (in == null) {
							return ""; //$NON-NLS-1$
						}
						int pos = in.indexOf(":"); //$NON-NLS-1$
						if (pos != -1) {
							try {
								String fname = in.substring(0, pos);
								String fvalue = in.substring(pos + 1);

								// try functions first
								final GanttTextResolver.TextFunction func = functions.get(fname);
								if (func != null) {
									// Any exception from the function is caught below and logged,
									// and control then falls through to return the placeholder
									// unchanged.
									return func.apply(fname, fvalue, this);
								}
								Log.warn("Missing Function: {}", fname); //$NON-NLS-1$
								return in;

							} catch (Throwable t) {
								// error keep original
								Log.warn("Failed to evaulate function: {}", in, t); //$NON-NLS-1$
							}
						}
						else {
							final GanttTextResolver.TextFunction func = functions.get(in);
							if (func != null) {
								return func.apply(in, in, this);
							}

							IMXGanttPropertyInfo info = null;
							info = (this.model != null && this.model.getGanttConfigInfo() != null) ? this.model.getGanttConfigInfo().getActivityPropertyInfo(in) : null;
							if (info != null) {
								return FormatUtil.formatObject(getProperty((Map) data, in), info.getDataType(), userInfo, formatDateAsUTC());
							}
							else {
								if (timeProperties.contains(in) && getProperty((Map) data, in) != null) {
									return MXFormat.timeToString((Date) getProperty((Map) data, in));
								}
								String val = FormatUtil.formatObject(getProperty((Map) data, in), userInfo, formatDateAsUTC());
								// is this object from the datarow
								if (val == null || val.isEmpty()) {
									Object v = ((Map) data).get(in);
									if (v != null) {
										val = FormatUtil.formatObject(v, userInfo, formatDateAsUTC());
									}
								}
								return val;
							}
						}

						return in;
					}
				};
				// Availability comes from the numeric day property and is formatted through
				// formatHHmm.
				resv.put("avail", formatHHmm(avail)); //$NON-NLS-1$
				resv.addResolverData(new ShiftTextResolver(shiftInfo, null, model, bean.getUserInfo()));
				resv.addResolverData(new ResourceTextResolver(res, model, bean.getUserInfo()));
				// hasErrors is true for any non-zero error value. The two flags after it test
				// single bits of the same value: 0x10 for the schedule window and 0x4 for craft
				// skill. For example, a value of 0x14 sets all three.
				resv.put("hasErrors", res.getLong(preffix + "ERRVAL" + selectedDay) != 0); //$NON-NLS-1$ //$NON-NLS-2$
				resv.put("hasErrScheduleWindow", MXPropertyUtil.isBitSet(res, preffix + "ERRVAL" + selectedDay, 0x10)); //$NON-NLS-1$
				resv.put("hasErrCraftSkill", MXPropertyUtil.isBitSet(res, preffix + "ERRVAL" + selectedDay, 0x4)); //$NON-NLS-1$

				// Placeholders in the template are marked with a dollar prefix and are resolved
				// through resv, including the shift and resource resolvers added above.
				TextReplacement repl = TextReplacement.newPrefixDollarTextReplacement(resv);

				String tooltip = repl.doReplacements(tip);

				if (modAvails != null) {
					// The modified-availability entries are rendered separately and replace the
					// empty placeholder div in the filled template. The target string is used as a
					// regular expression, and it contains no characters that regex syntax treats
					// specially.
					String modAvailTooltips = getModAvailsForTooltip(bean, model, modAvails);
					tooltip = tooltip.replaceAll("<div id=\"multipleModAvails\"></div>", modAvailTooltips); //$NON-NLS-1$

				}

				tt.htmlTip = tooltip;
				Log.debug("TEMPLATE {}", tt.htmlTip); //$NON-NLS-1$

				return tt;
			}
			Log.debug("Failed to find resourse {} in model {}", id, model.getProjectId()); //$NON-NLS-1$
		} catch (IOException e) {
			Log.error("Failed to create Tooltip", e); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Parent-row tooltip built from the aggregate row rather than a single resource. "DAY" must
	 * hold a Double, because the cast unboxes it. The set of shifts is rendered into the
	 * multipleShifts placeholder. It returns null for a null parent, a missing template or an
	 * IOException.
	 */
	public static DynamicTooltip getParentTooltip(AbstractTreeGridMiniAppBean bean, IWeekGanttModel model, DataRow parent, Set<JSONObject> shifts) throws MXException, RemoteException, InterruptedException, ExecutionException {
		try {
			if (parent != null) {
				double avail = (double) parent.get("DAY"); //$NON-NLS-1$
				DynamicTooltip tt = new DynamicTooltip();
				String template = "laborcrew_load_and_avail_tooltip_template"; //$NON-NLS-1$
				String tip = bean.loadTooltip(template);
				if (tip == null) {
					Log.warn("Failed to load tooltip {}", template); //$NON-NLS-1$
					return null;
				}
				GenericTextResolver resv = new GenericTextResolver(model, bean.getUserInfo()) {

					List<String> timeProperties = Arrays.asList("shift_start", "shift_end");

					@Override
					protected boolean formatDateAsUTC() {
						return true;
					}

					@Override
					public String resolve(String in) {
						if (in == null) {
							return ""; //$NON-NLS-1$
						}
						int pos = in.indexOf(":"); //$NON-NLS-1$
						if (pos != -1) {
							try {
								String fname = in.substring(0, pos);
								String fvalue = in.substring(pos + 1);

								// try functions first
								final GanttTextResolver.TextFunction func = functions.get(fname);
								if (func != null) {
									return func.apply(fname, fvalue, this);
								}
								Log.warn("Missing Function: {}", fname); //$NON-NLS-1$
								return in;

							} catch (Throwable t) {
								// error keep original
								Log.warn("Failed to evaulate function: {}", in, t); //$NON-NLS-1$
							}
						}
						else {
							final GanttTextResolver.TextFunction func = functions.get(in);
							if (func != null) {
								return func.apply(in, in, this);
							}

							IMXGanttPropertyInfo info = null;
							info = (this.model != null && this.model.getGanttConfigInfo() != null) ? this.model.getGanttConfigInfo().getActivityPropertyInfo(in) : null;
							if (info != null) {
								return FormatUtil.formatObject(getProperty((Map) data, in), info.getDataType(), userInfo, formatDateAsUTC());
							}
							else {
								if (timeProperties.contains(in) && getProperty((Map) data, in) != null) {
									return MXFormat.timeToString((Date) getProperty((Map) data, in));
								}
								String val = FormatUtil.formatObject(getProperty((Map) data, in), userInfo, formatDateAsUTC());
								// is this object from the datarow
								if (val == null || val.isEmpty()) {
									Object v = ((Map) data).get(in);
									if (v != null) {
										val = FormatUtil.formatObject(v, userInfo, formatDateAsUTC());
									}
								}
								return val;
							}
						}

						return in;
					}
				};
				// The name comes from the row's RESOURCENAME value, set directly rather than
				// resolved from a resource.
				resv.put("name", parent.get("RESOURCENAME")); //$NON-NLS-1$
				resv.put("avail", formatHHmm(avail)); //$NON-NLS-1$
				TextReplacement repl = TextReplacement.newPrefixDollarTextReplacement(resv);

				String tooltip = repl.doReplacements(tip);
				// Each shift is rendered with its own template copy and the results are
				// concatenated, then put in place of the empty multipleShifts div.
				String shiftsTooltips = getShiftsForTooltip(bean, model, shifts);
				tooltip = tooltip.replaceAll("<div id=\"multipleShifts\"></div>", shiftsTooltips); //$NON-NLS-1$
				tt.htmlTip = tooltip;
				Log.debug("TEMPLATE {}", tt.htmlTip); //$NON-NLS-1$

				return tt;
			}
			Log.debug("Failed to find resourse {} in model {}", parent, model.getProjectId()); //$NON-NLS-1$
		} catch (IOException e) {
			Log.error("Failed to create Tooltip", e); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Renders the shift template once per shift, in the set's iteration order, and joins the
	 * results without a separator. An empty set gives an empty string, and a missing template
	 * gives null.
	 */
	private static String getShiftsForTooltip(AbstractTreeGridMiniAppBean bean, IWeekGanttModel model, Set<JSONObject> shifts) throws IOException, MXException {
		StringBuilder shiftsTooltips = new StringBuilder();
		String tip = bean.loadTooltip("gww_shift_tooltip_template"); //$NON-NLS-1$
		if (tip == null) {
			Log.warn("Failed to load tooltip {}", "gww_shift_tooltip_template"); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		for (JSONObject shift : shifts) {
			GenericTextResolver resv = new GenericTextResolver(model, bean.getUserInfo()) {

				List<String> timeProperties = Arrays.asList("shift_start", "shift_end");

				@Override
				protected boolean formatDateAsUTC() {
					return true;
				}

				@Override
				public String resolve(String in) {
					if (in == null) {
						return ""; //$NON-NLS-1$
					}
					int pos = in.indexOf(":"); //$NON-NLS-1$
					if (pos != -1) {
						try {
							String fname = in.substring(0, pos);
							String fvalue = in.substring(pos + 1);

							// try functions first
							final GanttTextResolver.TextFunction func = functions.get(fname);
							if (func != null) {
								return func.apply(fname, fvalue, this);
							}
							Log.warn("Missing Function: {}", fname); //$NON-NLS-1$
							return in;

						} catch (Throwable t) {
							// error keep original
							Log.warn("Failed to evaulate function: {}", in, t); //$NON-NLS-1$
						}
					}
					else {
						final GanttTextResolver.TextFunction func = functions.get(in);
						if (func != null) {
							return func.apply(in, in, this);
						}

						IMXGanttPropertyInfo info = null;
						info = (this.model != null && this.model.getGanttConfigInfo() != null) ? this.model.getGanttConfigInfo().getActivityPropertyInfo(in) : null;
						if (info != null) {
							return FormatUtil.formatObject(getProperty((Map) data, in), info.getDataType(), userInfo, formatDateAsUTC());
						}
						else {
							if (timeProperties.contains(in) && getProperty((Map) data, in) != null) {
								return MXFormat.timeToString((Date) getProperty((Map) data, in));
							}
							String val = FormatUtil.formatObject(getProperty((Map) data, in), userInfo, formatDateAsUTC());
							// is this object from the datarow
							if (val == null || val.isEmpty()) {
								Object v = ((Map) data).get(in);
								if (v != null) {
									val = FormatUtil.formatObject(v, userInfo, formatDateAsUTC());
								}
							}
							return val;
						}
					}

					return in;
				}
			};
			// Each shift is passed as the shift data with no modified-availability object, so its
			// fields become the placeholder values for that copy.
			resv.addResolverData(new ShiftTextResolver(shift, null, model, bean.getUserInfo()));
			TextReplacement repl = TextReplacement.newPrefixDollarTextReplacement(resv);
			shiftsTooltips.append(repl.doReplacements(tip));
		}
		return shiftsTooltips.toString();
	}

	/**
	 * Renders the modified-availability template once per array entry, in array order, and
	 * concatenates the results. An empty array gives an empty string, and a missing template gives
	 * null.
	 */
	private static String getModAvailsForTooltip(AbstractTreeGridMiniAppBean bean, IWeekGanttModel model, JSONArray modAvails) throws IOException, MXException {
		StringBuilder modAvailsTooltips = new StringBuilder();
		String tip = bean.loadTooltip("gww_modavail_tooltip_template"); //$NON-NLS-1$
		if (tip == null) {
			Log.warn("Failed to load tooltip {}", "gww_modavail_tooltip_template"); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		for (int i = 0; i < modAvails.size(); i++) {
			JSONObject modAvail = (JSONObject) modAvails.get(i);
			GenericTextResolver resv = new GenericTextResolver(model, bean.getUserInfo()) {

				@Override
				protected boolean formatDateAsUTC() {
					return true;
				}

				@Override
				public String resolve(String in) {
					if (in == null) {
						return ""; //$NON-NLS-1$
					}
					int pos = in.indexOf(":"); //$NON-NLS-1$
					if (pos != -1) {
						try {
							String fname = in.substring(0, pos);
							String fvalue = in.substring(pos + 1);

							// try functions first
							final GanttTextResolver.TextFunction func = functions.get(fname);
							if (func != null) {
								return func.apply(fname, fvalue, this);
							}
							Log.warn("Missing Function: {}", fname); //$NON-NLS-1$
							return in;

						} catch (Throwable t) {
							// error keep original
							Log.warn("Failed to evaulate function: {}", in, t); //$NON-NLS-1$
						}
					}
					else {
						final GanttTextResolver.TextFunction func = functions.get(in);
						if (func != null) {
							return func.apply(in, in, this);
						}

						IMXGanttPropertyInfo info = null;
						info = (this.model != null && this.model.getGanttConfigInfo() != null) ? this.model.getGanttConfigInfo().getActivityPropertyInfo(in) : null;
						if (info != null) {
							return FormatUtil.formatObject(getProperty((Map) data, in), info.getDataType(), userInfo, formatDateAsUTC());
						}
						else {
							String val = FormatUtil.formatObject(getProperty((Map) data, in), userInfo, formatDateAsUTC());
							// is this object from the datarow
							if (val == null || val.isEmpty()) {
								Object v = ((Map) data).get(in);
								if (v != null) {
									val = FormatUtil.formatObject(v, userInfo, formatDateAsUTC());
								}
							}
							return val;
						}
					}

					return in;
				}
			};
			// The entry is passed in the modified-availability position with no shift, the reverse
			// of getShiftsForTooltip.
			resv.addResolverData(new ShiftTextResolver(null, modAvail, model, bean.getUserInfo()));
			TextReplacement repl = TextReplacement.newPrefixDollarTextReplacement(resv);
			modAvailsTooltips.append(repl.doReplacements(tip));
		}
		return modAvailsTooltips.toString();
	}

	/**
	 * Turns an hours value into display text through MXFormat.doubleToDuration; every availability
	 * figure in these tooltips is formatted here.
	 */
	private static String formatHHmm(double value) {
		return MXFormat.doubleToDuration(value);
	}
}
