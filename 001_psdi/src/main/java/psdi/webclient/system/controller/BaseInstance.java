package psdi.webclient.system.controller;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.ComponentDescriptor;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * The runtime part shared by controls and components: properties (set at runtime, else from the
 * presentation element, the app's labels or the registry's defaults), the parent and children,
 * the render state and the handling of events by name.
 */
public class BaseInstance
{
	protected WebClientSession webClientSession;
	protected Element element;
	protected ComponentDescriptor descriptor;
	private BaseInstance parent;
	private List<BaseInstance> children = new ArrayList<BaseInstance>();
	private Map<String, String> properties = new HashMap<String, String>();
	private PageInstance page;
	private String renderId;
	private boolean needsRender = true;
	private boolean changed;
	private boolean onTable;
	private boolean onTableRow;
	private boolean generated;
	private boolean included;
	private boolean considerInDesigner;
	private boolean visible = true;

	/**
	 * Called by the descriptor that creates the instance.
	 */
	public void init(WebClientSession wcs, Element element, ComponentDescriptor descriptor)
	{
		this.webClientSession = wcs;
		this.element = element;
		this.descriptor = descriptor;
	}

	public void initialize()
	{
	}

	public WebClientSession getWebClientSession()
	{
		return webClientSession;
	}

	public Element getElement()
	{
		return element;
	}

	public ComponentDescriptor getDescriptor()
	{
		return descriptor;
	}

	public String getId()
	{
		return getProperty("id");
	}

	public String getType()
	{
		return descriptor == null ? element.getTagName() : descriptor.getType();
	}

	public String getLocalizedType()
	{
		return getType();
	}

	/**
	 * The property's value, never null: set at runtime, else a label of the app, the library or
	 * the report dialogs, else the presentation's attribute, else the registry's default, else "".
	 */
	public String getProperty(String key)
	{
		String value = properties.get(key);
		if (value != null)
		{
			return value;
		}
		// Labels are looked up only when the page has an app and the element exists. The order is
		// the app's labels, then the system's, then the report library's.
		if (PresentationLoader.isMaxLabelProperty(key) && page != null && page.getAppInstance() != null && element != null)
		{
			value = LabelCacheMgr.getAppLabelCache(page.getAppInstance().getId(), webClientSession).getString(element.getAttribute("id"), key);
			if (value == null)
			{
				value = LabelCacheMgr.getSystemLabelCache(webClientSession).getString(element.getAttribute("id"), key);
			}
			if (value == null)
			{
				LabelCache reports = LabelCacheMgr.getRepLibraryLabelCache(webClientSession);
				// The report library's labels are loaded on first use when no cache holds them
				// yet.
				value = (reports == null ? LabelCacheMgr.loadRepLibraryLabels(webClientSession) : reports).getString(element.getAttribute("id"), key);
			}
			if (value != null)
			{
				return value;
			}
		}
		if (element != null && element.hasAttribute(key))
		{
			return element.getAttribute(key);
		}
		value = descriptor == null ? null : descriptor.getProperty(key);
		// The result is never null. A key found nowhere gives "".
		return value == null ? "" : value;
	}

	public void setProperty(String key, String value)
	{
		String old = properties.put(key, value);
		// Only a real change marks the instance. Setting the same value again, or null over an
		// absent value, leaves it unchanged.
		if (old == null ? value != null : !old.equals(value))
		{
			changed = true;
		}
	}

	public void removeProperty(String key)
	{
		properties.remove(key);
		// This marks the instance as changed even when the key was not set.
		changed = true;
	}

	public boolean getBoolean(String key)
	{
		return "true".equalsIgnoreCase(getProperty(key));
	}

	/**
	 * Replaces each {name} with the web client setting of that name.
	 */
	public String resolveParams(String value)
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		int open;
		// Only a '{' followed somewhere by a '}' is replaced. An unclosed '{' and the text after
		// it are copied as they are. For example, "a{x}b" becomes "a", then setting x ("" when
		// unset), then "b".
		while ((open = value.indexOf('{', i)) >= 0 && value.indexOf('}', open) > 0)
		{
			int close = value.indexOf('}', open);
			sb.append(value, i, open).append(WebClientRuntime.getWebClientProperty(value.substring(open + 1, close), ""));
			i = close + 1;
		}
		return sb.append(value.substring(i)).toString();
	}

	// ---- hierarchy

	public BaseInstance getParentInstance()
	{
		return parent;
	}

	public void setParent(BaseInstance parent)
	{
		this.parent = parent;
	}

	public List<BaseInstance> getChildren()
	{
		return children;
	}

	public void addChild(BaseInstance child, int index)
	{
		// An index out of range appends instead of throwing.
		if (index < 0 || index > children.size())
		{
			children.add(child);
		}
		else
		{
			children.add(index, child);
		}
		child.setParent(this);
	}

	public void clearChildren()
	{
		// The loop runs over a copy, so a cleanup that changes this list cannot break it.
		for (BaseInstance child : new ArrayList<BaseInstance>(children))
		{
			child.cleanup();
		}
		children.clear();
		changed = true;
	}

	public boolean hasVisibleChildren()
	{
		for (BaseInstance child : children)
		{
			if (child.isVisible())
			{
				return true;
			}
		}
		return false;
	}

	public PageInstance getPage()
	{
		return page;
	}

	public void setPage(PageInstance page)
	{
		this.page = page;
	}

	public DataBean getDataBean()
	{
		return parent == null ? null : parent.getDataBean();
	}

	/**
	 * Sends the event to this instance and all below it.
	 */
	public void broadcastEvent(WebClientEvent event)
	{
		handleEvent(event);
		// The loop runs over a copy, since a handler may add or remove children while the event
		// spreads.
		for (BaseInstance child : new ArrayList<BaseInstance>(children))
		{
			child.broadcastEvent(event);
		}
	}

	/**
	 * Calls the public no-argument method named by the event type, other than the methods every
	 * instance has (but initialize, which the app sends to all); 0 when there is none, so the
	 * caller passes the event on.
	 */
	public int handleEvent(WebClientEvent event)
	{
		return invokeHandler(this, event.getType());
	}

	/**
	 * Calls the public no-argument handler method of the name (or its upper case form, as
	 * signature options are named) on the object; 0 when the object has no such method, or when
	 * the object is an instance and the method one every instance has (but initialize).
	 */
	public static int invokeHandler(Object target, String name)
	{
		try
		{
			// getMethod also finds Object's public methods, so events named like toString or
			// hashCode are refused here too.
			if (target instanceof BaseInstance && !"initialize".equals(name))
			{
				BaseInstance.class.getMethod(name);
				return 0;
			}
		}
		catch (NoSuchMethodException e)
		{
			// a handler of its own
		}
		Method m = null;
		// The exact name is tried before its upper case form.
		for (String n : new String[] { name, name.toUpperCase() })
		{
			try
			{
				m = target.getClass().getMethod(n);
				break;
			}
			catch (NoSuchMethodException e)
			{
				// try the next form
			}
		}
		// A public method returning anything but int or void is not taken as a handler.
		if (m == null || (m.getReturnType() != int.class && m.getReturnType() != void.class))
		{
			return 0;
		}
		try
		{
			Object ret = m.invoke(target);
			// A void handler counts as handled, with the result 1.
			return ret instanceof Integer ? (Integer) ret : 1;
		}
		catch (InvocationTargetException e)
		{
			// Unchecked exceptions pass up unchanged. Checked exceptions and Errors are wrapped in
			// EventException.
			if (e.getCause() instanceof RuntimeException)
			{
				throw (RuntimeException) e.getCause();
			}
			throw new EventException(e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A checked exception thrown by an event handler, passed up to the session that shows it.
	 */
	public static class EventException extends RuntimeException
	{
		public EventException(Throwable cause)
		{
			super(cause);
		}
	}

	// ---- render state

	public boolean needsRender()
	{
		return needsRender;
	}

	public void setNeedsRender(boolean needsRender)
	{
		this.needsRender = needsRender;
	}

	public boolean hasChanged()
	{
		return changed;
	}

	public void setChangedFlag()
	{
		changed = true;
	}

	public boolean hasAnyPropertyChanged()
	{
		return changed;
	}

	public boolean isVisible()
	{
		// The instance is hidden either by setVisibility(false) or by a display property of
		// exactly "false". This check is case-sensitive, unlike getBoolean.
		return visible && !"false".equals(getProperty("display"));
	}

	public void setVisibility(boolean visible)
	{
		this.visible = visible;
		changed = true;
	}

	public String getRenderId()
	{
		// Without its own render id, the instance renders under its id.
		return renderId == null ? getId() : renderId;
	}

	public void setRenderId(String renderId)
	{
		this.renderId = renderId;
	}

	public boolean isOnTable()
	{
		return onTable;
	}

	public void setOnTable(boolean onTable)
	{
		this.onTable = onTable;
	}

	public boolean isOnTableRow()
	{
		return onTableRow;
	}

	public void setOnTableRow()
	{
		onTableRow = true;
	}

	public boolean isOnTableFilterRow()
	{
		return false;
	}

	public boolean isGenerated()
	{
		return generated;
	}

	public void setGenerated(boolean generated)
	{
		this.generated = generated;
	}

	public boolean isIncluded()
	{
		return included;
	}

	public void setIncluded()
	{
		included = true;
	}

	public boolean getConsiderInDesigner()
	{
		return considerInDesigner;
	}

	public void setConsiderInDesigner(boolean considerInDesigner)
	{
		this.considerInDesigner = considerInDesigner;
	}

	/**
	 * Whether the children keep ids made from this instance's render id.
	 */
	public boolean maintainControlId()
	{
		return getBoolean("maintaincontrolid");
	}

	public String getIdExtension()
	{
		return getType();
	}

	public String createRenderId(String id, PageInstance page)
	{
		return id;
	}

	/**
	 * The highest error level of this instance and those below it: 0 none.
	 */
	public int getErrorLevel()
	{
		int level = 0;
		for (BaseInstance child : children)
		{
			level = Math.max(level, child.getErrorLevel());
		}
		return level;
	}

	public void cleanup()
	{
		for (BaseInstance child : children)
		{
			child.cleanup();
		}
	}

	// ---- rendering

	/**
	 * Writes this instance as plain HTML to the response of the request in progress: an element
	 * per instance, holding its label (or text) and its children.
	 */
	public int render() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if (!isVisible())
		{
			// An invisible instance writes nothing and keeps its needsRender and changed flags.
			return 1;
		}
		PrintWriter out = webClientSession.getWriter();
		out.print("<div id=\"" + WebClientRuntime.makesafevalue(getRenderId()) + "\" class=\"" + getType() + "\">");
		renderContent(out);
		renderChildren();
		out.println("</div>");
		// The flags are cleared only after the children have been written.
		needsRender = false;
		changed = false;
		return 1;
	}

	/**
	 * Writes what the instance shows before its children: by default its label.
	 */
	protected void renderContent(PrintWriter out)
	{
		String label = getProperty("label");
		if (!WebClientRuntime.isNull(label))
		{
			out.print("<span class=\"label\">" + WebClientRuntime.makesafevalue(label) + "</span>");
		}
		String text = getProperty("value");
		// The value is shown as text only when the instance is not bound to a data attribute.
		if (!WebClientRuntime.isNull(text) && WebClientRuntime.isNull(getProperty("dataattribute")))
		{
			out.print("<p class=\"text\">" + WebClientRuntime.makesafevalue(text) + "</p>");
		}
	}

	public void renderChildren() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		for (BaseInstance child : new ArrayList<BaseInstance>(children))
		{
			// the page is written whole: each child is written anew with its parent
			child.setNeedsRender(true);
			child.render();
		}
	}

	/**
	 * A link that sends the event to the target, as the browser's next request.
	 */
	public String eventLink(String event, String targetId, String value)
	{
		// Each part is URL-encoded, and null becomes "". A null value leaves out the value
		// parameter. For example, ("click", "b1", null) gives "?event=click&targetid=b1&" followed
		// by the session parameter.
		return "?event=" + encode(event) + "&targetid=" + encode(targetId) + (value == null ? "" : "&value=" + encode(value)) + "&" + webClientSession.getUISessionUrlParameter();
	}

	protected static String encode(String s)
	{
		try
		{
			return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
