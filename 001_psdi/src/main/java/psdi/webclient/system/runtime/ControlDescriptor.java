package psdi.webclient.system.runtime;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.session.WebClientSession;

/**
 * A control type: its class, its properties and its components (registry.xml). A type the
 * registry does not name is a plain control with one bound component; its properties are those
 * its presentations use.
 */
public class ControlDescriptor extends ComponentDescriptor
{
	private List<ComponentDescriptor> components = new ArrayList<ComponentDescriptor>();

	ControlDescriptor(Element e)
	{
		super(e, ControlInstance.class.getName());
		NodeList list = e.getElementsByTagName("component");
		for (int i = 0; i < list.getLength(); i++)
		{
			// getElementsByTagName returns every descendant. Only direct children are this
			// control's components; deeper ones belong to those components.
			if (list.item(i).getParentNode() == e)
			{
				components.add(new ComponentDescriptor((Element) list.item(i), psdi.webclient.system.controller.ComponentInstance.class.getName()));
			}
		}
	}

	ControlDescriptor(String type)
	{
		super(type, type, ControlInstance.class.getName());
		// An unnamed type gets one bound textbox component with the id "tb".
		components.add(new ComponentDescriptor("textbox", "tb", BoundComponentInstance.class.getName()));
	}

	public List<ComponentDescriptor> getComponents()
	{
		return components;
	}

	public boolean canCreateControl(PageInstance page, ControlInstance parent, Element element)
	{
		return true;
	}

	/**
	 * A new control of the element.
	 */
	public ControlInstance getInstance(WebClientSession wcs, Element element)
	{
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			// Each attribute an element uses becomes a property with a null default, so a shared
			// descriptor grows as presentations are read. Names already declared keep their
			// defaults.
			addProperty(attributes.item(i).getNodeName(), null);
		}
		ControlInstance c = (ControlInstance) newInstance();
		c.init(wcs, element, this);
		return c;
	}
}
