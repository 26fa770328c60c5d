/*
 * Builds the TreeGrid layout for a resource-hours Gantt view and the HTML tooltips shown on its
 * cells. getLayoutUI fills a UIBuilder in a fixed order and returns the builder itself as the JSON
 * layout: common grid settings, resource columns, hidden internal run columns, row definitions, a
 * filter row, and Gantt settings limited to a single weekly zoom level. getTooltip and
 * getParentTooltip load an HTML template through the bean and fill its placeholders from load,
 * availability, shift and resource data. They then splice in per-shift or
 * per-modified-availability fragments built by the two private helpers. All members are static and
 * share no mutable state.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign;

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
import com.ibm.tivoli.maximo.skd.model.GanttConfig;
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

/**
 * Holds only static members and no instance state; the three public constants name the id, craft
 * and description columns and are also the keys used to look up their titles in the Gantt
 * configuration.
 */
public class GWAResourceHoursViewUIHelper {
	/**
	 * Zoom level name used both as the initial GanttZoom and as the only entry kept in the Zoom
	 * list at the end of getLayoutUI.
	 */
	private static final String DEFAULT_ZOOM_LEVEL = "weeks2";

	public static final String COL_ID = "id";
	public static final String COL_RESOURCE = "CRAFT";
	public static final String COL_DESCRIPTION = "name";

	/**
	 * Blocks on the future until the model is available, then delegates. A failure while computing
	 * the model surfaces here as ExecutionException, and the result must be an IMXGanttModel or
	 * the cast throws.
	 */
	public static JSONObject getLayoutUI(WebClientSession sess, BaseTreeGridMiniAppBean bean, UIOptions uiOptions, SKDUIInfo skdUIInfo, Future modelFuture) throws Exception {
		return getLayoutUI(sess, bean, uiOptions, skdUIInfo, (IMXGanttModel)modelFuture.get());
	}

	/**
	 * Delegates with the model's own project start and end range as the date range.
	 */
	public static JSONObject getLayoutUI(WebClientSession sess, BaseTreeGridMiniAppBean bean, UIOptions uiOptions, SKDUIInfo skdUIInfo, IMXGanttModel model)
			throws Exception {
		return getLayoutUI(sess, bean, uiOptions, skdUIInfo, model, model.getProjectStartEnd());
	}

	/**
	 * Assembles the layout in one pass. Visible columns are added before addInternalColumns, so
	 * they come first. configureGantt runs before the later Gantt puts, so those puts override any
	 * same-named keys it wrote. The Zoom list is filtered only after configureGantt has run. The
	 * model must also implement IWeekGanttModel, because it is cast to that type near the end.
	 */
	public static JSONObject getLayoutUI(WebClientSession sess, AbstractTreeGridMiniAppBean bean, UIOptions uiOptions, SKDUIInfo skdUIInfo, IMXGanttModel model,
			Range<Date> projectDates) throws Exception {
		UIBuilder builder = new UIBuilder();

		GanttUtil.addCommonActions(builder, uiOptions);
		// Put after the common actions, so it replaces any OnClickCell entry already present in
		// the actions map.
		builder.Actions().put("OnClickCell", "Focus AND StartEdit + DeselectGanttRunAll");

		GanttUtil.addCommonCFG(sess, builder.Cfg(), uiOptions, bean);
		GanttUtil.addCommonLangCFG(builder, sess.getUserInfo(), skdUIInfo);
		GanttUtil.setCommonPrintExportMenuOptions(builder, sess.getUserInfo());
		GanttUtil.addTreeDef(builder.Def());

		// Set after the common configuration, so these values override any same-named keys it
		// wrote: editing, copying and deleting are switched off, and the tree's main column is
		// name.
		builder.Cfg().put("AutoUpdate", 0);
		builder.Cfg().put("CenterMessage", 1);
		builder.Cfg().put("Editing", 0);
		builder.Cfg().put("Copying", 0);
		builder.Cfg().put("Deleting", 0);
		builder.Cfg().put("GroupTree", 1);
		builder.Cfg().put("MainCol", "name");
		builder.Cfg().put("Sync", "Sec,Style");
		builder.Cfg().put("SyncId", "");

		GanttUtil.createAndAddToolbar(builder, uiOptions);
		GanttUtil.setLeftPanelOptions(builder.Panel(), uiOptions);

		// Extra locked columns from the options are added first as left columns, copying each
		// column model; a header label is written only when the column has one.
		if (uiOptions.additionalLockedColumns.size() > 0) {
			for (TreeGridColumn c : uiOptions.additionalLockedColumns) {
				JSONObject Col = builder.addLeftCol();
				Col.putAll(c.getColumnModel());

				if (c.getLabel() != null)
					builder.Header().put(c.getId(), c.getLabel());
			}
		}

		// set fixed columns
		JSONObject col = null;
		// The configuration object must be a GanttConfig for this cast; it supplies the title of
		// every column added below.
		GanttConfig ganttConfig = (GanttConfig) model.getGanttConfigInfo();

		// id
		IMXGanttPropertyInfo propertyInfo = ganttConfig.getResourcePropertyInfo(COL_ID);
		// Unlike the optional columns that follow, id has no null check, so the configuration must
		// define an id resource property or getTitle throws. The column is kept but hidden and
		// excluded from export, print, sort and filter; the run summary column list below names
		// id.
		col = GanttUtil.ColMoveInSectionOnly(hide(builder.addCol(COL_ID, propertyInfo.getTitle())));
		col.put("Visible", false);
		col.put("Hidden", true);
		col.put("CanExport", false);
		col.put("CanHide", false);
		col.put("CanPrint", false);
		col.put("CanSort", false);
		col.put("CanFilter", false);

		// Resources
		propertyInfo = ganttConfig.getResourcePropertyInfo(COL_RESOURCE);
		// Each optional column is added only when its property is defined, so a missing property
		// leaves that column out instead of failing.
		if (propertyInfo != null) {
			col = GanttUtil.ColMoveInSectionOnly(builder.addCol(COL_RESOURCE, propertyInfo.getTitle()));
			col.put("CaseSensitive", false);
		}

		// Description
		propertyInfo = ganttConfig.getResourcePropertyInfo(COL_DESCRIPTION);
		if (propertyInfo != null) {
			JSONObject descColumn = builder.addCol(COL_DESCRIPTION, propertyInfo.getTitle());
			descColumn.put("RelWidthType", 5);
			descColumn.put("CaseSensitive", false);
			col = GanttUtil.ColMoveInSectionOnly(descColumn);
			col.put("CanHide", 0);
		}

		propertyInfo = ganttConfig.getResourcePropertyInfo("ALLOCATION");
		if (propertyInfo != null) {
			JSONObject allocationColumn = builder.addCol("ALLOCATION", propertyInfo.getTitle());
			allocationColumn.put("RelWidthType", 5);

			allocationColumn = GanttUtil.ColMoveInSectionOnly(allocationColumn);
			allocationColumn.put("CaseSensitive", false);
		}

		// SKILLLEVEL and CREWWORKGROUP are looked up among activity properties, while the other
		// columns come from resource properties.
		propertyInfo = ganttConfig.getActivityPropertyInfo("SKILLLEVEL");
		if (propertyInfo != null) {
			JSONObject skillColumn = builder.addCol("SKILLLEVEL", propertyInfo.getTitle());
			skillColumn.put("RelWidthType", 5);

			skillColumn = GanttUtil.ColMoveInSectionOnly(skillColumn);
			skillColumn.put("CaseSensitive", false);
		}

		propertyInfo = ganttConfig.getResourcePropertyInfo("SHIFTNUM");
		if (propertyInfo != null) {
			JSONObject shiftColumn = builder.addCol("SHIFTNUM", propertyInfo.getTitle());
			shiftColumn.put("RelWidthType", 5);

			shiftColumn = GanttUtil.ColMoveInSectionOnly(shiftColumn);
			shiftColumn.put("CaseSensitive", false);
		}

		propertyInfo = ganttConfig.getActivityPropertyInfo("CREWWORKGROUP");
		if (propertyInfo != null) {
			JSONObject crewWorkGroupColumn = builder.addCol("CREWWORKGROUP", propertyInfo.getTitle());
			crewWorkGroupColumn.put("RelWidthType", 5);

			crewWorkGroupColumn = GanttUtil.ColMoveInSectionOnly(crewWorkGroupColumn);
			crewWorkGroupColumn.put("CaseSensitive", false);
		}

		// Internal columns come after all visible ones, and auto-expand is then applied over the
		// complete column set and header.
		addInternalColumns(builder);
		UIHelper.setAutoExpand(builder.Cols(), builder.Header());

		// Paging settings for the Gantt column; GanttMenu is put empty here and removed entirely
		// near the end of the method.
		JSONObject Gantt = builder.addGantt();
		Gantt.put("GanttPaging", true);
		Gantt.put("GanttPagingFixed", 6);
		Gantt.put("GanttHeaderPaging1", 1);
		Gantt.put("GanttHeaderPaging2", 1);
		Gantt.put("GanttHeaderPaging3", 1);
		Gantt.put("GanttHeaderPaging4", 1);
		Gantt.put("GanttSizeFit", "0");
		Gantt.put("GanttMenu", "");

		// Applies common Gantt settings, start and end, zoom levels and locale formats; the Gantt
		// keys put afterwards in this method override any of the same name.
		configureGantt(bean, model, projectDates, Gantt, builder, uiOptions, skdUIInfo);
		UIHelper.setAutoExpand(builder.RightCols(), builder.Header(), "_gresizer");

		// Takes the last right-side column after auto-expand, so RightCols must be non-empty here,
		// or the index size minus one is out of range.
		JSONObject gresizer = (JSONObject) builder.RightCols().get(builder.RightCols().size() - 1);
		gresizer.put("RelWidthType", 9);
		// End Columns ///////////////////////////////////////////////////////

		// Define Run rows
		JSONObject RunDef = builder.addDef();
		// Run row definition. CalcOrder computes RUN first, then START, END and DUR from their
		// formulas, so the dates and the duration follow the run value. Each of these four names
		// is an internal column added by addInternalColumns.
		RunDef.put("CDef", "Run");
		RunDef.put("CalcOrder", "RUN,START,END,DUR");
		RunDef.put("Calculated", 1);
		RunDef.put("DURCanEdit", "0");
		RunDef.put("DURFormula", "ganttrunduration()");
		RunDef.put("DURNoUpload", "1");
		RunDef.put("DURUndo", 0);
		RunDef.put("ENDCanEdit", 1);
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
		// Definition used for pure Run rows
		RunDef.put("GGanttSummaryCDef", "RunData");
		// Each non-blank name in this list is an internal column or the id column. The empty
		// entries between commas are part of the list as written, and each one shifts every later
		// name by one position.
		RunDef.put("GGanttSummaryCols", "START,END,,TYPE,TEXT,CLASS,TIP,id,,STATE,TOP,HEIGHT");
		RunDef.put("Name", "Run");
		RunDef.put("RUNFormula", "ganttrunsum()");
		RunDef.put("RUNUndo", 0);
		RunDef.put("STARTCanEdit", 0);
		RunDef.put("STARTFormula", "ganttrunstart()");

		// Define RunData Defs for PureRuns
		JSONObject RunDataDef = builder.addDef();
		// Hidden, unfilterable definition named RunData, matching the GGanttSummaryCDef value set
		// on the Run definition.
		RunDataDef.put("CanFilter", 0);
		RunDataDef.put("Hidden", 1);
		RunDataDef.put("Name", "RunData");
		RunDataDef.put("Visible", 0);

		// Base cell definition named Data; BlockedData and FullyBookedData below refer to it by
		// name through their Def key and set their own CLASS.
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

		// Definition for CRAFT rows that sets an icon and icon width for the name column.
		JSONObject CraftDef = builder.addDef();
		CraftDef.put("Name", "CRAFT");
		CraftDef.put("nameIcon", "miniapps/scheduler/tr_craft.gif");
		CraftDef.put("nameIconWidth", 30);

		// Filter row in the head section, shown according to the options. Each filterable column
		// gets four keys built by prefixing the column name: menu items, Range, a Defaults button
		// and the default list.
		JSONObject Filter1 = new JSONObject();
		builder.Head().add(Filter1);
		Filter1.put("Kind", "Filter");
		Filter1.put("Visible", uiOptions.filterVisible);

		// Menu type 1 is used for CRAFT, SKILL, SHIFTNUM and CREWWORKGROUP, and type 0 for name
		// and ALLOCATION, as passed to getTGFilterMenuForTypeAsString.
		Filter1.put("CRAFTMenuItems", UIHelper.getTGFilterMenuForTypeAsString(1));
		Filter1.put("CRAFTRange", 1);
		Filter1.put("CRAFTButton", "Defaults");
		Filter1.put("CRAFTDefaults", "|*FilterOff|*RowsAll");

		Filter1.put("nameMenuItems", UIHelper.getTGFilterMenuForTypeAsString(0));
		Filter1.put("nameRange", 1);
		Filter1.put("nameButton", "Defaults");
		Filter1.put("nameDefaults", "|*FilterOff|*RowsAll");

		Filter1.put("ALLOCATIONMenuItems", UIHelper.getTGFilterMenuForTypeAsString(0));
		Filter1.put("ALLOCATIONRange", 1);
		Filter1.put("ALLOCATIONButton", "Defaults");
		Filter1.put("ALLOCATIONDefaults", "|*FilterOff|*RowsAll");

		Filter1.put("SKILLMenuItems", UIHelper.getTGFilterMenuForTypeAsString(1));
		Filter1.put("SKILLRange", 1);
		Filter1.put("SKILLButton", "Defaults");
		Filter1.put("SKILLDefaults", "|*FilterOff|*RowsAll");

		Filter1.put("SHIFTNUMMenuItems", UIHelper.getTGFilterMenuForTypeAsString(1));
		Filter1.put("SHIFTNUMRange", 1);
		Filter1.put("SHIFTNUMButton", "Defaults");
		Filter1.put("SHIFTNUMDefaults", "|*FilterOff|*RowsAll");

		Filter1.put("CREWWORKGROUPMenuItems", UIHelper.getTGFilterMenuForTypeAsString(1));
		Filter1.put("CREWWORKGROUPRange", 1);
		Filter1.put("CREWWORKGROUPButton", "Defaults");
		Filter1.put("CREWWORKGROUPDefaults", "|*FilterOff|*RowsAll");

		// The Lap settings fall into two groups: the first five and ResizingMainLap are 0, all
		// others are 1.
		builder.Cfg().put("VisibleLap", 0);
		builder.Cfg().put("ExpandedLap", 0);
		builder.Cfg().put("ColsLap", 0);
		builder.Cfg().put("ColsPosLap", 0);
		builder.Cfg().put("WidthLap", 0);

		builder.Cfg().put("GanttLap", 1);
		builder.Cfg().put("AutoSortLap", 1);
		builder.Cfg().put("GroupLap", 1);
		builder.Cfg().put("GroupedLap", 1);
		builder.Cfg().put("HoverLap", 1);
		builder.Cfg().put("ScrollLeftLap", 1);
		builder.Cfg().put("SectionWidthLap", 1);
		builder.Cfg().put("PrintLap", 1);

		builder.Cfg().put("ResizingMainLap", 0);

		builder.Cfg().put("ScrollTopLap", 1);
		builder.Cfg().put("SearchLap", 1);
		builder.Cfg().put("SearchedLap", 1);
		builder.Cfg().put("ShowDragLap", 1);
		builder.Cfg().put("SortLap", 1);
		builder.Cfg().put("SortIconsLap", 1);
		builder.Cfg().put("SortedLap", 1);
		builder.Cfg().put("StyleLap", 1);
		builder.Cfg().put("CheckIntervalLap", 1);
		builder.Cfg().put("ClearSelected", 6);

		builder.Cfg().put("FilteredLap", 1);
		builder.Cfg().put("FilterLap", 1);
		builder.Cfg().put("SynchroCount", 0);
		builder.Cfg().put("FilterHideParents", 0);

		 // GanttZoom starts at the default zoom level, which is also the only entry kept in the
		 // Zoom list below.
		 Gantt.put("GanttUnits", "w0");

		 Gantt.put("GanttSize", "w0");
		 
		 Gantt.put("GanttZoom", DEFAULT_ZOOM_LEVEL);

		 Gantt.put("GanttTask", "Box");
		 
		 Gantt.put("GanttStart", "START");
		 Gantt.put("GanttEnd", "END");
		 Gantt.put("GanttRun", "RUN");

		// The cast requires the model to implement IWeekGanttModel; the Gantt opens at the first
		// day of the selected week, converted with toTreeGridUTCDate.
		IWeekGanttModel schedule = (IWeekGanttModel) model;
		Gantt.put("GanttZoomDate", GanttUtil.toTreeGridUTCDate(schedule.getSelectedFirstDayWeek()));

		Gantt.remove("GanttMenu");
		
		// Keeps only zoom entries named after the default level, so if none matches, the Zoom list
		// becomes empty. Every entry must have a Name, because equals is called on it.
		JSONArray selectedZoomLevels = new JSONArray();
		for (int i = 0; i < builder.Zoom().size(); i++) {
			JSONObject zoom = (JSONObject) builder.Zoom().get(i);
			if(zoom.get("Name").equals(DEFAULT_ZOOM_LEVEL)) {
				selectedZoomLevels.add(zoom);
			}
		}

		// Replaces the builder's Zoom value with the filtered list, leaving a single selectable
		// zoom level when one matched.
		builder.setValue("Zoom", selectedZoomLevels);
		Gantt.put("GanttSmoothZoom", 0);
		// The UIBuilder itself is returned as the JSON layout.
		return builder;
	}

	/**
	 * Adds the hidden data columns behind Gantt runs and their summary rows. Each one is invisible
	 * and cannot be exported, printed, sorted, filtered or unhidden. The Run definition and the
	 * GGanttSummaryCols list in getLayoutUI refer to these names, so renaming one here needs the
	 * same change there.
	 */
	private static void addInternalColumns(UIBuilder builder) {


		// TEXT spans cells and is centred both horizontally and vertically.
		JSONObject textColumn = builder.addCol("TEXT");
		textColumn.put("Spanned", 1);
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

		// DUR is the only internal column marked CanEmpty, so it may hold no value.
		JSONObject durColumn = builder.addCol("DUR");
		durColumn.put("Type", "Float");
		durColumn.put("Visible", false);
		durColumn.put("Hidden", true);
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

		// RUN is stored as text; the Run definition computes it with its RUNFormula.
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
	 * Sets only Visible to false and returns the same object so the call can be nested; callers
	 * set Hidden and the Can flags themselves.
	 */
	public static JSONObject hide(JSONObject col) {
		col.put("Visible", false);
		return col;
	}

	/**
	 * Delegates with the model's own project start and end range.
	 */
	public static void configureGantt(BaseTreeGridMiniAppBean bean, IMXGanttModel model, JSONObject Gantt, UIBuilder builder, UIOptions options, ISKDUIInfo uiInfo)
			throws MXException, IOException {
		configureGantt(bean, model, model.getProjectStartEnd(), Gantt, builder, options, uiInfo);
	}

	/**
	 * Applies, in order, the common Gantt settings, start and end from the model in the bean's
	 * time zone, the zoom levels, and locale-specific formats.
	 */
	public static void configureGantt(AbstractTreeGridMiniAppBean bean, IMXGanttModel model, Range<Date> projectDates, JSONObject Gantt, UIBuilder builder,
			UIOptions options, ISKDUIInfo uiInfo) throws MXException, IOException {
		GanttUtil.addCommonGantt(Gantt, options);
		GanttUtil.addCommonGanttStartEnd(Gantt, model, bean.getTimeZone(), true);
		GanttUtil.addGanttZooms(builder, uiInfo, options, bean, Gantt);
		GanttUtil.updateFormatForLocale(builder.Format(), bean.getUserInfo(), uiInfo);
	}

	/**
	 * Builds the tooltip for one resource on one day. Values come from resource properties keyed
	 * by a week prefix, a name and the day index. Returns null when the template cannot be loaded
	 * or an IOException occurs. MXException and the other declared exceptions propagate.
	 */
	public static DynamicTooltip getTooltip(AbstractTreeGridMiniAppBean bean, IWeekGanttModel model, String id, Date date)
			throws MXException, RemoteException, InterruptedException, ExecutionException {
		try {
			IMXResource res = model.getResourceForId(id);

			// A resource id not found in the model skips all work, is only logged at debug level,
			// and ends in a null result.
			if (res != null) {
				final int weekIndex = model.getWeekUtility().getWeekIndex(date);
				final int selectedDay = model.getWeekUtility().getDayIndex(date);
				// Example: week index 2 and day index 3 give the prefix WEEK2_. Availability is
				// then read from WEEK2_DAY3, load from WEEK2_loadLaborHrs3, and shift info from
				// WEEK2_SHIFTINFO3.
				final String preffix = "WEEK" + weekIndex + "_";
				final double avail = res.getDouble(preffix + "DAY" + selectedDay);
				final double load = res.getDouble(preffix + "loadLaborHrs" + selectedDay);
				// Shift info must be a JSONObject and modified availabilities a JSONArray;
				// modAvails may be null, which skips the modified-availability section below.
				final JSONObject shiftInfo = (JSONObject) res.getProperty(preffix + "SHIFTINFO" + selectedDay);
				final JSONArray modAvails = (JSONArray) res.getProperty(preffix + "MODAVAILINFO" + selectedDay);

				// Extra capacity is the load above availability and is never negative: load 10
				// against availability 8 gives 2, while load 6 against 8 gives 0.
				final double addcapacity = (load <= avail) ? 0 : (load - avail);

				DynamicTooltip tt = new DynamicTooltip();

				String template = "laborcrew_load_and_avail_tooltip_template";
				String tip = bean.loadTooltip(template);
				// A missing template aborts with null instead of producing partial text.
				if (tip == null) {
					Log.warn("Failed to load tooltip {}", template);
					return null;
				}

				// Per-call resolver that formats dates as UTC and overrides resolve to turn each
				// placeholder name into text by the steps below.
				GenericTextResolver resv = new GenericTextResolver(model, bean.getUserInfo()) {
					// Names in this list are rendered as time of day only, not as full dates.
					List<String> timeProperties = Arrays.asList("shift_start", "shift_end", "modavail_start", "modavail_end");

					@Override
					protected boolean formatDateAsUTC() {
						return true;
					}

					@Override
					public String resolve(String in) {
						if (in == null)
							return "";

						// A name with a colon is split at the first colon into a function name and
						// its argument. For example, fn:x gives function fn with argument x, and
						// a:b:c gives a with argument b:c.
						int pos = in.indexOf(":");
						if (pos != -1) {
							// they may be a function
							try {
								String fname = in.substring(0, pos);
								String fvalue = in.substring(pos + 1);

								// An unknown function name, or any Throwable raised while applying
								// one, is logged and the placeholder text is returned unchanged,
								// so the tooltip still renders.
								GanttTextResolver.TextFunction func = functions.get(fname);
								if (func != null)
									return func.apply(fname, fvalue, this);
								else {
									Log.warn("Missing Function: {}", fname);
									return in;
								}
							} catch (Throwable t) {
								Log.warn("Failed to evaulate function: {}", in, t);
								return in;
							}
						} else {
							// Without a colon, a registered function of the same name wins, and
							// the name itself is passed as its argument.
							GanttTextResolver.TextFunction func = functions.get(in);
							if (func != null)
								return func.apply(in, in, this);
							else {
								// Next, an activity property of that name is formatted by its
								// declared data type; the model and its configuration are
								// null-checked first.
								IMXGanttPropertyInfo info = null;
								info = (this.model != null && this.model.getGanttConfigInfo() != null) ? this.model.getGanttConfigInfo().getActivityPropertyInfo(in) : null;
								if (info != null)
									return FormatUtil.formatObject(getProperty((Map<String, Object>) data, in), info.getDataType(), userInfo, formatDateAsUTC());
								else {
									// time properties are shown as time of day
									if (timeProperties.contains(in) && getProperty((Map<String, Object>) data, in) != null) {
										// Reached only for a time-of-day name whose value exists;
										// that value must be a Date.
										return MXFormat.timeToString((Date) getProperty((Map<String, Object>) data, in));
									}
									// Otherwise the value is formatted generically. When that
									// gives null or empty, the raw entry in the data map is read
									// directly and formatted instead.
									String val = FormatUtil.formatObject(getProperty((Map<String, Object>) data, in), userInfo, formatDateAsUTC());
									if ((val == null || val.isEmpty())) // do more checks, as these dates are not handled well
									{
										Object v = ((Map<String, Object>) data).get(in);
										if (v != null)
											val = FormatUtil.formatObject(v, userInfo, formatDateAsUTC());
									}
									return val;
								}
							}

						}
					}
				};

				// Load and availability are always published as durations, while addcapacity is
				// put only when positive.
				resv.put("load", formatHHmm(load));
				resv.put("avail", formatHHmm(avail));

				if (addcapacity > 0)
					resv.put("addcapacity", formatHHmm(addcapacity));

				// Shift data and resource data are added as further resolver sources, after the
				// values put directly.
				resv.addResolverData(new ShiftTextResolver(shiftInfo, null, model, bean.getUserInfo()));
				resv.addResolverData(new ResourceTextResolver(res, model, bean.getUserInfo()));

				// hasErrors is true for any non-zero error value for the day. The next two flags
				// test single bits of the same value: 16 for hasErrScheduleWindow and 4 for
				// hasErrCraftSkill. Example: an error value of 20 sets both flags, while 1 sets
				// only hasErrors.
				resv.put("hasErrors", res.getLong(preffix + "ERRVAL" + selectedDay) != 0);
				resv.put("hasErrScheduleWindow", MXPropertyUtil.isBitSet(res, preffix + "ERRVAL" + selectedDay, 16L));
				resv.put("hasErrCraftSkill", MXPropertyUtil.isBitSet(res, preffix + "ERRVAL" + selectedDay, 4L));

				// All placeholders in the template are resolved before the modified-availability
				// fragments are spliced in.
				TextReplacement repl = TextReplacement.newPrefixDollarTextReplacement(resv);

				String tooltip = repl.doReplacements(tip);

				// When modified availabilities exist, the empty multipleModAvails div in the
				// resolved text is replaced by one fragment per entry; replaceAll treats its first
				// argument as a regular expression.
				if(modAvails != null) {
					String modAvailTooltips = getModAvailsForTooltip(bean, model, modAvails);
					tooltip = tooltip.replaceAll("<div id=\"multipleModAvails\"></div>", modAvailTooltips);
				}

				tt.htmlTip = tooltip;
				
				Log.debug("TEMPLATE {}", tt.htmlTip);

				return tt;
			} else
				Log.debug("Failed to find resourse {} in model {}", id, model.getProjectId());
		} catch (IOException e) {
			Log.error("Failed to create Tooltip", e);
		}

		return null;
	}

	/**
	 * Builds the tooltip for a parent row that groups several shifts, reading totals from the row
	 * itself rather than from resource properties. A null parent, a missing template or an
	 * IOException gives null.
	 */
	public static DynamicTooltip getParentTooltip(AbstractTreeGridMiniAppBean bean, IWeekGanttModel model, DataRow parent, Set<JSONObject> shifts)
			throws MXException, RemoteException, InterruptedException, ExecutionException {
		try {

			if (parent != null) {
				// DAY and loadLaborHrs must hold Double values, since they are cast and unboxed.
				final double avail = (double) parent.get("DAY");
				final double load = (double) parent.get("loadLaborHrs");
				// Same non-negative extra-capacity rule as in getTooltip.
				final double addcapacity = (load <= avail) ? 0 : (load - avail);

				DynamicTooltip tt = new DynamicTooltip();

				String template = "laborcrew_load_and_avail_tooltip_template";
				String tip = bean.loadTooltip(template);
				if (tip == null) {
					Log.warn("Failed to load tooltip {}", template);
					return null;
				}

				// Same resolution steps as in getTooltip, except that only shift start and end are
				// time-of-day names.
				GenericTextResolver resv = new GenericTextResolver(model, bean.getUserInfo()) {
					List<String> timeProperties = Arrays.asList("shift_start", "shift_end");

					@Override
					protected boolean formatDateAsUTC() {
						return true;
					}

					@Override
					public String resolve(String in) {
						if (in == null)
							return "";

						int pos = in.indexOf(":");
						if (pos != -1) {
							// they may be a function
							try {
								String fname = in.substring(0, pos);
								String fvalue = in.substring(pos + 1);

								GanttTextResolver.TextFunction func = functions.get(fname);
								if (func != null)
									return func.apply(fname, fvalue, this);
								else {
									Log.warn("Missing Function: {}", fname);
									return in;
								}
							} catch (Throwable t) {
								Log.warn("Failed to evaulate function: {}", in, t);
								return in;
							}
						} else {
							GanttTextResolver.TextFunction func = functions.get(in);
							if (func != null)
								return func.apply(in, in, this);
							else {
								IMXGanttPropertyInfo info = null;
								info = (this.model != null && this.model.getGanttConfigInfo() != null) ? this.model.getGanttConfigInfo().getActivityPropertyInfo(in) : null;
								if (info != null)
									return FormatUtil.formatObject(getProperty((Map<String, Object>) data, in), info.getDataType(), userInfo, formatDateAsUTC());
								else {
									// time properties are shown as time of day
									if (timeProperties.contains(in) && getProperty((Map<String, Object>) data, in) != null) {
										return MXFormat.timeToString((Date) getProperty((Map<String, Object>) data, in));
									}
									String val = FormatUtil.formatObject(getProperty((Map<String, Object>) data, in), userInfo, formatDateAsUTC());
									if ((val == null || val.isEmpty())) // do more checks, as these dates are not handled well
									{
										Object v = ((Map<String, Object>) data).get(in);
										if (v != null)
											val = FormatUtil.formatObject(v, userInfo, formatDateAsUTC());
									}
									return val;
								}
							}

						}
					}
				};

				// The name comes from RESOURCENAME. No shift or resource resolver and no error
				// flags are added here, so the template sees only these direct values.
				resv.put("name", parent.get("RESOURCENAME"));
				resv.put("load", formatHHmm(load));
				resv.put("avail", formatHHmm(avail));

				if (addcapacity > 0)
					resv.put("addcapacity", formatHHmm(addcapacity));

				TextReplacement repl = TextReplacement.newPrefixDollarTextReplacement(resv);

				String tooltip = repl.doReplacements(tip);

				// Every shift in the set is rendered separately, in the set's iteration order, and
				// the results replace the empty multipleShifts div.
				String shiftsTooltips = getShiftsForTooltip(bean, model, shifts);
				tooltip = tooltip.replaceAll("<div id=\"multipleShifts\"></div>", shiftsTooltips);

				tt.htmlTip = tooltip;

				Log.debug("TEMPLATE {}", tt.htmlTip);

				return tt;
			} else
				Log.debug("Failed to find resourse {} in model {}", parent, model.getProjectId());
		} catch (IOException e) {
			Log.error("Failed to create Tooltip", e);
		}

		return null;
	}

	/**
	 * Renders one fragment per shift and concatenates them; an empty set gives an empty string,
	 * and a template that cannot be loaded gives null.
	 */
	private static String getShiftsForTooltip(AbstractTreeGridMiniAppBean bean, IWeekGanttModel model, Set<JSONObject> shifts) throws IOException, MXException {
		StringBuilder shiftsTooltips = new StringBuilder();

		String tip = bean.loadTooltip("gww_shift_tooltip_template");
		if (tip == null) {
			Log.warn("Failed to load tooltip {}", tip);
			return null;
		}
		// A fresh resolver per shift means each fragment resolves only against its own shift data.
		for(JSONObject shift : shifts) {
			GenericTextResolver resv = new GenericTextResolver(model, bean.getUserInfo()) {
				List<String> timeProperties = Arrays.asList("shift_start", "shift_end");

				@Override
				protected boolean formatDateAsUTC() {
					return true;
				}

				@Override
				public String resolve(String in) {
					if (in == null)
						return "";

					int pos = in.indexOf(":");
					if (pos != -1) {
						// they may be a function
						try {
							String fname = in.substring(0, pos);
							String fvalue = in.substring(pos + 1);

							GanttTextResolver.TextFunction func = functions.get(fname);
							if (func != null)
								return func.apply(fname, fvalue, this);
							else {
								Log.warn("Missing Function: {}", fname);
								return in;
							}
						} catch (Throwable t) {
							Log.warn("Failed to evaulate function: {}", in, t);
							return in;
						}
					} else {
						GanttTextResolver.TextFunction func = functions.get(in);
						if (func != null)
							return func.apply(in, in, this);
						else {
							IMXGanttPropertyInfo info = null;
							info = (this.model != null && this.model.getGanttConfigInfo() != null) ? this.model.getGanttConfigInfo().getActivityPropertyInfo(in) : null;
							if (info != null)
								return FormatUtil.formatObject(getProperty((Map<String, Object>) data, in), info.getDataType(), userInfo, formatDateAsUTC());
							else {
								// time properties are shown as time of day
								if (timeProperties.contains(in) && getProperty((Map<String, Object>) data, in) != null) {
									return MXFormat.timeToString((Date) getProperty((Map<String, Object>) data, in));
								}
								String val = FormatUtil.formatObject(getProperty((Map<String, Object>) data, in), userInfo, formatDateAsUTC());
								if ((val == null || val.isEmpty())) // do more checks, as these dates are not handled well
								{
									Object v = ((Map<String, Object>) data).get(in);
									if (v != null)
										val = FormatUtil.formatObject(v, userInfo, formatDateAsUTC());
								}
								return val;
							}
						}

					}
				}
			};

			// The shift goes in the first argument with null as the second; getModAvailsForTooltip
			// passes them the other way round.
			resv.addResolverData(new ShiftTextResolver(shift, null, model, bean.getUserInfo()));

			TextReplacement repl = TextReplacement.newPrefixDollarTextReplacement(resv);
			shiftsTooltips.append(repl.doReplacements(tip));
		}

		return shiftsTooltips.toString();
	}

	/**
	 * Like getShiftsForTooltip, but over a JSON array of modified availabilities, rendered in
	 * array order with their own template. Its resolver has no time-of-day list, so every value
	 * goes through generic formatting.
	 */
	private static String getModAvailsForTooltip(AbstractTreeGridMiniAppBean bean, IWeekGanttModel model, JSONArray modAvails) throws IOException, MXException {
		StringBuilder modAvailsTooltips = new StringBuilder();

		String tip = bean.loadTooltip("gww_modavail_tooltip_template");
		if (tip == null) {
			Log.warn("Failed to load tooltip {}", tip);
			return null;
		}
		// Each array element must be a JSONObject, as it is cast without a check.
		for (int i = 0; i < modAvails.size(); i++) {
			JSONObject modAvail = (JSONObject) modAvails.get(i);

			GenericTextResolver resv = new GenericTextResolver(model, bean.getUserInfo()) {

				@Override
				protected boolean formatDateAsUTC() {
					return true;
				}

				@Override
				public String resolve(String in) {
					if (in == null)
						return "";

					int pos = in.indexOf(":");
					if (pos != -1) {
						// they may be a function
						try {
							String fname = in.substring(0, pos);
							String fvalue = in.substring(pos + 1);

							GanttTextResolver.TextFunction func = functions.get(fname);
							if (func != null)
								return func.apply(fname, fvalue, this);
							else {
								Log.warn("Missing Function: {}", fname);
								return in;
							}
						} catch (Throwable t) {
							Log.warn("Failed to evaulate function: {}", in, t);
							return in;
						}
					} else {
						GanttTextResolver.TextFunction func = functions.get(in);
						if (func != null)
							return func.apply(in, in, this);
						else {
							IMXGanttPropertyInfo info = null;
							info = (this.model != null && this.model.getGanttConfigInfo() != null) ? this.model.getGanttConfigInfo().getActivityPropertyInfo(in) : null;
							if (info != null)
								return FormatUtil.formatObject(getProperty((Map<String, Object>) data, in), info.getDataType(), userInfo, formatDateAsUTC());
							else {
								String val = FormatUtil.formatObject(getProperty((Map<String, Object>) data, in), userInfo, formatDateAsUTC());
								if ((val == null || val.isEmpty())) // do more checks, as these dates are not handled well
								{
									Object v = ((Map<String, Object>) data).get(in);
									if (v != null)
										val = FormatUtil.formatObject(v, userInfo, formatDateAsUTC());
								}
								return val;
							}
						}

					}
				}
			};

			// Here the modified availability goes in the second argument, with no shift data.
			resv.addResolverData(new ShiftTextResolver(null, modAvail, model, bean.getUserInfo()));

			TextReplacement repl = TextReplacement.newPrefixDollarTextReplacement(resv);
			modAvailsTooltips.append(repl.doReplacements(tip));
		}

		return modAvailsTooltips.toString();
	}

	/**
	 * Turns an hour count into the duration text produced by MXFormat.doubleToDuration; used for
	 * load, availability and extra capacity.
	 */
	private static String formatHHmm(double load) {
		return MXFormat.doubleToDuration(load);
	}
}
