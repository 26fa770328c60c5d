package psdi.webclient.system.session;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;

import psdi.mbo.MaxMessage;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.AppDescriptor;
import psdi.webclient.system.runtime.LibraryDescriptor;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.serviceability.Serviceability;

/**
 * One UI session of a user (a browser window): the open app, the events of the request being
 * handled and those queued after it, the messages to show, and the request and response it
 * renders to.
 */
public class WebClientSession
{
	/**
	 * How a request is answered: a full page, or (for the browser's background calls) less.
	 */
	public enum RequestType
	{
		SYNC, ASYNC, HIGHASYNC, NORENDER
	}

	public final Serviceability serviceability = new Serviceability();

	private String factoryId;
	private String uiSessionID;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private PrintWriter writer;
	private HttpSession httpSession;
	private MXSession mxSession;
	private AppInstance currentApp;
	private AppInstance previousApp;
	private WebClientEvent currentEvent;
	private WebClientEvent originalEvent;
	private LinkedList<WebClientEvent> eventQueue = new LinkedList<WebClientEvent>();
	private boolean queuePaused;
	private boolean refresh;
	private List<MXException> warnings = new ArrayList<MXException>();
	private Map<String, Object> startCenterCache = new HashMap<String, Object>();
	private Map<String, Long> performanceData = new HashMap<String, Long>();
	private WebClientSession originalSession;
	private WebClientSession designModeSession;
	private AsyncRequestManager asyncRequestManager = new AsyncRequestManager(this);
	private AsyncRequestManager designerAsyncRequestManager = new AsyncRequestManager(this);
	private boolean designmode;
	private boolean automation;
	private boolean showWebReplay;
	private boolean longOpCompleted;
	private boolean closed;
	private long lastActivity = System.currentTimeMillis();
	private String imagePath;
	/**
	 * A random 64-bit token in hex, without leading zeros. It is fixed for the life of the UI
	 * session; the one-time parameter returns this same token.
	 */
	private String csrfToken = Long.toHexString(new SecureRandom().nextLong());
	private int uniqueId;
	private int messageBoxCount;

	WebClientSession(String factoryId, HttpServletRequest request, HttpServletResponse response)
	{
		this.factoryId = factoryId;
		this.request = request;
		this.response = response;
		this.httpSession = request.getSession();
		// The MXSession is kept in the HTTP session, so all UI sessions of one HTTP session share
		// it.
		this.mxSession = WebClientRuntime.getMXSession(httpSession);
	}

	String getFactoryId()
	{
		return factoryId;
	}

	// ---- the request

	public static RequestType getRequestType(HttpServletRequest request)
	{
		String type = request.getParameter("requesttype");
		if (type == null)
		{
			return RequestType.SYNC;
		}
		// Matched case-insensitively. A missing parameter means SYNC; an unknown value throws
		// IllegalArgumentException.
		return RequestType.valueOf(type.toUpperCase());
	}

	void setRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		this.request = request;
		this.response = response;
		// Cleared so that the next getWriter takes the new response's writer, not the old one.
		this.writer = null;
		this.httpSession = request.getSession();
		// Cleared so that the first event of this request becomes the original event.
		this.originalEvent = null;
		this.currentEvent = null;
		this.longOpCompleted = false;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}

	/**
	 * Where the controls write the HTML of the response; taken from the response on first use, so
	 * that an event answered in bytes (an export) can use the response's stream instead.
	 */
	public PrintWriter getWriter()
	{
		if (writer == null)
		{
			try
			{
				writer = response.getWriter();
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return writer;
	}

	public HttpSession getHttpSession()
	{
		return httpSession;
	}

	/**
	 * A parameter of the request, else of the event in progress (an event answered in a message
	 * box runs again in the request of the answer, with the parameters it came with).
	 */
	public String getRequestParameter(String name)
	{
		String value = request == null ? null : request.getParameter(name);
		// An empty parameter in the request counts as present; only a missing one falls back to
		// the event.
		return value == null && currentEvent != null ? currentEvent.getParameter(name) : value;
	}

	public Object getAttribute(String name)
	{
		return httpSession.getAttribute(name);
	}

	public void setAttribute(String name, Object value)
	{
		httpSession.setAttribute(name, value);
	}

	public String getContextPath()
	{
		return request.getContextPath();
	}

	public String getMaximoBaseURL()
	{
		return WebClientRuntime.getMaximoRequestContextURL(request);
	}

	/**
	 * The browser: 4 for Opera, 2 for Firefox, 1 otherwise.
	 */
	public int getUserAgent()
	{
		String agent = request == null ? null : request.getHeader("User-Agent");
		if (agent == null)
		{
			return 1;
		}
		// Opera is tested first, so an agent naming both counts as Opera.
		return agent.contains("Opera") ? 4 : agent.contains("Firefox") ? 2 : 1;
	}

	// ---- identity and state

	public String getUISessionID()
	{
		return uiSessionID;
	}

	public void setUISessionID(String uiSessionID)
	{
		this.uiSessionID = uiSessionID;
	}

	public String getUISessionUrlParameter()
	{
		return WebClientSessionManager.UISESSIONID + "=" + uiSessionID;
	}

	/**
	 * The link that downloads a document through the secured attachment servlet: its token names
	 * the user and the document, encrypted with the HTTP session's key, so that it works only for
	 * this user in this session.
	 */
	public String getSecuredAttachmentURL(String documentUrl)
	{
		byte[] salt = (byte[]) httpSession.getAttribute("randomSalt");
		String user = getUserInfo() == null ? "" : getUserInfo().getLoginID();
		String token = new psdi.webclient.system.controller.JCEncryptUtil(salt, "UTF-8").URLSafeEncrypt("user=" + user + "\nurl=" + documentUrl);
		return request.getContextPath() + "/redirect?file=" + token + "&" + getUISessionUrlParameter();
	}

	public String getCSRFToken()
	{
		return csrfToken;
	}

	public String getCSRFTokenParameter()
	{
		return "&" + WebClientSessionManager.CSRFTOKEN + "=" + csrfToken;
	}

	public String generateOneTimeCSRFTokenParameter()
	{
		return getCSRFTokenParameter();
	}

	public String getUniqueId()
	{
		// Ids count from 1 within this session: id1, id2 and so on.
		return "id" + (++uniqueId);
	}

	public MXSession getMXSession()
	{
		return mxSession;
	}

	public UserInfo getUserInfo()
	{
		return mxSession.getUserInfo();
	}

	public String getUserLanguageCode()
	{
		UserInfo ui = getUserInfo();
		return ui == null ? "EN" : ui.getLangCode();
	}

	public Locale getLocale()
	{
		UserInfo ui = getUserInfo();
		return ui == null ? Locale.getDefault() : ui.getLocale();
	}

	public TimeZone getTimeZone()
	{
		UserInfo ui = getUserInfo();
		return ui == null ? TimeZone.getDefault() : ui.getTimeZone();
	}

	/**
	 * The apps the user may open (upper case).
	 */
	public Set<String> getUserApps()
	{
		try
		{
			return new HashSet<String>(mxSession.getProfile().getApps());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The app's description (MAXAPPS).
	 */
	public String getAppDesc(String app)
	{
		try
		{
			MboSetRemote apps = mxSession.getMboSet("MAXAPPS");
			SqlFormat sqf = new SqlFormat(apps.getUserInfo(), "app = :1");
			sqf.setObject(1, "MAXAPPS", "APP", app.toUpperCase());
			apps.setWhere(sqf.format());
			MboRemote a = apps.getMbo(0);
			String desc = a == null ? app : a.getString("description");
			apps.close();
			return desc;
		}
		catch (Exception e)
		{
			return app;
		}
	}

	public void stamp()
	{
		lastActivity = System.currentTimeMillis();
	}

	/**
	 * Valid until closed, or idle longer than the HTTP session may be.
	 */
	public boolean isValid()
	{
		if (closed)
		{
			return false;
		}
		int max;
		try
		{
			max = httpSession.getMaxInactiveInterval();
		}
		catch (IllegalStateException e)
		{
			// The HTTP session has been invalidated, for example by a logout.
			return false;
		}
		// A limit of 0 or less never expires. The limit is in seconds (1800 gives 1,800,000 ms),
		// and the long multiplier keeps the product from overflowing an int.
		return max <= 0 || System.currentTimeMillis() - lastActivity < max * 1000L;
	}

	public void useLeftContextInterval(boolean use)
	{
	}

	public void setInFrameset(boolean inFrameset)
	{
	}

	public boolean getDesignmode()
	{
		return designmode;
	}

	public void setDesignmode(boolean designmode)
	{
		this.designmode = designmode;
	}

	public WebClientSession getOriginalSession()
	{
		return originalSession;
	}

	public void setOriginalSession(WebClientSession originalSession)
	{
		this.originalSession = originalSession;
	}

	public void setDesignModeWebClientSession(WebClientSession designModeSession)
	{
		this.designModeSession = designModeSession;
	}

	public void turnAutomationOn()
	{
		automation = true;
	}

	public boolean getShowWebReplay()
	{
		return showWebReplay;
	}

	public void setShowWebReplay(boolean showWebReplay)
	{
		this.showWebReplay = showWebReplay;
	}

	/**
	 * Whether the session is in accessibility mode: set for it, else the user's screen reader
	 * setting (MAXUSER.SCREENREADER).
	 */
	public boolean getAccessibilityMode()
	{
		// && binds tighter than ||: the session attribute alone is enough.
		return "true".equals(getAttribute("accessibilitymode")) || getUserInfo() != null && getUserInfo().getScreenReader();
	}

	public boolean getDebug()
	{
		return "true".equals(getAttribute("debug"));
	}

	public boolean getMobile()
	{
		return false;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public boolean wasPopupKilled()
	{
		return false;
	}

	public boolean isCombinedSetValue()
	{
		return false;
	}

	public void setMenusCached(boolean cached)
	{
	}

	public void setPerformanceDataHASH(String key, long value)
	{
		performanceData.put(key, value);
	}

	/**
	 * A user setting: the text of the "settings" message of the name.
	 */
	public String getSettingsProperty(String name)
	{
		MaxMessage m = MXServer.getMXServer().getMaxMessageCache().getMaxMessage("settings", name);
		return m == null ? null : m.getValue();
	}

	/**
	 * The workflow the user is routing in the open app (made for the open app when first asked for).
	 */
	public psdi.workflow.WorkflowDirector getWorkflowDirector()
	{
		if (currentApp == null)
		{
			return null;
		}
		// The director is kept on the app instance, so a newly loaded app starts with a new one.
		psdi.workflow.WorkflowDirector director = (psdi.workflow.WorkflowDirector) currentApp.get("workflowdirector");
		if (director == null)
		{
			director = new psdi.workflow.WorkflowDirector(null);
			currentApp.put("workflowdirector", director);
		}
		return director;
	}

	public AsyncRequestManager getAsyncRequestManager()
	{
		return asyncRequestManager;
	}

	public AsyncRequestManager getDesignerAsyncRequestManager()
	{
		return designerAsyncRequestManager;
	}

	// ---- apps, pages, controls and beans

	public AppInstance getCurrentApp()
	{
		return currentApp;
	}

	public String getCurrentAppId()
	{
		return currentApp == null ? null : currentApp.getId();
	}

	public AppInstance getPreviousApp()
	{
		return previousApp;
	}

	public PageInstance getCurrentPage()
	{
		return currentApp == null ? null : currentApp.getCurrentPage();
	}

	public String getCurrentPageId()
	{
		return currentApp == null ? null : currentApp.getCurrentPageId();
	}

	/**
	 * Opens the app from its presentation, in place of the open one.
	 */
	public AppInstance loadApp(String appId) throws MXException
	{
		AppDescriptor ad = WebClientRuntime.getWebClientRuntime().getAppDescriptor(appId, this);
		if (ad == null)
		{
			throw new MXApplicationException("designer", "nopresentation", new Object[] { appId.toUpperCase() });
		}
		Set<String> userApps = getUserApps();
		// Compared in upper case, as the user's apps are. When the profile cannot be read, this
		// check is skipped.
		if (userApps != null && !userApps.contains(appId.toUpperCase()))
		{
			throw new MXApplicationException("access", "notauthorized");
		}
		// The tag of the presentation's root element names the control type of the app.
		AppInstance app = (AppInstance) WebClientRuntime.getWebClientRuntime().getControlDescriptor(ad.getRoot().getTagName())
				.getInstance(this, ad.getRoot());
		// The new app is current before it initializes, and the previous one is cleaned up only
		// after that, so it can still be read during initialization.
		previousApp = currentApp;
		currentApp = app;
		app.initialize(this, ad, appId);
		if (previousApp != null)
		{
			previousApp.cleanup();
		}
		return app;
	}

	/**
	 * The control (or, when asked, the component's control) of the id in the open pages.
	 */
	public ControlInstance getControlInstance(String id)
	{
		return getControlInstance(id, false);
	}

	public ControlInstance getControlInstance(String id, boolean searchComponents)
	{
		if (currentApp == null || id == null)
		{
			return null;
		}
		// Searched from the top of the page stack down, so a dialog's controls win over those of
		// the page beneath it. A page's own id matches without regard to case.
		List<PageInstance> pages = new ArrayList<PageInstance>(currentApp.getPageStack());
		for (int i = pages.size() - 1; i >= 0; i--)
		{
			ControlInstance c = pages.get(i).getControlInstance(id);
			c = c == null && id.equalsIgnoreCase(pages.get(i).getId()) ? pages.get(i) : c;
			if (c != null)
			{
				return c;
			}
		}
		return null;
	}

	public DataBean getDataBean(String id)
	{
		return currentApp == null ? null : currentApp.getDataBean(id);
	}

	public DataBean getDataBean()
	{
		return currentApp == null ? null : currentApp.getAppBean();
	}

	/**
	 * The control that handles the event in progress.
	 */
	public ControlInstance getCurrentEventHandler()
	{
		return currentEvent == null ? null : getControlInstance(currentEvent.getTargetId());
	}

	/**
	 * The dialog of the id as a control (not opened), or null when no presentation has it.
	 */
	public PageInstance findDialog(String dialogId)
	{
		Element e = findDialogElement(dialogId);
		return e == null ? null : (PageInstance) WebClientRuntime.getWebClientRuntime().getControlDescriptor(e.getTagName()).getInstance(this, e);
	}

	/**
	 * The element of a dialog: in the app's presentation (else as it was last imported, such as
	 * with a report's dialog added), else in the library.
	 */
	private Element findDialogElement(String dialogId)
	{
		Element e = currentApp == null || currentApp.getAppDescriptor() == null ? null : currentApp.getAppDescriptor().getElement(dialogId);
		if (e == null && currentApp != null)
		{
			AppDescriptor imported = WebClientRuntime.getWebClientRuntime().getAppDescriptor(currentApp.getApp(), this);
			e = imported == null ? null : imported.getElement(dialogId);
		}
		if (e == null)
		{
			LibraryDescriptor library = WebClientRuntime.getWebClientRuntime().getLibraryDescriptor("library", this);
			e = library == null ? null : library.getElement(dialogId);
		}
		return e;
	}

	/**
	 * Opens the dialog over the current page.
	 */
	public int loadDialog(String dialogId)
	{
		Element e = findDialogElement(dialogId);
		if (e == null)
		{
			showMessageBox(new MXApplicationException("designer", "nopresentation", new Object[] { dialogId }));
			return 1;
		}
		// The stack size is kept so that a page pushed before the failure can be popped again.
		int pages = currentApp.getPageStack().size();
		try
		{
			currentApp.openPage(e);
		}
		catch (RuntimeException x)
		{
			// a dialog whose beans fail to open is closed again; the failure shows as a handler's
			if (currentApp.getPageStack().size() > pages)
			{
				currentApp.popPage(currentApp.getCurrentPage());
			}
			showFailure(currentEvent, x);
		}
		return 1;
	}

	public int loadDialog(String dialogId, ControlInstance source)
	{
		return loadDialog(dialogId);
	}

	/**
	 * Opens the app a link names (a URL with event=loadapp and value=app).
	 */
	public void gotoApplink(String url)
	{
		// The value runs to the next '&'. For example, "...&value=wotrack&uniqueid=42" opens
		// wotrack on record 42; with no uniqueid the record is -1.
		int i = url.indexOf("value=");
		if (i >= 0)
		{
			String app = url.substring(i + 6);
			int end = app.indexOf('&');
			java.util.regex.Matcher uniqueid = java.util.regex.Pattern.compile("[?&]uniqueid=(\\d+)").matcher(url);
			queueEvent(new WebClientEvent("loadapp", null, end < 0 ? app : app.substring(0, end), null, null,
					uniqueid.find() ? Long.parseLong(uniqueid.group(1)) : -1, this));
		}
	}

	// ---- events

	public WebClientEvent getCurrentEvent()
	{
		return currentEvent;
	}

	/**
	 * The first event of the request in progress.
	 */
	public WebClientEvent getOriginalEvent()
	{
		return originalEvent == null ? currentEvent : originalEvent;
	}

	/**
	 * Handles the event, then the events queued meanwhile. The request's first event stays the
	 * current one while its page is written, as the beans of a dialog it opened read it.
	 */
	public int handleEvent(WebClientEvent event)
	{
		// When handleEvent is nested (a queued event, or one a handler sends), the outer event is
		// restored afterwards. Only the outermost call drains the queue; queued events run with
		// the first event set again after each one.
		WebClientEvent saved = currentEvent;
		if (originalEvent == null)
		{
			originalEvent = event;
		}
		// The dialog of the event's name opens only when the handler showed no message box; the
		// box count tells whether one was shown.
		int boxes = messageBoxCount;
		int ret = dispatch(event);
		if ((ret == DataBean.EVENT_CONTINUE || ret == 0) && messageBoxCount == boxes)
		{
			int dialog = openDialogOf(event.getType());
			ret = dialog == 0 ? ret : dialog;
		}
		if (saved == null)
		{
			processQueue();
		}
		else
		{
			currentEvent = saved;
		}
		return ret;
	}

	/**
	 * An event that nothing handles, or whose handler lets it go on (EVENT_CONTINUE) without a
	 * message, opens the dialog of its name (a menu option such as STATUS opens the dialog
	 * "status"), when the app has one; the action of a list of records (LIST_STATUS), without a
	 * dialog of its own, opens the dialog of the action (status) on them.
	 */
	private int openDialogOf(String type)
	{
		if (currentApp == null || type == null)
		{
			return 0;
		}
		// "LIST_STATUS" tries "LIST_STATUS", then "list_status", then "status". Only an element
		// tagged "dialog" is opened.
		String action = type.toLowerCase().startsWith("list_") ? type.substring(5).toLowerCase() : type.toLowerCase();
		for (String id : new String[] { type, type.toLowerCase(), action })
		{
			Element e = findDialogElement(id);
			if (e != null && e.getTagName().equals("dialog"))
			{
				return loadDialog(id);
			}
		}
		return 0;
	}

	private int dispatch(WebClientEvent event)
	{
		currentEvent = event;
		try
		{
			String type = event.getType();
			if (type.equals("logout"))
			{
				// Invalidating the HTTP session ends every UI session in it, since isValid then
				// answers false.
				httpSession.invalidate();
				return 1;
			}
			// A loadapp with no app name closes the open app.
			if (type.equals("loadapp") && WebClientRuntime.isNull(event.getValueString()))
			{
				cleanup();
				return 1;
			}
			if (type.equals("loadapp") || type.equals("changeapp"))
			{
				loadApp(event.getValueString());
				// A unique id of -1 means the event names no record.
				if (event.getUniqueId() >= 0 && currentApp.getAppBean().getMboForUniqueId(event.getUniqueId()) != null
						&& currentApp.getMainTabGroup() != null)
				{
					// the record an app is opened on shows on its record tab
					currentApp.getMainTabGroup().setCurrentTab("insert");
				}
				return 1;
			}
			if (currentApp == null)
			{
				return 0;
			}
			String target = event.getTargetId();
			PageInstance page = currentApp.getCurrentPage();
			ComponentInstance component = page == null ? null : page.getComponentInstance(target);
			// A component of the id wins over a control of the same id.
			if (component != null && component.getControl() != null)
			{
				event.setSourceComponentInstance(component);
				return component.handleEvent(event);
			}
			ControlInstance control = getControlInstance(target);
			// The app itself is not handled as a control here; its events go on to the beans.
			if (control != null && control != currentApp)
			{
				for (ComponentInstance c : control.getComponents())
				{
					// The first bound component becomes the source, unless the event already has
					// one.
					if (c instanceof psdi.webclient.system.controller.BoundComponentInstance && event.getSourceComponentInstance() == null)
					{
						event.setSourceComponentInstance(c);
					}
				}
				return control.handleEvent(event);
			}
			// A bean the target names handles the event, else the app bean. When the bean answers
			// 0, the app's handler method named by the event type is called instead.
			DataBean bean = WebClientRuntime.isNull(target) ? null : currentApp.getDataBean(target);
			if (bean == null)
			{
				bean = currentApp.getAppBean();
			}
			int ret = bean == null ? 0 : bean.handleEvent(event);
			if (ret == 0)
			{
				ret = BaseInstance.invokeHandler(currentApp, type);
			}
			return ret;
		}
		catch (Exception e)
		{
			// Every failure is shown and counted as handled, so a failing event never stops the
			// request.
			showFailure(event, e);
			return 1;
		}
	}

	/**
	 * Shows the failure of an event's handler (or of a dialog it opens) in a message box: its
	 * error, a checked exception as a remote exception, any other failure as a major error, logged.
	 */
	private void showFailure(WebClientEvent event, Exception e)
	{
		// An EventException is unwrapped so that the handler's own exception is what gets shown.
		Throwable cause = e instanceof BaseInstance.EventException ? e.getCause() : e;
		if (cause instanceof MXException)
		{
			showMessageBox(event, (MXException) cause);
		}
		else if (!(cause instanceof RuntimeException))
		{
			showMessageBox(event, new MXSystemException("system", "remoteexception", cause));
		}
		else
		{
			// an action of an app with no current record (its list empty) fails on the missing record: not logged
			boolean norecord = cause instanceof NullPointerException && currentApp != null && currentApp.getAppBean() != null && currentApp.getAppBean().getMbo() == null;
			if (!norecord)
			{
				psdi.util.logging.MXLoggerFactory.getLogger("maximo.webclient").error("Event " + (event == null ? null : event.getType()) + " failed", e);
			}
			showMessageBox(event, norecord ? new MXApplicationException("system", "norecord") : new MXSystemException("system", "major", e));
		}
	}

	/**
	 * Handles the event once the one in progress is done.
	 */
	public void queueEvent(WebClientEvent event)
	{
		eventQueue.add(event);
	}

	/**
	 * Asks for the page to be drawn again after the event (the page is always drawn whole).
	 */
	public void queueRefreshEvent()
	{
		refresh = true;
	}

	public void unPauseQueue()
	{
		queuePaused = false;
	}

	private void processQueue()
	{
		// Events run first in, first out. A message box pauses the queue, and the rest wait until
		// unPauseQueue.
		while (!queuePaused && !eventQueue.isEmpty())
		{
			handleEvent(eventQueue.removeFirst());
		}
	}

	/**
	 * Work that the product runs in the background runs at once here: the caller does it on
	 * this pass, and hasLongOpCompleted then answers true.
	 */
	public boolean runLongOp(Object bean, String method)
	{
		longOpCompleted = true;
		return true;
	}

	public boolean hasLongOpStarted()
	{
		return false;
	}

	public boolean hasLongOpCompleted()
	{
		return longOpCompleted;
	}

	public boolean haslongOpStarted()
	{
		return hasLongOpStarted();
	}

	public boolean haslongOpCompleted()
	{
		return hasLongOpCompleted();
	}

	public void showLongOpStatus()
	{
	}

	// ---- messages

	public String getHelpLangCode()
	{
		return getUserLanguageCode().toLowerCase();
	}

	/**
	 * The debug level of the session's UI (0 none).
	 */
	public int getDebugLevel()
	{
		return getDebug() ? 2 : 0;
	}

	/**
	 * The apps cloned from the app (MAXAPPS rows whose "originalapp" is it) that the user may open.
	 */
	public Set<String> getClonedApps(String app)
	{
		Set<String> apps = new HashSet<String>();
		Set<String> userApps = getUserApps();
		try
		{
			MboSetRemote set = mxSession.getMboSet("MAXAPPS");
			SqlFormat sqf = new SqlFormat(set.getUserInfo(), "originalapp = :1");
			sqf.setObject(1, "MAXAPPS", "ORIGINALAPP", app.toUpperCase());
			set.setWhere(sqf.format());
			for (MboRemote a = set.moveFirst(); a != null; a = set.moveNext())
			{
				if (userApps != null && userApps.contains(a.getString("app")))
				{
					apps.add(a.getString("app"));
				}
			}
			set.close();
		}
		catch (Exception e)
		{
			// none
		}
		return apps;
	}

	public MaxMessage getMaxMessage(String group, String key)
	{
		MaxMessage m = MXServer.getMXServer().getMaxMessageCache().getMaxMessage(group, key, getUserInfo());
		// A message the cache does not have shows as its reference, "group#key".
		return m == null ? new MaxMessage(group, key, null, group + "#" + key) : m;
	}

	public String getMessage(String group, String key)
	{
		return getMaxMessage(group, key).getMessage();
	}

	public String getMessage(String group, String key, Object[] params)
	{
		return getMaxMessage(group, key).getMessage(params);
	}

	public String getMessage(MXException e)
	{
		return e.getMessage();
	}

	/**
	 * Shows the error or question of an event in a message box over the current page; the
	 * event is sent again with the user's answer when it was a question.
	 */
	public void showMessageBox(WebClientEvent event, MXException e)
	{
		if (currentApp == null)
		{
			// With no app open, the message is kept as a warning instead.
			addWarning(e);
			return;
		}
		// Kept on the app so that the answer can send the event again.
		currentApp.put("originalMessageEvent", event);
		currentApp.put("originalMessageException", e);
		int options = e instanceof MXApplicationYesNoCancelException ? MXApplicationYesNoCancelException.YES | MXApplicationYesNoCancelException.NO
				| MXApplicationYesNoCancelException.CANCEL : MXApplicationYesNoCancelException.OK;
		// A message that names its buttons (MAXMESSAGES.OPTIONS) is asked with them.
		MaxMessage message = e.getErrorGroup() == null ? null : MXServer.getMXServer().getMaxMessageCache().getMaxMessage(e.getErrorGroup(), e.getErrorKey());
		if (message != null && message.getOptions() > 0)
		{
			options = message.getOptions();
		}
		Element mb = currentApp.getElement().getOwnerDocument().createElement("messagebox");
		// The box ids are messagebox1, messagebox2 and so on. handleEvent reads the same counter
		// to tell whether a handler showed a box.
		mb.setAttribute("id", "messagebox" + (++messageBoxCount));
		mb.setAttribute("value", getMessage(e));
		mb.setAttribute("msgId", e.getErrorGroup() + "#" + e.getErrorKey());
		mb.setAttribute("options", String.valueOf(options));
		currentApp.openPage(mb);
		// Queued events wait until the box is answered.
		queuePaused = true;
	}

	/**
	 * A message box of a text of its own, with the buttons of the options (as in
	 * MXApplicationYesNoCancelException: 1 close, 2 ok, 4 cancel, 8 yes, 16 no).
	 */
	public void showMessageBox(WebClientEvent event, String title, String message, int options)
	{
		if (currentApp == null)
		{
			addWarning(new MXApplicationException("system", "message", new Object[] { message }));
			return;
		}
		currentApp.put("originalMessageEvent", event);
		Element mb = currentApp.getElement().getOwnerDocument().createElement("messagebox");
		mb.setAttribute("id", "messagebox" + (++messageBoxCount));
		mb.setAttribute("label", title);
		mb.setAttribute("value", message);
		mb.setAttribute("options", String.valueOf(options));
		currentApp.openPage(mb);
		queuePaused = true;
	}

	public void showMessageBox(MXException e)
	{
		showMessageBox(currentEvent, e);
	}

	public void showMessageBox(WebClientEvent event, String group, String key, Object[] params)
	{
		showMessageBox(event, new MXApplicationException(group, key, params));
	}

	public void showMessageBox(String group, String key, Object[] params)
	{
		showMessageBox(currentEvent, group, key, params);
	}

	/**
	 * Posts the user's answer to a question, for the business object that asked it.
	 */
	public void setUserInput(MXException e, int value)
	{
		if (e instanceof MXApplicationYesNoCancelException)
		{
			// Only a question posts an answer; any other message has none to post.
			MXServer.getMXServer().postUserInput(((MXApplicationYesNoCancelException) e).getId(), value, getUserInfo());
		}
	}

	public void addWarning(MXException warning)
	{
		warnings.add(warning);
	}

	public void addMXWarnings(MXException[] list)
	{
		if (list != null)
		{
			for (MXException w : list)
			{
				warnings.add(w);
			}
		}
	}

	public boolean hasWarnings()
	{
		return !warnings.isEmpty();
	}

	public ArrayList<MXException> getWarnings()
	{
		// A copy: changing it does not touch the session's warnings.
		return new ArrayList<MXException>(warnings);
	}

	public void removeWarnings()
	{
		warnings.clear();
	}

	/**
	 * The warnings are shown with the next response.
	 */
	public void handleMXWarnings(boolean clear)
	{
	}

	// ---- start center

	public Object getStartCenterCache(String key)
	{
		return startCenterCache.get(key);
	}

	public void setStartCenterCache(String key, Object value)
	{
		startCenterCache.put(key, value);
	}

	public boolean hasStartCenterCache(String key)
	{
		return startCenterCache.containsKey(key);
	}

	public void clearStartCenterCache(String key)
	{
		startCenterCache.remove(key);
	}

	public void resetStartCenterCache()
	{
		startCenterCache.clear();
	}

	/**
	 * Forgets the cached portlets that show the KPI.
	 */
	public void clearPortletCacheOnKPIChange(String kpiName)
	{
		// Matches on substring, so clearing "kpi1" also clears keys holding "kpi10".
		startCenterCache.keySet().removeIf(k -> k.contains(kpiName));
	}

	// ---- menus of the session

	/**
	 * The Go To menu: the modules and, under each, the apps of it the user may open (MAXMENU
	 * rows of type MODULE).
	 */
	public Map<String, Map<String, String>> getModuleMap()
	{
		return getMenuMap("MODULE");
	}

	/**
	 * The modules and the user's apps of a menu type of no app (MAXMENU): MODULE (the go to menu),
	 * PROFILE (the profile menu: its apps and options).
	 */
	private Map<String, Map<String, String>> getMenuMap(String menuType)
	{
		Map<String, Map<String, String>> options = new LinkedHashMap<String, Map<String, String>>();
		Set<String> apps = getUserApps();
		try
		{
			MboSetRemote menus = mxSession.getMboSet("MAXMENU");
			SqlFormat sqf = new SqlFormat(getUserInfo(), "menutype = :1 and visible = 1");
			sqf.setObject(1, "MAXMENU", "MENUTYPE", menuType);
			menus.setWhere(sqf.format());
			// The LinkedHashMap keeps this order of position, then subposition.
			menus.setOrderBy("position, subposition");
			for (MboRemote m = menus.moveFirst(); m != null; m = menus.moveNext())
			{
				String type = m.getString("elementtype").toUpperCase();
				String key = m.getString("keyvalue");
				// An APP entry is kept only when the user may open the app; when the profile
				// cannot be read, all APP entries are dropped. Other element types are always
				// kept.
				if (type.equals("APP") && (apps == null || !apps.contains(key.toUpperCase())))
				{
					continue;
				}
				Map<String, String> item = new HashMap<String, String>();
				item.put("KEY", key);
				item.put("TEXT", m.getString("headerdescription"));
				item.put("ELEMENTTYPE", type);
				item.put("SUBPOSITION", m.getString("subposition"));
				// Position and subposition are part of the key, as in "WOTRACK_10_2", so one app
				// at two places in the menu keeps both entries.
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

	public Map<String, Map<String, String>> getSystemOptionMap()
	{
		return getMenuMap("PROFILE");
	}

	public Map<String, Map<String, String>> getReportsMap()
	{
		return new LinkedHashMap<String, Map<String, String>>();
	}

	// ---- end

	public void cleanup()
	{
		if (currentApp != null)
		{
			currentApp.cleanup();
			currentApp = null;
		}
	}

	public void close()
	{
		closed = true;
		cleanup();
	}

	boolean isRefreshQueued()
	{
		// Reading the flag clears it, so a queued refresh is reported only once.
		boolean r = refresh;
		refresh = false;
		return r;
	}
}
