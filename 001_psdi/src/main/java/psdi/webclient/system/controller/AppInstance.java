package psdi.webclient.system.controller;

import com.ibm.json.java.JSONObject;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import psdi.app.designer.virtual.DatastoreSet;
import psdi.common.erm.ERMAttributeError;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;
import psdi.webclient.controls.TabGroup;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.runtime.AppDescriptor;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * An open app of a UI session: made from the app's presentation (its root element), it holds the
 * app bean, the data beans of its controls by id, its main page and the dialogs shown over it, and
 * the app's menus (MAXMENU) and signature options.
 */
public class AppInstance extends DatasrcInstance
{
	private AppDescriptor appDescriptor;
	private Map<String, DataBean> beans = new HashMap<String, DataBean>();
	private Stack<PageInstance> pageStack = new Stack<PageInstance>();
	private Map<String, Object> data = new HashMap<String, Object>();
	private Map<String, String> renderIds = new HashMap<String, String>();
	private Hotkeys hotkeys = new Hotkeys();
	private NavigationHistoryStack navigationHistory = new NavigationHistoryStack();
	private Map<String, PageInstance> designerDialogs = new LinkedHashMap<String, PageInstance>();
	private int toolbarNumber;
	private boolean reload;
	private String appName;

	/**
	 * Builds the app: its bean, then its main page (the first "page" element) with all its
	 * controls, whose data sources are made and initialized. The app is the one of MAXAPPS whose
	 * presentation this is (its page id may differ from its name).
	 */
	public void initialize(WebClientSession wcs, AppDescriptor descriptor, String app)
	{
		webClientSession = wcs;
		appDescriptor = descriptor;
		// Upper-cased, since the SIGOPTION, QUERY and MAXMENU lookups below compare against this
		// name.
		appName = app.toUpperCase();
		setProperty("id", getId());
		// The app's data source and bean exist before any page, so the page's controls can find
		// the app bean.
		instantiatedatasrc();
		initialize();
		NodeList pages = element.getElementsByTagName("page");
		if (pages.getLength() > 0)
		{
			// Only the first page opens here. Others are dialogs pushed later through openPage.
			openPage((Element) pages.item(0));
		}
		try
		{
			// The app bean is initialized only after the main page and its controls are built.
			if (getAppBean() instanceof AppBean)
			{
				((AppBean) getAppBean()).initializeApp();
			}
		}
		catch (MXException e)
		{
			webClientSession.showMessageBox(e);
		}
		catch (java.rmi.RemoteException e)
		{
			webClientSession.showMessageBox(new psdi.util.MXSystemException("system", "remoteexception", e));
		}
	}

	@Override
	public boolean isDataSource()
	{
		return true;
	}

	@Override
	protected DataBean newDefaultBean()
	{
		return new AppBean();
	}

	@Override
	public String getId()
	{
		return element.getAttribute("id");
	}

	/**
	 * Makes a page (or dialog) from its element, pushes it over the app and initializes it.
	 */
	public PageInstance openPage(Element pageElement)
	{
		PageInstance page = (PageInstance) WebClientRuntime.getWebClientRuntime().getControlDescriptor(pageElement.getTagName())
				.getInstance(webClientSession, pageElement);
		page.setPage(page);
		page.setProperty("id", pageElement.getAttribute("id"));
		// Pushed before initialize, so the page is current while its controls initialize.
		pageStack.push(page);
		page.initialize(webClientSession, this, pageElement);
		// Every control makes its data source before any is initialized, so a control may use
		// another control's bean.
		page.broadcastEvent(new WebClientEvent("instantiatedatasrc", page.getId(), null, webClientSession));
		page.broadcastEvent(new WebClientEvent("initialize", page.getId(), null, webClientSession));
		return page;
	}

	/**
	 * Asks for the app to be opened again from its presentation before it is next written (after
	 * its presentation changed).
	 */
	public void setReload(boolean reload)
	{
		this.reload = reload;
	}

	public boolean needsReload()
	{
		return reload;
	}

	public AppDescriptor getAppDescriptor()
	{
		return appDescriptor;
	}

	public String getAppTitle()
	{
		String title = getProperty("label");
		return WebClientRuntime.isNull(title) ? webClientSession.getAppDesc(getApp()) : title;
	}

	// ---- beans

	public void registerDataBean(String id, DataBean bean)
	{
		beans.put(id, bean);
	}

	public void unregisterDataBean(String id, DataBean bean)
	{
		// Only the same bean is removed, so a bean registered later under the id stays.
		if (beans.get(id) == bean)
		{
			beans.remove(id);
		}
	}

	/**
	 * The app bean.
	 */
	@Override
	public DataBean getDataBean()
	{
		return databean;
	}

	public DataBean getDataBean(String id)
	{
		DataBean bean = beans.get(id);
		// MAINRECORD names the app's main record, as does the app's own id
		if (bean == null && (getId().equalsIgnoreCase(id) || "MAINRECORD".equalsIgnoreCase(id)))
		{
			bean = databean;
		}
		return bean;
	}

	public DataBean getAppBean()
	{
		return databean;
	}

	/**
	 * The bean of the app's list (the table of its list tab).
	 */
	public ResultsBean getResultsBean()
	{
		// With several list beans, the first in the map's unspecified order is returned; with
		// none, null.
		for (DataBean bean : beans.values())
		{
			if (bean instanceof ResultsBean)
			{
				return (ResultsBean) bean;
			}
		}
		return null;
	}

	/**
	 * The id of the bean that handles the app's events.
	 */
	public String getAppHandler()
	{
		return getId();
	}

	public Map<String, DataBean> getBeans()
	{
		return beans;
	}

	// ---- pages

	public PageInstance getCurrentPage()
	{
		return pageStack.isEmpty() ? null : pageStack.peek();
	}

	public String getCurrentPageId()
	{
		PageInstance page = getCurrentPage();
		return page == null ? null : page.getId();
	}

	/**
	 * The app's main page.
	 */
	public PageInstance getApplicationPage()
	{
		// The bottom of the stack is always the main page.
		return pageStack.isEmpty() ? null : pageStack.get(0);
	}

	public Stack<PageInstance> getPageStack()
	{
		return pageStack;
	}

	public void popPage(PageInstance page)
	{
		popPage(page, false);
	}

	/**
	 * Closes a dialog (never the main page) and cleans it up.
	 */
	public void popPage(PageInstance page, boolean keepBeans)
	{
		// Index 0 (the main page) and -1 (a page not on the stack) are never removed.
		if (pageStack.indexOf(page) > 0)
		{
			pageStack.remove(page);
			// With keepBeans, the page is taken off the stack but not cleaned up.
			if (!keepBeans)
			{
				page.cleanup();
			}
		}
	}

	public Map<String, PageInstance> getDesignerDialogList()
	{
		return designerDialogs;
	}

	/**
	 * Whether the main tab group shows the list tab.
	 */
	public boolean onListTab()
	{
		PageInstance page = getApplicationPage();
		if (page == null)
		{
			return false;
		}
		String tab = (String) page.get("currentapptabtype");
		return "list".equals(tab);
	}

	public boolean getTabManaged()
	{
		return false;
	}

	public TabGroup getMainTabGroup()
	{
		PageInstance page = getApplicationPage();
		String id = page == null ? null : page.getMainTabId();
		return id == null ? null : (TabGroup) page.getControlInstance(id);
	}

	/**
	 * The event "gototab": the main tab group shows the tab the event's value names (its id or
	 * type).
	 */
	public int gototab()
	{
		TabGroup tabs = getMainTabGroup();
		// Without a main tab group, 1 is returned and no tab changes.
		return tabs == null ? 1 : tabs.setCurrentTab(webClientSession.getCurrentEvent().getValueString());
	}

	public boolean isMobile()
	{
		return getBoolean("mobile");
	}

	public void openURL(String url, boolean newWindow)
	{
		openURL(url, newWindow, null, null);
	}

	/**
	 * Asks the browser to open the URL when the response is written.
	 */
	public void openURL(String url, boolean newWindow, String target, String features)
	{
		// Only the URL is stored. A second call before the response replaces the first.
		put("openurl", url);
	}

	// ---- data

	public Object get(String key)
	{
		return data.get(key);
	}

	public Object put(String key, Object value)
	{
		return data.put(key, value);
	}

	public Object remove(String key)
	{
		return data.remove(key);
	}

	public boolean containsKey(String key)
	{
		return data.containsKey(key);
	}

	public Hotkeys getHotkeys()
	{
		return hotkeys;
	}

	public NavigationHistoryStack getNavigationHistory()
	{
		return navigationHistory;
	}

	public int getNextToolbarNumber()
	{
		// Numbers start at 1.
		return ++toolbarNumber;
	}

	public DatastoreSet getDatastoreSet() throws MXException, RemoteException
	{
		return DatastoreSet.fromPresentation(webClientSession.getMXSession(), element);
	}

	// ---- render ids

	public void addRenderId(String renderId, String id)
	{
		renderIds.put(renderId, id);
	}

	public void removeRenderId(String renderId)
	{
		renderIds.remove(renderId);
	}

	public String getOrigId(String renderId)
	{
		String id = renderIds.get(renderId);
		// A render id that was never added maps to itself.
		return id == null ? renderId : id;
	}

	public String generateStaticId(String id)
	{
		return id;
	}

	public JSONObject getAutoFillForPage(PageInstance page)
	{
		return new JSONObject();
	}

	public boolean stillHasAttributeError(ERMAttributeError error)
	{
		return error.getAttribute() != null;
	}

	// ---- security

	public boolean hasSigOptionAccess(String sigOption)
	{
		try
		{
			return webClientSession.getMXSession().getProfile().getAppOptionAuth(getApp(), sigOption, null);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Whether the option is one of the app's signature options (SIGOPTION).
	 */
	public boolean isSigOption(String sigOption)
	{
		try
		{
			MboSetRemote options = webClientSession.getMXSession().getMboSet("SIGOPTION");
			SqlFormat sqf = new SqlFormat(options.getUserInfo(), "app = :1 and optionname = :2");
			sqf.setObject(1, "SIGOPTION", "APP", getApp());
			// The option name is upper-cased; the app name already is.
			sqf.setObject(2, "SIGOPTION", "OPTIONNAME", sigOption.toUpperCase());
			options.setWhere(sqf.format());
			boolean found = !options.isEmpty();
			options.close();
			return found;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Whether the app's option asks for an electronic signature (SIGOPTION.ESIGENABLED).
	 */
	public boolean isESigOption(String sigOption)
	{
		try
		{
			MboSetRemote options = webClientSession.getMXSession().getMboSet("SIGOPTION");
			SqlFormat sqf = new SqlFormat(options.getUserInfo(), "app = :1 and optionname = :2 and esigenabled = 1");
			sqf.setObject(1, "SIGOPTION", "APP", getApp());
			sqf.setObject(2, "SIGOPTION", "OPTIONNAME", sigOption.toUpperCase());
			options.setWhere(sqf.format());
			boolean found = !options.isEmpty();
			options.close();
			return found;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The app's name (as MAXAPPS has it).
	 */
	public String getApp()
	{
		return appName;
	}

	/**
	 * Whether the app was opened from a link of another app, whose bean it then hands records
	 * back to.
	 */
	public boolean inAppLinkMode()
	{
		return get("applinkbean") != null;
	}

	public void setAppLinkBean(DataBean bean)
	{
		put("applinkbean", bean);
	}

	public boolean hasSaveAccess()
	{
		return hasSigOptionAccess("SAVE");
	}

	// ---- menus of the app (MAXMENU)

	/**
	 * The items of the app's Select Action menu.
	 */
	public Map<String, Map<String, String>> getAppActionMenuOptions()
	{
		return getMenuOptions("APPMENU");
	}

	public Map<String, Map<String, String>> getAppToolbarOptions(boolean all)
	{
		return getMenuOptions("APPTOOL");
	}

	public Map<String, Map<String, String>> getAppSearchOptions()
	{
		return getMenuOptions("SEARCHMENU");
	}

	public Map<String, Map<String, String>> getAppQuickSearchOptions()
	{
		return getMenuOptions("QUICKSEARCH");
	}

	/**
	 * The saved queries of the app the user may use (QUERY rows of the app, own or public).
	 */
	public Map<String, Map<String, String>> getAppQueryOptions()
	{
		Map<String, Map<String, String>> options = new LinkedHashMap<String, Map<String, String>>();
		try
		{
			MboSetRemote queries = webClientSession.getMXSession().getMboSet("QUERY");
			SqlFormat sqf = new SqlFormat(queries.getUserInfo(), "app = :1 and (owner = :2 or ispublic = 1)");
			sqf.setObject(1, "QUERY", "APP", getApp());
			sqf.setObject(2, "QUERY", "OWNER", webClientSession.getUserInfo().getUserName());
			queries.setWhere(sqf.format());
			// Queries with the same clause name, such as an own one and a public one, leave a
			// single entry.
			queries.setOrderBy("clausename");
			for (MboRemote q = queries.moveFirst(); q != null; q = queries.moveNext())
			{
				Map<String, String> item = new HashMap<String, String>();
				item.put("CLAUSENAME", q.getString("clausename"));
				item.put("DESCRIPTION", q.getString("description"));
				item.put("ISPUBLIC", q.getBoolean("ispublic") ? "true" : "false");
				item.put("SUBPOSITION", "0");
				options.put(q.getString("clausename"), item);
			}
			queries.close();
		}
		catch (Exception e)
		{
			// no queries
		}
		return options;
	}

	public boolean hasBookmarkMenuOption()
	{
		return hasSigOptionAccess("BOOKMARK");
	}

	/**
	 * The user's default query of the app: its clause name and where clause, or null.
	 */
	public Map<String, String> getUserDefaultQuery()
	{
		try
		{
			MboSetRemote queries = webClientSession.getMXSession().getMboSet("QUERY");
			SqlFormat sqf = new SqlFormat(queries.getUserInfo(), "app = :1 and owner = :2 and isuserlist = 1");
			sqf.setObject(1, "QUERY", "APP", getApp());
			sqf.setObject(2, "QUERY", "OWNER", webClientSession.getUserInfo().getUserName());
			queries.setWhere(sqf.format());
			// Only the first matching row counts.
			MboRemote q = queries.getMbo(0);
			Map<String, String> query = null;
			if (q != null)
			{
				query = new HashMap<String, String>();
				query.put("CLAUSENAME", q.getString("clausename"));
				query.put("CLAUSE", q.getString("clause"));
			}
			queries.close();
			return query;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The MAXMENU items of a menu type of the app, in position order; options the user lacks are
	 * left out.
	 */
	private Map<String, Map<String, String>> getMenuOptions(String menuType)
	{
		Map<String, Map<String, String>> options = new LinkedHashMap<String, Map<String, String>>();
		try
		{
			MboSetRemote menus = webClientSession.getMXSession().getMboSet("MAXMENU");
			SqlFormat sqf = new SqlFormat(menus.getUserInfo(), "menutype = :1 and moduleapp = :2 and visible = 1");
			sqf.setObject(1, "MAXMENU", "MENUTYPE", menuType);
			sqf.setObject(2, "MAXMENU", "MODULEAPP", getApp());
			menus.setWhere(sqf.format());
			menus.setOrderBy("position, subposition");
			for (MboRemote m = menus.moveFirst(); m != null; m = menus.moveNext())
			{
				String type = m.getString("elementtype");
				String key = m.getString("keyvalue");
				// Only OPTION items are checked against the user's signature access; other types
				// always stay.
				if (type.equalsIgnoreCase("OPTION") && !hasSigOptionAccess(key))
				{
					continue;
				}
				Map<String, String> item = new HashMap<String, String>();
				item.put("KEY", key);
				// A separator has empty text.
				item.put("TEXT", type.equalsIgnoreCase("SEP") ? "" : m.getString("headerdescription"));
				item.put("ELEMENTTYPE", type.toUpperCase());
				item.put("SUBPOSITION", m.getString("subposition"));
				item.put("TABDISPLAY", m.getString("tabdisplay"));
				item.put("IMAGE", m.getString("image"));
				item.put("MODULEAPP", getApp());
				// The key holds the position, so one key at two places yields two items: key "NEW"
				// at 10 and 0 gives "NEW_10_0".
				options.put(key + "_" + m.getString("position") + "_" + m.getString("subposition"), item);
			}
			menus.close();
		}
		catch (Exception e)
		{
			// no menu
		}
		return options;
	}

	@Override
	public void cleanup()
	{
		// Iterating over a copy keeps the loop valid if a page's cleanup changes the stack.
		for (PageInstance page : new ArrayList<PageInstance>(pageStack))
		{
			page.cleanup();
		}
		pageStack.clear();
		// Beans are cleared only after every page is cleaned up.
		beans.clear();
		super.cleanup();
	}

	/**
	 * Renders the page on top: the main page under the app's toolbar, or the dialog shown over it.
	 */
	@Override
	public int render() throws NoSuchMethodException, IllegalAccessException, java.lang.reflect.InvocationTargetException
	{
		PageInstance page = getCurrentPage();
		// The toolbar shows only when the main page is on top; a dialog renders alone.
		if (page != null && page == getApplicationPage())
		{
			renderToolbar(page);
		}
		if (page != null)
		{
			page.setNeedsRender(true);
			page.render();
		}
		return 1;
	}

	/**
	 * The app's toolbar: a link for each of its toolbar options (APPTOOL) shown on the current tab, sending
	 * its event to the main page as the Select Action menu does.
	 */
	private void renderToolbar(PageInstance page)
	{
		java.io.PrintWriter out = webClientSession.getWriter();
		out.print("<div class=\"toolbar\">");
		for (Map<String, String> option : getAppToolbarOptions(true).values())
		{
			// Separators are skipped, as are options not shown on the current tab.
			if (!option.get("ELEMENTTYPE").equals("SEP") && page.isToBeDisplayedOnCurrentTab(option.get("TABDISPLAY")))
			{
				// The link and the text are both escaped before being written.
				out.print("<a href=\"" + WebClientRuntime.makesafevalue(eventLink(option.get("KEY"), page.getId(), null)) + "\">"
						+ WebClientRuntime.makesafevalue(option.get("TEXT")) + "</a> ");
			}
		}
		out.println("</div>");
	}

	/**
	 * The ids of this app's open pages, the main page first.
	 */
	public List<String> getPageIds()
	{
		List<String> ids = new ArrayList<String>();
		for (PageInstance p : pageStack)
		{
			ids.add(p.getId());
		}
		return ids;
	}
}
