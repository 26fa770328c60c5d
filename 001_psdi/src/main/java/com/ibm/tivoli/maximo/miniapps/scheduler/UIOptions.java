package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridColumn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The options of a scheduler view: what its TreeGrid shows and keeps (toolbar, search, filters,
 * pager, state kept between visits, zoom buttons, the Gantt's names and print headers), set by the
 * view and read by the UI builders, and the scheduler's properties it was made from.
 */
public class UIOptions {

	/** What the rows of the view are. */
	public enum UIMode {
		Activities, Resources
	}

	/** How the rows are paged. */
	public enum PagerMode {
		Hidden, Smart
	}

	/** The items of the view's toolbar, by name, in the order added. */
	public static class ToolbarOptions {

		/** A toolbar item: TreeGrid's attributes of a toolbar cell. */
		public static class ToolBarItem {
			public final String name;
			public String type;
			public Object value;
			public String tooltip;
			public String icon;
			public String iconChecked;
			public String iconAlign;
			public String onclick;
			public String onChange;
			public String onCheck;
			public String onUnCheck;
			public String emptyValue;
			public String Enum;
			public String EnumKeys;
			public String VAlign;
			public int Height;
			public int Switch;
			public int width;
			public boolean visible = true;
			/** Further TreeGrid attributes of the cell. */
			public JSONObject props = new JSONObject();

			public ToolBarItem(String name) {
				this.name = name;
			}
		}

		/**
		 * A LinkedHashMap keeps the order of adding for getItems; adding a name again keeps its
		 * first place.
		 */
		private final LinkedHashMap<String, ToolBarItem> items = new LinkedHashMap<String, ToolBarItem>();

		/** Adds the item, or gives the one of that name already there. */
		public ToolBarItem addItem(String name) {
			ToolBarItem item = items.get(name);
			if (item == null) {
				item = new ToolBarItem(name);
				items.put(name, item);
			}
			return item;
		}

		public ToolBarItem getItem(String name) {
			return items.get(name);
		}

		public List<ToolBarItem> getItems() {
			// A copy of the list: adding to it adds no toolbar item, but its items are the same
			// objects, so their fields can be changed.
			return new ArrayList<ToolBarItem>(items.values());
		}
	}

	/** The names of the Gantt's parts and the headers of its print. */
	public static class GanttOptions {
		public String toolbarName;
		public String filterName;
		public String pagerName;
		public String infoRowName;
		private final List<String> printHeaders = new ArrayList<String>();

		public void addPrintHeader(String header) {
			printHeaders.add(header);
		}

		public List<String> getPrintHeaders() {
			// The list itself, so a caller can add headers through it.
			return printHeaders;
		}
	}

	public UIMode mode = UIMode.Activities;
	public PagerMode pagerMode = PagerMode.Hidden;
	public final ToolbarOptions toolbar = new ToolbarOptions();
	public final GanttOptions ganttOptions = new GanttOptions();
	/** Columns that the view locks on the left, before the columns of its objects. */
	public final List<TreeGridColumn> additionalLockedColumns = new ArrayList<TreeGridColumn>();
	/** Columns the view lets the user edit beyond those its properties make editable. */
	public final Set<String> editableColumns = new HashSet<String>();

	public String cfgId;
	public String syncId;
	public boolean syncEnabled;
	public String gridTitle;
	public String groupCol;
	/** Whether the grid offers grouping by the columns that allow it. */
	public boolean customGrouping;
	public String defaultSort;
	public String columnBeforeDescription;
	public int maxSortColumns;
	public int selectionMode;
	public int resizeOptions;
	public int tableWidth;
	public int treeIconsInHeader;
	public int minTreeIconsInHeader;
	public boolean toolbarVisible;
	public boolean searchVisible;
	public boolean filterVisible;
	public boolean filterToggleVisible;
	public boolean filterHideParents;
	public boolean ganttCanHide = true;
	public boolean export;
	public boolean printExpanded;
	public boolean saveState;
	public boolean saveSelected;
	public boolean saveExpanded;
	public boolean saveFilters;
	public boolean saveScrollTop;
	public boolean saveScrollLeft;
	public boolean zoomIn;
	public boolean zoomOut;
	public boolean zoomToFit;
	public boolean zoomToWork;
	public boolean zoomToWeek;
	public boolean infoRowEnbled;
	public String infoRowTextTemplate;

	private final Properties properties;

	public UIOptions(Properties properties) {
		// Null properties are read as empty, so every getter gives its default.
		this.properties = properties == null ? new Properties() : properties;
	}

	public String getProperty(String name, String defaultValue) {
		return properties.getProperty(name, defaultValue);
	}

	public int getIntProperty(String name, int defaultValue) {
		try {
			// A missing, blank or non-integer value gives the default; " 12 " reads as 12.
			return Integer.parseInt(properties.getProperty(name, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean getBooleanProperty(String name, boolean defaultValue) {
		String value = properties.getProperty(name);
		// Only "1", "true" or "y" (any case, trimmed) are true; any other present value, "false"
		// or "" among them, is false, not the default.
		return value == null ? defaultValue : "1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()) || "y".equalsIgnoreCase(value.trim());
	}

	public boolean canEdit(String column) {
		// Only the columns added to editableColumns count; the properties are not read here.
		return editableColumns.contains(column);
	}
}
