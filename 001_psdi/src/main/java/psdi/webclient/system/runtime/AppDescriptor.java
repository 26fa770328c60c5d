package psdi.webclient.system.runtime;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An app's presentation.
 */
public class AppDescriptor extends LibraryDescriptor
{
	public AppDescriptor(Document document)
	{
		super(document);
	}

	/**
	 * The tab shown first: the one marked default="true", else the first.
	 */
	public String getDefaultTab()
	{
		// The search covers the whole document in document order, so nested tabs count, and the
		// first tab marked default wins.
		NodeList tabs = getDocument().getElementsByTagName("tab");
		for (int i = 0; i < tabs.getLength(); i++)
		{
			if ("true".equals(((Element) tabs.item(i)).getAttribute("default")))
			{
				return ((Element) tabs.item(i)).getAttribute("id");
			}
		}
		// No tabs gives null. A tab without an id attribute gives "" (DOM getAttribute).
		return tabs.getLength() == 0 ? null : ((Element) tabs.item(0)).getAttribute("id");
	}
}
