package psdi.webclient.system.runtime;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A parsed presentation (an app's, or a library of dialogs and menus): its elements by id.
 */
public class LibraryDescriptor
{
	private Document document;
	private Map<String, Element> elements = new HashMap<String, Element>();

	public LibraryDescriptor(Document document)
	{
		this.document = document;
		if (document != null)
		{
			NodeList all = document.getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++)
			{
				Element e = (Element) all.item(i);
				if (e.hasAttribute("id"))
				{
					// A later element with the same id replaces an earlier one.
					elements.put(e.getAttribute("id"), e);
					// The upper-case alias is added only when absent, so an element whose own id
					// is that exact string always takes the key over an alias.
					elements.putIfAbsent(e.getAttribute("id").toUpperCase(), e);
				}
			}
		}
	}

	public Document getDocument()
	{
		return document;
	}

	public Element getRoot()
	{
		return document == null ? null : document.getDocumentElement();
	}

	/**
	 * The element of the id (ids are also found in upper case), or null.
	 */
	public Element getElement(String id)
	{
		// No case folding is done: "Abc" finds neither "abc" nor "ABC" unless one of them was
		// stored under that exact key.
		return id == null ? null : elements.get(id);
	}
}
