/*
 * Builds the TreeGrid layout JSON of the large schedule's view from a Schedule. On each call it
 * reads the options and bean from the suppliers, adds the shared actions, config, language and
 * print/export settings through GanttUtil, then the paging settings, row kinds, toolbar and one
 * grid column per table-config column. It then adds the Gantt block, the head rows and the pager.
 * The bean supplier must yield an AbstractTreeGridMiniAppBean, or the cast in buildUI fails.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.max;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.scheduler.AbstractTreeGridMiniAppBean;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIHelper;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.treegrid.UIBuilder;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.Column;
import com.ibm.tivoli.maximo.skd.model.SKDUIInfo;
import com.ibm.tivoli.maximo.util.Supplier;

import java.io.IOException;

import psdi.util.MXException;
import psdi.util.MaxType;
import psdi.webclient.system.beans.DataBean;

/**
 * The TreeGrid layout of the large schedule's view: the settings the view's options give, its
 * toolbar, the schedule's columns, the row kinds the pages send (work orders, tasks and their
 * summaries), paging from the server, and the Gantt over the project's dates and calendar.
 */
public class UISerializer {

	/**
	 * Both suppliers are read at each buildUI call, so a layout reflects the options and bean
	 * current at that moment.
	 */
	private final Supplier<UIOptions> optionsSupplier;
	private final Supplier<DataBean> beanSupplier;

	public UISerializer(Supplier<UIOptions> optionsSupplier, Supplier<DataBean> beanSupplier) {
		this.optionsSupplier = optionsSupplier;
		this.beanSupplier = beanSupplier;
	}

	public JSONObject buildUI(Schedule schedule, MaxSerializationHelper helper) throws MXException, IOException {
		UIOptions options = optionsSupplier.get();
		// The bean supplies the UI info, the common config and the scheduler properties used
		// further down.
		AbstractTreeGridMiniAppBean bean = (AbstractTreeGridMiniAppBean) beanSupplier.get();
		SKDUIInfo uiInfo = bean.loadSKDUIInfo();
		UIBuilder builder = new UIBuilder();

		GanttUtil.addCommonActions(builder, options);
		GanttUtil.addCommonCFG(null, builder.Cfg(), options, bean);
		GanttUtil.addCommonLangCFG(builder, helper.getUserInfo(), uiInfo);
		GanttUtil.setCommonPrintExportMenuOptions(builder, helper.getUserInfo());
		builder.Cfg().put("MainCol", "name");
		// the rows come a page at a time, and a row's children when it is expanded
		builder.Cfg().put("Paging", 3);
		builder.Cfg().put("ChildPaging", 3);
		// The page length follows the paging manager's page size, and is 0 when the schedule has
		// no paging manager.
		builder.Cfg().put("PageLength", schedule.getPagingManager() == null ? 0 : schedule.getPagingManager().getDataSpec().getPageSize());

		GanttUtil.addTreeDef(builder.Def());
		// Declares each row kind by name only, after the tree definitions that addTreeDef adds.
		for (String def : new String[] { "WO", "WO_SUM", "TASK", "TASK_SUM", "SUM" }) {
			builder.addDef().put("Name", def);
		}
		GanttUtil.createAndAddToolbar(builder, options);
		GanttUtil.setLeftPanelOptions(builder.Panel(), options);

		// One grid column per table-config column, in the config's order, with its header caption
		// alongside.
		for (Column c : schedule.getTableConfig().getColumns()) {
			JSONObject col = GanttUtil.ColMoveInSectionOnly(builder.addCol(c.getId()));
			col.put("Type", typeOf(c.getDataType()));
			// An internal column is never visible, hideable, printable or exportable, whatever its
			// own flags say. Sorting, filtering and editing do not depend on this flag.
			boolean internal = c.getType() == Column.Type.Internal;
			col.put("Width", c.getWidth());
			col.put("Visible", c.isVisible() && !c.isHidden() && !internal ? 1 : 0);
			col.put("CanHide", c.canHide() && !internal ? 1 : 0);
			col.put("CanSort", c.canSort() ? 1 : 0);
			col.put("CanFilter", c.canFilter() ? 1 : 0);
			col.put("CanPrint", c.canPrint() && !internal ? 1 : 0);
			col.put("CanExport", c.canExport() && !internal ? 1 : 0);
			// Editable when either the column or the view's options allow it. For example, a
			// column that is not editable by itself becomes editable when options.canEdit answers
			// true for its id.
			col.put("CanEdit", c.canEdit() || options.canEdit(c.getId()) ? 1 : 0);
			// Without a label, the caption falls back to the column id.
			builder.Header().put(c.getId(), c.getLabel() == null ? c.getId() : c.getLabel());
		}
		// Runs after every column and caption is in place, so it sees the full set.
		UIHelper.setAutoExpand(builder.Cols(), builder.Header());

		JSONObject gantt = builder.addGantt();
		// Bars span each row's startTime to endTime values. The descendants field name is spelled
		// as the rows carry it.
		gantt.put("GanttStart", "startTime");
		gantt.put("GanttEnd", "endTime");
		gantt.put("GanttDescendants", "_TG_DESENDANTS");
		GanttUtil.addCommonGantt(gantt, options);
		// The Gantt's own start and end come from the schedule, shown in the user's time zone.
		GanttUtil.addCommonGanttStartEnd(gantt, schedule, helper.getUserTimeZone(), true);
		GanttUtil.addWorkPeriodInfo(gantt, schedule, bean.getSchedulerProperties(), schedule.getShifts());
		GanttUtil.addGanttZooms(builder, uiInfo, options, bean, gantt);

		JSONObject filter = new JSONObject();
		filter.put("Kind", "Filter");
		filter.put("id", "Filter");
		// The filter row is always added; only its visibility follows the options.
		filter.put("Visible", options.filterVisible ? 1 : 0);
		if (options.ganttOptions.filterName != null) {
			filter.put("Name", options.ganttOptions.filterName);
		}
		builder.Head().add(filter);
		// The info row is added only when enabled, and its HTML text is built from the schedule
		// and the options.
		if (options.infoRowEnbled) {
			JSONObject info = new JSONObject();
			info.put("Kind", "Space");
			info.put("id", "InfoRow");
			info.put("Cells", "Info");
			info.put("InfoType", "Html");
			info.put("Info", GanttUtil.getInfoRowText(schedule, options));
			if (options.ganttOptions.infoRowName != null) {
				info.put("Name", options.ganttOptions.infoRowName);
			}
			builder.Head().add(info);
		}
		// The pager is shown for every pager mode except Hidden.
		builder.Pager().put("Visible", options.pagerMode == UIOptions.PagerMode.Hidden ? 0 : 1);
		if (options.ganttOptions.pagerName != null) {
			builder.Pager().put("Name", options.ganttOptions.pagerName);
		}
		return builder;
	}

	/** The grid's type of a column of the attribute type. */
	static String typeOf(int maxType) {
		// Maps an attribute type to a grid type. For example, DURATION gives "Float", YORN gives
		// "Bool", and any type not listed gives "Text".
		switch (maxType) {
		case MaxType.DATE:
		case MaxType.DATETIME:
		case MaxType.TIME:
			return "Date";
		case MaxType.INTEGER:
		case MaxType.SMALLINT:
		case MaxType.BIGINT:
			return "Int";
		case MaxType.FLOAT:
		case MaxType.DECIMAL:
		case MaxType.DURATION:
		case MaxType.AMOUNT:
			return "Float";
		case MaxType.YORN:
			return "Bool";
		default:
			return "Text";
		}
	}
}
