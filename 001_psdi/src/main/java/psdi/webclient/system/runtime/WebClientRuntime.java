package psdi.webclient.system.runtime;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.contextmenuservice.ICmsRegistry;
import com.ibm.tivoli.dataintegration.DataIntegrationServices;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;
import psdi.webclient.system.session.WebClientSessionManager;

/**
 * The runtime of the web client: its settings, the control registry, the presentations of the
 * apps and libraries (read from MAXPRESENTATION and kept in the PRESENTATION cache) and the helpers
 * that controls, beans and the request manager share.
 */
public class WebClientRuntime
{
	/**
	 * Made lazily on first call, under the class lock so that only one runtime is ever built. If
	 * the constructor throws, this stays null and the next call tries again.
	 */
	private static WebClientRuntime instance;

	/** Key code of each hot key character. */
	public static final Map<Character, Integer> keycode = new HashMap<Character, Integer>();
	static
	{
		// Key codes are case blind: 'a' and 'A' both map to 65. Digits map to their own character
		// code, so '0' maps to 48.
		for (char c = 'A'; c <= 'Z'; c++)
		{
			keycode.put(c, (int) c);
			keycode.put(Character.toLowerCase(c), (int) c);
		}
		for (char c = '0'; c <= '9'; c++)
		{
			keycode.put(c, (int) c);
		}
	}

	private static final String ROW_MARKER = "[R:";

	private Map<String, ControlDescriptor> controls = new HashMap<String, ControlDescriptor>();
	private Map<String, ComponentDescriptor> components = new HashMap<String, ComponentDescriptor>();
	private PresentationCache presentationCache = new PresentationCache();

	public static synchronized WebClientRuntime getWebClientRuntime()
	{
		if (instance == null)
		{
			instance = new WebClientRuntime();
		}
		return instance;
	}

	private WebClientRuntime()
	{
		loadRegistry();
		try
		{
			// A failure to register a cache is only logged, and the runtime is still made.
			MXServer.getMXServer().addToMaximoCache("PRESENTATION", presentationCache);
			// An existing SIGNATURE cache is kept; one is added only when the server has none.
			if (MXServer.getMXServer().getFromMaximoCache("SIGNATURE") == null)
			{
				MXServer.getMXServer().addToMaximoCache("SIGNATURE", new psdi.app.signature.SignatureCache());
			}
		}
		catch (MXException e)
		{
			LoggingUtils.logConsoleMessages(2, e.getMessage());
		}
	}

	/**
	 * Reads the control and component registry (registry.xml beside this class): each control
	 * names its class, its properties with their defaults and its components.
	 */
	private void loadRegistry()
	{
		try (InputStream in = WebClientRuntime.class.getResourceAsStream("registry.xml"))
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			org.w3c.dom.NodeList list = doc.getDocumentElement().getElementsByTagName("control");
			for (int i = 0; i < list.getLength(); i++)
			{
				ControlDescriptor cd = new ControlDescriptor((Element) list.item(i));
				// A later control of the same type replaces an earlier one.
				controls.put(cd.getType(), cd);
			}
		}
		catch (Exception e)
		{
			// A registry that cannot be read fails construction. The instance then stays null, so
			// the next getWebClientRuntime call reads the registry again.
			throw new IllegalStateException("The control registry could not be read", e);
		}
	}

	/**
	 * The descriptor of a control type; a type the registry does not name is a plain control.
	 */
	public synchronized ControlDescriptor getControlDescriptor(String type)
	{
		// An unknown type gets a plain descriptor, which is stored so that later calls return the
		// same object. The lock guards the shared map.
		ControlDescriptor cd = controls.get(type);
		if (cd == null)
		{
			cd = new ControlDescriptor(type);
			controls.put(type, cd);
		}
		return cd;
	}

	/**
	 * The value of a property of a control element: the attribute, else the registry default.
	 */
	public String getElementProperty(Element element, ControlDescriptor desc, String name)
	{
		// An attribute that is present wins even when it is empty; only a missing attribute falls
		// back to the default.
		if (element.hasAttribute(name))
		{
			return element.getAttribute(name);
		}
		return desc == null ? "" : desc.getProperty(name);
	}

	public PresentationCache getPresentationCache()
	{
		return presentationCache;
	}

	public String setAppXML(String appID, String xml)
	{
		return presentationCache.setXML(appID, xml);
	}

	public String removeAppXML(String appID)
	{
		return presentationCache.removeXML(appID);
	}

	/** The presentation XML of the app (null when MAXPRESENTATION has none). */
	public String getAppXML(String appID) throws MXException
	{
		return presentationCache.getXML(appID);
	}

	/**
	 * The app's presentation, parsed from its MAXPRESENTATION row (null when it has none).
	 */
	public AppDescriptor getAppDescriptor(String appID, WebClientSession wcs)
	{
		return (AppDescriptor) presentationCache.getDescriptor(appID, true);
	}

	public AppDescriptor removeAppDescriptor(String appID)
	{
		return (AppDescriptor) presentationCache.removeDescriptor(appID, true);
	}

	/**
	 * A library presentation (such as "menus" or "lookups"): its elements by id.
	 */
	public LibraryDescriptor getLibraryDescriptor(String name, WebClientSession wcs)
	{
		LibraryDescriptor ld = presentationCache.getDescriptor(name, false);
		// Never returns null: a missing library gives an empty descriptor.
		return ld == null ? new LibraryDescriptor(null) : ld;
	}

	public LibraryDescriptor removeLibraryDescriptor(String name)
	{
		return presentationCache.removeDescriptor(name, false);
	}

	/**
	 * True when the database holds the licence key (MAXLICENSE); no key is made here.
	 */
	public boolean hasLicenseAccess(String licenseKey)
	{
		try
		{
			// Any failure to read the keys counts as no access.
			return MXServer.getMXServer().getLicenseKeys().contains(licenseKey);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The UI session of the request, by its HTTP session and UI session id; else one of the request
	 * alone (WebClientSessionFactory.getRequestSession).
	 */
	public WebClientSession getWebClientSession(HttpServletRequest request)
	{
		WebClientSessionManager wcsm = WebClientSessionManager.getWebClientSessionManager(request.getSession());
		WebClientSession wcs = null;
		try
		{
			wcs = wcsm == null ? null : wcsm.getWebClientSession(request);
		}
		catch (MXException e)
		{
			// the UI session has ended
		}
		// When there is no session manager, no matching UI session, or the UI session has ended, a
		// session of the request alone is used.
		return wcs != null ? wcs : psdi.webclient.system.session.WebClientSessionFactory.getWebClientSessionFactory().getRequestSession(request);
	}

	/**
	 * No context menu service database can be had: there is no registry and menus show no
	 * launch entries.
	 */
	public ICmsRegistry getCMSRegistry()
	{
		return null;
	}

	public DataIntegrationServices getDisObject()
	{
		return null;
	}

	public boolean isCmsEnabled()
	{
		return getCMSRegistry() != null;
	}

	public JSONObject getCmsMenuDescriptorObject(DataBean bean, String cmsEntryId)
	{
		return null;
	}

	public Properties getExcludeApps(String launchingApp)
	{
		return new Properties();
	}

	/**
	 * The id of the context menu service entry an app's menu item launches; none, as there is no
	 * registry.
	 */
	public String getOptionMenu(String app, String key)
	{
		return null;
	}

	/**
	 * The help page of a topic, under the help root set by mxe.help.host and mxe.help.path.
	 */
	public String getHelpUrl(String packageName, String file, String langCode)
	{
		String root = getWebClientSystemProperty("mxe.help.path", "/help/index.jsp?topic=");
		// With the default root, package "p", file "f.html" and language "en", this gives
		// "/help/index.jsp?topic=/p/f.html&lang=en".
		return root + "/" + packageName + "/" + file + "&lang=" + langCode;
	}

	/**
	 * A help reference "package;file" split into its parts ({} when none).
	 */
	public static String[] getHelpString(String help)
	{
		// The help string is split on every ';'. A string with no ';' gives one element.
		return isNull(help) ? new String[0] : help.split(";");
	}

	// ---- settings

	public static String getWebClientProperty(String name)
	{
		return getWebClientProperty(name, null);
	}

	public static String getWebClientProperty(String name, String defaultValue)
	{
		return MXServer.getMXServer().getProperty(name, defaultValue);
	}

	public static String getWebClientSystemProperty(String name)
	{
		return getWebClientSystemProperty(name, null);
	}

	public static String getWebClientSystemProperty(String name, String defaultValue)
	{
		return MXServer.getMXServer().getProperty(name, defaultValue);
	}

	public static boolean isMTEnabled()
	{
		return MXServer.isMTEnabled();
	}

	// ---- requests

	/**
	 * The MXSession of the HTTP session, made when the session has none.
	 */
	public static MXSession getMXSession(HttpSession session)
	{
		MXSession s = (MXSession) session.getAttribute("MXSession");
		if (s == null)
		{
			s = MXSession.getSession();
			session.setAttribute("MXSession", s);
		}
		return s;
	}

	public static String getMaximoRequestURL(HttpServletRequest request)
	{
		return request.getRequestURL().toString();
	}

	public static String getMaximoRequestContextURL(HttpServletRequest request)
	{
		String url = request.getRequestURL().toString();
		return url.substring(0, url.indexOf(request.getContextPath(), url.indexOf('/', url.indexOf("//") + 2)) + request.getContextPath().length());
	}

	/**
	 * The language code and locale of the request: {langcode, locale}.
	 */
	public static Object[] getLocaleFromRequest(HttpServletRequest request)
	{
		Locale locale = request.getLocale();
		String lang = request.getParameter("langcode");
		if (isNull(lang))
		{
			// Without a langcode parameter, the locale's language is upper-cased: "en" becomes
			// "EN".
			lang = locale.getLanguage().toUpperCase();
		}
		return new Object[] { lang, locale };
	}

	/**
	 * Answers 503 when no more UI sessions may be made.
	 */
	public static boolean send503Error(HttpServletResponse response, MXSession session, boolean userSessionsMaxed) throws IOException
	{
		// Always returns true once the error has been sent.
		response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, userSessionsMaxed ? "Too many sessions for this user" : "No more sessions available");
		return true;
	}

	// ---- events

	/**
	 * Handles an event at once, in its own session.
	 */
	public static int sendEvent(WebClientEvent event)
	{
		return event.getWebClientSession().handleEvent(event);
	}

	public static int sendEvent(WebClientSession wcs, String targetId, String type, Object value)
	{
		return sendEvent(new WebClientEvent(type, targetId, value, wcs));
	}

	// ---- strings

	public static boolean isNull(String s)
	{
		return s == null || s.length() == 0;
	}

	public static String replaceString(String s, String from, String to)
	{
		// null stays null. Every occurrence is replaced literally, not as a pattern.
		return s == null ? null : s.replace(from, to);
	}

	public static String doubleUpQuotes(String s)
	{
		// "O'Neil" becomes "O''Neil", the form a quoted SQL literal needs.
		return replaceString(s, "'", "''");
	}

	public static String makesafevalue(String s)
	{
		if (s == null)
		{
			return "";
		}
		// '&' must be escaped first, or the '&' of the entities added after it would be escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Undoes the URL and HTML encoding a browser may have put on a value.
	 */
	public static String decodeSafevalue(String s)
	{
		if (s == null)
		{
			return null;
		}
		try
		{
			// URL decoding also turns '+' into a space. A malformed '%' sequence throws, and the
			// value then stays undecoded.
			s = URLDecoder.decode(s, "UTF-8");
		}
		catch (Exception e)
		{
			// keep the value as it came
		}
		// "&amp;" is undone last, so "&amp;lt;" becomes "&lt;" rather than "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	public static String csvStringFromArray(Object[] values)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
			{
				// Only inner separators are added; the caller supplies the outer quotes. {"a",
				// "b'c"} gives "a','b''c", and an empty array gives "". A null element is written
				// as "null".
				sb.append("','");
			}
			sb.append(doubleUpQuotes(String.valueOf(values[i])));
		}
		return sb.toString();
	}

	/**
	 * The text of the warnings, one line each.
	 */
	public static String createStatusText(MXException[] warnings, WebClientSession wcs)
	{
		StringBuilder sb = new StringBuilder();
		if (warnings != null)
		{
			for (MXException w : warnings)
			{
				if (sb.length() > 0)
				{
					sb.append("\n");
				}
				sb.append(wcs.getMessage(w));
			}
		}
		return sb.toString();
	}

	/**
	 * Splits a "group#key" message reference into {group, key}.
	 */
	public static String[] breakupMsgLookup(String lookup)
	{
		// Splits at the first '#': "a#b#c" gives {"a", "b#c"}. The lookup must contain a '#', or
		// substring throws.
		int i = lookup.indexOf('#');
		return new String[] { lookup.substring(0, i), lookup.substring(i + 1) };
	}

	/**
	 * The cache id of a language's labels.
	 */
	public static String getCacheIdForAppName(String langCode)
	{
		// A null language gives "EN".
		return langCode == null ? "EN" : langCode.toUpperCase();
	}

	/**
	 * Ids of controls on a table row carry the row: "id[R:3]".
	 */
	public static String addRowMarker(String id, int row)
	{
		// Any existing marker is replaced: ("id[R:3]", 5) gives "id[R:5]".
		return id == null ? null : removeRowMarker(id) + ROW_MARKER + row + "]";
	}

	public static String removeRowMarker(String id)
	{
		if (id == null)
		{
			return null;
		}
		int i = id.indexOf(ROW_MARKER);
		return i < 0 ? id : id.substring(0, i);
	}

	/**
	 * The row of an id that carries one, else -1.
	 */
	public static int getRowFromId(String id)
	{
		int i = id == null ? -1 : id.indexOf(ROW_MARKER);
		// Assumes the row runs to one character before the end: "id[R:12]" gives 12. Text there
		// that is not a number throws NumberFormatException.
		return i < 0 ? -1 : Integer.parseInt(id.substring(i + ROW_MARKER.length(), id.length() - 1));
	}

	public static Document loadDOM(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}
}
