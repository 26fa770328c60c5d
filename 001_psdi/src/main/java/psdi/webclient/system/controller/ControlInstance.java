package psdi.webclient.system.controller;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import psdi.webclient.controls.Table;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.ControlDescriptor;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * A control of a page, made from an element of the app's presentation: it holds its components
 * and child controls, finds its data bean through its data source, handles the events sent to it
 * by name and renders as plain HTML.
 */
public class ControlInstance extends BaseInstance implements ControlHandler
{
	private List<ComponentInstance> components = new ArrayList<ComponentInstance>();
	private String rowNum;

	@Override
	public ControlDescriptor getDescriptor()
	{
		// The descriptor must be a ControlDescriptor (or null), else this cast fails.
		return (ControlDescriptor) descriptor;
	}

	/**
	 * The id of the component that shows the control's attribute (the control's, if none).
	 */
	public String getBoundComponentId()
	{
		// This is the first bound component in the order added. The field forms send "setvalue" to
		// this id.
		for (ComponentInstance c : components)
		{
			if (c instanceof BoundComponentInstance)
			{
				return c.getId();
			}
		}
		return getId();
	}

	public ControlProperties getProperties()
	{
		// A new object is made on each call.
		return new ControlProperties(this);
	}

	public void addChild(ControlInstance child, int index)
	{
		super.addChild(child, index);
	}

	public void setParent(ControlInstance parent)
	{
		super.setParent(parent);
	}

	public void addComponent(ComponentInstance component)
	{
		// Components are kept apart from the child controls and get this control as their own.
		components.add(component);
		component.setControl(this);
	}

	public List<ComponentInstance> getComponents()
	{
		return components;
	}

	/**
	 * The component by its own id (as the registry names it) or by its full id.
	 */
	public ComponentInstance getComponent(String id)
	{
		for (ComponentInstance c : components)
		{
			// The first component whose registry id or full id matches is returned.
			if (id.equals(c.getDescriptor().getId()) || id.equals(c.getId()))
			{
				return c;
			}
		}
		return null;
	}

	/**
	 * The control's component of the id its control type gives it (registry.xml).
	 */
	public ComponentInstance findComponentByDescriptorId(String descriptorId)
	{
		for (ComponentInstance c : components)
		{
			if (descriptorId.equals(c.getDescriptor().getId()))
			{
				return c;
			}
		}
		return null;
	}

	public void setWebClientSession(psdi.webclient.system.session.WebClientSession wcs)
	{
		webClientSession = wcs;
	}

	public ControlInstance getControlInstance(String id)
	{
		return getPage() == null ? null : getPage().getControlInstance(id);
	}

	/**
	 * The id of the data source the control reads: its "datasrc", else its parent's.
	 */
	public String getDataSource()
	{
		String datasrc = getProperty("datasrc");
		if (!WebClientRuntime.isNull(datasrc))
		{
			return datasrc;
		}
		BaseInstance parent = getParentInstance();
		// The lookup climbs only through controls. A parent that is not a control ends it with
		// null.
		return parent instanceof ControlInstance ? ((ControlInstance) parent).getDataSource() : null;
	}

	/**
	 * The bean of the control's data source: the one its "datasrc" names, else its parent's.
	 */
	@Override
	public DataBean getDataBean()
	{
		String datasrc = getProperty("datasrc");
		if (!WebClientRuntime.isNull(datasrc) && webClientSession != null)
		{
			// A "datasrc" the session has no bean for falls back to the parent's bean, while
			// getDataSource still gives that "datasrc".
			DataBean bean = webClientSession.getDataBean(datasrc);
			if (bean != null)
			{
				return bean;
			}
		}
		return super.getDataBean();
	}

	public String getRowNum()
	{
		return rowNum;
	}

	public void setRowNum(String rowNum)
	{
		this.rowNum = rowNum;
	}

	/**
	 * The table this control stands in, if any.
	 */
	public Table getTableControl()
	{
		BaseInstance b = this;
		// The walk starts with this control, and gives null when no table is above it.
		while (b != null && !(b instanceof Table))
		{
			b = b.getParentInstance();
		}
		return (Table) b;
	}

	/**
	 * Whether a control shown on the tabs of the list ("MAIN,LIST" or "ALL"; MAIN is every tab
	 * but the list) is shown on the app's current tab.
	 */
	public boolean isToBeDisplayedOnCurrentTab(String tabs)
	{
		// This needs a page. The tab type comes from the page's "currentapptabtype".
		return isToBeDisplayedOnTab((String) getPage().get("currentapptabtype"), tabs);
	}

	public boolean isToBeDisplayedOnTab(String tab, String tabs)
	{
		if (WebClientRuntime.isNull(tabs) || tabs.equalsIgnoreCase("ALL"))
		{
			return true;
		}
		if (tab == null)
		{
			// With no current tab, the control is taken to be on a main tab.
			tab = "main";
		}
		for (String t : tabs.split(","))
		{
			// An entry matches its own tab in any case, with spaces trimmed, and "main" matches
			// every tab but "list". With "MAIN,LIST", both "list" and "map" match. With "LIST", no
			// tab at all gives false.
			if (t.trim().equalsIgnoreCase(tab) || t.trim().equalsIgnoreCase("main") && !tab.equalsIgnoreCase("list"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Hides the control when the user lacks its signature option.
	 */
	public void sigOptionCheck()
	{
		String sigOption = getProperty("sigoption");
		// Without a page or an app the control stays visible.
		if (!WebClientRuntime.isNull(sigOption) && getPage() != null && getPage().getAppInstance() != null
				&& !getPage().getAppInstance().hasSigOptionAccess(sigOption))
		{
			setVisibility(false);
		}
	}

	public void setDisabled(boolean disabled)
	{
		setProperty("disabled", disabled ? "true" : "false");
	}

	/**
	 * Whether the designer may remove the control.
	 */
	public boolean canRemove()
	{
		// A page itself may not be removed.
		return !(this instanceof PageInstance);
	}

	public boolean isPersistentProperty(String name)
	{
		// Every name but "id" persists. "id" persists only for a control made from an element.
		return !"id".equals(name) || element != null;
	}

	/**
	 * The property as the designer writes it: the runtime value, else the element's.
	 */
	public String getDesignerProperty(String name, Element element)
	{
		String value = getProperty(name);
		if (WebClientRuntime.isNull(value) && element != null)
		{
			// The passed element is read only when this control's own value is blank.
			value = element.getAttribute(name);
		}
		return value;
	}

	/**
	 * The event "showmenu": the page's menus show the menu of the control's "menutype" (else of
	 * the event's value), for the control's first component.
	 */
	public int showmenu()
	{
		PageInstance page = getPage();
		String menusId = page.getId() + "_menus";
		// The menus control is made once per page, under the page's id and "_menus". Later menus
		// reuse it.
		if (page.getControlInstance(menusId) == null)
		{
			page.menuHandlerId = menusId;
			page.createRuntimeControlInstance(menusId, "menus", page);
		}
		java.util.Map<String, Object> info = new java.util.HashMap<String, Object>();
		String menuType = getProperty("menutype");
		// The "menutype" property wins over the value of the current event.
		info.put("menutype", WebClientRuntime.isNull(menuType) ? webClientSession.getCurrentEvent().getValueString() : menuType);
		// This is the first component, or null when the control has none.
		info.put("component", components.isEmpty() ? null : components.get(0));
		return webClientSession.handleEvent(new WebClientEvent("showmenu", menusId, info, webClientSession));
	}

	/**
	 * Called before a render; true when the control found its content changed.
	 */
	public boolean preRender()
	{
		return false;
	}

	@Override
	public void broadcastEvent(WebClientEvent event)
	{
		// The control is handled first, then its components, then its child controls, each over a
		// copy.
		handleEvent(event);
		for (ComponentInstance c : new ArrayList<ComponentInstance>(components))
		{
			c.broadcastEvent(event);
		}
		for (BaseInstance child : new ArrayList<BaseInstance>(getChildren()))
		{
			child.broadcastEvent(event);
		}
	}

	/**
	 * The control's own handler; else its page's (a dialog's own); else its data bean's (and those the bean
	 * passes it to).
	 */
	@Override
	public int handleEvent(WebClientEvent event)
	{
		int ret = super.handleEvent(event);
		// "initialize" and "instantiatedatasrc..." events end at the control's own handler and
		// never reach the page or the bean.
		if (ret == 0 && !"initialize".equals(event.getType()) && !event.getType().startsWith("instantiatedatasrc"))
		{
			// A page is not asked a second time for its own events.
			if (getPage() != null && getPage() != this)
			{
				ret = invokeHandler(getPage(), event.getType());
			}
		}
		if (ret == 0 && !"initialize".equals(event.getType()) && !event.getType().startsWith("instantiatedatasrc"))
		{
			DataBean bean = getDataBean();
			if (bean != null)
			{
				ret = bean.handleEvent(event);
			}
		}
		return ret;
	}

	@Override
	public void cleanup()
	{
		for (ComponentInstance c : components)
		{
			c.cleanup();
		}
		super.cleanup();
	}

	/**
	 * Writes the control by its type: fields show their attribute's value (in a form that sends
	 * it back as a "setvalue" event), buttons and links send their event; others hold their
	 * label and children.
	 */
	@Override
	public int render() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// preRender's result is not used here.
		preRender();
		return super.render();
	}

	/**
	 * Whether the field of the bean's current record is read-only (its field flags).
	 */
	private static boolean isReadOnly(DataBean bean, String attribute)
	{
		try
		{
			psdi.mbo.MboRemote mbo = bean == null ? null : bean.getMbo();
			// Any failure, a missing record included, counts as writable.
			return mbo != null && mbo.getMboValueData(attribute).isReadOnly();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	protected void renderContent(PrintWriter out)
	{
		String type = getType();
		String label = getProperty("label");
		String event = getProperty("mxevent");
		String attribute = getProperty("dataattribute");
		// The order of the tests decides the form: a menu, a file upload, a plain link, a check
		// box, a bound field, an event link, else the label.
		if (this instanceof psdi.webclient.controls.Menus)
		{
			out.print("<ul class=\"menu\">");
			for (MenuInstance menu : ((psdi.webclient.controls.Menus) this).getMenus())
			{
				for (java.util.Map<String, String> item : menu.getMenuItems())
				{
					String text = item.get("text");
					// Each item sends "click" to the menus control with the item's id as value,
					// and shows that id when it has no text.
					out.print("<li><a href=\"" + WebClientRuntime.makesafevalue(eventLink("click", getId(), item.get("id"))) + "\">"
							+ WebClientRuntime.makesafevalue(WebClientRuntime.isNull(text) ? item.get("id") : text) + "</a></li>");
				}
			}
			out.println("</ul>");
		}
		else if (type.equals("uploadfile"))
		{
			// the event goes in the address: the body of a multipart request is the file's
			out.print("<form method=\"post\" enctype=\"multipart/form-data\" action=\"" + WebClientRuntime.makesafevalue(eventLink(event, getId(), null))
					+ "\"><label>" + WebClientRuntime.makesafevalue(label) + " <input type=\"file\" name=\"value\"></label><input type=\"submit\" value=\"OK\"></form>");
		}
		else if (this instanceof psdi.webclient.controls.HyperLink && WebClientRuntime.isNull(event) && !WebClientRuntime.isNull(getProperty("link")))
		{
			// This is a plain link only when the control has no event of its own.
			out.print("<a href=\"" + WebClientRuntime.makesafevalue(getProperty("link")) + "\">" + WebClientRuntime.makesafevalue(label) + "</a>");
		}
		else if (type.equals("checkbox"))
		{
			// ticked it sends "true", else the hidden "false"
			DataBean bean = getDataBean();
			psdi.mbo.MboValueData data = bean == null ? null : bean.getMboValueData(attribute);
			boolean checked = data != null && data.getDataAsBoolean();
			// The check box comes before the hidden field, so when it is ticked "true" is the
			// first of the two values sent.
			out.print("<form method=\"post\" action=\"?" + webClientSession.getUISessionUrlParameter() + "\"><label>"
					+ WebClientRuntime.makesafevalue(WebClientRuntime.isNull(label) && bean != null ? bean.getTitle(attribute) : label)
					+ " <input type=\"checkbox\" name=\"value\" value=\"true\"" + (checked ? " checked" : "") + "></label><input type=\"hidden\" name=\"value\" value=\"false\">"
					+ "<input type=\"hidden\" name=\"event\" value=\"setvalue\"><input type=\"hidden\" name=\"targetid\" value=\""
					+ WebClientRuntime.makesafevalue(getBoundComponentId()) + "\"><input type=\"submit\" value=\"Set\"></form>");
		}
		else if (!WebClientRuntime.isNull(attribute) && !(this instanceof DatasrcInstance && type.equals("section")) && !type.equals("image") && !type.equals("pushbutton"))
		{
			// Data source sections, images and push buttons fall through to the later branches
			// even when they have an attribute.
			DataBean bean = getDataBean();
			String value = bean == null ? "" : bean.getString(attribute);
			if (WebClientRuntime.isNull(label) && bean != null)
			{
				label = bean.getTitle(attribute);
			}
			// The field is read-only by its "inputmode" property or by the record's field flags.
			out.print("<form method=\"post\" action=\"?" + webClientSession.getUISessionUrlParameter() + "\"><label>"
					+ WebClientRuntime.makesafevalue(label) + " <input name=\"value\" value=\"" + WebClientRuntime.makesafevalue(value) + "\""
					+ ("readonly".equals(getProperty("inputmode")) || isReadOnly(bean, attribute) ? " readonly" : "") + "></label>"
					+ "<input type=\"hidden\" name=\"event\" value=\"setvalue\"><input type=\"hidden\" name=\"targetid\" value=\""
					+ WebClientRuntime.makesafevalue(getBoundComponentId()) + "\"></form>");
		}
		else if (!WebClientRuntime.isNull(event) && !(this instanceof psdi.webclient.controls.DynamicToolbar))
		{
			// The text is the label, else the "text" property, else the event's name.
			String text = WebClientRuntime.isNull(label) ? getProperty("text") : label;
			// a control's menu opens for its own component, whatever target its event names
			String target = event.equals("showmenu") ? null : getProperty("targetid");
			out.print("<a href=\"" + WebClientRuntime.makesafevalue(eventLink(event, WebClientRuntime.isNull(target) ? getId() : target,
					getProperty("value"))) + "\">" + WebClientRuntime.makesafevalue(WebClientRuntime.isNull(text) ? event : text) + "</a>");
		}
		else
		{
			super.renderContent(out);
		}
		// the menu icons of its images (such as a lookup's Select Value), each sending its event to the control
		for (ComponentInstance c : components)
		{
			// Only Image components add icons. Each icon's map holds its "event" and "label", and
			// the event goes to this control.
			for (Object icon : c instanceof psdi.webclient.components.Image ? ((psdi.webclient.components.Image) c).getIcons() : java.util.List.of())
			{
				java.util.Map<?, ?> i = (java.util.Map<?, ?>) icon;
				out.print(" <a class=\"icon\" href=\"" + WebClientRuntime.makesafevalue(eventLink((String) i.get("event"), getId(), null)) + "\">"
						+ WebClientRuntime.makesafevalue((String) i.get("label")) + "</a>");
			}
		}
	}
}
