package psdi.webclient.controls;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * A group of tabs, one shown at a time: links to each tab ("changetab" events), then the current
 * tab. The app's main tab group ("maintabs") records the type of its current tab on the page.
 */
public class TabGroup extends ControlInstance
{
	private Tab currentTab;
	private String lastId;

	@Override
	public void initialize()
	{
		super.initialize();
		// Each group names itself the page's main tab group when it is initialized.
		getPage().setMainTab(getId());
		String tab = getPage().getAppInstance() == null || getPage().getAppInstance().getAppDescriptor() == null ? null
				: getPage().getAppInstance().getAppDescriptor().getDefaultTab();
		// Without a default tab for the app, or when no tab has that id or type, the first tab is
		// shown.
		if (tab == null || setCurrentTab(tab) != 1)
		{
			gotofirsttab();
		}
	}

	public Tab getCurrentTab()
	{
		return currentTab;
	}

	public String getLastId()
	{
		return lastId;
	}

	/**
	 * Makes the tab of the id (or, else, of the type) current: 1 when the group has it, else 2.
	 */
	public int setCurrentTab(String idOrType)
	{
		Tab byType = null;
		for (BaseInstance child : getChildren())
		{
			if (child instanceof Tab)
			{
				// Ids and types are compared ignoring case. An id match wins at once; the first
				// type match is used only when no tab has that id.
				if (child.getId().equalsIgnoreCase(idOrType))
				{
					show((Tab) child);
					return 1;
				}
				if (byType == null && child.getProperty("type").equalsIgnoreCase(idOrType))
				{
					byType = (Tab) child;
				}
			}
		}
		if (byType != null)
		{
			show(byType);
			return 1;
		}
		return 2;
	}

	private void show(Tab tab)
	{
		if (currentTab != null)
		{
			// The tab being left is remembered as lastId.
			lastId = currentTab.getId();
		}
		currentTab = tab;
		PageInstance page = getPage();
		if (page != null && getId().equals(page.getMainTabId()))
		{
			// Only the page's main group records the type; a tab without a type records "main".
			page.put("currentapptabtype", WebClientRuntime.isNull(tab.getProperty("type")) ? "main" : tab.getProperty("type"));
		}
		setChangedFlag();
	}

	/**
	 * The event "changetab": its value is the tab's id, its target the tab (its link) or the main
	 * record's page ("mainrec", as a record picked from the list opens). When a person changes the
	 * tab (the request's event, or the event answered in a message box) or opens a record, a group
	 * with a "changeevent" then has the app bean handle that event; its answer 0 goes back to the
	 * tab left, as does a question it asks (the answer changes the tab again).
	 */
	public int changetab()
	{
		Tab left = currentTab;
		// An unknown id or type leaves the current tab as it is and answers 2.
		if (setCurrentTab(webClientSession.getCurrentEvent().getValueString()) != 1)
		{
			return 2;
		}
		String changeEvent = getProperty("changeevent");
		WebClientEvent event = webClientSession.getCurrentEvent();
		// No changeevent is run when the group has none. It is also skipped when a queued event,
		// not the request's own, has no message answer and does not target "mainrec".
		if (WebClientRuntime.isNull(changeEvent) || event != webClientSession.getOriginalEvent() && event.getMessageReturn() < 0
				&& !"mainrec".equals(event.getTargetId()))
		{
			return 1;
		}
		int answer;
		try
		{
			answer = BaseInstance.invokeHandler(getPage().getAppInstance().getAppBean(), changeEvent);
		}
		catch (RuntimeException e)
		{
			// If the handler throws, the tab left is shown again before the error goes on.
			if (left != null)
			{
				show(left);
			}
			throw e;
		}
		// An answer of 0 undoes the change, but the event still counts as handled (1).
		if (answer == 0 && left != null)
		{
			show(left);
		}
		return 1;
	}

	public int gotofirsttab()
	{
		for (BaseInstance child : getChildren())
		{
			if (child instanceof Tab)
			{
				show((Tab) child);
				return 1;
			}
		}
		return 2;
	}

	@Override
	protected void renderContent(PrintWriter out)
	{
		out.print("<ul class=\"tabs\">");
		for (BaseInstance child : getChildren())
		{
			if (child instanceof Tab)
			{
				String label = child.getProperty("label");
				// Each link's target and value are the tab's id; a tab without a label shows its
				// id.
				out.print("<li" + (child == currentTab ? " class=\"current\"" : "") + "><a href=\""
						+ WebClientRuntime.makesafevalue(eventLink("changetab", child.getId(), child.getId())) + "\">"
						+ WebClientRuntime.makesafevalue(WebClientRuntime.isNull(label) ? child.getId() : label) + "</a></li>");
			}
		}
		out.println("</ul>");
	}

	@Override
	public void renderChildren() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// Only the current tab is rendered; the other tabs' content is not written.
		if (currentTab != null)
		{
			currentTab.render();
		}
	}
}
