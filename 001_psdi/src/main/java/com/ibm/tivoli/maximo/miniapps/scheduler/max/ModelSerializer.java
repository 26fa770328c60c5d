/*
 * Converts scheduler activities into TreeGrid JSON replies: single pages, an activity's children,
 * the ancestor path of one activity, pages of circular-dependency activities, root page lists and
 * a flat all-records view. Each public serialize method fetches activities from the schedule's
 * paging manager and builds a DataBuilder with one body row whose Items come from
 * createTGChildren. createTGChildren calls createTGItem for each activity, and createTGItem
 * recurses back into createTGChildren for nested Items. createTGItem decorates a copy of each
 * activity with grid settings such as row kind, user-time-zone dates, nonworking parts, milestone
 * class and filter flattening. Root page replies also carry the data spec's sort in Cfg, through
 * updateSort and buildSort.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.max;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataRow;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGIBMJsonWriter;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.miniapps.treegrid.UIBuilder;
import com.ibm.tivoli.maximo.skd.SchedulerLicenses;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.max.model.Sort;
import com.ibm.tivoli.maximo.skd.max.model.SortOrder;
import com.ibm.tivoli.maximo.skd.max.service.DataSpec;
import com.ibm.tivoli.maximo.skd.max.service.Page;
import com.ibm.tivoli.maximo.skd.model.Column;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.service.LogTimeable;
import com.ibm.tivoli.maximo.skd.util.GanttModelUtil;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.util.JSON;
import com.ibm.tivoli.maximo.util.Supplier;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.util.MXFormat;

public class ModelSerializer {
	/**
	 * Supplies the user time zone for date conversion and the bean for compliance details, and is
	 * passed into the nonworking-part computation.
	 */
	private MaxSerializationHelper helper;
	/**
	 * Read only when a reply needs the INFO row text, in serializePage and
	 * serializeCircularDependencies.
	 */
	private Supplier<UIOptions> options;

	public ModelSerializer(Supplier<UIOptions> optionsSupplier, MaxSerializationHelper helper) {
		super();
		this.helper = helper;
		this.options = optionsSupplier;
	}

	/**
	 * Returns one row whose id is activityID and whose Items are the converted children. An
	 * unknown activity gives an empty DataBuilder, but a failed child load gives an error reply.
	 */
	public JSONObject serializeChildren(Schedule schedule, String activityID) {
		LogTimeable timer = new LogTimeable("Handling Activity ID " + activityID);
		try {
			Activity parentActivity = schedule.getPagingManager().getItemById(activityID);
			if (parentActivity == null) {
				Log.warn("Cound not handle Activity '{}'", new Object[]{activityID});
				return new DataBuilder();
			}

			JSONArray children = schedule.getPagingManager().getChildren(parentActivity, true);
			if (children == null) {
				return ReplyBuilder.newErrorReply("Failed to load children for activity "
							+ activityID);
			}

			DataBuilder data = new DataBuilder();
			DataRow row = data.addRow();
			row.setValue("id", activityID);
			row.setValue("Items", createTGChildren(schedule, children));
			
			return data;
		} finally {
			timer.finish();
		}
	}

	/**
	 * Loads the descendants of an activity down to the absolute tree depth given by level, then
	 * nests them back into Items. An unknown activity gives an empty ReplyBuilder rather than an
	 * error reply.
	 */
	public JSONObject serializeChildren(Schedule schedule, String activityID, int level) {
		LogTimeable timer = new LogTimeable("Handling Activity " + activityID);
		try {
			DataBuilder data = new DataBuilder();
			Activity parentActivity = schedule.getPagingManager().getItemById(activityID);
			if (parentActivity == null) {
				Log.warn("Cound not handle Activity '{}'", new Object[]{activityID});
				return new ReplyBuilder();
			}
			// The paging manager takes a depth relative to the parent. For example, a parent at
			// Level 2 with level 4 requests 2 levels below it.
			int selectedLevel = level - (int) parentActivity.getLong("Level");
			JSONArray children = schedule.getPagingManager().getChildren(parentActivity, true,
						selectedLevel);
			if (children == null) {
				return ReplyBuilder.newErrorReply("Failed to load children for activity "
					+ activityID);
			}
	
			JSONArray immediateChildren = new JSONArray();
			DataRow row = data.addRow();
			row.setValue("id", activityID);
	
			Map<String, JSONArray> hierarchy = new HashMap<String, JSONArray>();
			Map<String, Activity> activitiesByID = new HashMap<String, Activity>();
	
			// Each loaded activity is indexed by ID. Rows whose normalized _PARENTID is activityID
			// go straight into the reply; all others are grouped under their parent's ID.
			for (int i = 0; i < children.size(); i++) {
				Activity child = (Activity) children.get(i);
				activitiesByID.put(child.getID(), child);
				
				String parentID = GanttUtil.getID(child.getString("_PARENTID"));
				
				if (parentID != null && parentID.equals(activityID)) {
					immediateChildren.add(child);
				} else {
					JSONArray thisChildren = hierarchy.get(parentID);
					if (thisChildren == null) {
						thisChildren = new JSONArray();
						hierarchy.put(parentID, thisChildren);
					}
					thisChildren.add(child);
				}
	
				// Rows above the requested depth are opened so the loaded levels show. With level
				// 4, a child at Level 3 gets Expanded=1 and one at Level 4 does not.
				if (child.getLong("Level") < level) {
					child.put("Expanded", 1);
				}
			}
	
			for (String key : hierarchy.keySet()) {
				Activity parentAct = activitiesByID.get(key);
				JSONArray actChildren = hierarchy.get(key);
				// The parent's Items are set before the reply row is built, so the nested
				// grouping is converted along with it.
				parentAct.put("Items", actChildren);
			}
	
			// Only direct children are passed in; deeper rows arrive through the Items set above,
			// because createTGItem recurses into Items.
			row.setValue("Items", createTGChildren(schedule, immediateChildren));
			
			return data;
		} finally {
			timer.finish();
		}
	}

	/**
	 * Marks a row as a summary and picks its Def: WO_SUM, TASK_SUM or SUM. createTGItem calls this
	 * for rows that have Items or a positive Count.
	 */
	void configureSummaryRow(JSONObject row) {
		row.put("IsSummary", true);
		
		// the wrapper ROOT cannot be selected
		if ("ROOT".equals(row.get("id"))) {
			row.put("CanSelect", 0);
		}
		
		if (row instanceof IMXActivity) {
			IMXActivity mxa = (IMXActivity)row;
			
			// A row flagged _DUMMY whose ID equals its _DATAGROUPNAME cannot be selected.
			if (Boolean.TRUE.equals(mxa.getProperty("_DUMMY"))
							&& mxa.getID().equals(mxa.getProperty("_DATAGROUPNAME"))) {
				row.put("CanSelect", 0);
			}
			
			if (GanttUtil.isWorkorder(mxa)) {
				row.put("Def", "WO_SUM");
			} else if (GanttUtil.isTask(mxa)) {
				row.put("Def", "TASK_SUM");
			} else {
				row.put("Def", "SUM");
			}
		} else {
			// Rows that are not IMXActivity objects have no type to test, so they get the generic
			// SUM.
			row.put("Def", "SUM");
		}
				
		addDebugDates(row);
	}
	
	/**
	 * Only when debug logging is on, adds an activity's raw start and end times as text columns
	 * next to the converted grid dates.
	 */
	private void addDebugDates(JSONObject row) {
		if (row instanceof IMXActivity && Log.isDebug()) {
			row.put("-MX-StartTime", String.valueOf(((IMXActivity) row).getStartTime()));			
		}
		
		if (row instanceof IMXActivity && Log.isDebug()) {
			row.put("-MX-EndTime", String.valueOf(((IMXActivity) row).getEndTime()));			
		}
	}

	/**
	 * The reply row's id is the page number. An INFO change carries text built from the schedule
	 * and the current UI options.
	 */
	public JSONObject serializePage(Schedule schedule, int pageNumber) {
		LogTimeable timer = new LogTimeable("Handling Page " + pageNumber);
		try {
			Page page = schedule.getPagingManager().getPage(pageNumber);
			if (page == null) {
				return ReplyBuilder.newErrorReply("Failed to load page "
					+ pageNumber);
			}
	
			DataBuilder data = new DataBuilder();
			DataRow row = data.addRow();
			row.setValue("id", pageNumber);
			row.setValue("Items", createTGChildren(schedule, page.getItems()));

			JSONObject change = data.addChange("INFO");
			change.put("INFO", GanttUtil.getInfoRowText(schedule, this.options.get()));
			return data;
		} finally {
			timer.finish();
		}
	}

	/**
	 * Builds one chain from the top ancestor down to the activity. Each level is a clone that
	 * holds only the next level in Items, so siblings are left out.
	 */
	public JSONObject serializeHierarchy(Schedule schedule, String activityID) {
		LogTimeable timer = new LogTimeable("Handling Activity Hierarchy " + activityID);
		try {	
			Activity clonedParentActivity;
			
			// Normalized the same way as the parent IDs inside the loop, so lookups use one ID
			// form.
			activityID = GanttUtil.getID(activityID);
			
			Activity activity = schedule.getPagingManager().getItemById(activityID);
			if (activity == null) {
				return ReplyBuilder.newErrorReply("Failed to load activity " + activityID);
			}
			// Items is removed from the clone, so only the chain built below is nested under it.
			Activity clonedActivity = (Activity) activity.clone();		
			clonedActivity.remove("Items");
	
			// Climbs until an activity has no _PARENTID, wrapping the chain in a cloned parent at
			// each step. For example, A under B under C ends as C{Items:[B{Items:[A]}]}. A missing
			// ancestor ends the call with an error reply.
			while(clonedActivity.get("_PARENTID") != null) {
				String parentID = (String) clonedActivity.get("_PARENTID");
				parentID = GanttUtil.getID(parentID);
				Activity parentActivity = schedule.getPagingManager().getItemById(parentID);		
				if (parentActivity == null) {
					return ReplyBuilder.newErrorReply("Failed to load activity " + parentID);
				}
				clonedParentActivity = (Activity) parentActivity.clone();
				clonedParentActivity.remove("Items");
				clonedParentActivity.Items().add(clonedActivity);
				clonedActivity = clonedParentActivity;
			}
			
			JSONArray items = new JSONArray();
			items.add(clonedActivity);
			
			DataBuilder data = new DataBuilder();
			DataRow row = data.addRow();
			row.setValue("id", 1);
			
			row.setValue("Items", createTGChildren(schedule, items));
			return data;
		} finally {
			timer.finish();
		}
	}

	/**
	 * Loads one page for the given IDs, converts its rows, adjusts them for the dependency view
	 * and caches the adjusted rows.
	 */
	public JSONObject serializeCircularDependencies(Schedule schedule, List<String> activityIDs) {
		LogTimeable timer = new LogTimeable("Activity IDs " + activityIDs);
		try {
			Page page = schedule.getPagingManager().getPage(activityIDs);
	
			if (page == null) {
				return ReplyBuilder.newErrorReply("Failed to load page for IDs "
									+ activityIDs);
			}
	
			DataBuilder data = new DataBuilder();
			DataRow row = data.addRow();
			
			row.setValue("id", 1);
			
			JSONArray items = (JSONArray) createTGChildren(schedule, page.getItems());
			
			// Mark descendant info with "#9", show summary work orders as plain work orders
			// and drop the child count
			for(int i = 0; i < items.size(); i++) {
				JSONObject item = (JSONObject) items.get(i);
				if(item.get("_TG_DESENDANTS") != null) {
					String depInfo = (String) item.get("_TG_DESENDANTS") + "#9";
					item.put("_TG_DESENDANTS", depInfo);
				}
				
				if(item.get("Def") != null && item.get("Def").equals("WO_SUM")) {
					item.put("Def", "WO");
				}
				
				if(item.get("Count") != null) {
					item.remove("Count");
				}
				
				// The converted row is cached, not the loaded one. The cast holds because
				// createTGItem always returns an Activity.
				schedule.getPagingManager().addToCache((Activity) item);
			}
			
			row.setValue("Items", items);

			JSONObject change = data.addChange("INFO");
			change.put("INFO", GanttUtil.getInfoRowText(schedule, this.options.get()));
			return data;
		} finally {
			timer.finish();
		}
	}
	
	/**
	 * Returns a new array of converted items; a null input gives an empty array. The declared type
	 * is Object, but the value is always a JSONArray, which serializeCircularDependencies casts
	 * to.
	 */
	private Object createTGChildren(Schedule schedule, JSONArray items){
		
		JSONArray arr = new JSONArray();
		
		if (items != null) {
			int size = items.size();
			for (int i = 0; i < size; i++) {
				arr.add(createTGItem(schedule, (JSONObject) items.get(i)));
			}				
		}
		return arr;
	}
	
	/**
	 * Returns a decorated copy of one item. The passed item's own entries are only read, except
	 * the nonworking-part lookup, which receives it.
	 */
	private JSONObject createTGItem(Schedule schedule, JSONObject item) {	
		
		// Replacing Items or dates on the copy changes only the copy's map entries.
		Activity newItem = new Activity();
		newItem.putAll(item);
		
		newItem.put("GGanttHeight", GanttUtil.getDefaultRowHeight());
		boolean hasChildren = false;
		// A row with Items or a positive Count is a summary. hasChildren then steers the leaf Def,
		// nonworking parts and compliance below.
		if(newItem.get("Items") != null){
			// child items are only kept when no filter is active
			if (schedule.getPagingManager().getDataSpec().getFilters().size()<=0) {
				newItem.put("Items", createTGChildren(schedule, (JSONArray) newItem.get("Items")));
			}
			else
			{
				newItem.remove("Items");
			}
			configureSummaryRow(newItem);
			hasChildren = true;
		}
		else if(newItem.getInt("Count")>0) {
			configureSummaryRow(newItem);						
			hasChildren = true;
		}
		
		// Values in these columns that are Numbers are treated as epoch milliseconds and turned
		// into TreeGrid dates in the user's time zone. Values that are not Numbers pass through
		// unchanged. endTime is skipped because it gets its own rule below.
		List<Column> dateCols = schedule.getTableConfig().getColumnsForMaxType(new int[]{3,4});
		for (Column c: dateCols) {
			if ("endTime".equals(c.getId())) {
				continue;
			}
			
			Object value = newItem.get(c.getId());
			if (value != null && value instanceof Number) {
				newItem.put(c.getId(), TreeGridUtil.toTreeGridDate(new Date(((Number)value).longValue()), this.helper.getUserTimeZone()));
			}
		}
		// When startTime and endTime read the same as ints, endTime is dropped rather than
		// converted.
		if(item.containsKey("endTime")) {
			if(JSON.getInt(item, "startTime") != JSON.getInt(item, "endTime")) {
				newItem.put("endTime", TreeGridUtil.toTreeGridDate(new Date(JSON.getLong(item, "endTime")), this.helper.getUserTimeZone()));				
			}else {
				newItem.remove("endTime");
			}
		}
		// Duration text is produced only for items that carry _OBJECTNAME. MXDURATION must then
		// hold a Double for the cast to succeed.
		if(item.containsKey("_OBJECTNAME")) {
			if(item.containsKey("MXDURATION")) {
				Double duration = ((Double)item.get("MXDURATION"));
				String val = MXFormat.doubleToDuration(duration);						
				newItem.put("MXDURATION", val);
			}
		}
		
		addDebugDates(newItem);
		
		// Leaf rows that are tasks or work orders get TASK or WO. Any other leaf keeps the Def it
		// was copied with.
		if(!hasChildren){
			if (GanttUtil.isTask(newItem)) {
				newItem.put("Def", "TASK");
			} else if (GanttUtil.isWorkorder(newItem)) {
				newItem.put("Def", "WO");
			}
		}
		// Interruptible rows use the ShiftsInclude calendar, and only leaves get _NWPARTS. All
		// other rows get an empty _NWPARTS.
		if (LargeGanttUtil.isInterruptable(schedule, newItem)) {
			newItem.put("_GCAL", "ShiftsInclude");
			String nwParts = LargeGanttUtil.getTGNWParts(schedule, (Activity)item, this.helper); 
			if (nwParts != null && !hasChildren) {
				newItem.put("_NWPARTS", nwParts);
			}
		} else {
			newItem.put("_NWPARTS", "");
		}
		
		// with the plus licence, milestones get a class by status
		if (SchedulerLicenses.get().isSchedulerPlusEnabled() && newItem.getBoolean("MILESTONE")) {	
			// Statuses map to three classes: WAPPR, INPRG or COMP. Any other status leaves
			// GGanttClass unset.
			if (newItem.getString("STATUS").equals("WAPPR")) {
				newItem.setProperty("GGanttClass", "WAPPR");
			} else if ((newItem.getString("STATUS").equals("APPR"))
						|| (newItem.getString("STATUS").equals("WSCH"))
						|| (newItem.getString("STATUS").equals("INPRG"))
						|| (newItem.getString("STATUS").equals("WMATL"))
						|| (newItem.getString("STATUS").equals("WPCOND"))) {
				newItem.setProperty("GGanttClass", "INPRG");
			} else if ((newItem.getString("STATUS").equals("COMP")) 
						|| (newItem.getString("STATUS").equals("CAN"))
						|| (newItem.getString("STATUS").equals("CLOSE"))) {
				newItem.setProperty("GGanttClass", "COMP");
			}
		}
				
		// Compliance details go only on leaf rows. An IOException is printed and the row is still
		// returned.
		if (!hasChildren && schedule.isComplianceEnabled()) {
			TGIBMJsonWriter writer = new TGIBMJsonWriter(newItem);
			try {
				GanttUtil.addComplianceDetails(writer, schedule, newItem, this.helper.getBean(), this.helper);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// show every item as a flat top-level row when filtered
		if (schedule.getPagingManager().getDataSpec().getFilters().size()>0) {
			// Filtered rows lose their parent, level and count, so the grid lists them as
			// top-level. WO_FILTERED overrides any Def set above, including summary ones.
			newItem.setProperty("Count", Integer.valueOf(0));
			newItem.setProperty("_PARENTID", null);
			newItem.setProperty("Level", Integer.valueOf(0));
			newItem.setProperty("Expanded", Integer.valueOf(1));	
			newItem.put("Def", "WO_FILTERED");
		}

		return newItem;		
	}

	/**
	 * The page count comes from comparing the left schedule against the right schedule's formatted
	 * project ID.
	 */
	public JSONObject serializeCompareRootPages(Schedule leftSchedule, Schedule rightSchedule) {
		int pages = leftSchedule.getPagingManager().getComparePageCount(leftSchedule,
						GanttModelUtil.getFormattedProjectID(rightSchedule.getProjectId()));

		// -1 is read as a single page. The loop then makes rows with ids 1..n named "Page n", for
		// example ids 1 to 3 for 3 pages.
		if(pages == -1) {
			pages = 1;
		}
		DataBuilder data = new DataBuilder();
		
		updateSort(leftSchedule, data);

		for (int i = 0; i < pages; i++) {
			DataRow row = data.addRow();
			row.setValue("id", i + 1);
			row.setValue("Name", "Page " + (i + 1));
		}
		return data;
	}

	/**
	 * Builds the root page rows and adds the current sorting to the DataBuilder to be sent to the UI.
	 * "Cfg": {
    					"Sort": "-GGANTTEND"
   				}
   				
	 * @param schedule
	 * @return
	 */
	public JSONObject serializeRootPages(Schedule schedule) {
		// As in the compare variant, -1 becomes one page, so the reply never has zero page rows
		// for that value.
		int pages = schedule.getPagingManager().getPageCount();
		if(pages == -1) {
			pages = 1;
		}
		
		DataBuilder data = new DataBuilder();
		
		updateSort(schedule, data);
		
		for (int i = 0; i < pages; i++) {
			DataRow row = data.addRow();
			row.setValue("id", i + 1);
			row.setValue("Name", "Page " + (i + 1));
		}
		return data;
	}
	
	/**
	 * Walks every page, loads the full subtree of each top activity into Items and converts it.
	 * All results go into one body row.
	 */
	public JSONObject serializeAllRecords(Schedule schedule) {
		int pages = schedule.getPagingManager().getPageCount();
		if(pages == -1) {
			pages = 1;
		}
		
		DataBuilder data = new DataBuilder();
		JSONArray body = data.Body();
		DataRow mainRow = new DataRow();
		body.add(mainRow);
		
		for (int i = 1; i <= pages; i++) {
			Page page = schedule.getPagingManager().getPage(i);
			JSONArray pageItems = page.getItems();
			
			for (int x = 0; x < pageItems.size(); x++) {
				Activity act = (Activity) pageItems.get(x);
				// Must run before createTGItem, which only recurses into Items that are already
				// present.
				fetchChildrenInFlatView(schedule, null, act);
				mainRow.Items().add(createTGItem(schedule, act));
			}
		}
		return data;
	}

	/**
	 * Depth-first: each activity with a positive Count gets its loaded children set as Items on
	 * the activity itself, then each child is handled the same way.
	 */
	private void fetchChildrenInFlatView(Schedule schedule, JSONArray items, Activity parent) {
		if (parent.getInt("Count") > 0) {
			JSONArray children =  schedule.getPagingManager().getChildren(parent, false);
			
			parent.setProperty("Items", children);
			
			for (int i = 0; i < children.size(); i++) {
				Activity child = (Activity) children.get(i);
				fetchChildrenInFlatView(schedule, items, child);			
			}
		}
	}

	/**
	 * Writes Sort into the builder's Cfg only when the data spec has a sort; otherwise Cfg is left
	 * as is.
	 */
	void updateSort(Schedule schedule, UIBuilder builder) {
		/* example for sorting
					"Cfg": {
    									"Sort": "-GGANTTEND"
   					},
		 */
		if (schedule.getPagingManager().getDataSpec().hasSort()) {
			buildSort(schedule.getPagingManager().getDataSpec(), builder.Cfg());
		}
	}
	
	/**
	 * Joins the sort columns with commas and prefixes descending ones with "-". For example,
	 * GGANTTEND descending then NAME ascending gives "-GGANTTEND,NAME".
	 */
	void buildSort(DataSpec dataSpec, JSONObject Cfg) {
		StringBuilder sort = new StringBuilder();
		StringBuilder sortCols = new StringBuilder();
		StringBuilder sortTypes = new StringBuilder();
		for (Sort s: dataSpec.getSorts()) {
			if (sort.length()>0) {
				sort.append(",");
				sortCols.append(",");
				sortTypes.append(",");
			}
			if (s.getOrder() == SortOrder.DESCENDING) {
				sort.append("-");
				sortTypes.append("1");
			} else {
				sortTypes.append("0");
			}
			sort.append(s.getColumn());
			sortCols.append(s.getColumn());
		}
		Cfg.put("Sort",sort.toString());
	}
}
