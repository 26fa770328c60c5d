package psdi.webclient.system.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.Property;
import psdi.webclient.system.session.WebClientSession;

/**
 * A part of a control type as the registry names it: its id, its class, its properties (with
 * defaults) and its own parts.
 */
public class ComponentDescriptor
{
	protected String type;
	protected String id;
	protected String className;
	private Map<String, String> properties = new HashMap<String, String>();
	/**
	 * Property names in the order they were first declared. The properties map holds the same
	 * names, but in no order.
	 */
	public List<Property> orderedProperties = new ArrayList<Property>();
	private List<ComponentDescriptor> children = new ArrayList<ComponentDescriptor>();

	protected ComponentDescriptor(String type, String id, String className)
	{
		this.type = type;
		this.id = id;
		this.className = className;
	}

	/**
	 * From a registry element: its properties and (for a component) its child components.
	 */
	protected ComponentDescriptor(Element e, String defaultClass)
	{
		this(e.getAttribute("type"), e.getAttribute("id"), e.hasAttribute("class") ? e.getAttribute("class") : defaultClass);
		// A registry element without a type attribute (getAttribute gives "") takes its id as its
		// type.
		if (type.length() == 0)
		{
			type = id;
		}
		NodeList list = e.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node n = list.item(i);
			if (n.getNodeName().equals("property"))
			{
				addProperty(((Element) n).getAttribute("name"), ((Element) n).getAttribute("default"));
			}
			else if (n.getNodeName().equals("component") && !(this instanceof ControlDescriptor))
			{
				// Nested components are collected here only for plain components. A
				// ControlDescriptor gathers its direct components into its own list.
				children.add(new ComponentDescriptor((Element) n, ComponentInstance.class.getName()));
			}
		}
	}

	protected synchronized void addProperty(String name, String defaultValue)
	{
		// The first declaration of a name wins, so orderedProperties never holds a name twice. The
		// method is synchronized because ControlDescriptor.getInstance adds properties to a shared
		// descriptor at run time.
		if (!properties.containsKey(name))
		{
			properties.put(name, defaultValue);
			orderedProperties.add(new Property(name, defaultValue));
		}
	}

	public String getType()
	{
		return type;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * The default of a property (the id for "id"); null when the type has no such property.
	 */
	public String getProperty(String name)
	{
		if (name.equals("id"))
		{
			return id;
		}
		String value = properties.get(name);
		// An empty default reads as null, the same as an undeclared property. Use hasProperty to
		// tell the two apart.
		return value == null || value.length() == 0 ? null : value;
	}

	public boolean hasProperty(String name)
	{
		return properties.containsKey(name);
	}

	public Map<String, String> getProperties()
	{
		return properties;
	}

	public List<ComponentDescriptor> getChildren()
	{
		return children;
	}

	protected Object newInstance()
	{
		try
		{
			// The class needs a public no-argument constructor. A missing class or constructor
			// becomes an IllegalStateException naming the class and the type.
			return Class.forName(className).getConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Class " + className + " of " + type, e);
		}
	}

	/**
	 * A new component of a control; its id is the control's id, "-" and the component's id.
	 */
	public BaseInstance getInstance(WebClientSession wcs, ControlInstance control)
	{
		ComponentInstance c = (ComponentInstance) newInstance();
		c.init(wcs, null, this);
		c.setControl(control);
		// For example, control "main_grid1" with component "tb" gives "main_grid1-tb".
		c.setProperty("id", control.getId() + "-" + id);
		return c;
	}
}
