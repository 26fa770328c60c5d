package com.ibm.tivoli.maximo.miniapps.control;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEvent;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEventParam;

import psdi.util.MXSystemException;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.DatasrcInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * A mini-app: a control whose page part runs in the browser and talks to its bean (the bean its
 * "beanclass" names, else the one it sits in) through events. An event that a bean method marks
 * with MXEvent is answered by that method: its parameters are bound from the request by their
 * MXEventParam names (the UI session for a WebClientSession parameter) and what it returns is the
 * whole reply. Events pushed to the mini-app from the server wait in the session until the
 * mini-app is next written. Its own files are in the web application's
 * webclient/miniapps/NAME folder, NAME being its "miniapp" property (else its id).
 */
public class MiniAppControl extends DatasrcInstance
{
	/** The request attribute that tells that the reply has been written. */
	public static final String REPLIED = "miniapp.replied";

	/**
	 * A session attribute mapping each mini-app id to the events waiting for it.
	 */
	private static final String CLIENT_EVENTS = "miniapp.clientevents";

	/**
	 * Queues an event for the mini-app of the id: the browser gets it with the mini-app's next
	 * page.
	 */
	public static void pushClientEvent(WebClientSession wcs, String targetId, String eventName, String data)
	{
		JSONObject e = new JSONObject();
		e.put("event", eventName);
		e.put("data", data);
		pendingEvents(wcs, targetId).add(e);
	}

	@SuppressWarnings("unchecked")
	private static JSONArray pendingEvents(WebClientSession wcs, String targetId)
	{
		HttpSession session = wcs.getHttpSession();
		// Locks the HTTP session so that two requests cannot each create the map and lose the
		// other's events.
		synchronized (session)
		{
			Map<String, JSONArray> events = (Map<String, JSONArray>) session.getAttribute(CLIENT_EVENTS);
			if (events == null)
			{
				events = new HashMap<String, JSONArray>();
				session.setAttribute(CLIENT_EVENTS, events);
			}
			// One array per target id, created by the first push or render.
			return events.computeIfAbsent(targetId, k -> new JSONArray());
		}
	}

	/**
	 * The attributes of the mini-app's element in the presentation.
	 */
	public JSONObject getPresentationOptions()
	{
		JSONObject o = new JSONObject();
		NamedNodeMap attrs = getElement().getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Node a = attrs.item(i);
			o.put(a.getNodeName(), a.getNodeValue());
		}
		return o;
	}

	public String getMiniAppName()
	{
		String name = getProperty("miniapp");
		// The id stands in when the "miniapp" property is blank.
		return WebClientRuntime.isNull(name) ? getId() : name;
	}

	private String getMiniAppPath()
	{
		return "/webclient/miniapps/" + getMiniAppName() + "/";
	}

	/**
	 * A text file of the mini-app, by its path relative to the mini-app's folder; null when there
	 * is none.
	 */
	public String loadMiniAppResource(String path)
	{
		// Resolved against the mini-app's folder and normalized. For example, "x/../NAME.css"
		// gives /webclient/miniapps/NAME/NAME.css.
		String p = URI.create(getMiniAppPath()).resolve(path).normalize().getPath();
		try (InputStream in = webClientSession.getHttpSession().getServletContext().getResourceAsStream(p))
		{
			if (in == null)
			{
				return null;
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			// Files are read as UTF-8.
			return b.toString(StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			// A read failure counts the same as a missing file.
			return null;
		}
	}

	@Override
	public int handleEvent(WebClientEvent event)
	{
		DataBean bean = getDataBean();
		// A ResetListener gets "reset" before any MXEvent handler of that type is looked for.
		if (bean != null && event.getType().equals("reset") && bean instanceof ResetListener)
		{
			((ResetListener) bean).onReset();
			return 1;
		}
		// With no bean, or no handler for the type, the event gets the usual control handling.
		Method m = bean == null ? null : findHandler(bean.getClass(), event.getType());
		if (m == null)
		{
			return super.handleEvent(event);
		}
		try
		{
			Object result = m.invoke(bean, bind(m, event));
			// The reply is written only after the handler returns, so a failing handler writes
			// nothing.
			reply(m.getAnnotation(MXEvent.class), result);
		}
		catch (InvocationTargetException e)
		{
			// Runtime exceptions from the handler are rethrown as they are; checked ones are
			// wrapped in EventException.
			if (e.getCause() instanceof RuntimeException)
			{
				throw (RuntimeException) e.getCause();
			}
			throw new EventException(e.getCause());
		}
		catch (IllegalAccessException | IOException e)
		{
			throw new EventException(e);
		}
		return 1;
	}

	private static Method findHandler(Class<?> beanClass, String eventType)
	{
		// Public methods only, inherited ones included. getMethods has no fixed order, so if two
		// methods share an event value, which one answers is not fixed.
		for (Method m : beanClass.getMethods())
		{
			MXEvent a = m.getAnnotation(MXEvent.class);
			if (a != null && a.value().equals(eventType))
			{
				return m;
			}
		}
		return null;
	}

	private Object[] bind(Method m, WebClientEvent event) throws IOException
	{
		Class<?>[] types = m.getParameterTypes();
		Annotation[][] annotations = m.getParameterAnnotations();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++)
		{
			String name = null;
			for (Annotation a : annotations[i])
			{
				if (a instanceof MXEventParam)
				{
					name = ((MXEventParam) a).value();
				}
			}
			if (name == null)
			{
				// Without MXEventParam, a parameter gets the event when it is declared as
				// WebClientEvent, and the UI session for any other type.
				args[i] = types[i] == WebClientEvent.class ? event : webClientSession;
			}
			else
			{
				args[i] = convert(event.getParameter(name), types[i]);
			}
		}
		return args;
	}

	private static Object convert(String value, Class<?> type) throws IOException
	{
		boolean blank = value == null || value.length() == 0;
		if (type == int.class || type == Integer.class)
		{
			// For blank input a primitive gets 0, because invoke cannot pass null to it, and a
			// wrapper gets null. Non-numeric text throws NumberFormatException.
			return blank ? (type == int.class ? Integer.valueOf(0) : null) : Integer.valueOf(value);
		}
		if (type == long.class || type == Long.class)
		{
			return blank ? (type == long.class ? Long.valueOf(0) : null) : Long.valueOf(value);
		}
		if (type == boolean.class || type == Boolean.class)
		{
			// True only for "true" in any case. Blank or null gives false, even for a Boolean
			// parameter.
			return Boolean.valueOf(value);
		}
		if (type == JSONObject.class)
		{
			// Malformed JSON raises IOException, which handleEvent wraps in EventException.
			return blank ? null : JSONObject.parse(value);
		}
		// Any other type gets the raw text, which is null when the parameter is absent.
		return value;
	}

	/**
	 * Writes the handler's answer as the reply, in place of the page.
	 */
	private void reply(MXEvent event, Object result) throws IOException
	{
		HttpServletRequest request = webClientSession.getRequest();
		HttpServletResponse response = webClientSession.getResponse();
		// Set before anything is written, so the request counts as answered even when a null
		// result prints nothing.
		request.setAttribute(REPLIED, Boolean.TRUE);
		response.setContentType(event.produces() + ";charset=UTF-8");
		// For example, a cache of 60 gives max-age=60 and an Expires time 60 seconds ahead. The
		// 1000L keeps the product in long arithmetic.
		if (event.cache() > 0)
		{
			response.setHeader("Cache-Control", "max-age=" + event.cache());
			response.setHeader("Pragma", null);
			response.setDateHeader("Expires", System.currentTimeMillis() + event.cache() * 1000L);
		}
		if (result != null)
		{
			// JSON results are serialized; any other result is written through toString.
			webClientSession.getWriter().print(result instanceof JSONArtifact ? ((JSONArtifact) result).serialize() : result.toString());
		}
	}

	/**
	 * Writes the mini-app: its label, its style sheets, its options (its element's attributes and what its
	 * bean adds) and the events waiting for it, for the mini-app's script to read, and that script
	 * (NAME.js of its folder) where there is one; a message in its place when its bean fails to give
	 * its options, nothing when its app has no current record.
	 */
	@Override
	protected void renderContent(PrintWriter out)
	{
		String label = getProperty("label");
		if (!WebClientRuntime.isNull(label))
		{
			out.print("<span class=\"label\">" + WebClientRuntime.makesafevalue(label) + "</span>");
		}
		DataBean bean = getDataBean();
		String context = webClientSession.getRequest().getContextPath();
		if (bean instanceof HasExtraResources)
		{
			// The servlet base is the context path plus "/ui". The mini-app base is its folder
			// without the trailing slash, for example CTX/webclient/miniapps/NAME.
			for (WebResource r : ((HasExtraResources) bean).getExtraResources(context + "/ui", context + getMiniAppPath().substring(0, getMiniAppPath().length() - 1)))
			{
				out.print("<link rel=\"stylesheet\" href=\"" + WebClientRuntime.makesafevalue(r.getUrl()) + "\">");
			}
		}
		String css = loadMiniAppResource(getMiniAppName() + ".css");
		if (bean instanceof CssFilterable)
		{
			// The filter receives null when there is no NAME.css.
			css = ((CssFilterable) bean).filterCss(css, this);
		}
		if (!WebClientRuntime.isNull(css))
		{
			out.print("<style>" + css + "</style>");
		}
		// The label and style sheets have already been written by the time this check can return.
		AppInstance app = getPage() == null ? null : getPage().getAppInstance();
		if (app != null && app.getAppBean() != null && app.getAppBean().getMbo() == null)
		{
			// an app with no current record (none chosen yet) has nothing for its mini-apps to show
			return;
		}
		JSONObject options = getPresentationOptions();
		if (bean instanceof HasOptions)
		{
			try
			{
				// putAll lets the bean's keys replace same-named element attributes.
				options.putAll(((HasOptions) bean).getOptions());
			}
			catch (RuntimeException e)
			{
				// a bean that fails to give its options leaves its mini-app out of the page: the failure
				// shows in its place as a dialog's failing to open shows (system#major), and is logged
				MXLoggerFactory.getLogger("maximo.webclient").error("Mini-app " + getId() + " failed", e);
				out.print("<p class=\"message\">" + WebClientRuntime.makesafevalue(webClientSession.getMessage(new MXSystemException("system", "major", e))) + "</p>");
				return;
			}
		}
		// The queue is cleared only after both scripts are written, so a serialization failure
		// leaves the events waiting.
		JSONArray events = pendingEvents(webClientSession, getId());
		try
		{
			out.print("<script type=\"application/json\" class=\"options\">" + script(options.serialize()) + "</script>");
			out.print("<script type=\"application/json\" class=\"clientevents\">" + script(events.serialize()) + "</script>");
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		// Each queued event is delivered only once.
		events.clear();
		// The file is read here only to check that it exists; the browser loads it from the src
		// URL.
		if (loadMiniAppResource(getMiniAppName() + ".js") != null)
		{
			// its script posts the mini-app's events where the page's forms post theirs
			out.print("<script src=\"" + WebClientRuntime.makesafevalue(context + getMiniAppPath() + getMiniAppName() + ".js") + "\" data-action=\"?"
					+ webClientSession.getUISessionUrlParameter() + "\"></script>");
		}
	}

	private static String script(String json)
	{
		// Escapes "</" so that a value containing "</script>" cannot end the element early. A JSON
		// parser reads "<\/" as the same text.
		return json.replace("</", "<\\/");
	}
}
