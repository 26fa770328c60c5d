/*
 * Holds one menu's state: its ids, parent links, display options, the item maps added in order,
 * and two flags (over limit, rendered) that callers set. The fields are fixed at construction
 * except the items and the flags.
 */
package psdi.webclient.system.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A menu (or submenu) that a menus control builds: its items, each a map of properties (id,
 * text, mxevent, eventvalue, ...).
 */
public class MenuInstance
{
	private String id;
	private boolean isSub;
	private String parentId;
	private ControlInstance parentControl;
	private String openAt;
	private String menuId;
	private boolean showSingle;
	private WebClientEvent overflowEvent;
	private boolean overLimit;
	private boolean rendered;
	/**
	 * getMenuItems returns this list itself, so changes through it change the menu.
	 */
	private List<Map<String, String>> items = new ArrayList<Map<String, String>>();

	public MenuInstance(String id, boolean isSub, String parentId, ControlInstance parentControl, String openAt, String menuId,
			boolean showSingle, WebClientEvent overflowEvent)
	{
		this.id = id;
		this.isSub = isSub;
		this.parentId = parentId;
		this.parentControl = parentControl;
		this.openAt = openAt;
		this.menuId = menuId;
		this.showSingle = showSingle;
		this.overflowEvent = overflowEvent;
	}

	public String getId()
	{
		return id;
	}

	public boolean isSub()
	{
		return isSub;
	}

	public String getParentId()
	{
		return parentId;
	}

	public void addMenuItem(Map<String, String> item)
	{
		items.add(item);
	}

	public List<Map<String, String>> getMenuItems()
	{
		return items;
	}

	public boolean getOverLimit()
	{
		return overLimit;
	}

	/**
	 * Defaults to false; nothing here computes it, the caller decides.
	 */
	public void setOverLimit(boolean overLimit)
	{
		this.overLimit = overLimit;
	}

	/**
	 * The event that shows the items left out over the limit.
	 */
	public String getOverFlow()
	{
		// Gives the event's type name, or null when the menu was built without an overflow event.
		return overflowEvent == null ? null : overflowEvent.getType();
	}

	/**
	 * There is no way to clear this flag once set.
	 */
	public void setRendered()
	{
		rendered = true;
	}

	public boolean isRendered()
	{
		return rendered;
	}
}
