/*
 * Builds the dropdown menus a page opens (actions, combobox, navigation history, goto, profile,
 * query, reports, menubar, quick search, dynamic toolbar and menus defined in the menus library),
 * turns them into JSON for the client and dispatches the event of the item the user clicks. A
 * request first picks a source: either an option map in `options` or a library element in
 * `menuElement`. The matching buildMenu overload then fills the shared `menus` list with
 * MenuInstance objects, and createMenu serializes one of them by id, expanding context menu
 * service (CMS) items into launch entries on the way. click later finds the chosen item again by
 * id in `menus`, or in `cmsMenus`, and turns it into a WebClientEvent or a URL to open. Because
 * `menus`, `parentComponent`, `menuType`, `openAt` and the CMS filter lists are shared fields, a
 * build must start from cleared data and must finish before createMenu or click reads them.
 */
package psdi.webclient.controls;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.contextmenuservice.ICmsRegistry;
import com.ibm.tivoli.contextmenuservice.IExcludeApplicationID;
import com.ibm.tivoli.contextmenuservice.ILaunchEntry;
import com.ibm.tivoli.contextmenuservice.ILaunchType;
import com.ibm.tivoli.contextmenuservice.IResourceContextFilters;
import com.ibm.tivoli.contextmenuservice.IResourceNamingAttributes;
import com.ibm.tivoli.contextmenuservice.ISubstitutionVariable;
import com.ibm.tivoli.contextmenuservice.exception.CmsException;
import com.ibm.tivoli.contextmenuservice.impl.ExcludeApplicationIDImpl;
import com.ibm.tivoli.contextmenuservice.impl.LaunchTypeImpl;
import com.ibm.tivoli.contextmenuservice.impl.ResourceContextFiltersImpl;
import com.ibm.tivoli.contextmenuservice.impl.ResourceNamingAttributesImpl;
import com.ibm.tivoli.contextmenuservice.impl.SubstitutionVariableImpl;
import com.ibm.tivoli.contextmenuservice.internal.impl.LaunchEntryImpl;
import com.ibm.tivoli.contextmenuservice.transform.DisTransformToCDM;
import com.ibm.tivoli.dataintegration.DataIntegrationServices;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.BidiUtils;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.LabelCache;
import psdi.webclient.system.controller.LabelCacheMgr;
import psdi.webclient.system.controller.MenuInstance;
import psdi.webclient.system.controller.NavigationHistory;
import psdi.webclient.system.controller.NavigationHistoryStack;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.BidiClientUtils;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * Menus is a control instance that is responsible for building the menus for the application.  Menus are displayed in the top
 * toolbar as dropdown menus. The menus initially get built from the menus library xml file by passing in a menutype parameter.
 */
public class Menus extends ControlInstance
{

	/**
	 * Key names shared by library attributes, item maps and JSON output; option maps arrive with
	 * upper-case keys and are lowercased by createMenuItemProperties before these lower-case
	 * constants are used to read them.
	 */
	final public static String PROPERTY_MODULE = "module";
	final public static String PROPERTY_APP = "app";
	final public static String PROPERTY_QUERY = "query";
	final public static String PROPERTY_HEADER = "header";
	final public static String PROPERTY_OPENAT = "openat";
	final public static String LIBRARY_MENUS = "menus";
	final public static String ID_MENUITEM = "menuitem_";
	final public static String PROPERTY_MENUTYPE = "menutype";
	final public static String PROPERTY_APPTYPE = "apptype";
	final public static String PROPERTY_CUSTAPPTYPE = "custapptype";
	final public static String PROPERTY_TARGET = "target";
	final public static String PROPERTY_ID = "id";
	final public static String PROPERTY_ACCESSKEY = "accesskey";
	final public static String PROPERTY_CLAUSENAME = "clausename";
	final public static String PROPERTY_COMPONENT = "component";
	final public static String PROPERTY_CONTROL = "control";
	// for css class
	final public static String PROPERTY_CSSCLASS = "cssclass";
	final public static String PROPERTY_DISABLED = "disabled";
	final public static String PROPERTY_DISABLE_NULL ="disablenull";
	final public static String PROPERTY_DISABLE_READONLY ="disablereadonly";
	final public static String PROPERTY_DISABLE_QUERY ="disablequery";
	final public static String PROPERTY_READONLY = "readonly";
	final public static String PROPERTY_KEY = "key";
	final public static String PROPERTY_EVENTVALUE = "eventvalue";
	final public static String PROPERTY_IMAGE = "image";
	final public static String PROPERTY_ELEMENTTYPE = "elementtype";
	final public static String PROPERTY_TEXT = "text";
	final public static String PROPERTY_MAINMENU = "mainmenu";
	final public static String PROPERTY_SUBMENU = "submenu";
	final public static String PROPERTY_TAG = "tag";
	final public static String PROPERTY_MENUPARENT = "menuparent";
	final public static String PROPERTY_MXEVENT = "mxevent";
	final public static String PROPERTY_MXEVENT_CHG = "mxeventchg";
	final public static String PROPERTY_TABDISPLAY = "tabdisplay";
	final public static String COMPONENT_TYPE_MENU = "menu";
	final public static String COMPONENT_TYPE_MENUITEM = "menuitem";
	final public static String PROPERTY_APPLINK = "applink";
	final public static String PROPERTY_LOOKUP = "lookup";
	final public static String PROPERTY_LOADLINK = "loadlink";
	final public static String PROPERTY_SELECTVALUE = "selectvalue";
	final public static String PROPERTY_LINK = "link";
	final public static String PROPERTY_LABEL = "label";
	final public static String PROPERTY_EVENT = "event";
	final public static String PROPERTY_BORDER = "border";
	final public static String PROPERTY_LICENSEKEY = "licensekey";
	final public static String PROPERTY_APPNAME="appname";
	final public static String PROPERTY_APPUID="appuid";
	final public static String PROPERTY_CONTROLVALUE="controlvalue";
	final public static String PROPERTY_INPUTMODE="inputmode";
	final public static String COMMON_MENU_LIBRARY_ID = "NORMAL";
	final public static String COMMON_APPLINK_MENUITEM_LIBRARY_ID = "normal1";
	final public static String PROPERTY_CMSITEM="cmsitem";
	/**
	 * Value of an item's mxevent that marks it as a CMS link: buildMenu sets it for top-level
	 * options that have a registered option menu, and createMenu then attaches the CMS descriptor
	 * and swaps the item for launch entries.
	 */
	final public static String PROPERTY_CMSEVENT="CMS_EVENT";
	final public static String PROPERTY_CMSENTRYID="cmsentryid";

	/**
	 * Menu type identifiers, returned as the type attribute of the JSON menu.
	 */
	final public static int MENUTYPE_UNKNOWN = -1;
	/**
	 * The chosen type is kept in menuType, written into every item as its menutype string and into
	 * the JSON menu as "type"; click branches on COMBOBOX, ACTIONS, MENUBAR and REPORTS to choose
	 * the event target.
	 */
	final public static int MENUTYPE_COMBOBOX = 0;
	final public static int MENUTYPE_GOTO = 1;
	final public static int MENUTYPE_QUERY = 2;
	final public static int MENUTYPE_ACTIONS = 3;
	final public static int MENUTYPE_MENUBAR = 4;
	final public static int MENUTYPE_REPORTS = 5;
	final public static int MENUTYPE_PROFILE = 6;
	final public static int MENUTYPE_DYNAMIC = 6;
	final public static int MENUTYPE_TOOLBAR = 7;

	/**
	 * To indicate if this menu is for goto.
	 */
	boolean isGoto;

	/**
	 * options map containing all option settings used to populate this menu.
	 */
	private Map options;

	/**
	 * An arraylist of submenu elements.
	 */
	private ArrayList<MenuInstance> menus = new ArrayList<MenuInstance>();

	/**
	 * The menu element, used when options are not specified.
	 */
	private Element menuElement;

	/**
	 * parentcomponent is the component that this menu references.
	 * Note that references to parentcomponent's control may not always be the parentControl of this menu.
	 * In the original design, menus are rendered under the component they are linked to, however, in some
	 * cases, such as query menu and list menu are under a button control (not a component).
	 * So in this case, parentComponent is the list table.
	 */
	private ComponentInstance parentComponent;

	/**
	 * The default menu open location [southwest|northwest|northeast|southeast].
	 */
	private String openAt;

	/**
	 * Representation of the type of menu launched.
	 */
	private int menuType = MENUTYPE_UNKNOWN;

	/**
	 * The original WebClient event that launched this menu
	 */
	private WebClientEvent originalEvent;

	/**
	 * Menu item id to trigger menu with.
	 */
	private String triggerItemId;

	/**
	 * Whether or not a menu item has been triggered.
	 */
	private boolean triggered;

	/**
	 * Whether or not this menu will be rendered as a single
	 * menu item or a drop down menu.
	 */
	private boolean showSingle = true;

	/**
	 * Contains the list table row number that the menu was initiated from.
	 * This is used to properly mimic a click on a menu item.
	 */
	private int showMenuRow = -1;

	/**
	 * The JSON version of the menus for this control
	 */
	private JSONObject jMenu;

	/**
	 * CMS menu cache
	 */
	private Map<String, Object> cmsMenus = new HashMap<String, Object>();

	/**
	 * Keyset for menus.JSON
	 */
	private static final Collection<String> jsonKeys = Arrays.asList(new String[]{"id","text","image","event","target","accesskey","apptype", "custapptype","appname","appuid"});
	/*
	 * Cachable keyset for menus.JSON
	 */
	private static final Collection<String> jsonCacheKeys = Arrays.asList( new String[] {"mxevent","eventvalue"});
	/**
	 * These four lists are rebuilt by each getCmsLaunchEntry call and reused by click when a
	 * launch entry is selected, so the details request uses the filters of the most recent CMS
	 * expansion.
	 */
	private List<IExcludeApplicationID> excludeApplicationIDs;
	private List<IResourceNamingAttributes> resourceNamingAttributes;
	private List<IResourceContextFilters> resourceContextFilters;
	private List<ISubstitutionVariable> substitutionVariables;
	
	/**
	 * First-menu ids of menus fetched for the left navigation; createMenu checks this list to
	 * decide whether CMS items in such a menu expand, and clearMenuData does not empty it.
	 */
	private ArrayList<String> leftNavMenus = new ArrayList<String>();
	
	/*
	 * Members of this keyset automatically put in jsonObject if true
	 */
	private static final Collection<String> jsonKeysOnlyIfTrue = Arrays.asList( new String[] {"disabled","border"});
	/*
	 * Allowed events that change apps.
	 */
	private static final HashMap<String,String> appChgEvents = new HashMap<String,String>();
	/**
	 * An app option whose key is in this map gets an mxeventchg value in buildMenu; when the goto
	 * menu is cached, createMenu sends that value as the item's mxevent instead of leaving it to
	 * the menu-level "changeapp".
	 */
	static
	{
		appChgEvents.put("COGNOSHOME", "COGNOSHOME");
	}


	/**
	 * Renders the menu
	 */
	@Override
	public int render() throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException
	{
		// A click on the trigger item has already been queued, so the menu is not drawn at all.
		if(triggered)
		{
			return 1;
		}
		// menus is initialized and reset to a list, never to null, so this branch always renders
		// unless a triggered click returned above.
		if ((options != null &&  options.size() != 0) || menuElement != null || menus != null) {
			super.render();
			// Records which control holds the open menu on the application instance.
			getPage().getAppInstance().put("currentMenu", getId());
			setNeedsRender(false);
			return 1;
		}
		else return 1;
	}

	/**
	 * Clears the object's menu data
	 */
	public void clearMenuData()
	{
		// showSingle, showMenuRow, leftNavMenus and cmsMenus are left as they are; every other
		// piece of menu state goes back to its initial value so a new build starts empty.
		options = null;
		menus = new ArrayList<MenuInstance>();
		menuElement = null;
		isGoto = false;
		openAt = null;
		menuType = MENUTYPE_UNKNOWN;
		originalEvent = null;
		parentComponent = null;
		triggerItemId = null;
		triggered = false;
		jMenu = null;
	}

	/**
	 * Sets whether or not this is for the goto menu.
	 *
	 * @param showGoto if true, then it shows the goto menu, otherwise it is a regular combobox menu.
	 */
	public void setIsGotoMenu(boolean showGoto)
	{
		isGoto = showGoto;
	}

	/**
	 * Gets the parent ComponentInstance associated with the Menus, i.e., comboboxofoptions
	 * @return
	 */
	public ComponentInstance getParentComponent()
	{
		return parentComponent;
	}

	/**
	 * Gets the menu item id to trigger event
	 * @return
	 */
	public String getTriggerItemId()
	{
		return triggerItemId;
	}

	/**
	 * Passes the rendered flag to each MenuInstance in build order.
	 */
	public void setRendered()
	{
		Iterator<MenuInstance> i = menus.iterator();
		while(i.hasNext())
		{
			i.next().setRendered();
		}
	}

	public int getMenuType()
	{
		return menuType;
	}

	/**
	 * Returns "" when nothing has been built; createMenu then finds no menu and yields an empty
	 * JSON object.
	 */
	public String getFirstMenuId()
	{
		if(menus != null && menus.size() > 0)
		{
			MenuInstance firstMenu = menus.get(0);
			return firstMenu.getId();
		}
		return "";
	}

	/**
	 * Reads the "id" entry of the first item of the first menu; returns null when there is no menu
	 * or the first menu has no items.
	 */
	public String getFirstMenuItemId()
	{
		if(menus != null && menus.size() > 0)
		{
			MenuInstance firstMenu = menus.get(0);
			List<Map<String,String>> menuItems = firstMenu.getMenuItems();
			if (menuItems.size() > 0){
				Map<String,String> firstItem =  menuItems.get(0);
				if(firstItem!=null)
				{
					return firstItem.get("id");
				}
			}
		}
		return null;
	}

	public boolean isGotoMenu()
	{
		return isGoto;
	}

	public WebClientEvent getOriginalEvent()
	{
		return originalEvent;
	}

	/**
	 * Builds the menu options
	 */
	public int showmenu()
	{

		// The current event's value is a map carrying the menutype string, the ComponentInstance
		// the menu belongs to and an optional triggeritem id.
		WebClientSession webClientSession = this.getWebClientSession();
		Map menuInfo = (Map)webClientSession.getCurrentEvent().getValue();

		// Clearing must come first; the fields set below would otherwise be mixed with the
		// previous menu's options, element and built MenuInstances.
		clearMenuData();
		String menuType = (String) menuInfo.get(PROPERTY_MENUTYPE); // FROM CURRENT EVENT.
		originalEvent = webClientSession.getOriginalEvent();
		// The original event is the one the user raised; its row is later copied onto the queued
		// click so a list row action targets the right record.
		showMenuRow = originalEvent.getRow();
		parentComponent = (ComponentInstance) menuInfo.get(PROPERTY_COMPONENT);
		triggerItemId = (String) menuInfo.get("triggeritem");
		openAt = null;

		try {
			// Each branch sets either options or menuElement plus openAt and the numeric type; the
			// menus themselves are built lazily by getMenus after the chain.
			if(menuType.equals("action")) {
				// Create the list of page-level actions (overload the goto menu type)
				options = webClientSession.getCurrentApp().getAppActionMenuOptions();
				openAt = "parentsouthwest";
				this.menuType = MENUTYPE_ACTIONS;
			}
			else
				if(menuType.equals("combobox")) { // Combobox menu
					options = ((Combobox) parentComponent.getControl()).getMenuOptions();
					openAt = "parentsouthwest";
					this.menuType = MENUTYPE_COMBOBOX;
				}
				else
					if(menuType.equals("navhistory")) { // Navigation history menu
						// An empty history shows a message box and returns before anything is
						// built or marked for rendering.
						options = getUserViewedItemsHistoryOptions();
						openAt = "southwest";
						showSingle = true;
						this.menuType = MENUTYPE_ACTIONS;
						if(options == null || options.size() == 0)
						{
							webClientSession.showMessageBox(webClientSession.getCurrentEvent(),"navhistory", "noviewhistory", null);
							return 1;
						}
					}
					else
						if(menuType.equals("goto")) { // Goto menu
							options = webClientSession.getModuleMap();
							setIsGotoMenu(true);
							openAt = "southwest";
							this.menuType = MENUTYPE_GOTO;
						}
						else
							if(menuType.equals("profile")) { // Profile menu
								options = webClientSession.getSystemOptionMap();
								openAt = "southwest";
								this.menuType = MENUTYPE_PROFILE;
							}
							else
								if(menuType.equals("query")) { // Query menu
									options = getQueryOptions();
									openAt = "parentsouthwest";
									this.menuType = MENUTYPE_QUERY;
								}
								else
									if(menuType.equals("reportsmenu")) {
										options = webClientSession.getReportsMap();
										openAt = "southwest";
										this.menuType = MENUTYPE_REPORTS;
									}
									else
										if(menuType.equalsIgnoreCase("showMenubarMenu")) {
											options = getMenubarOptions();
											openAt = "parentsouthwest";
											this.menuType = MENUTYPE_MENUBAR;
										}
										else
											if(menuType.equals("quicksearch")) { //Quick search
												// openAt stays null here, so the client's default
												// position applies.
												options = webClientSession.getCurrentApp().getAppQuickSearchOptions();
												this.menuType = MENUTYPE_QUERY;
												// open at default
											}
											else
												if(menuType.equalsIgnoreCase("dynamictoolbar")) {
													ControlInstance parentControl = parentComponent.getControl();
													if(parentControl instanceof ToolbarButton) {
														parentControl = (ControlInstance) parentControl.getParentInstance();
														if(parentControl instanceof DynamicToolbar)
															this.menus = ((DynamicToolbar)parentControl).getMenuOptions();
														openAt = "parentsouthwest";
														this.menuType = MENUTYPE_MENUBAR;
													}
												}
												else { //Other menu
													// The library id is resolved in three steps: the
													// component's menutype property, else (or always in
													// design mode) this control's eventvalue, else the
													// event's own menutype; for example menutype
													// "designcontextmenu" always resolves to
													// "DESIGNCONTEXTMENU".
													String menuId = parentComponent.getProperty(PROPERTY_MENUTYPE).toUpperCase();
													if(menuId.length() == 0 || webClientSession.getDesignmode()) {
														menuId = getProperty(PROPERTY_EVENTVALUE).toUpperCase();
													}
													if(menuId.length() == 0 || menuType.equalsIgnoreCase("designcontextmenu")) {
														menuId = menuType.toUpperCase();
													}

													menuElement = WebClientRuntime.getWebClientRuntime().getLibraryDescriptor(LIBRARY_MENUS, webClientSession).getElement(menuId);
													if(menuElement == null) {
														// With no element found nothing is built, so
														// getMenus returns an empty list and the dummy-menu
														// path below does not run.
														System.out.println("ERROR: Menu with id '" + menuId + "' not found in menus.xml. App: " + webClientSession.getCurrentAppId() + ", page: " + webClientSession.getCurrentPageId());
													}
													else {
                                                        // The library DOM is shared, and setAttribute below
                                                        // changes it for every later reader, so all access
                                                        // to it holds the document's lock.
                                                        synchronized( menuElement.getOwnerDocument() )
                                                        {
                                                            NodeList menuitems = menuElement.getElementsByTagName(Menus.COMPONENT_TYPE_MENUITEM);
                                                            // A library menu with exactly one menuitem whose
                                                            // event is applink gets showsingle="true" written
                                                            // into the shared element, which every later build
                                                            // from that element then reads.
                                                            if(menuitems.getLength() == 1) {
                                                                Node event = (menuitems.item(0)).getAttributes().getNamedItem("event");
                                                                if(event.getNodeValue().equals("applink")) {
                                                                    showSingle = true;
                                                                    menuElement.setAttribute("showsingle",Boolean.toString(showSingle));
                                                                }
                                                            }
                                                        }
													}
													openAt = "southwest";
													this.menuType = MENUTYPE_UNKNOWN;
												}

				// If we have only one menu item, mimic a click on the item and return.
				List<MenuInstance> menus = getMenus();
				int itemCount = 0;
				// When the menu would not be shown as a single item and it holds exactly one item,
				// that item's click is queued with the menu's row and nothing is rendered.
				if(!showSingle && (menus.size() == 1)) {
					// have 1 menu, check to see if menu has 1 item
					MenuInstance menu =  menus.iterator().next();
					itemCount = menu.getMenuItems().size();
					if(itemCount == 1) {
						Map<String,String> item = (Map)menu.getMenuItems().get(0);
						WebClientEvent wce = new WebClientEvent("click",getId(),item.get("id"), "",webClientSession);
						wce.setRow(showMenuRow);
						webClientSession.queueEvent(wce);
						setNeedsRender(false);
						return 1;
					}
				}

				// In single mode the count is needed only to detect an empty menu below.
				if(showSingle && (menus.size() == 1)) {
					MenuInstance menu =  menus.iterator().next();
					itemCount = menu.getMenuItems().size();
				}

				// One menu with no items is replaced by the library's DUMMY menu; trace:
				// showSingle false, one menu, 0 items makes the first block set itemCount to 0 and
				// fall through to here.
				if (menus.size() == 1 && itemCount == 0) {
					// having a dummy menu here
					menus.clear();
					menuElement = WebClientRuntime.getWebClientRuntime().getLibraryDescriptor(Menus.LIBRARY_MENUS, webClientSession)
					.getElement("DUMMY");

                    synchronized( menuElement.getOwnerDocument() )
                    {
                        NodeList thisMenu = menuElement.getChildNodes();
                        // getChildNodes counts every child node, text nodes included, not only
                        // menuitem elements.
                        if(thisMenu.getLength() == 3) {
                            this.showSingle = true;
                            menuElement.setAttribute("showsingle",showSingle+"");
                        }
					
                        if (openAt == null)
                            openAt = "southwest";

                        this.menuType = Menus.MENUTYPE_UNKNOWN;
                        // buildDummyMenu adds the DUMMY menu to menus and sets jMenu from it.
                        buildDummyMenu(menuElement,false,"");
                    }
				}


				// A click queued by the trigger logic replaces rendering.
				if(!triggered) setNeedsRender(true);
		}
		catch (DOMException e) {
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * Builds a map for the user viewed items history options
	 * @return
	 */
	private Map<String, Map<String, String>> getUserViewedItemsHistoryOptions() {
		// Returns null, not an empty map, for an empty history, which showmenu treats as "nothing
		// viewed".
		NavigationHistoryStack hisStack = getPage().getAppInstance().getNavigationHistory();
		if (hisStack.isEmpty())
			return null;
		// One option per history entry in stack iteration order, numbered from 1; the
		// LinkedHashMap keeps that order for buildMenu.
		Map<String, Map<String, String>> options = new LinkedHashMap<String, Map<String, String>>();
		int i=1;
		for (NavigationHistory hist: hisStack) {
			Map<String, String> item;

			item = new HashMap<String, String>();
			// key and eventvalue are already lower case while TEXT and ELEMENTTYPE are upper case;
			// createMenuItemProperties lowercases all of them, so both forms are read the same.
			item.put(PROPERTY_KEY, "movetorecordbyid");
			item.put(PROPERTY_EVENTVALUE, String.valueOf(hist.getNavigationId()));
			String num = MXFormat.intToString(i);
			String text = null;
			// Mirrored layouts put the number after the label: entry 2 with label "Pump" shows
			// "Pump 2" instead of "2 Pump".
			if(BidiUtils.isGUIMirrored(getPage().getAppInstance().getAppBean().getMXSession()))
				text = hist.getLabel() + ' ' + num;
			else
				text = num + ' ' + hist.getLabel();
			item.put("TEXT",text);
			// The navigation id doubles as the element type, so buildMenu makes the item id
			// "movetorecordbyid_42" for navigation id 42 and treats the option as a plain action.
			item.put("ELEMENTTYPE", String.valueOf(hist.getNavigationId()));
			// Keys look like "item_2_42"; the position keeps them unique even if a navigation id
			// repeats.
			options.put("item_"+i+'_'+hist.getNavigationId(), item);
			i++;
		}
		return options;
	}

	/**
	 * Gets the menu.
	 *
	 * @return the menu
	 */
	public ArrayList<MenuInstance> getMenus()
	{

		// Builds only when nothing is built yet; a library element is used only when no options
		// are set, so options win if both exist.
		if(menus.size() == 0) {
			if(options == null && menuElement != null)
				buildMenu(menuElement,false,"");
			else
				if(options != null)
					buildMenu(options);
		}
		// jMenu always describes the first, top-level menu; submenus are reached from it through
		// the "sub" entries.
		if (menus.size()>0) {
			MenuInstance mi = menus.get(0);
			jMenu = createMenu(mi.getId(),false);
		}
		return menus;
	}
	
	/**
	 * Builds the goto and profile menus as JSON for caching
	 * @param componentId
	 * @return
	 */
	public JSONObject buildMenuCache(String componentId){
		// Builds the goto and profile menus one after the other in the same menus list, clearing
		// it between them; it does not call clearMenuData, so options and menuType are left at the
		// profile values afterwards.
		WebClientSession wcs = getWebClientSession();
		JSONObject menuCache = null;
		parentComponent = getPage().getComponentInstance(componentId);
		// asked with a control's id: the menus open from its first component
		ControlInstance control = parentComponent == null ? getPage().getControlInstance(componentId) : null;
		if (control != null && !control.getComponents().isEmpty())
			parentComponent = control.getComponents().get(0);
		menuCache = new JSONObject();

		// Both cached menus open at the same fixed position.
		openAt = "southwest";

		//goto menu (a menu shown before is left out)
		this.menus.clear();
		this.options = wcs.getModuleMap();
		this.menuType = MENUTYPE_GOTO;
		// The option overload names the top menu "menu0", which getFirstMenuId then returns for
		// createMenu.
		buildMenu(this.options);
		// Caching mode adds mxevent and eventvalue to the JSON items so the client can raise the
		// event without the server-side menu.
		JSONObject gotoMenu = createMenu(this.getFirstMenuId(),true);

		// With homeButtonHeaders set to "1", the first goto item gets a top border unless it is
		// already the home item, and a home item that changes to the start center is inserted at
		// position 0.
		if(WebClientRuntime.getWebClientSystemProperty("mxe.webclient.homeButtonHeaders", "0").equals("1"))
		{
			JSONArray menuItems = (JSONArray)gotoMenu.get("items");
			if(menuItems!=null && menuItems.size()>0)
			{
				JSONObject firstItem = (JSONObject) menuItems.get(0);
				// Add top border if the item is not Home 
				if(firstItem!=null && !firstItem.get("id").equals("gotoMenuHome"))
				{
					firstItem.put("border", true);
				}
				
				// Add home menu item manually as a new menu item
				JSONObject homeMenuItem = new JSONObject();
				homeMenuItem.put("id", "gotoMenuHome");
				homeMenuItem.put("eventvalue", "startcntr");
				homeMenuItem.put("image", "modimg_startcenter.gif");
				homeMenuItem.put("mxevent", "changeapp");
				homeMenuItem.put("text", getWebClientSession().getMaxMessage("ui","homelinktext").getMessage());
				((JSONArray)gotoMenu.get("items")).add(0, homeMenuItem);
			}
		}

		menuCache.put("goto", gotoMenu);
		this.menus.clear();

		//profile menu
		this.options = getWebClientSession().getSystemOptionMap();
		this.menuType = MENUTYPE_PROFILE;
		buildMenu(this.options);
		menuCache.put("profile", createMenu(this.getFirstMenuId(),true));
		this.menus.clear();
		// Marks the session as holding cached menus once both menus are in the result.
		getWebClientSession().setMenusCached(true);
		return menuCache;
	}

	/**
	 * Fetches menu definition required
	 * @param menuType type of menu
	 * @param componentId ID of parent component
	 * @param menuId ID of the menu in the menus library
	 * @return menuDef JSONObject representing menu
	 */
	public JSONObject fetchMenuDef(int menuType, String componentId, String menuId){

		return fetchMenuDef(menuType, componentId, menuId, false);
	}
	
	/**
	 * Fetches menu definition required
	 * @param menuType type of menu
	 * @param componentId ID of parent component
	 * @param menuId ID of the menu in the menus library
	 * @param inLeftNav whether the menu is shown in the left navigation
	 * @return menuDef JSONObject representing menu
	 */
	public JSONObject fetchMenuDef(int menuType, String componentId, String menuId, boolean inLeftNav){

		// Builds one menu of the requested type straight to JSON and drops the built MenuInstances
		// afterwards, so click cannot find these items through getMenuItem.
		WebClientSession wcs = getWebClientSession();
		JSONObject menuDef = null;
		this.clearMenuData();

		// Stays -1 (no limit) for every type but the query menu.
		int limit = -1;

		switch(menuType){
		case MENUTYPE_GOTO:
			this.options = wcs.getModuleMap();
			break;
		case MENUTYPE_PROFILE:
			this.options = getWebClientSession().getSystemOptionMap();
			break;
		case MENUTYPE_ACTIONS:
			this.options = getWebClientSession().getCurrentApp().getAppActionMenuOptions();
			break;
		case MENUTYPE_REPORTS:
			this.options = getWebClientSession().getReportsMap();
			break;
		case MENUTYPE_QUERY:
			this.options = getQueryOptions();
			// Limit the number of query menu items
			String stringLimit = WebClientRuntime.getWebClientSystemProperty("mxe.webclient.maxNavbarQueryLimit","20");
			try{
				limit = Integer.parseInt(stringLimit);
			} catch(Exception ex){
				//ignore, no limit on number
				limit = -1; //initialize with invalid value
			}
			break;
		case MENUTYPE_TOOLBAR:
			this.options = getWebClientSession().getCurrentApp().getAppToolbarOptions(true);
			break;
		// menuId is used only for this type; a type with no case leaves both sources null and the
		// method returns null.
		case MENUTYPE_UNKNOWN:
			menuElement = WebClientRuntime.getWebClientRuntime().getLibraryDescriptor(Menus.LIBRARY_MENUS, getWebClientSession()).getElement(menuId);
			break;
		default:
		}

		if(this.options != null || this.menuElement != null ){
			this.menuType = menuType;
			menuDef = new JSONObject();
			// Unlike buildMenuCache, no control fallback is tried, so an unknown id leaves
			// parentComponent null.
			parentComponent = getPage().getComponentInstance(componentId);

			if(this.options == null && menuElement != null)
				buildMenu(menuElement,false,"");
			else
				if(this.options != null)
					buildMenu(options, limit, new WebClientEvent("SEARCHVMQR", "quicksearch-qs", null, wcs));
			
			// Remember the menus built for the left nav
			if (inLeftNav && !leftNavMenus.contains(getFirstMenuId())) {
				leftNavMenus.add(getFirstMenuId());
			}

			menuDef.put("menu", createMenu(this.getFirstMenuId(), true));
			this.menus.clear();
		}
		return menuDef;
	}

	/**
	 * Rebuilds the menu cache and answers with a JSON response
	 * @return
	 */
	public int fetchmenucache() throws IOException, MXException
	{
		// The event value is the component or control id the cached menus belong to.
		WebClientSession wcs = this.getWebClientSession();
		String componentId =  wcs.getCurrentEvent().getValueString();
		wcs.setMenusCached(false);

		JSONObject menuDef = buildMenuCache(componentId);

		// buildMenuCache always returns an object, so the JSON is always written; the response's
		// writer is closed after the flush.
		if(menuDef != null){
			HttpServletResponse response = wcs.getResponse();
			PrintWriter writer = null;
			response.setContentType("application/json");
			response.setCharacterEncoding("utf-8");
			writer = response.getWriter();
			// After the cache is sent the session's menus-cached flag is left false, overriding
			// the true set by buildMenuCache.
			wcs.setMenusCached(false);
			writer.println(menuDef.serialize());
			writer.flush();
			writer.close();
		}
		return 1;
	}

	/**
	 * Create a menu in json format.
	 *
	 * @param miId the menuinstance id
	 * @return the json object
	 */
	private JSONObject createMenu(String miId, boolean caching) {
		// A menu id that is not built yields an empty JSON object with no id, items or type.
		MenuInstance mi = getMenu(miId);
		JSONObject jsonMenu = new JSONObject();
		if(mi == null) return jsonMenu;
		JSONArray jArray = new JSONArray();
		List<Map<String, String>> menuItems = mi.getMenuItems();
		String menuEvent = null;
		int i = 0;
		for (Map<String, String> attrs : menuItems) {
			JSONObject jMenuItem = new JSONObject();
			boolean isCmsItem = false;
			// check for saved query icons.
			if(attrs.containsKey("ispublic")) {
				String image = "";
				if(attrs.get("ispublic").equalsIgnoreCase("true")) {
					image = "menu_icon_publicquery.gif";
				}
				else {
					image = "menu_icon_privatequery.gif";
				}

				attrs.put("image", image);
			}

			for (Map.Entry<String, String> entry : attrs.entrySet()) {
				String key = entry.getKey();
				String val = entry.getValue();
				// The submenu value is the id of another MenuInstance in menus, serialized
				// recursively under "sub"; a submenu missing from menus comes out as an empty
				// object.
				if (PROPERTY_SUBMENU.equals(key)) {
					key = "sub";
					jMenuItem.put(key, createMenu(val,caching));
				} else if (val != null && val.length() > 0) {
					boolean isItemkey = jsonKeys.contains(key);
					if (isItemkey) {
						// Access keys are localized through the application's hotkeys before being
						// sent.
						if (key.equals(PROPERTY_ACCESSKEY)) {
							val = getPage().getAppInstance().getHotkeys().localize(getWebClientSession(), val);
						}
						jMenuItem.put(key, val);
					} else if (caching && jsonCacheKeys.contains(key)){
						// In the cached goto menu the item drops its own mxevent and the menu
						// carries "changeapp" for all items; only items with mxeventchg keep an
						// item-level event.
						if(menuType==MENUTYPE_GOTO && key.equals(PROPERTY_MXEVENT) ){
							menuEvent = "changeapp";
							if (attrs.containsKey(PROPERTY_MXEVENT_CHG)) {
								jMenuItem.put(PROPERTY_MXEVENT,attrs.get(PROPERTY_MXEVENT_CHG));
							}
						}else{
							jMenuItem.put(key, val);
						}
					} else {
						// Any other attribute reaches the JSON only if it is a flag in
						// jsonKeysOnlyIfTrue with the value "true".
						if(val.equals("true") && jsonKeysOnlyIfTrue.contains(key)){
							jMenuItem.put(key,val);
						}
					}
					// Attach the CMS descriptor to CMS link items
					if(PROPERTY_MXEVENT.equals(key) && PROPERTY_CMSEVENT.equals(val)){
						String cmsEntryId = attrs.get(PROPERTY_CMSENTRYID);
						DataBean bean = getParentComponent().getDataBean();
						if(WebClientRuntime.isNull(cmsEntryId))
							cmsEntryId = attrs.get(PROPERTY_ID);
						if (bean == null)
							break;
						JSONObject cmsInfo = WebClientRuntime.getWebClientRuntime().getCmsMenuDescriptorObject(bean, cmsEntryId);
						boolean isDisabled = "true".equals(attrs.get("disabled"));
						if (cmsInfo == null || isDisabled)
							break;
						isCmsItem = true;
						jMenuItem.put(PROPERTY_CMSITEM,cmsInfo);
					}
				}
			}
			// CMS items are replaced by their launch entries, inserted after the entries
			// already placed in jArray. In the left nav they
			// expand only when mxe.webclient.showCMSInLeftNav is true.
			if(isCmsItem){
				if(WebClientRuntime.getWebClientRuntime().isCmsEnabled()){
					// Any property value other than "true" in any case turns expansion off for
					// left-nav menus.
					boolean showCMSMenusInLeftNav = new Boolean(WebClientRuntime.getWebClientSystemProperty("mxe.webclient.showCMSInLeftNav", "true"));

					if(showCMSMenusInLeftNav || !leftNavMenus.contains(miId)){
						JSONObject cmsInfo = (JSONObject)jMenuItem.get(PROPERTY_CMSITEM);
						JSONArray newItems = getCmsLaunchEntry(cmsInfo);
						jArray.remove(jMenuItem);
						// The launch entries are appended after the items already in the array, in
						// the order getCmsLaunchEntry returned them.
						int x = jArray.size();
						for (Object object : newItems) {
							jArray.add(x,object);
							x++;
						}
					}
				}
			}else{
				jArray.add(jMenuItem); // SO MENU EVENTS STILL MATCH UP
			}
			i++;
		}
		// Set only when a cached goto menu saw an mxevent attribute.
		if (menuEvent!=null && menuEvent.length()>0){
			jsonMenu.put("mxevent", menuEvent);
		}
		jsonMenu.put("id", mi.getId());
		jsonMenu.put("items", jArray);
		jsonMenu.put("type", this.getMenuType());
		jsonMenu.put("openat", openAt);
		// overflow is present only when buildMenu hit its item limit.
		if(mi.getOverLimit()){
			jsonMenu.put("overflow", mi.getOverFlow());
		}
		return jsonMenu;
	}
	private JSONArray getCmsLaunchEntry(JSONObject cmsInfo){

		// Display names keyed by launch entry unique name; only filled when both the data
		// integration object and the registry are available, otherwise an empty array is returned.
		Map<String,String> cmsLinks = new HashMap<String,String>();

		try{
			// Excluded applications for the launching app become exclusion entries whose indicator
			// is the property value.
			Properties exApps = WebClientRuntime.getWebClientRuntime().getExcludeApps((String)cmsInfo.get("launchingApp"));
			// Only WEB_URL launches are requested.
			LaunchTypeImpl lt = new LaunchTypeImpl();
			lt.setLaunchType("WEB_URL");
			List<ILaunchType> launchTypes = new ArrayList<ILaunchType>();
			launchTypes.add(lt);

			excludeApplicationIDs = new ArrayList<IExcludeApplicationID>();

			if(exApps!=null){
				for (Map.Entry entry : exApps.entrySet()) {
					String appId = (String)entry.getKey();
					String ind = (String)entry.getValue();
					ExcludeApplicationIDImpl exAppId = new ExcludeApplicationIDImpl();
					exAppId.setApplicationID(appId);
					exAppId.setIndicator(ind);
					excludeApplicationIDs.add(exAppId);
				}
			}

			// cmsInfo must hold "context-filter" and "naming-attribute" objects; getMenuForType
			// copies each into a plain string map.
			Map<String,String> contextFilters = getMenuForType(cmsInfo,"context-filter");
			ResourceContextFiltersImpl rcf = new ResourceContextFiltersImpl(contextFilters);
			resourceContextFilters = new ArrayList<IResourceContextFilters>();
			resourceContextFilters.add(rcf);

			Map<String,String> namingAttributes = getMenuForType(cmsInfo,"naming-attribute");
			ResourceNamingAttributesImpl rna = new ResourceNamingAttributesImpl(namingAttributes);
			resourceNamingAttributes = new ArrayList<IResourceNamingAttributes>();
			resourceNamingAttributes.add(rna);

			//Apply the registered transforms for CDM consumption
			ICmsRegistry cmsRegistry = WebClientRuntime.getWebClientRuntime().getCMSRegistry();

			DataIntegrationServices disObject = WebClientRuntime.getWebClientRuntime().getDisObject();

			if (disObject != null) {
				try
				{
					// The transform works on the two lists just built; on failure they are used
					// untransformed.
					DisTransformToCDM.transformToCDM(disObject,resourceContextFilters,resourceNamingAttributes);
				}
				catch (CmsException ce)
				{
					System.err.println("There was a problem retrieving information from the DIS database.  Attempting to get menu without transform.");
					ce.printStackTrace();
				}

				// Substitution variables are rebuilt only inside this branch, so without a data
				// integration object the previous call's variables stay in the field.
				Map<String,String> subVars = getMenuForType(cmsInfo,"substitution-variable");

				substitutionVariables = new ArrayList<ISubstitutionVariable>();
				for (Map.Entry<String,String> entry : subVars.entrySet()) {
					SubstitutionVariableImpl sv = new SubstitutionVariableImpl();
					sv.setName(entry.getKey());
					sv.setValue(entry.getValue());
					substitutionVariables.add(sv);
				}

				if (cmsRegistry != null) {
					// The registry answers in the session's locale; entries are also stored in
					// cmsMenus so a later click can ask for their details.
					List<ILaunchEntry> launchEntries = cmsRegistry.getLaunchEntries(launchTypes,excludeApplicationIDs,resourceContextFilters, resourceNamingAttributes,substitutionVariables,null,getWebClientSession().getLocale());

					for(int i=0;i<launchEntries.size();i++){
						ILaunchEntry launchEntry = launchEntries.get(i);
						if (launchEntry != null) {
							String cmsID = launchEntry.getUniqueName();
							cmsLinks.put(cmsID, launchEntry.getDisplayName());
							cmsMenus.put(cmsID,launchEntry);
						}
					}
				}
			}
		}catch (CmsException ce){
			// A registry failure is printed and whatever links were collected before it are still
			// returned.
			System.err.println("There was a problem retrieving information from the CMS database");
			ce.printStackTrace();
		}
		return buildCmsItemTree(cmsLinks,cmsMenus);
	}

	//recursive navigation of children
	private JSONArray buildCmsItemTree(Map<String,String> cmsLinks,Map<String,Object> cmsLaunches){
		// Each launch entry becomes an item whose cmsitem is this control's id; entries with
		// children get a submenu built recursively, and the children are added to cmsLaunches so
		// click can find them.
		int subIndex = 1;
		JSONArray menuItems = new JSONArray();
		for (Map.Entry<String,String> entry1 : cmsLinks.entrySet()) {
			String key = entry1.getKey();
			String value = entry1.getValue();
			JSONObject menuItem = new JSONObject();
			menuItem.put("id", key);
			menuItem.put("text", value);
			menuItem.put(PROPERTY_CMSITEM, getId());
			// The cast requires every stored entry to be a LaunchEntryImpl.
			LaunchEntryImpl launchEntryImpl = (LaunchEntryImpl)cmsLaunches.get(key);
			List<ILaunchEntry> launchEntries = launchEntryImpl.getLaunchEntries();
			if(launchEntries != null && launchEntries.size() > 0)
			{
				Map<String,String> cmsSubLinks = new HashMap<String,String>();
				for(int i=0;i<launchEntries.size();i++){
					ILaunchEntry launchEntry = launchEntries.get(i);
					if (launchEntry != null) {
						String cmsID = launchEntry.getUniqueName();
						cmsSubLinks.put(cmsID, launchEntry.getDisplayName());
						cmsLaunches.put(cmsID,launchEntry);
					}
				}
				JSONObject subMenu = new JSONObject();
				// The counter counts only items that got a submenu at this level: if the first and
				// third links in iteration order have children they get "<id>_sub1" and
				// "<id>_sub2".
				subMenu.put("id", key+"_sub"+subIndex);
				subMenu.put("items", buildCmsItemTree(cmsSubLinks, cmsLaunches));
				menuItem.put("sub", subMenu);
				subIndex++;
			}
			menuItems.add(menuItem);
		}
		return menuItems;
	}

	private Map<String,String> getMenuForType(JSONObject contextMenu,String dataItem){
		Map<String,String> myMap = new HashMap<String,String>();
		// A missing dataItem leaves obj null and the loop throws; each value is cast to String.
		JSONObject obj = (JSONObject) contextMenu.get(dataItem);

		for (Map.Entry entry : (Set<Map.Entry>) obj.entrySet())
		{
			String name = (String) entry.getKey();
			String value = (String) entry.getValue();
			myMap.put(name,value);
		}
		return myMap;
	}

	/**
	 * Gets the menu.
	 *
	 * @param menuId of the requested menu.
	 * @return the menu
	 */
	private MenuInstance getMenu(String menuId) {

		// Linear search in build order; with repeated ids the first menu wins.
		for (MenuInstance mi : menus) {
			String id = mi.getId();
			if (id.equals(menuId)) {
				return mi;
			}
		}
		return null;
	}

	/**
	 * Returns the menu as JSON Object
	 *
	 * @return the menu
	 */
	public JSONObject getMenusAsJson() {
		if(jMenu==null) jMenu = new JSONObject();
		return jMenu;
	}

	/**
	 * Gets the menu option for the menu bar based on the component's key
	 * @return the menubar options based on the component's key
	 */
	public Map<String,Map<String,String>> getMenubarOptions()
	{
		// The trigger (default-option) and the control key come from the menubar control; when the
		// parent component has no control, the event's target control is used.
		WebClientSession session = getWebClientSession();
		Map<String,Map<String,String>> options = session.getCurrentApp().getAppSearchOptions();
		ControlInstance ctrl = parentComponent.getControl();
		if (ctrl == null) {
			ctrl = session.getCurrentApp().getCurrentPage().getControlInstance(session.getCurrentEvent().getTargetId());
		}
		String defaultOption = ctrl.getProperty("default-option");
		String eventValue = session.getOriginalEvent().getValueString();
		// The default option is triggered unless the menu was opened explicitly with
		// showMenubarMenu.
		if( defaultOption.length() != 0 && !eventValue.equalsIgnoreCase("showMenubarMenu")) triggerItemId = defaultOption;
		String key = ctrl.getProperty(PROPERTY_KEY);
		boolean inHeader = false;
		// Keyed by the SUBPOSITION string, so ordering is textual: "10" sorts before "2".
		Map<String,Map<String,String>> newMap = new TreeMap<String,Map<String,String>>();

		// Collects the options that follow the one whose KEY equals the control key, up to the
		// next option at SUBPOSITION "0"; trace: K1(0), A(1), B(2), K2(0) with key K1 yields
		// {"1":A, "2":B}.
		for (Map<String,String> item : options.values()) {

			try {
				if(item.get("SUBPOSITION").equalsIgnoreCase("0"))
					inHeader = false;
				if(inHeader)
					newMap.put(item.get("SUBPOSITION"), item);
				if(item.get("KEY").equalsIgnoreCase(key))
					inHeader = true;
			}
			catch(Exception e) {e.printStackTrace();};
		}
		return newMap;
	}

	/**
	 * Gets the menu option for the query menu, includes bookmark queries
	 * @return the query menu options
	 */
	public Map<String,Map<String,String>> getQueryOptions()
	{
	    // Order of the result: all records, all bookmarks (unless its message text is DONOTDISPLAY
	    // or the app has no bookmark option), separator, private queries, separator, public
	    // queries.
	    WebClientSession wcs = getWebClientSession();
		Map<String,Map<String,String>> options = new LinkedHashMap<String,Map<String,String>>();
		Map<String,Map<String,String>> appQueryOptions = wcs.getCurrentApp().getAppQueryOptions();
		String allBookmarks = wcs.getMaxMessage("jspmessages", "ALL_BOOKMARKS").getMessage();

		Map<String,String> item = new HashMap<String,String>();
		item.put("KEY", "useAllRecsQuery");
		item.put("TEXT",wcs.getMaxMessage("jspmessages", "ALL_RECORDS").getMessage());
		item.put("ELEMENTTYPE", "OPTION");
		options.put("item_QUERY_ALL",item);

		if ((!allBookmarks.equalsIgnoreCase("DONOTDISPLAY"))&&wcs.getCurrentApp().hasBookmarkMenuOption()) {
			item = new HashMap<String,String>();
			item.put("KEY", "useAllBookmarksQuery");
			item.put("TEXT",allBookmarks);
			item.put("ELEMENTTYPE", "OPTION");
			options.put("item_QUERY_ALL_BOOKMARKS",item);
		}

		// Add the private saved queries, then the public saved queries
		item = new HashMap<String,String>();
		// An option whose TEXT is "" is a separator: buildMenu skips it and gives the next item a
		// border.
		item.put("TEXT","");
		options.put("item_COMMONQUERIES_SEPARATOR",item);
		String display = null;
		try {
			for (Map.Entry<String, Map<String, String>> entry : appQueryOptions.entrySet()) {
				String key = entry.getKey();
				item = entry.getValue();
				// Each query option needs ISPUBLIC; an exception ends that pass and is only
				// printed, so the later queries of that group are missing.
				String isPublic = item.get("ISPUBLIC");
				if(!isPublic.equalsIgnoreCase("true")) {
					if (BidiClientUtils.isBidiEnabled()) {
						display = BidiClientUtils.applyBidiAttributes(
								"QUERY",
								"DESCRIPTION",
								key.toString(),
								wcs.getMXSession());
						// biditext is written into the option map taken from the application, so
						// that map keeps it after this call.
						item.put("biditext",display);
						options.put(key.toString(),item);
					} else {
						options.put(key.toString(),item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		item = new HashMap<String,String>();
		item.put("TEXT","");
		options.put("item_COMMONQUERIES_SEPARATOR2",item);
		display = null;
		try {
			for (Map.Entry<String, Map<String, String>> entry : appQueryOptions.entrySet()) {
				String key = entry.getKey();
				item = entry.getValue();
				String isPublic = item.get("ISPUBLIC");
				if(isPublic.equalsIgnoreCase("true")) {
					if (BidiClientUtils.isBidiEnabled()) {
						display = BidiClientUtils.applyBidiAttributes(
								"QUERY",
								"DESCRIPTION",
								key.toString(),
								wcs.getMXSession());
						item.put("biditext",display);
						options.put(key.toString(),item);
					} else {
						options.put(key.toString(),item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return options;
	}

	/**
	 * Builds a menu from a menu element defined in the menu library
	 *
	 * @param libraryMenu the element description of the menu
	 * @param isSub       a boolean indicates whether it's a submenu
	 * @param parentId    the parent id
	 * @return the string
	 */
	public String buildMenu(Element libraryMenu, boolean isSub, String parentId) {
		// Holds the library document's lock while reading, because other threads change attributes
		// of the shared DOM under the same lock.
		synchronized( libraryMenu.getOwnerDocument() )
        {
            Map<String, String> item = null;
            boolean hasBorder = false;
            WebClientRuntime wcr = WebClientRuntime.getWebClientRuntime();
            String menulicensekey = libraryMenu.getAttribute(PROPERTY_LICENSEKEY);
            // Without license access the whole menu is skipped and "" is returned, so a caller
            // storing it as a submenu id points at no menu.
            if(!WebClientRuntime.isNull(menulicensekey)) if( !wcr.hasLicenseAccess(menulicensekey) ) return "";
            String menuId = libraryMenu.getAttribute(PROPERTY_ID);
            // Submenus, recognized by a non-empty parentId, are always shown as single menus
            // whatever their attribute says.
            showSingle = libraryMenu.getAttribute("showsingle").equalsIgnoreCase("true");
            if(!WebClientRuntime.isNull(parentId)) showSingle = true;

            ControlInstance parentControl = null;
            if(parentComponent!=null) parentControl = parentComponent.getControl();
                
            MenuInstance menu = new MenuInstance(menuId, isSub, parentId, parentControl, openAt, menuId, showSingle, null);
            // The menu is added before its items are read, so submenus built by the recursion
            // below follow it in the list.
            menus.add(menu);
        
            boolean isLookup = false;
            String lookupName = null;
            // Reset for every child; only the {0}-caption rule below turns it off.
            boolean addItem = true; //for fixing disable count mbos before hiding control

            String parentDataSrc = "";

            if(parentControl != null)
                parentDataSrc = parentControl.getProperty("datasrc");

            NodeList items = libraryMenu.getChildNodes();

            for (int i = 0; i < items.getLength(); ++i) {
                if (items.item(i) instanceof Element) {
                    isLookup = false;
                    lookupName = null;
                    addItem = true;

                    Element itemElement = (Element) items.item(i);

                    //licensekey support to menu items.
                    String licenseKey = itemElement.getAttribute(PROPERTY_LICENSEKEY);
                    if (!WebClientRuntime.isNull(licenseKey) && !wcr.hasLicenseAccess(licenseKey) )
                        continue;

                    /**
                     * Incorporate signature option capabilities.
                     * If a menu item has a sigoptions attribute, then check user for the existence of the
                     * sigoption in the mboset indicated by sigoptiondatasrc.
                     */
                    String sigOption = itemElement.getAttribute("sigoption");

                    // With a sigoption, the item is kept only if the data bean grants it; the bean
                    // is the one named by sigoptiondatasrc, else the parent control's, and a
                    // lookup error drops the item.
                    if(!WebClientRuntime.isNull(sigOption)) {
                        String sigOptionDataSrc = itemElement.getAttribute("sigoptiondatasrc");
                        DataBean dataBean = null;

                        if(!WebClientRuntime.isNull(sigOptionDataSrc)) {
                            WebClientSession wcs = getWebClientSession();
                            dataBean = wcs.getDataBean(sigOptionDataSrc);
                        }
                        else {
                            if((parentControl != null) && parentControl.getDataBean() != null)
                                dataBean = parentControl.getDataBean();
                        }

                        try {
                            if(!dataBean.hasSigOptionAccess(sigOption)) continue;
                        }
                        catch (RemoteException e) {
                            e.printStackTrace();
                            continue;
                        }
                        catch (MXException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }

                    String tname = itemElement.getNodeName();
                    if (tname.equalsIgnoreCase(Menus.COMPONENT_TYPE_MENUITEM)) {
                        item = new HashMap<String, String>();

                        String itemId = itemElement.getAttribute(PROPERTY_ID);
                        final boolean isApphelp = "apphelp".equals(itemElement.getAttribute(Menus.PROPERTY_EVENT));

                        String itemHideWhen = itemElement.getAttribute("hidewhen");

                        // Items are hidden only when their hidewhen method says so on an included
                        // parent control.
                        if(hideItem(itemHideWhen)) continue;

                        LabelCache syscache = LabelCacheMgr.getSystemLabelCache(this.getWebClientSession());
                        // A label from the system label cache wins over the library's label
                        // attribute; the application help item is prefixed with the app title.
                        String caption = syscache.getString(itemId, Menus.PROPERTY_LABEL);
                        if (isApphelp) {
                            caption = getPage().getAppInstance().getAppTitle() + " " + caption;
                            
                        }

                        if (WebClientRuntime.isNull(caption))
                            caption = itemElement.getAttribute(PROPERTY_LABEL);

                        // A divider item is not added; it only makes the next real item carry the
                        // "mid" class and a border.
                        if (hasBorder) {
                            item.put(PROPERTY_CSSCLASS, "mid");
                            item.put(PROPERTY_BORDER, "true");
                            hasBorder = false;
                        }

                        if (caption.equals("-")) {   // draw a divider line
                            hasBorder = true;
                        } else {
                            item.put(PROPERTY_DISABLED, "false");
                            if (parentComponent != null) {
                                item.put(PROPERTY_COMPONENT, parentComponent.getIdWithoutRow());
                                item.put(PROPERTY_CONTROL, parentComponent.getControl().getId());
                            }
                            // menuType is written as its number, for example "3" for the actions
                            // menu.
                            item.put(PROPERTY_MENUTYPE, menuType + "");
                            item.put(PROPERTY_ID, itemId);
                            item.put(PROPERTY_TEXT, caption);

                            String itemEvent = itemElement.getAttribute(PROPERTY_EVENT);
                            item.put(PROPERTY_MXEVENT, itemEvent);

                            item.put(PROPERTY_IMAGE, itemElement.getAttribute(PROPERTY_IMAGE));

                            item.put(PROPERTY_EVENTVALUE, itemElement.getAttribute("value"));
                            item.put(PROPERTY_LINK, itemElement.getAttribute(PROPERTY_LINK));

                            item.put(PROPERTY_TARGET, itemElement.getAttribute(PROPERTY_TARGET));

                            item.put(PROPERTY_MENUPARENT, menu.getId());

                            item.put(PROPERTY_CMSENTRYID, itemElement.getAttribute(PROPERTY_CMSENTRYID));

                            // Items under a bound component carry its current value, input mode,
                            // data attribute and the control's data source.
                            if (parentComponent != null && parentComponent instanceof BoundComponentInstance)
                            {
                                item.put(PROPERTY_CONTROLVALUE, ((BoundComponentInstance) parentComponent).getString());
                                item.put(PROPERTY_INPUTMODE, parentComponent.getProperty(PROPERTY_INPUTMODE));
                                item.put("dataattribute", parentComponent.getProperty("dataattribute"));

                                item.put("datasrc", parentDataSrc);
                            }

                            String valueAttribute = itemElement.getAttribute("value");
                            if (!WebClientRuntime.isNull(itemEvent) && !WebClientRuntime.isNull(valueAttribute)) {
                                // The navhistorypush move item gets its text built from the app's
                                // singular name message.
                                if (itemEvent.equals("hierarchicalmove") && valueAttribute.equals("navhistorypush")) {
                                    String appLabel = getWebClientSession().getMaxMessage("jspmessages", "Singular_APPNAME_" + getPage().getAppInstance().getId()).getMessage();
                                    String moveToThisLabel = getWebClientSession().getMaxMessage("jspmessages", "MoveToThis_APPNAME").getMessage(new Object[] { appLabel });
                                    item.put(Menus.PROPERTY_TEXT, moveToThisLabel);
                                }
                            }

                            if (parentComponent instanceof BoundComponentInstance) {
                                boolean disabled = false;

                                boolean disableNull = itemElement.getAttribute(PROPERTY_DISABLE_NULL).trim().equalsIgnoreCase("true");
                                boolean disableQuery = itemElement.getAttribute(PROPERTY_DISABLE_QUERY).trim().equalsIgnoreCase("true");
                                boolean disableReadonly = itemElement.getAttribute(PROPERTY_DISABLE_READONLY).trim().equalsIgnoreCase("true");

                                BoundComponentInstance boundParent = (BoundComponentInstance) parentComponent;

                                // Each disable rule is checked only while the item is still
                                // enabled: empty bound value, then query input mode, then
                                // read-only input mode.
                                if (disableNull && WebClientRuntime.isNull(boundParent.getString())) {
                                    disabled = true;
                                }

                                if (!disabled && disableQuery && parentComponent.getControl().getProperty("inputmode").toLowerCase().indexOf("query") > -1) {
                                    disabled = true;
                                }

                                if (!disabled && disableReadonly && parentComponent.getControl().getProperty("inputmode").toLowerCase().indexOf("readonly") > -1) {
                                    disabled = true;
                                }

                                item.put(Menus.PROPERTY_DISABLED, Boolean.toString(disabled));

                                /**
                                 * For fixing disable count mbos before hiding control
                                 * Dont add this item if not enabled
                                 */

                                if (caption.contains("{0}")) {
                                    if (disabled)
                                        addItem = false;
                                    else
                                        item.put("text", caption.replace("{0}", boundParent.getString()));
                                }
                            }

                            // building mostly for applink.
                            if (itemEvent.equalsIgnoreCase(PROPERTY_APPLINK)) {
                                // The component's applink list is comma separated; only apps the
                                // user may open, plus their cloned apps the user may open, become
                                // links.
                                String links = parentComponent.getApplink();

                                if (!WebClientRuntime.isNull(links)) {
                                    String[] applink = (links.split(","));
                                    if (applink.length > 0) {
                                        Set<String> userApps = getWebClientSession().getUserApps();
                                        Map<String, String> applinkItem = null;
                                        MenuInstance appLinkMenu = null;
                                        int validApplinks = 0;
                                        boolean added = false;
                                        String appType = null;
                                        String rowUID = null;
                                        String custAppType = null;
                                        for (int j = 0; j < applink.length; j++) {
                                            if (userApps != null && userApps.contains(applink[j].toUpperCase())) {
                                                String appLink = applink[j];

                                                // we need to loop over the applink relationships here to pass relevant mbo info to the client.
                                                DataBean bean = getParentComponent()
                                                .getDataBean();
                                                try {

                                                    if (bean != null) {
                                                        MboRemote mbo = bean.getMbo();

                                                        if(mbo!=null) {
                                                            // applinkrel may list one relationship per link,
                                                            // matched to the link by position; a dotted entry
                                                            // such as "A.B" takes the unique id from the first
                                                            // row of set A fetched from the current record.
                                                            String appLinkRelationship = parentComponent.getControl().getProperty("applinkrel").toUpperCase();

                                                            if (appLinkRelationship.contains(",")) {
                                                                String[] appLinkRelationships = appLinkRelationship.split(",");
                                                                if (j < appLinkRelationships.length && appLinkRelationships[j] != null)
                                                                    appLinkRelationship = appLinkRelationships[j];
                                                            }
                                                            if (appLinkRelationship.contains(".")) {
                                                                String[] uidRel =  appLinkRelationship.split("\\.");                              
                                                                if (uidRel.length > 1) {
                                                                    MboSetRemote nestedMboSet = null;
                                                                    for (int k = 0; k < uidRel.length - 1; k++) {
                                                                        if (k == 0 || (k < uidRel.length - 1) && !nestedMboSet.isEmpty()) {
                                                                            nestedMboSet =  mbo.getMboSet(uidRel[k]);
                                                                        }
                                                                    }
                                                                    if (!nestedMboSet.isEmpty())
                                                                        rowUID = String.valueOf(nestedMboSet.getMbo(0).getUniqueIDValue());
                                                                } else {
                                                                    rowUID = String.valueOf(mbo.getUniqueIDValue());
                                                                }
                                                            } else {
                                                                rowUID = String.valueOf(mbo.getUniqueIDValue());
                                                            }

                                                            /**
                                                             * For dynamically generated APP applinks, add apptype, custom apptype, and appuid to the menu item.
                                                             */
                                                            SqlFormat sqf = new SqlFormat("app=:1");
                                                            sqf.setObject(1,"MAXAPPS","APP",appLink.toUpperCase());
                                                            MboSetRemote maxAppsSet = mbo.getMboSet("$MAXAPPS", "MAXAPPS", sqf.format());
                                                            if(!maxAppsSet.isEmpty()) {
                                                                MboRemote maxApp = maxAppsSet.getMbo(0);
                                                                appType = maxApp.getString("apptype");
                                                                custAppType = maxApp.getString("custapptype");
                                                            }
                                                        }
                                                    }

                                                } catch (MXException e) {
                                                    e.printStackTrace();
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }

                                                // The shared applink submenu is created on the first
                                                // valid link only.
                                                if (!added) {
                                                    appLinkMenu = new MenuInstance("applinkmenu", true, menu.getId(), parentComponent.getControl(), openAt, "applinkmenu", true, null);
                                                    added = true;
                                                }
                                                applinkItem = addApplinkMenuItem(item, itemId, applinkItem, appLinkMenu, validApplinks, appLink, appType, custAppType, rowUID);
                                                validApplinks++;
                                            }
                                            // add cloned apps under applinks
                                            Set<String> clonedApps = getWebClientSession().getClonedApps(applink[j]);
                                            if (clonedApps != null) {
                                                Iterator<String> its = clonedApps.iterator();
                                                while (its.hasNext()) {
                                                    String clonedAppLink = its.next();
                                                    if (userApps.contains(clonedAppLink.toUpperCase())) {
                                                        if (!added) {
                                                            appLinkMenu = new MenuInstance("applinkmenu", true, menu.getId(), parentComponent.getControl(), openAt, "applinkmenu", true, null);
                                                            added = true;
                                                        }
                                                        applinkItem = addApplinkMenuItem(item, itemId, applinkItem, appLinkMenu, validApplinks, clonedAppLink, appType, custAppType, rowUID);
                                                        validApplinks++;
                                                    }
                                                }
                                            }
                                        }

                                        // One valid link turns the item itself into that link, its
                                        // text becoming caption plus app description; two or more
                                        // give the item an "applinkmenu" submenu listing each
                                        // link.
                                        if (validApplinks > 0) {
                                            // set menu properties and add this menu to the contextmenu for the parent menu
                                            showSingle = true;
                                            // handle submenus.
                                            if (validApplinks > 1) {
                                                item.put("submenu", "applinkmenu");
                                                menus.add(appLinkMenu);
                                            } else {
                                                item.put(PROPERTY_TEXT, caption + " " + applinkItem.get(PROPERTY_TEXT));
                                                item.put(PROPERTY_EVENTVALUE, applinkItem.get(PROPERTY_EVENTVALUE));
                                                item.put(PROPERTY_MXEVENT, applinkItem.get(PROPERTY_MXEVENT));

                                                if (applinkItem.get(PROPERTY_EVENT) != null && applinkItem.get(PROPERTY_EVENT).equals("changeapp")) {
                                                    item.put(PROPERTY_EVENT, applinkItem.get(PROPERTY_EVENT));
                                                    item.put(PROPERTY_APPTYPE, applinkItem.get(PROPERTY_APPTYPE));
                                                    item.put(PROPERTY_APPNAME, applinkItem.get(PROPERTY_EVENTVALUE));
                                                    item.put(PROPERTY_CUSTAPPTYPE, applinkItem.get(PROPERTY_CUSTAPPTYPE));
                                                    if (rowUID != null)
                                                        item.put(PROPERTY_APPUID, rowUID.toString());
                                                } else {
                                                    item.put(PROPERTY_EVENT, itemEvent);
                                                }
                                            }
                                            // Applink items are added here, inside the valid-links
                                            // branch, because the general add below excludes them;
                                            // with no valid link the item is not shown.
                                            menu.addMenuItem(item); // add the menu item to the parent contextmenu
                                        }
                                    }
                                }
                            } // loadlink option found
                            else if (itemEvent.equalsIgnoreCase(PROPERTY_LOADLINK)) {
                                isLookup = true;

                                try {
                                    // A loadlink item must carry a well-formed URL; otherwise it
                                    // is skipped.
                                    lookupName = new URL(itemElement.getAttribute(PROPERTY_LINK)).toString();
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                            } else {
                                // Other items use the parent component's lookup name; a
                                // selectvalue item is then a lookup and is shown only if that name
                                // is set.
                                if (parentComponent != null) {
                                    lookupName = parentComponent.getLookupName();
                                    if (itemEvent.equalsIgnoreCase(PROPERTY_SELECTVALUE))
                                        isLookup = true;
                                }
                            }

                            if (itemElement.hasChildNodes()) {

                                NodeList childElements = itemElement.getChildNodes();
                                boolean found = false;
                                Element childMenuElement = null;
                                for (int childmenus = 0; childmenus < childElements.getLength(); ++childmenus) {
                                    if (childElements.item(childmenus) instanceof Element) {
                                        childMenuElement = (Element) childElements.item(childmenus);
                                        // Only the first child menu element becomes the submenu;
                                        // later ones are ignored.
                                        if (!found && childMenuElement.getNodeName().equalsIgnoreCase(Menus.COMPONENT_TYPE_MENU)) {
                                            found = true;

                                            String subId = buildMenu(childMenuElement, true, menu.getId());
                                            item.put("submenu", subId);
                                        }
                                    }
                                }
                            }
                            // Added only when no rule removed it, a lookup item has a lookup name
                            // and it is not an applink item.
                            if(addItem && (!isLookup || !WebClientRuntime.isNull(lookupName)) && !itemEvent.equalsIgnoreCase(PROPERTY_APPLINK))
                                menu.addMenuItem(item); // add the menu item to the parent contextmenu


                        } // if the item is not a line, process the parent menu
                    } // if the item is a menuitem, process the children
                }
            } // end for loop
            // The returned id lets a calling parent item point its submenu at this menu.
            return menu.getId();
        }
	}

	/**
	 * Builds the placeholder menu shown when a menu has no items.
	 * @param libraryMenu
	 * @param isSub
	 * @param parentId
	 * @return
	 */
	public String buildDummyMenu(Element libraryMenu, boolean isSub, String parentId)
	{
        // Same reading as buildMenu for elements, without license, sigoption, hidewhen, disable or
        // applink rules; every item is added enabled.
        synchronized( libraryMenu.getOwnerDocument() )
        {
            Map<String, String> item = null;
            boolean hasBorder = false;

            String menuId = libraryMenu.getAttribute(PROPERTY_ID);

            showSingle = libraryMenu.getAttribute("showsingle").equalsIgnoreCase("true");
            if(!WebClientRuntime.isNull(parentId)) showSingle = true;

            ControlInstance parentControl = null;
            if(parentComponent!=null) parentControl = parentComponent.getControl();

            MenuInstance menu = new MenuInstance(menuId, isSub, parentId, parentControl, openAt, menuId, showSingle, null);
            NodeList items = libraryMenu.getChildNodes();
            menus.add(menu);

            String parentDataSrc = null;
            if(parentControl != null)
                parentDataSrc = parentControl.getProperty("datasrc");

            for (int i = 0; i < items.getLength(); ++i) {
                if (items.item(i) instanceof Element) {

                    Element itemElement = (Element) items.item(i);

                    String tname = itemElement.getNodeName();

                    // if the item is a menuitem, process the children
                    if (tname.equalsIgnoreCase(Menus.COMPONENT_TYPE_MENUITEM)) {
                        item = new HashMap<String, String>();

                        String itemId = itemElement.getAttribute(PROPERTY_ID);

                        LabelCache syscache = LabelCacheMgr.getSystemLabelCache(this.getWebClientSession());
                        String caption = syscache.getString(itemId, Menus.PROPERTY_LABEL);

                        if (WebClientRuntime.isNull(caption))
                            caption = itemElement.getAttribute(PROPERTY_LABEL);

                        if (hasBorder) {
                            item.put(PROPERTY_CSSCLASS, "mid");
                            item.put(PROPERTY_BORDER, "true");
                            hasBorder = false;
                        }

                        if (caption.equals("-")) {   // draw a divider line
                            hasBorder = true;
                        } else {
                            item.put(PROPERTY_DISABLED, "false");
                            // parentComponent must be set here; unlike buildMenu there is no null
                            // check.
                            item.put(PROPERTY_COMPONENT, parentComponent.getIdWithoutRow());
                            item.put(PROPERTY_CONTROL, parentComponent.getControl().getId());
                            item.put(PROPERTY_MENUTYPE, menuType + "");
                            item.put(PROPERTY_ID, itemId);
                            item.put(PROPERTY_TEXT, caption);

                            String itemEvent = itemElement.getAttribute(PROPERTY_EVENT);
                            item.put(PROPERTY_MXEVENT, itemEvent);
                            item.put(PROPERTY_IMAGE, itemElement.getAttribute(PROPERTY_IMAGE));
                            item.put(PROPERTY_EVENTVALUE, itemElement.getAttribute("value"));
                            item.put(PROPERTY_LINK, itemElement.getAttribute(PROPERTY_LINK));
                            item.put(PROPERTY_TARGET, itemElement.getAttribute(PROPERTY_TARGET));
                            item.put(PROPERTY_MENUPARENT, menu.getId());

                            if(parentComponent instanceof BoundComponentInstance) {
                                item.put(PROPERTY_CONTROLVALUE,((BoundComponentInstance)parentComponent).getString());
                                item.put(PROPERTY_INPUTMODE,parentComponent.getProperty(PROPERTY_INPUTMODE));
                                if(parentDataSrc != null)
                                    item.put("datasrc",parentDataSrc);
                                item.put("dataattribute",parentComponent.getProperty("dataattribute"));

                                item.put(Menus.PROPERTY_DISABLED,"false");
                                BoundComponentInstance boundParent = ((BoundComponentInstance)parentComponent);
                                if (caption.indexOf("{0}") > -1)
                                    item.put(Menus.PROPERTY_TEXT,caption.replace("{0}",boundParent.getString()));
                            }


                            menu.addMenuItem(item); // add the menu item to the parent contextmenu
                        } // if the item is not a line, process the parent menu
                    } // if the item is a menuitem, process the children
                }
            } // end for loop
            // jMenu is built from this placeholder menu so the client shows it in place of the
            // empty one.
            jMenu = createMenu(menu.getId(),false);
            return menu.getId();
        }
	}

	/**
	 * Adds an "applink" menuitem to the menu instance
	 *
	 * @param item the application link meta data to call from the menu items
	 * @param itemId the unique menu item id in the xml library descriptor
	 * @param previousApplinkItem the applink item for previous link (if exists)
	 * @param appLinkMenu the menu instance for application links
	 * @param validApplinks the number of application links added so far
	 * @param appLink the application link (i.e wpcreatewo)
	 * @return applinkItem - the newly created menu item
	 */
	private Map<String, String> addApplinkMenuItem(Map<String, String> item, String itemId, Map<String, String> previousApplinkItem, MenuInstance appLinkMenu, int validApplinks, String appLink, String appType, String custAppType, String rowUID) {
		// The first valid link is only built, not added, because a single link is shown inline; at
		// the second link the first is added, then each link is added as it comes.
		if (validApplinks == 1) {
			// second time through - need to add previous link as a
			// new menuitem and update current link as a menuitem
			appLinkMenu.addMenuItem(previousApplinkItem);
		}

		Map<String, String> applinkItem = new HashMap<String, String>();
		applinkItem.put(PROPERTY_TEXT, getWebClientSession().getAppDesc(appLink));
		applinkItem.put(PROPERTY_EVENTVALUE, appLink);
		applinkItem.put(PROPERTY_COMPONENT, parentComponent.getIdWithoutRow());
		// Ids look like "<itemId>_<app>", for example "applink_wotrack" for item "applink" and app
		// "wotrack".
		applinkItem.put(PROPERTY_ID, itemId + '_' + appLink);
		applinkItem.put(PROPERTY_MENUPARENT, appLinkMenu.getId());

		// dynamic applink to a WC or APP application
		if (appType != null && (appType.equals("WC") || appType.equals("APP"))) {
			applinkItem.put(PROPERTY_APPTYPE, appType);
			applinkItem.put(PROPERTY_MXEVENT, "changeapp");
			applinkItem.put(PROPERTY_EVENT, "changeapp");
			applinkItem.put(PROPERTY_CUSTAPPTYPE,custAppType);
			applinkItem.put(PROPERTY_APPNAME,appLink);
			applinkItem.put(PROPERTY_APPUID, rowUID);
			item.put(PROPERTY_EVENT, "changeapp");
		} else {
			applinkItem.put(PROPERTY_MXEVENT, "applink");
			item.put(PROPERTY_EVENT, "");
		}

		if(validApplinks>0) {
			appLinkMenu.addMenuItem(applinkItem); // add this new menu item to the submenu
		}

		return applinkItem;
	}

	/**
	 * Builds a menu from an option collection.  Each option is a map of properties such as:
	 * - elementtype - module, header, app or query
	 * - key - the event or application name of the option
	 * - clausename - shortname of query
	 * - description - description of the query
	 * - subposition - position of the option under a header
	 * - image - the image to use
	 * - text - the text to display to the user
	 *
	 * @param options the hashmap containing the options properties
	 */	
	public void buildMenu(Map<?,Map<String,String>> options) { buildMenu(options, -1, null); }
	
	/**
	 * Overloaded - builds a menu from an option collection, with an overflow menu item if needed.
	 * @param options the hashmap containing the options properties
	 * @param limit a number dictating if less than 0 no limit, otherwise a limit to the number of options to show on the menu.
	 */
	public void buildMenu(Map<?,Map<String,String>> options, int limit) { buildMenu(options, limit, null); }
	
	/**
	 * Overloaded - builds a menu from an option collection, with an overflow menu item if needed.
	 * @param options the hashmap containing the options properties
	 * @param limit a number dictating if less than 0 no limit, otherwise a limit to the number of options to show on the menu.
	 * @param overflowEvent a webClientEvent to apply for an item that represents the overflow item.
	 */
	public void buildMenu(Map<?,Map<String,String>> options, int limit, WebClientEvent overflowEvent) {
		// A null or empty option map adds no menu at all, not even an empty one.
		if (options == null || options.size() == 0) return;

		WebClientSession wcs = getWebClientSession();
		boolean hasBorder = false;
		MenuInstance currentSubMenu = null;
		MenuInstance currentHeader = null;
		Iterator<Map<String,String>> it = options.values().iterator();
		int menuId = 0;

		ControlInstance parentControl = null;
		if(parentComponent!=null) parentControl = parentComponent.getControl();

		// The top menu is always "menu0"; module submenus get "1", "2", … and header submenus get
		// the header's item id followed by the next number.
		String menuIdString = "menu" + Integer.toString(menuId);
		MenuInstance menu = new MenuInstance(menuIdString, false, "",
				parentControl,
				openAt, menuIdString, true, overflowEvent);
		menus.add(menu);

		String itemId = null;
		String parentId = null;
		// Any exception, such as a missing parentComponent or a null key, ends the whole build;
		// menus already added keep the items added so far.
		try {
			boolean trigger = false;
			int counter = 0;
			while (it.hasNext() && !trigger) {

				// Keys are lowercased first so upper-case option maps and the lower-case constants
				// meet.
				Map<String, String> item = createMenuItemProperties(it.next());

				/** Limit displayed menu items if required */
				if(limit >0 && counter >=limit){
					menu.setOverLimit(true);
					continue;
				}

				if (hasBorder) {
					item.put(PROPERTY_CSSCLASS, "mid");
					item.put(PROPERTY_BORDER, "true");
					hasBorder = false;
				}
				// An option with empty text is a separator and only gives the next item a border.
				if (item.get("text") != null && item.get("text").equals("")) {
					hasBorder = true;
					continue;
				}

				String compInputMode = parentComponent.getProperty(PROPERTY_INPUTMODE).trim();
				ComponentInstance linkedComp = parentComponent.getLinkedComponentInstance();

				// Required comes from the component's input mode, or from the linked component's
				// input mode or required state.
				boolean REQ = compInputMode.toLowerCase().indexOf("required") > -1;
				if (linkedComp != null) {
					REQ = (linkedComp.getProperty(PROPERTY_INPUTMODE).trim().indexOf("required") > -1) || REQ;
					if (linkedComp instanceof BoundComponentInstance)
						REQ = ((BoundComponentInstance)linkedComp).isRequired() || REQ;
				}
				String text = item.get("text");
				String key = item.get(PROPERTY_KEY);
				// Blank options (key "blank_", text "&nbsp;") are left out when the parent or its
				// linked component is required, so the user cannot pick an empty value.
				if (REQ && text.equals("&nbsp;") && key.equals("blank_")) continue; // dont append blank options to required combobox menus

				String readonly = "false";
				boolean disableReadOnly = (parentComponent.getProperty(Menus.PROPERTY_DISABLE_READONLY).trim().equalsIgnoreCase("true"));
				boolean RO = compInputMode.equalsIgnoreCase("readonly");
				// Read-only is reported only when the component is read-only and also asks for it
				// with disablereadonly.
				if (RO && disableReadOnly) readonly = "true";

				item.put(PROPERTY_CONTROL, parentComponent.getControl().getId());
				item.put(PROPERTY_COMPONENT, parentComponent.getIdWithoutRow());
				item.put(PROPERTY_MENUTYPE, menuType + "");
				item.put(PROPERTY_DISABLED, "false");
				item.put(PROPERTY_READONLY, readonly);

				/*
				 * Option record type can be one of
				 * module, app, query, action or goto
				 *
				 * (option item) key and value is not very convenient as
				 * value is undefined/conditional in case of query, and
				 * key is used both as value and key
				 */
				String type = item.get(Menus.PROPERTY_ELEMENTTYPE);
				// Without an element type, options with a clause name are queries and the rest
				// apps.
				if (type == null)
					type = item.containsKey(Menus.PROPERTY_CLAUSENAME) ? "query" : "app";

				// key becomes the event name and clausename becomes the text; text is read after
				// that rename, so for a query it still holds the clause name even when description
				// replaces the displayed text next.
				changePropertyName(item, Menus.PROPERTY_KEY, Menus.PROPERTY_MXEVENT);
				changePropertyName(item, Menus.PROPERTY_CLAUSENAME, Menus.PROPERTY_TEXT);

				text = item.get(PROPERTY_TEXT);
				if (type.equals("query") && (item.get("description") != null)) {
					changePropertyName(item, "description", Menus.PROPERTY_TEXT);
				}

				// if key is blank, use text instead
				if (WebClientRuntime.isNull(key) && !WebClientRuntime.isNull(text))
					key = text;

				// Apostrophes become underscores before the id is built: key "WOTRACK" with type
				// "APP" gives item id "WOTRACK_APP".
				key = key.replaceAll("'", "_");
				itemId = key + "_" + type;

				String subpos = item.get("subposition");

				item.put(PROPERTY_CONTROL, parentComponent.getControl().getProperty(PROPERTY_ID));
				item.put(PROPERTY_COMPONENT, parentComponent.getProperty(PROPERTY_ID));
				item.put(PROPERTY_MENUTYPE, type);

				if (trigger) {
					parentComponent.handleEvent(new WebClientEvent(item.get(PROPERTY_MXEVENT),
							parentComponent.getIdWithoutRow(), null, showMenuRow + "", wcs));
				}

				// Items below a header with a non-zero subposition go to the header, else to the
				// current module submenu, else to the top menu.
				if(currentHeader != null && !subpos.equals("0"))
					parentId = currentHeader.getId();
				else if (currentSubMenu != null) parentId = currentSubMenu.getId();
				else
					parentId = menu.getId();

				item.put(PROPERTY_MENUPARENT, parentId);

				// Items not meant for the current tab are dropped after their parent is chosen, so
				// they do not count toward the limit.
				if(!isToBeDisplayedOnCurrentTab(item.get(PROPERTY_TABDISPLAY)))
					continue;

				// A module item opens a new submenu that collects the following items and ends any
				// open header.
				if (type.equalsIgnoreCase(PROPERTY_MODULE)) {
					menuId = menuId + 1;
					menuIdString = Integer.toString(menuId);
					item.put(PROPERTY_SUBMENU, menuIdString);
					item.put(PROPERTY_MENUPARENT, menu.getId());
					item.put(PROPERTY_ID, itemId);
					menu.addMenuItem(item);
					currentSubMenu = new MenuInstance(menuIdString, true, menu.getId(), parentComponent.getControl(), openAt, menuIdString, true, null);
					menus.add(currentSubMenu);
					currentHeader=null;
				} else
					if (type.equalsIgnoreCase(PROPERTY_HEADER)) {
						menuId = menuId + 1;
						menuIdString = itemId + Integer.toString(menuId);
						item.put(PROPERTY_SUBMENU, menuIdString);
						if (currentSubMenu == null) {
							item.put(PROPERTY_MENUPARENT, menu.getId());
							item.put(PROPERTY_ID, itemId);
							menu.addMenuItem(item);
							currentHeader = new MenuInstance(menuIdString, true, menu.getId(), parentComponent.getControl(), openAt, menuIdString, true, null);
						} else {
							item.put(PROPERTY_MENUPARENT, currentSubMenu.getId());
							item.put(PROPERTY_ID, itemId);
							currentSubMenu.addMenuItem(item);
							currentHeader = new MenuInstance(menuIdString, true, currentSubMenu.getId(), parentComponent.getControl(), openAt, menuIdString, true, null);
						}
						menus.add(currentHeader);
					} else {
						// App items lose their image, switch apps with the key as event value, and
						// get the app-change event when the key is listed in appChgEvents.
						if(type.equalsIgnoreCase(PROPERTY_APP)) {
							item.remove(PROPERTY_IMAGE);
						}
						if (item.containsKey("reportevent")) {
							item.put(PROPERTY_MXEVENT, item.get("reportevent"));
							item.put(PROPERTY_TARGET, wcs.getCurrentAppId());
						} else if (type.equalsIgnoreCase(PROPERTY_APP)) {
							item.put(PROPERTY_EVENTVALUE, item.get(PROPERTY_MXEVENT));
							if(appChgEvents.containsKey(item.get(PROPERTY_MXEVENT))){
								item.put(PROPERTY_MXEVENT_CHG,appChgEvents.get(item.get(PROPERTY_MXEVENT)));
							}
							item.put(PROPERTY_MXEVENT, "changeapp");
						} else if (type.equalsIgnoreCase(PROPERTY_QUERY)) {
							item.put(PROPERTY_MXEVENT, "usequery");
							item.put(PROPERTY_TARGET, wcs.getCurrentAppId());
							item.put(PROPERTY_EVENTVALUE, text);
						}
						// Only top-level items use the option menu id; such an item becomes a CMS
						// link identified by that id.
						String optionId = WebClientRuntime.getWebClientRuntime().getOptionMenu(item.get("moduleapp"), key);

						if(currentHeader != null && !subpos.equals("0")) {
							item.put(PROPERTY_ID, itemId);
							currentHeader.addMenuItem(item);
						}
						else
							if(currentSubMenu != null) {
								item.put(PROPERTY_ID, itemId);
								currentSubMenu.addMenuItem(item);
							}
							else {
								if(optionId != null) {
									item.put(PROPERTY_ID, optionId);
									item.put(PROPERTY_MXEVENT, Menus.PROPERTY_CMSEVENT);

									menu.addMenuItem(item);
								}
								else {
									item.put(PROPERTY_ID, itemId);
									menu.addMenuItem(item);
								}
							}
					} // regular action
				// The trigger is matched on the option key, but the queued click carries the built
				// item id, which click then looks up.
				if (key.equals(triggerItemId)) {
					// queue a click on the triggered item
					this.triggered = true;
					setNeedsRender(false);
					WebClientEvent wce = new WebClientEvent("click", getId(), itemId, wcs);
					wce.setRow(showMenuRow);
					wcs.queueEvent(wce);
				}
				counter++;
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Makes the map become all lowercase
	 * @param oldMap
	 * @return
	 */
	public Map<String, String> createMenuItemProperties(Map<String, String> oldMap)
	{
		Map<String, String> props = new HashMap<String, String>(oldMap.size());
		for(Map.Entry<String, String> entry : oldMap.entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();

			props.put(key.toLowerCase(), value);
		}
		return props;
	}

	/**
	 * Changes the attribute name from old to new
	 */
	public Map<String, String> changePropertyName(Map<String, String> props, String oldName, String newName)
	{
		String obj = props.get(oldName);
		props.remove(oldName);
		if(obj != null)
			props.put(newName, obj);
		return props;

	}

	/**
	 * Gets the menu item with the given item id.
	 *
	 * @param id
	 * @return
	 */
	public Map<String,String> getMenuItem(String id) {
		for (MenuInstance menu : menus) {
			for (Map<String, String> menuItem : menu.getMenuItems()) {
				if(menuItem.get(PROPERTY_ID).equals(id)) {
					return menuItem;
				}
			}
		}
		return null;
	}

	/**
	 * Handles the click event on the menu item
	 *
	 * @return EVENT_HANDLED
	 */
	public int click() {
		WebClientSession wcs = getWebClientSession();
		WebClientEvent event = wcs.getCurrentEvent();

		// The value is the clicked item id, possibly wrapped by the client and unwrapped here.
		String valueString = event.getValueString();

		//Unpack a "safe" value in case it was coded to prevent tampering
		valueString = WebClientRuntime.decodeSafevalue(valueString);

		// A null result means the id is not a built item; it may still be a CMS launch entry.
		Map<String,String> menuItem = getMenuItem(valueString);
		String eventDesc = "";

		//clear menu loaded flag from our tab
		this.getPage().remove("showingmenu");

		if (menuItem != null) {
			String eventType = menuItem.get(PROPERTY_MXEVENT);
			String eventValue = menuItem.get(PROPERTY_EVENTVALUE);
			String eventTarget = menuItem.get(PROPERTY_TARGET);
			eventDesc = menuItem.get(PROPERTY_TEXT);

			// Without a target the event goes to the component that opened the menu.
			if(WebClientRuntime.isNull(eventTarget)) {
				//  if target is not defined, use the component
				String componentId = menuItem.get(PROPERTY_COMPONENT);
				eventTarget = componentId;
			}

			String eventLink = menuItem.get(PROPERTY_LINK);
			// Combobox picks always become setvalue events on the combobox component, whatever the
			// item's event.
			if(menuType == MENUTYPE_COMBOBOX) {
				eventTarget = parentComponent.getIdWithoutRow();
				eventType = "setvalue";
			}

			// Action and menubar events go to the page.
			if (menuType == MENUTYPE_ACTIONS || menuType == MENUTYPE_MENUBAR) eventTarget = this.getPage().getId();

			// Report items raise their report event in the current app, and only when a dialog of
			// that name exists; otherwise a message box is shown and nothing else happens.
			if(menuType == MENUTYPE_REPORTS) {
				eventType = menuItem.get("reportevent");
				if(wcs.findDialog(eventType) == null) {
					String[] params = {eventType };
					wcs.showMessageBox(wcs.getCurrentEvent(), "reports", "noxml", params);
					return 1;
				}
				eventTarget = wcs.getCurrentAppId();
			}

			// check to see if "search tip" help was selected.
			if(eventType.equalsIgnoreCase("SEARCHTIPS")) {
				// An empty help property leaves search tips without a link, so they are raised as
				// an ordinary event.
				String viewsearchtip = WebClientRuntime.getWebClientSystemProperty("mxe.help.viewsearchtiplink");

				if(!"".equals(viewsearchtip)) {
					String[] searchtiphelp = WebClientRuntime.getHelpString(viewsearchtip);
					String packagename = searchtiphelp[0];
					String filename = searchtiphelp[1];
					String lang = this.getWebClientSession().getHelpLangCode();

					String helpUrl = WebClientRuntime.getWebClientRuntime().getHelpUrl(packagename, filename, lang);

					eventLink = helpUrl;
				}
			}
			
			// a url property on the menu item overrides the link
			String url = menuItem.get("url");
			if(!WebClientRuntime.isNull(url)) {
				eventLink = url;
			}
			
			/*
			 * Pass events to outer windows via designer.
			 */
			if(eventTarget.equals("{designercanvas}")) {
				WebClientSession outerContext = wcs.getOriginalSession();
				if(outerContext != null && outerContext != wcs) {
					String canvasId = (String) outerContext.getCurrentApp().get("canvasid");
					WebClientEvent dce = new WebClientEvent(eventType, canvasId, eventValue, outerContext, this.parentComponent);
					dce.setRow(showMenuRow);
					outerContext.handleEvent(dce);
					//force outer app to refresh
					this.getPage().getAppInstance().put("refreshouterapp", "true");
				}
			} else {

				// With no link the item raises its event, with the item text as qrydesc, and the
				// handler's result is returned; with a link the URL opens instead.
				if (WebClientRuntime.isNull(eventLink)) {

					WebClientEvent wce = new WebClientEvent(eventType, eventTarget, eventValue, wcs, parentComponent);
					wce.setRow(showMenuRow);
					wce.addParameter("qrydesc", eventDesc);
					return wcs.handleEvent(wce);
				}
				else {
					//  Else load the application link

					this.getPage().getAppInstance().openURL(eventLink,true);	//	open url

				}
			}



		}
		else if(cmsMenus.containsKey(valueString)){
			try{
				ILaunchEntry selectedCms = (ILaunchEntry)cmsMenus.get(valueString);
				// The registry resolves the stored entry again with the filter lists of the last
				// CMS expansion.
				ILaunchEntry selectedItem = WebClientRuntime.getWebClientRuntime().getCMSRegistry().getLaunchEntryDetails(selectedCms,excludeApplicationIDs,resourceContextFilters,resourceNamingAttributes,substitutionVariables,null,wcs.getLocale());

				String maximoContext = wcs.getContextPath();
				String sessId = "&" + wcs.getUISessionUrlParameter();
				boolean addSessId = false;
				String target = "";
				boolean useNewWindow = false;
				// URLs under this web application's context path open in the current window with
				// the UI session parameter and a one-time CSRF token appended; others open in a
				// new window, named by the entry's window id when it has one.
				if(selectedItem.getBrowserWindowId().length() > 0)
				{
					if(selectedItem.getApplicationURLAsRegistered().startsWith(maximoContext))
					{
						addSessId = true;
						useNewWindow = false;
					}
					else
					{
						target = selectedItem.getBrowserWindowId();
						useNewWindow = true;
					}
				}
				else if(selectedItem.getApplicationURLAsRegistered().startsWith(maximoContext))
				{
					addSessId = true;
					useNewWindow = false;
				}
				else
				{
					useNewWindow = true;
				}

				// The resolved URL is preferred; the registered URL is the fallback.
				String cmsUrlString = selectedItem.getApplicationURL();
				if (cmsUrlString == null)
					cmsUrlString = selectedItem.getApplicationURLAsRegistered();

				if(addSessId)
					cmsUrlString += sessId + wcs.generateOneTimeCSRFTokenParameter();

				if(target.length() > 0)
					this.getPage().getAppInstance().openURL(cmsUrlString, useNewWindow, target, "");
				else
					this.getPage().getAppInstance().openURL(cmsUrlString, useNewWindow);

			}catch(CmsException ce){
				return 1;
			}
		}
		return 1;
	}

	/**
	 * Reports the showSingle value left by the last build.
	 */
	public boolean getShowSingle() {
		return showSingle;
	}

	/* (non-Javadoc)
	 * @see psdi.webclient.system.controller.ControlInstance#setNeedsRender(boolean)
	 */
	@Override
	public void setNeedsRender(boolean needsRender)
	{
		// Turning rendering off always passes through; turning it on is ignored while the parent
		// control already needs rendering, since the parent's render covers this menu.
		ControlInstance parent = (ControlInstance) this.getParentInstance();
		if ( !needsRender || ((parent == null) || !parent.needsRender()) )
			super.setNeedsRender(needsRender);
	}
	
	/**
	 * Only items under an included parent control can be hidden by hidewhen.
	 */
	private boolean hideItem(String hideWhen) {
		return parentComponent != null && 
			   parentComponent.getControl().isIncluded() &&
			   hiddenByProperty(hideWhen);		
	}
	
	/**
	 * Used to test for a control instance property that describes if an menuitem should be hidden owing to control hidden-ness.
	 * This can be done by MethodName or !MethodName
	 * @param methodName
	 * @return
	 */
	public boolean hiddenByProperty(String methodName)
	{
		try
		{
			if (WebClientRuntime.isNull(methodName))
				return false;

			// A leading "!" inverts the answer: "!X" hides the item when X() returns false.
			boolean not = methodName.charAt(0) == '!';
			if (not) 
				methodName = methodName.substring(1);
			
			ControlInstance control = parentComponent.getControl();
			Class<? extends ControlInstance> controlClass = control.getClass();
			// The named public no-argument method of the control's class is called; its result is
			// read as a boolean from its string form, so any non-boolean result counts as false.
			Method m = controlClass.getMethod(methodName,(Class[])null);
			Object ret = m.invoke(control,(Object[])null);
			boolean bool = Boolean.parseBoolean(ret.toString());
			return (not? !bool :bool);  
		}
		catch (Exception ex) {
			// Any failure, such as an unknown method, means not hidden; the stack trace is printed
			// only above debug level 1.
			if (this.getWebClientSession().getDebugLevel() > 1)
				ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The id comes from the control's id property, which also serves as the target of the clicks
	 * this menu queues.
	 */
	@Override
	public String getId(){
		return super.getProperty(PROPERTY_ID);
	}
}
