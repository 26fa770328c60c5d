package psdi.dbmanage.statement;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * One element of a database change script: its settings are the element's attributes (true and
 * false for flags), its parts the child elements.
 */
public class StatementElement
{
	protected Element element;

	/**
	 * Wraps the element; a new element of that name when it is null.
	 */
	public StatementElement(String nodeName, Element fromElement)
	{
		// A null element is how statements are built in code, for example a drop_index made by
		// specify_index.
		element = fromElement != null ? fromElement : new Element(nodeName);
	}

	public Element toElement()
	{
		return element;
	}

	public Element getElement()
	{
		return element;
	}

	public String getNodeName()
	{
		return element.getName();
	}

	/**
	 * Sets a setting; null removes it.
	 */
	public void set(String name, Object value)
	{
		// A setting's value is stored as its toString text.
		if (value == null)
			element.removeAttribute(name);
		else
			element.setAttribute(name, value.toString());
	}

	public boolean isSet(String name)
	{
		return element.getAttributeValue(name) != null;
	}

	public String getString(String name)
	{
		return element.getAttributeValue(name);
	}

	public String getStringObject(String name)
	{
		return getString(name);
	}

	/**
	 * A blank value gives null; any other text that is not a whole number throws
	 * NumberFormatException.
	 */
	public Integer getIntegerObject(String name)
	{
		String v = getString(name);
		return v == null || v.trim().length() == 0 ? null : Integer.valueOf(v.trim());
	}

	/**
	 * The number; 0 when not set.
	 */
	public int getInt(String name)
	{
		Integer i = getIntegerObject(name);
		return i == null ? 0 : i.intValue();
	}

	public Boolean getBooleanObject(String name)
	{
		String v = getString(name);
		if (v == null)
			return null;
		v = v.trim();
		// "true", "Y" (in any case) and "1" are true; any other set value is false, never null.
		return Boolean.valueOf(v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("Y"));
	}

	/**
	 * The flag; false when not set.
	 */
	public boolean getBoolean(String name)
	{
		Boolean b = getBooleanObject(name);
		return b != null && b.booleanValue();
	}

	public StatementElement addChild(String nodeName)
	{
		StatementElement child = new StatementElement(nodeName, null);
		element.addContent(child.toElement());
		return child;
	}

	/**
	 * The first child element of that name; null when none.
	 */
	public StatementElement getChild(String nodeName)
	{
		Element e = element.getChild(nodeName);
		return e == null ? null : new StatementElement(nodeName, e);
	}

	public List<StatementElement> getChildren()
	{
		// The wrappers are new on every call, but they share the elements, so changes made through
		// them reach this element.
		List<StatementElement> ret = new ArrayList<StatementElement>();
		for (Object o : element.getChildren())
			ret.add(new StatementElement(((Element) o).getName(), (Element) o));
		return ret;
	}

	/**
	 * The text of the first child element of that name; null when none.
	 */
	public String getContent(String nodeName)
	{
		Element e = element.getChild(nodeName);
		return e == null ? null : e.getText();
	}

	public void setText(String text)
	{
		element.setText(text);
	}

	public String getText()
	{
		return element.getText();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(getNodeName());
		for (Object a : element.getAttributes())
		{
			org.jdom.Attribute at = (org.jdom.Attribute) a;
			sb.append(' ').append(at.getName()).append("=\"").append(at.getValue()).append('"');
		}
		return sb.toString();
	}
}
